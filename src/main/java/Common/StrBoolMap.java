/*
 * Encodes a String-to-Boolean map in binary and text form. Binary form is an int count followed by
 * key/value pairs. Text form is one named node with one field per key.
 */
package Common;

public final
class StrBoolMap
{
	public final static class Holder
	{
		public java.util.Map<String, Boolean> value;
		
		public Holder() { }
		public Holder(java.util.Map<String, Boolean> value) { this.value = value; }
	}
	
	public static void __write(OputStream __oput, java.util.Map<String, Boolean> __obj)
	{
		// Null writes count 0, so it reads back as an empty map, not null.
		if(__obj == null) { __oput.write(0); return; }
		
		__oput.write(__obj.size());
		for(java.util.Map.Entry<String, Boolean> m : __obj.entrySet())
		{
			__oput.write(m.getKey());
			// Values must be non-null, because booleanValue() is called on each one.
			__oput.write(m.getValue().booleanValue());
		}
	}
	public static java.util.Map<String, Boolean> __read(IputStream __iput) throws Exception
	{
		java.util.Map<String, Boolean> __obj = new java.util.HashMap<String, Boolean>();
		
		int size = __iput.readInt();
		// A count of zero or less reads nothing; {"a"=true} arrives as 1, "a", true.
		while (size-- > 0)
		{
			String k = __iput.readString();
			Boolean v = __iput.readBool();
			
			__obj.put(k, v);
		}
		return __obj;
	}
	
	public static void __textWrite(OputStream __oput, String __name, java.util.Map<String, Boolean> __obj)
	{
		// Null writes no node, so __textRead finds none and returns an empty map.
		if(__obj == null) return;
		
		__oput.textStart(__name);
		for(java.util.Map.Entry<String, Boolean> m : __obj.entrySet()) 
		{
			__oput.textWrite(m.getKey(), m.getValue().booleanValue());
		}
		__oput.textEnd();
	}
	public static java.util.Map<String, Boolean> __textRead(IputStream __iput, String __name, int __idx)
	{
		java.util.Map<String, Boolean> __obj = new java.util.HashMap<String, Boolean>();
		
		if(__iput.textStart(__name, __idx))
		{
			String[] ks = __iput.textList();
			for(String k : ks)
			{
				Boolean v;
				// Keys whose read returns the null default are skipped.
				if((v = __iput.textReadBool(k, 0, null)) != null) __obj.put(k, v);
			}
			__iput.textEnd();
		}
		return __obj;
	}
}
