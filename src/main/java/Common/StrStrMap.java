/*
 * Encodes a String-to-String map in binary and text form. Binary form is an int count followed by
 * key/value string pairs. Text form is one named node with one field per key.
 */
package Common;

public final
class StrStrMap
{
	public final static class Holder
	{
		public java.util.Map<String, String> value;
		
		public Holder() { }
		public Holder(java.util.Map<String, String> value) { this.value = value; }
	}
	
	public static void __write(OputStream __oput, java.util.Map<String, String> __obj)
	{
		// Null writes count 0, so it reads back as an empty map, not null.
		if(__obj == null) { __oput.write(0); return; }
		
		__oput.write(__obj.size());
		for(java.util.Map.Entry<String, String> m : __obj.entrySet())
		{
			__oput.write(m.getKey());
			__oput.write(m.getValue());
		}	
	}
	public static java.util.Map<String, String> __read(IputStream __iput) throws Exception
	{
		java.util.Map<String, String> __obj = new java.util.HashMap<String, String>();
		int size = __iput.readInt();
		
		// A count of zero or less reads nothing. {"a"="b"} arrives as 1, "a", "b", and a repeated
		// key keeps its last value.
		while(size-- > 0)
		{
			String k = __iput.readString();
			String v = __iput.readString();
			
			__obj.put(k, v);
		}
		return __obj;
	}
	
	public static void __textWrite(OputStream __oput, String __name, java.util.Map<String, String> __obj)
	{
		// Null writes no node, so the text reader returns an empty map.
		if(__obj == null) return;
		
		__oput.textStart(__name);
		for(java.util.Map.Entry<String, String> m : __obj.entrySet())
		{
			__oput.textWrite(m.getKey(), m.getValue());
		}
		__oput.textEnd();
	}
	public static java.util.Map<String, String> __textRead(IputStream __iput, String __name, int __idx)
	{
		java.util.Map<String, String> __obj = new java.util.HashMap<String, String>();
		
		if(__iput.textStart(__name, __idx))
		{
			String[] ks = __iput.textList();
			for(String k : ks)
			{
				String v;
				// Keys whose read returns the null default are left out of the map.
				if((v = __iput.textReadString(k, 0, null)) != null) __obj.put(k, v);
			}
			__iput.textEnd();
		}
		return __obj;
	}
}
