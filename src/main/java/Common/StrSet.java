/*
 * Encodes a set of strings. Binary form is an int count plus one string per element. Text form is
 * an array whose elements all repeat the given name.
 */
package Common;

public final
class StrSet
{
	public final static class Holder
	{
		public java.util.Set<String> value;
		
		public Holder() { }
		public Holder(java.util.Set<String> value) { this.value = value; }
	}
	
	public static void __write(OputStream __oput, java.util.Set<String> __obj)
	{
		// Null writes count 0, so it reads back as an empty set, not null.
		if(__obj == null) { __oput.write(0); return; }
		
		__oput.write(__obj.size());
		// Element order follows the given set's iteration order.
		for(String m : __obj) __oput.write(m);
	}
	public static java.util.Set<String> __read(IputStream __iput) throws Exception
	{
		java.util.Set<String> __obj = new java.util.HashSet<String>();
		
		int size = __iput.readInt();
		// Duplicate strings in the stream collapse into one set entry.
		while(size-- > 0) { String m = __iput.readString(); __obj.add(m); }
		return __obj;
	}
	
	public static void __textWrite(OputStream __oput, String __name, java.util.Set<String> __obj)
	{
		if(__obj == null) return;
		
		__oput.textArray(__name);
		
		for (String m : __obj) __oput.textWrite(__name, m);
	}
	public static java.util.Set<String> __textRead(IputStream __iput, String __name, int __idx)
	{
		java.util.Set<String> __obj = new java.util.HashSet<String>();
		
		// The element count comes from textCount for the name; each element is then read by its
		// index, and null results are skipped.
		int size = __iput.textCount(__name);
		for(int i = 0; i < size; i++)
		{
			String m;
			if((m = __iput.textReadString(__name, i, null)) != null) __obj.add(m);
		}
		return __obj;
	}
}
