/*
 * Wraps a native object handle whose __release passes the handle to a native release function.
 */
package Common;

public final class HAObjectEvictor extends NativeObject {
	
	public static abstract class ObjectLoader {
	}
	
	protected HAObjectEvictor(long obj) throws Exception { super(obj); }

	protected void __release(long obj) { release(obj); }

	private static native void release(long obj);
}
