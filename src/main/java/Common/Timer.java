/*
 * Wraps a native timer handle as a NativeObject; each public method forwards thisObj() to a static
 * native routine of the same name. Listener receives timeouts as a raw handle and rewraps it.
 */
package Common;

public final class Timer extends NativeObject
{
    protected Timer(long obj) throws Exception
    {
        super(obj);
    }

    @Override
    protected void __release(long obj)
    {
        // Frees the handle passed in through the native release routine.
        release(obj);
    }

    /**
    * 启动定时器
    * @param timeout 超时间隔时间
    * @param loop 是否循环定时器
    * @return 无
    */
    public void start(int timeout, boolean loop)
    {
        start(thisObj(), timeout, loop);
    }

    /**
    * 获取设置的定时器间隔时间
    * @return 返回时间间隔
    */
    public int timeout()
    {
        return timeout(thisObj());
    }

    /**
    * 停止定时器
    * @return 无
    */
    public void stop()
    {
        stop(thisObj());
    }

    /**
    * 关闭定时器
    * @return 无
    */
    public void close()
    {
        close(thisObj());
    }

/**
    * 超时监听者
*/
    public static abstract class Listener
    {
        public abstract void onTimeout(Timer timer);

        /**
         * Wraps the raw handle in a new Timer before calling onTimeout, and discards any Throwable
         * so none escapes this method.
         */
        protected void onTimeout__(long timer)
        {
            try {
                onTimeout(new Timer(timer));
            } catch (Throwable e) {
            }
        }
    }

    private static native void release(long obj);
    private static native void start(long obj, int timeout, boolean loop);
    private static native int timeout(long obj);
    private static native void stop(long obj);
    private static native void close(long obj);
}
