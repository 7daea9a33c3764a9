/*
 * Wraps a native agent handle used to issue commands. ex_sync sends an encoded request and returns
 * a result code plus a reply stream, while ex_async hands the request, an AgentAsync callback and
 * user data to native code. Configuration setters for timeouts, retry, ordering, urgency, caching,
 * router, call parameters and listener are forwarded with thisObj(). A Listener subclass supplies
 * connections through bridge methods that wrap raw handles and turn failures into 0 or silence.
 * Static process and throw methods pass results, or an exception's reason and location fields, to
 * native code.
 */
package Common;

public final class ObjectAgent extends NativeObject {
	protected ObjectAgent(long obj) throws Exception {super(obj);}
	protected void __release(long obj) {release(obj);}
	
	public static abstract class Listener {
		public abstract Connection onGetConnection(ObjectAgent agent, String endpoint);
		public abstract void onChangeConnection(ObjectAgent agent, Connection conn);
		
		/**
		 * Returns 0 when wrapping the agent or the callback throws; otherwise returns the native
		 * handle of the returned Connection.
		 */
		protected long onGetConnection__(long agent, String endpoint)
		{
			try {
				return nativeObj(onGetConnection(new ObjectAgent(agent), endpoint));
			} catch (Throwable e) {
				return 0;
			}
		}
		
		/**
		 * Exceptions from wrapping or from the callback are discarded, so none reach the caller of
		 * this bridge.
		 */
		protected void onChangeConnection__(long agent, long connection) {
			try {
				this.onChangeConnection(new ObjectAgent(agent), new Connection(connection));
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Returns null if the native call or wrapping its handle throws.
	 */
	public Connection getConnection() {
		try {
			return new Connection(getConnection(thisObj()));
		} catch (Throwable e) {
			return null;
		}
	}
	
	public void setRqstTimeout(int secs) {

		setRqstTimeout(thisObj(), secs);
	}
	
	public void setNetworkErrorRetry(int secs)
	{
		setNetworkErrorRetry(thisObj(), secs);
	}
	
	public void setRqstRandom(boolean random) {
		setRqstRandom(thisObj(), random);
	}
	
	public void setUrgent(boolean urgent) {
		setUrgent(thisObj(), urgent);
	}
	
	public void setConnCache(boolean cachable) {
		setConnCache(thisObj(), cachable);
	}
	
	public void cancelRqsts() {
		cancelRqsts(thisObj());
	}
	
	/**
	 * The router is passed as its native handle, and the native result decides success.
	 */
	public boolean setRouter(ObjectAgent router) {
		return setRouter(thisObj(), nativeObj(router));
	}
	
	public void setParams(CallParams params) {
		setParams(thisObj(), nativeObj(params));
	}
	
	public void setListener(Listener listener) {
		setListener(thisObj(), listener);
	}
	
	public static native String getLastReason();
	
   	/**
   	 * Unlike the processFinal overloads, this one declares throws Exception, so native code can
   	 * raise a failure for the given result code.
   	 */
   	public static void processFirst(int rslt, IputStream iput) throws Exception {
   		processFirst(rslt, nativeObj(iput));
   	}
   	
   	public static void processFinal(IputStream iput) {
   		processFinal1(nativeObj(iput));
   	}
   	/**
   	 * Only the reason and location fields cross to native code.
   	 */
   	public static void processFinal(Exception ex) {
   		processFinal2(ex._reason, ex._location);
   	}
   	
   	public static void throwException(AgentAsync async, Exception ex, Object userdata) {
   		throwException(async, ex._reason, ex._location, userdata);
   	}
   	
   	/**
   	 * Returns null if the native call or wrapping its handle throws.
   	 */
   	public VerList verList(String cmd)
   	{
   		try {
   			return new VerList(verList(thisObj(), cmd));
   		} catch (Throwable e) {
   			return null;
   		}
   	}
   	
   	/**
   	 * The native call returns a two-element array: index 0 is the result code, narrowed to int,
   	 * and index 1 is a handle for the reply stream. For example {0, h} returns 0 and sets
   	 * iput.value to a stream over h. When iput is null, the reply handle is not wrapped.
   	 */
   	public int ex_sync(String cmd, OputStream oput, IputStream.Holder iput, CallParams params)
   			throws Exception
   	{
   		long[] rslt = exSync(thisObj(), cmd, nativeObj(oput), nativeObj(params));
   		if (iput != null) {
   			iput.value = new IputStream(rslt[1]);
   		}
   		return (int)rslt[0];
   	}
   	
   	/**
   	 * Returns no result; async and userdata go to native code together with the encoded request
   	 * and params handles.
   	 */
   	public void ex_async(AgentAsync async, String cmd, OputStream oput, CallParams params,
			Object userdata) throws Exception
	{
   		exAsync(thisObj(), async, cmd, nativeObj(oput), nativeObj(params), userdata);
	}

	private static native void release(long obj);
	private static native long getConnection(long obj);
	private static native void setRqstTimeout(long obj, int secs);
	private static native void setNetworkErrorRetry(long obj, int secs);
	private static native void setRqstRandom(long obj, boolean random);
	private static native void setUrgent(long obj, boolean urgent);
	private static native void setConnCache(long obj, boolean cachable);
	private static native void cancelRqsts(long obj);
	private static native boolean setRouter(long obj, long router);
	private static native void setParams(long obj, long params);
	private static native void setListener(long obj, Listener listener);
	private static native long verList(long obj, String cmd);

	private static native long[] exSync(long obj, String cmd, long oput, long params)
			throws Exception;
	private static native void exAsync(long obj, AgentAsync async, String cmd, long oput,
			long params, Object userdata) throws Exception;

	private static native void processFirst(int rslt, long iput) throws Exception;
	private static native void processFinal1(long iput);
	private static native void processFinal2(String reason, String location);
	private static native void throwException(AgentAsync async, String reason, String location,
			Object userdata);
}
