/*
 * Wraps a native router client created under a parent NetDriver. Each public method forwards to a
 * static native method with this object's native long. The class is not final, but every operation
 * is, so subclasses cannot change how calls reach native code.
 */
package Common;

public 
class RouterClient extends NetDriver
{
	/**
	 * setup runs as the super argument, so the native client exists before NetDriver's constructor
	 * sees it.
	 */
	public RouterClient(NetDriver parent) throws Exception { super(setup(nativeObj(parent))); }
	
	protected RouterClient(long obj) throws Exception { super(obj); }
	
	@Override
	protected void __release(long obj) { release(obj); }
	
	/**
	 * Passes the application's native object, the local zone name and the configs byte array
	 * straight to native start.
	 */
	public final boolean start(Application app, String localZone, byte[] configs)
	{
		return start(thisObj(), nativeObj(app), localZone, configs);
	}
	public final boolean startCompleted()
	{
		return startCompleted(thisObj());
	}
	public final byte[] saveConfigs()
	{
		return saveConfigs(thisObj());
	}
	public final void setLocation(double x, double y)
	{
		setLocation(thisObj(), x, y);
	}
	public final void setDomainId(int val)
	{
		setDomainId(thisObj(), val);
	}
	public final void setBackground(boolean value)
	{
		setBackground(thisObj(), value);
	}
	public final void refresh()
	{
		refresh(thisObj());
	}
	public final String getStatistics()
	{
		return getStatistics(thisObj());
	}
	
	private static native long setup(long parent);
	private static native void release(long obj);
	
	private static native boolean start(long obj, long app, String localZone, byte[] configs);
	private static native boolean startCompleted(long obj);
	private static native byte[] saveConfigs(long obj);
	private static native void setLocation(long obj, double x, double y);
	private static native void setDomainId(long obj, int val);
	private static native void setBackground(long obj, boolean value);
	private static native void refresh(long obj);
	private static native String getStatistics(long obj);
}
