package Common;

public final class HAObjectEvictor extends NativeObject {
	
	public static abstract class ObjectLoader {
	}
	
	protected HAObjectEvictor(long prx) throws Exception { super(prx); }

	protected void __release(long obj) { release(obj); }

	private static native void release(long obj);
}
