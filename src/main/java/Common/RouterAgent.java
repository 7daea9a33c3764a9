/*
 * Wraps a native router agent created under a parent NetDriver's native object and then started
 * for an Application.
 */
package Common;

public final
class RouterAgent extends NetDriver
{
	public RouterAgent(NetDriver parent) throws Exception { super(setup(nativeObj(parent))); }
	
	protected RouterAgent(long obj) throws Exception { super(obj); }
	
	@Override
	protected void __release(long obj) { release(obj); }
	
	public boolean start(Application app) { return start(thisObj(), nativeObj(app)); }
	
	private static native long setup(long parent);
	private static native void release(long obj);
	
	private static native boolean start(long obj, long app);
}
