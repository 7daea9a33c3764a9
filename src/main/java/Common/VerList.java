/*
 * Wraps a native handle for walking versioned data; every method forwards thisObj() to a static
 * native routine. getpos and setpos let a caller save a buffer offset and later return to it.
 */
package Common;

public final class VerList extends NativeObject
{
    protected VerList(long obj) throws Exception
    {
        super(obj);
    }

    @Override
    protected void __release(long obj)
    {
        release(obj);
    }

    /**
    * 当前偏移版本号
    * @param skip 偏移标志，true表示偏移一个节点获取版本号，false表示不偏移直接获取版本号
    * @return 返回偏移后的版本号
    */
    public short ver(boolean skip)
    {
        return ver(thisObj(), skip);
    }

    /**
    * 移至sub子节点
    * @return 无
    */
    public void skipsub()
    {
        skipsub(thisObj());
    }

    /**
    * 获取当前解析的缓冲偏移位置
    * @return 返回当前缓冲偏移位置
    */
    public int getpos()
    {
        return getpos(thisObj());
    }

    /**
    * 设置当前解析的缓冲偏移位置
    * @param pos 缓冲偏移位置
    * @return 无
    */
    public void setpos(int pos)
    {
        // Pairs with getpos: store the value getpos returned, then pass it here to resume parsing
        // from that offset.
        setpos(thisObj(), pos);
    }

    private static native void release(long obj);
    private static native short ver(long obj, boolean skip);
    private static native void skipsub(long obj);
    private static native int getpos(long obj);
    private static native void setpos(long obj, int pos);
}
