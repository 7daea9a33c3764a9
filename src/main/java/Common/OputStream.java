/*
 * Builds an outgoing encoded message inside a native object. Every public method passes the long
 * from thisObj() to a matching static native method, so all encoding state lives on the native
 * side. Binary output is appended with the write overloads in call order. Text output is shaped
 * with textStart/textEnd pairs around named nodes, textArray for repeated elements, and textWrite
 * for named values. The collection helpers in this package call these in a fixed order that their
 * readers mirror. The finished content is taken out with save or saveText.
 */
package Common;

public final
class OputStream extends NativeObject
{
	/**
	 * Stream kinds accepted by the int constructor, for comparison with type(); the no-argument
	 * constructor picks StreamData.
	 */
	public final static int StreamData = 0;
	public final static int StreamXml = 1;
	public final static int StreamJson = 2;
	
	/**
	 * Mutable box that lets a callee hand an OputStream back through a parameter.
	 */
	public final static class Holder
	{
		public OputStream value;
		
		public Holder() { }
		public Holder(OputStream value) {this.value = value; }
	}
	
	public OputStream() { super(setup1(StreamData), 0);}
	public OputStream(int type) { super(setup1(type), 0);}
	/**
	 * Uses setup2 on existing bytes. Unlike the two constructors above it declares Exception,
	 * which the superclass constructor taking a single long can throw.
	 */
	public OputStream(byte[] data) throws Exception { super(setup2(data)); }
	
	/**
	 * Wraps a native object that already exists, given as its long value, without running setup1
	 * or setup2.
	 */
	protected OputStream(long obj) throws Exception { super(obj); }
	
	@Override
	protected void __release(long obj){ release(obj); }
	
	public int type() { return type(thisObj()); }
	public byte[] save() { return save(thisObj()); }
	public String saveText() { return saveText(thisObj()); }
	
	public void write(boolean val) { writeBool(thisObj(), val); }
	public void write(byte val) { writeByte(thisObj(), val); }
	public void write(short val) { writeShort(thisObj(), val); }
	public void write(int val) { writeInt(thisObj(), val); }
	public void write(long val) { writeLong(thisObj(), val); }
	public void write(float val) { writeFloat(thisObj(), val); }
	public void write(double val) { writeDouble(thisObj(), val); }
	public void write(String val) { writeString(thisObj(), val); }
	/**
	 * Byte arrays go through writeStream, so a reader must take them back as a stream rather than
	 * as separate bytes.
	 */
	public void write(byte[] val) { writeStream(thisObj(), val); }
	
	/**
	 * Opens a named array in text form; StrSet follows this with one textWrite per element under
	 * the same name.
	 */
	public void textArray(String name) { textArray(thisObj(), name); }
	/**
	 * Every textStart needs a matching textEnd; the map helpers write all of their entries between
	 * the two.
	 */
	public void textStart(String name) { textStart(thisObj(), name); }
	public void textEnd() { textEnd(thisObj()); }
	
	public void textWrite(String name, boolean val) { textWriteBool(thisObj(), name, val); }
	public void textWrite(String name, byte val) { textWriteByte(thisObj(), name, val); }
	public void textWrite(String name, short val) { textWriteShort(thisObj(), name, val); }
	public void textWrite(String name, int val) { textWriteInt(thisObj(), name, val); }
	public void textWrite(String name, long val) { textWriteLong(thisObj(), name, val); }
	public void textWrite(String name, float val) { textWriteFloat(thisObj(), name, val); }
	public void textWrite(String name, double val) { textWriteDouble(thisObj(), name, val); }
	public void textWrite(String name, String val) { textWriteString(thisObj(), name, val); }
	public void textWrite(String name, byte[] val) { textWriteStream(thisObj(), name, val); }
	public void textWriteData(String name, byte[] val) { textWriteData(thisObj(), name, val); }
	
	private static native long setup1(int type);
	private static native long setup2(byte[] data);
	private static native void release(long obj);
	
	private static native int type(long obj);
	private static native byte[] save(long obj);
	private static native String saveText(long obj);
	
	private static native void writeBool(long obj, boolean val);
	private static native void writeByte(long obj, byte val);
	private static native void writeShort(long obj, short val);
	private static native void writeInt(long obj, int val);
	private static native void writeLong(long obj, long val);
	private static native void writeFloat(long obj, float val);
	private static native void writeDouble(long obj, double val);
	private static native void writeString(long obj, String val);
	private static native void writeStream(long obj, byte[] val);
	
	private static native void textArray(long obj, String name);
	private static native void textStart(long obj, String name);
	private static native void textEnd(long obj);
	
	private static native void textWriteBool(long obj, String name, boolean val);
	private static native void textWriteByte(long obj, String name, byte val);
	private static native void textWriteShort(long obj, String name, short val);
	private static native void textWriteInt(long obj, String name, int val);
	private static native void textWriteLong(long obj, String name, long val);
	private static native void textWriteFloat(long obj, String name, float val);
	private static native void textWriteDouble(long obj, String name, double val);
	private static native void textWriteString(long obj, String name, String val);
	private static native void textWriteStream(long obj, String name, byte[] val);
	private static native void textWriteData(long obj, String name, byte[] value);
}
