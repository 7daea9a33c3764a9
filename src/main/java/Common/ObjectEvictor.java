/*
 * Exposes a native object cache keyed by identity under a category, plus an ObjectLoader base
 * class with bridge methods that take raw handles. Loading has two steps: loadObject_begin
 * receives a LoadResult, and the loader completes it through loadObject_end with the object or a
 * failure reason. Each bridge call wraps the raw evictor and result handles in new Java objects.
 */
package Common;

public final class ObjectEvictor extends NativeObject {
	
	
	public static final class LoadResult extends NativeObject
	{
		protected LoadResult(long obj) throws Exception { super(obj); }

		protected void __release(long obj)
		{
			loadResultRelease(obj);
		}

		/**
		 * Completes a load started in loadObject_begin; the object and reason go to native code
		 * unchanged.
		 */
		public void loadObject_end(ObjectServer object, String reason) {
			loadResultLoadObjectEnd(thisObj(), object, reason);
		}
	}
	
	
	public static abstract class ObjectLoader {
		public abstract void loadObject_begin(ObjectEvictor evictor, String identity, LoadResult result);

		public abstract boolean checkValidObject(ObjectEvictor evictor, String identity, ObjectServer object);

		public abstract boolean checkUnloadObject(ObjectEvictor evictor, String identity, ObjectServer object);

		public abstract void unloadObject(ObjectEvictor evictor, String identity, ObjectServer object);

		// Native callback entry points; they wrap the raw handles and swallow any exception.
		protected final void loadObject_begin__(long evictor, String identity, long result)
		{
			try {
				loadObject_begin(new ObjectEvictor(evictor), identity, new LoadResult(result));
			} catch (Throwable e) {
			}
		}

		/**
		 * A check that throws counts as not valid.
		 */
		protected final boolean checkValidObject__(long evictor, String identity, ObjectServer object)
		{
			try {
				return checkValidObject(new ObjectEvictor(evictor), identity, object);
			} catch (Throwable e) { return false;}
		}

		/**
		 * Unlike checkValidObject__, a check that throws answers true.
		 */
		protected final boolean checkUnloadObject__(long evictor, String identity, ObjectServer object)
		{
			try {
				return checkUnloadObject(new ObjectEvictor(evictor), identity, object);
			}  catch (Throwable e) {return true;}
		}

		protected final void unloadObject__(long evictor, String identity, ObjectServer object)
		{
			try {
			unloadObject(new ObjectEvictor(evictor), identity, object);
			}catch (Throwable e) {
			}
		}
	}
	
	
	protected ObjectEvictor(long obj) throws Exception { super(obj); }

	protected void __release(long obj) { release(obj); }

	public String getCategory() { return getCategory(thisObj()); }

	/**
	 * Forwards the identity to the native getCacheObject.
	 */
	public ObjectServer getCategoryObject(String identity) {	return getCacheObject(thisObj(), identity); }

	public void removeCacheObject( String identity) { removeCacheObject(thisObj(), identity); }

	private static native void loadResultRelease(long obj);
	private static native void loadResultLoadObjectEnd(long obj, ObjectServer v, String reason);

	private static native void release(long obj);
	private static native String getCategory(long obj);
	private static native ObjectServer getCacheObject(long obj, String identity);
	private static native void removeCacheObject(long obj, String identity);
}
