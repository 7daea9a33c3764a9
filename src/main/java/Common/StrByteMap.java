/*
 * Encodes a String-to-Byte map in binary and text form. Binary form is an int count followed by
 * key/value pairs. Text form is one named node with one field per key.
 */
package Common;

public final
class StrByteMap
{
	public final static class Holder
	{
		public java.util.Map<String, Byte> value;
		
		public Holder() { }
		public Holder(java.util.Map<String, Byte> value) { this.value = value; }
	}
	
	public static void __write(OputStream __oput, java.util.Map<String, Byte> __obj)
	{
		// Null writes count 0, so it reads back as an empty map, not null.
		if(__obj == null) { __oput.write(0); return; }
		
		__oput.write(__obj.size());
		for(java.util.Map.Entry<String, Byte> m : __obj.entrySet())
		{
			__oput.write(m.getKey());
			// Values must be non-null, because byteValue() is called on each one.
			__oput.write(m.getValue().byteValue());
		}
	}
	public static java.util.Map<String, Byte> __read(IputStream __iput) throws Exception
	{
		java.util.Map<String, Byte> __obj = new java.util.HashMap<String, Byte>();
		
		int size = __iput.readInt();
		// A count of zero or less reads nothing; {"k"=7} arrives as 1, "k", 7.
		while (size-- > 0)
		{
			String k = __iput.readString();
			Byte v = __iput.readByte();
			
			__obj.put(k, v);
		}
		return __obj;
	}
	
	public static void __textWrite(OputStream __oput, String __name, java.util.Map<String, Byte> __obj)
	{
		// Null writes no node, so the text reader returns an empty map.
		if(__obj == null) return;
		
		__oput.textStart(__name);
		for(java.util.Map.Entry<String, Byte> m : __obj.entrySet()) 
		{
			__oput.textWrite(m.getKey(), m.getValue().byteValue());
		}
		__oput.textEnd();
	}
	public static java.util.Map<String, Byte> __textRead(IputStream __iput, String __name, int __idx)
	{
		java.util.Map<String, Byte> __obj = new java.util.HashMap<String, Byte>();
		
		if(__iput.textStart(__name, __idx))
		{
			String[] ks = __iput.textList();
			for(String k : ks)
			{
				Byte v;
				// Keys whose read returns the null default are left out of the map.
				if((v = __iput.textReadByte(k, 0, null)) != null) __obj.put(k, v);
			}
			__iput.textEnd();
		}
		return __obj;
	}
}
