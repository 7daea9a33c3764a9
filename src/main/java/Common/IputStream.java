/*
 * Wraps a handle to an input stream built from raw bytes or from typed text, and reads values from
 * it. Every public method passes the handle from thisObj() to the matching private static native
 * method. The binary reads take no name or index, and the map readers call them in a fixed order.
 * The text reads address a named entry and an index inside the element opened by textStart, and
 * they return the caller's default instead of throwing. The handle is released through __release
 * when NativeObject's finalize runs.
 */
package Common;

/** input stream object */
public final class IputStream extends NativeObject
{
    /** data type stream */
    public static final int StreamData = 0;
    /** xml type stream */
    public static final int StreamXml = 1;
    /** json type stream */
    public static final int StreamJson = 2;

    /**
     * Mutable box holding one IputStream reference; it is null when built with the no-argument
     * constructor.
     */
    public static final class Holder {
        public IputStream value;
        public Holder() {}
        public Holder(IputStream value) {this.value = value;}
    }

    /** data input stream */
    public IputStream(byte[] data) throws Common.Exception {
        // setup1 returns the new handle. NativeObject's constructor throws Common.Exception("null
        // object") when that handle is 0, so a failed setup never yields an object.
        super(setup1(data));
    }

    /** text input stream */
    public IputStream(int type, String text) throws Common.Exception {
        // type is one of the Stream* constants above. The returned handle is checked for 0 by the
        // base constructor, as in the data constructor.
        super(setup2(type, text));
    }

    /**
     * Wraps an existing handle; a 0 handle is rejected with Common.Exception by the base
     * constructor.
     */
    protected IputStream(long obj) throws Common.Exception {
        super(obj);
    }

    @Override
    protected void __release(long obj) {
         release(obj);
    }

    /** stream type */
    public int type() {
        return type(this.thisObj());
    }

    /** save to data stream */
    public byte[] save() {
        return save(this.thisObj());
    }

    /** read bool */
    public boolean readBool() throws Common.Exception {
        // The binary reads return primitives, so a failure surfaces only as Common.Exception and
        // never as a default value.
        return readBool(this.thisObj());
    }

    /** read byte */
    public byte readByte() throws Common.Exception {
        return readByte(this.thisObj());
    }

    /** read short */
    public short readShort() throws Common.Exception {
        return readShort(this.thisObj());
    }

    /** read int */
    public int readInt() throws Common.Exception {
        return readInt(this.thisObj());
    }

    /** read long */
    public long readLong() throws Common.Exception {
        return readLong(this.thisObj());
    }

    /** read float */
    public float readFloat() throws Common.Exception {
        return readFloat(this.thisObj());
    }

    /** read double */
    public double readDouble() throws Common.Exception {
        return readDouble(this.thisObj());
    }

    /** read string */
    public String readString() throws Common.Exception {
        return readString(this.thisObj());
    }

    /** read stream */
    public byte[] readStream() throws Common.Exception {
        return readStream(this.thisObj());
    }

    /** list of text stream objects to read */
    public String[] textList() {
        return textList(this.thisObj());
    }

    /**
     * start text stream object reading
     * @param name object name
     * @param idx array index
     * @return object exist
     */
    public boolean textStart(String name, int idx) {
        // The map readers use the result as their loop condition and call textEnd only after it
        // returns true, so each successful start is paired with exactly one end.
        return textStart(this.thisObj(), name, idx);
    }

    /** end text stream object reading */
    public void textEnd() {
        textEnd(this.thisObj());
    }

    /** get array elements count */
    public int textCount(String name) {
        // The map, set and list text readers use this count as the upper bound of the index they
        // pass.
        return textCount(this.thisObj(), name);
    }

    /** read text bool data */
    public Boolean textReadBool(String name, int idx, Boolean dflt) {
        // Any Throwable from the native read yields dflt, so this method never throws. The map
        // readers pass null as dflt and treat a null result as an absent entry.
        try {
            return textReadBool(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text byte data */
    public Byte textReadByte(String name, int idx, Byte dflt) {
        try {
            return textReadByte(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text short data */
    public Short textReadShort(String name, int idx, Short dflt) {
        try {
            return textReadShort(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text int data */
    public Integer textReadInt(String name, int idx, Integer dflt) {
        try {
            return textReadInt(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text long data */
    public Long textReadLong(String name, int idx, Long dflt) {
        try {
            return textReadLong(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text float data */
    public Float textReadFloat(String name, int idx, Float dflt) {
        try {
            return textReadFloat(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text double data */
    public Double textReadDouble(String name, int idx, Double dflt) {
        try {
            return textReadDouble(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text string data */
    public String textReadString(String name, int idx, String dflt) {
        try {
            return textReadString(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text stream data */
    public byte[] textReadStream(String name, int idx, byte[] dflt) {
        try {
            return textReadStream(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /** read text data data */
    public byte[] textReadData(String name, int idx, byte[] dflt) {
        try {
            return textReadData(this.thisObj(), name, idx);
        }
        catch (java.lang.Throwable e) {
            return dflt;
        }
    }

    /**
     * Both return the new handle, which the base constructor rejects when it is 0.
     */
    private static native long setup1(byte[] data) throws Common.Exception;
    private static native long setup2(int type, String text) throws Common.Exception;

    private static native void release(long obj);

    private static native int type(long obj);

    private static native byte[] save(long obj);

    /**
     * These declare Common.Exception, and the public read methods pass it straight to the caller,
     * unlike the text readers.
     */
    private static native boolean readBool(long obj) throws Common.Exception;
    private static native byte readByte(long obj) throws Common.Exception;
    private static native short readShort(long obj)throws Common.Exception;
    private static native int readInt(long obj)throws Common.Exception;
    private static native long readLong(long obj)throws Common.Exception;
    private static native float readFloat(long obj)throws Common.Exception;
    private static native double readDouble(long obj)throws Common.Exception;
    private static native String readString(long obj)throws Common.Exception;
    private static native byte[] readStream(long obj)throws Common.Exception;

    private static native String[] textList(long obj);
    private static native boolean textStart(long obj, String name, int idx);
    private static native void textEnd(long obj);
    private static native int textCount(long obj, String name);

    private static native boolean textReadBool(long obj, String name, int idx) throws Common.Exception;
    private static native byte textReadByte(long obj, String name, int idx) throws Common.Exception;
    private static native short textReadShort(long obj, String name, int idx) throws Common.Exception;
    private static native int textReadInt(long obj, String name, int idx) throws Common.Exception;
    private static native long textReadLong(long obj, String name, int idx) throws Common.Exception;
    private static native float textReadFloat(long obj, String name, int idx) throws Common.Exception;
    private static native double textReadDouble(long obj, String name, int idx) throws Common.Exception;
    private static native String textReadString(long obj, String name, int idx) throws Common.Exception;
    private static native byte[] textReadStream(long obj, String name, int idx) throws Common.Exception;
    private static native byte[] textReadData(long obj, String name, int idx) throws Common.Exception;
}
