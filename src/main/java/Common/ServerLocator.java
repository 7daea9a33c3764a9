/*
 * Lets a Java subclass answer locate requests. locateServer_begin__ decodes a ServerId from the
 * native input, wraps the result long as a LocateResult, and calls the abstract
 * locateServer_begin. The answer goes back through locateServer_end.
 */
package Common;

public abstract
class ServerLocator
{
	public abstract
	void locateServer_begin(String sliceName, ServerId serverId, LocateResult result);
	
	protected final
	void locateServer_begin__(String sliceName, long iput, long result)
	{
		try
		{
			// Any Throwable from decoding, wrapping or the override itself is caught and dropped
			// here.
			locateServer_begin(sliceName, ServerId.__read(new IputStream(iput)), new LocateResult(result));
		}
		catch(Throwable ex) { }
	}
	
	public static final 
	class LocateResult extends NativeObject
	{
		protected LocateResult(long obj) throws Exception { super(obj); }
		
		@Override
		protected void __release(long obj){ locateResultRelease(obj); }
		
		public void locateServer_end(ObjectServer server, String hostName, 
									 boolean isMinPrepare, String exHint)
		{
			locateResultLocateServerEnd(thisObj(), server, hostName, isMinPrepare, exHint); 
		}
	}
	
	private static native void locateResultRelease(long obj);
	private static native void locateResultLocateServerEnd(long obj, ObjectServer server,
											String hostName, boolean isMinPrepare, String exHint);
}
