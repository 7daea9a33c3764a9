/*
 * Wraps one native server-side call, so Java code can read its request, parameters and caller
 * details and send back a result or an exception. Methods that return another wrapper (IputStream,
 * CallParams, VerList, Connection, Adapter) build it from a native long. They return null if that
 * throws, so callers must check for null. Exceptions reach native code only as their reason and
 * location strings.
 */
package Common;

public final
class ServerCall extends NativeObject
{
	protected ServerCall(long obj) throws Exception { super(obj); }
	
	@Override
	protected void __release(long obj) { release(obj); }
	
	/**
	 * Hands the raw bytes to native start and wraps the returned long as an IputStream. Any
	 * Throwable, including one from the wrapper constructor, becomes a null return.
	 */
	public IputStream start(byte[] is)
	{
		try
		{
			return new IputStream(start(thisObj(), is));
		}
		catch(Throwable ex) { }
		return null;
	}
	public boolean cacheLoad() { return cacheLoad(thisObj()); }
	public void cacheSave(int invalid) { cacheSave(thisObj(), invalid); }
	/**
	 * Sends the size together with the native object behind os, which must already hold the
	 * encoded result.
	 */
	public void cmdResult(int size, OputStream os) { cmdResult(thisObj(), size, nativeObj(os)); }
	/**
	 * Only _reason and _location are passed, so any other state carried by the exception is not
	 * sent.
	 */
	public void throwException(Exception ex) { throwException(thisObj(), ex._reason, ex._location); }
	public void throwAdapterException(Exception ex) { throwAdapterException(thisObj(), ex._reason, ex._location); }
	public void throwLocateException(Exception ex) { throwLocateException(thisObj(), ex._reason, ex._location); }
	/**
	 * Same null-on-failure rule as start: a Throwable while wrapping the native params yields
	 * null.
	 */
	public CallParams getParams()
	{
		try
		{
			return new CallParams(getParams(thisObj()));
		}
		catch(Throwable ex) { }
		return null;
	}
	public String getParam(String key) { return getParam(thisObj(), key); }
	public String getOid() { return getOid(thisObj()); }
	public byte[] getMagic() { return getMagic(thisObj()); }
	public VerList verList()
	{
		try
		{
			return new VerList(verList(thisObj()));
		}
		catch(Throwable ex) { }
		return null;
	}
	public Connection getConnection()
	{
		try
		{ 
			return new Connection(getConnection(thisObj())); 
		}
		catch(Throwable ex) { }
		return null;
	}
	public Adapter getAdapter()
	{
		try
		{
			return new Adapter(getAdapter(thisObj()));
		}
		catch(Throwable ex) { }
		return null;
	}
	public String getRemoteHost(boolean ipaddr) { return getRemoteHost(thisObj(), ipaddr); }
	public String getRemoteIpaddr() { return getRemoteIpaddr(thisObj()); }
	public void setReason(String reason) { setReason(thisObj(), reason); }
	
	private static native void release(long obj);
	private static native long start(long obj, byte[] is);
	private static native boolean cacheLoad(long obj);
	private static native void cacheSave(long obj, int invalid);
	private static native void cmdResult(long obj, int size, long os);
	private static native void throwException(long obj, String reason, String location);
	private static native void throwAdapterException(long obj, String reason, String location);
	private static native void throwLocateException(long obj, String reason, String location);
	private static native long getParams(long obj);
	private static native String getParam(long obj, String key);
	private static native String getOid(long obj);
	private static native byte[] getMagic(long obj);
	private static native long verList(long obj);
	private static native long getConnection(long obj);
	private static native long getAdapter(long obj);
	private static native String getRemoteHost(long obj, boolean ipaddr);
	private static native String getRemoteIpaddr(long obj);
	private static native void setReason(long obj, String reason);
}
