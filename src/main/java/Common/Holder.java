/*
 * Mutable boxes for boolean, int, long, byte array and string values, letting a call return extra
 * results by setting value. The nested String class shadows java.lang.String, so its field spells
 * out the full name.
 */
package Common;

public final
class Holder
{
	public final static class Bool
	{
		public boolean value;
		
		public Bool() { }
		public Bool(boolean value) { this.value = value; }
	}
	
	public final static class Int
	{
		public int value;
		
		public Int() { }
		public Int(int value) { this.value = value; }
	}
	
	public final static class Long
	{
		public long value;
		
		public Long() { }
		public Long(long value) { this.value = value; }
	}
	
	public final static class Stream
	{
		public byte[] value;
		
		public Stream() { }
		public Stream(byte[] value) { this.value = value; }
	}
	
	public final static class String
	{
		public java.lang.String value;
		
		public String() { }
		public String(java.lang.String value) { this.value = value; }
	}
}
