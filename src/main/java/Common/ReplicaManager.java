/*
 * Wraps a native replica manager whose master and slave sync state is polled from Java. The
 * isMasterSync, isSlaveReady and isSlaveSync methods get an int array from native code. They treat
 * null as "not in that state" and otherwise copy indexes into caller-supplied holders.
 */
package Common;

public final
class ReplicaManager extends NativeObject
{
	/**
	 * Callback contract whose methods carry the same kinds of master indexes that the polling
	 * methods return.
	 */
	public static abstract
	class Listener
	{
		public abstract void onMasterSync(int lastMasterIndex); 
		public abstract void onMasterReady();
		public abstract void onSlaveSync(int currMasterIndex, int nextMasterIndex);
		public abstract void onSlaveReady(int currMasterIndex);
	}
	
	/**
	 * Protected in a final class, so only code in this package can wrap an existing native object.
	 */
	protected ReplicaManager(long obj) throws Exception { super(obj); }
	
	@Override
	protected void __release(long obj) { release(obj); }
	
	public boolean isMasterReady() { return isMasterReady(thisObj()); }
	/**
	 * A null array returns false and leaves the holder untouched. Otherwise element 0 is stored,
	 * so {3} sets lastMasterIndex to 3. Passing a null holder is allowed and only skips the store.
	 */
	public boolean isMasterSync(Holder.Int lastMasterIndex)
	{
		int[] rslt = isMasterSync(thisObj());
		if(rslt == null) return false;
		
		if(lastMasterIndex != null) lastMasterIndex.value = rslt[0];
		return true;
	}
	public boolean isSlaveReady(Holder.Int currMasterIndex)
	{
		int[] rslt = isSlaveReady(thisObj());
		if(rslt == null) return false;
		
		if(currMasterIndex != null) currMasterIndex.value = rslt[0];
		return true;
	}
	/**
	 * Element 0 goes to currMasterIndex and element 1 to nextMasterIndex, so {1, 2} yields 1 and
	 * 2.
	 */
	public boolean isSlaveSync(Holder.Int currMasterIndex, Holder.Int nextMasterIndex)
	{
		int[] rslt = isSlaveSync(thisObj());
		if(rslt == null) return false;
		
		if(currMasterIndex != null) currMasterIndex.value = rslt[0];
		if(nextMasterIndex != null) nextMasterIndex.value = rslt[1];
		return true;
	}
	public boolean isReplicaAlive(int index) { return isReplicaAlive(thisObj(), index); }
	
	public void masterSyncCompleted() { masterSyncCompleted(thisObj()); }
	public void slaveSyncCompleted(int masterIndex) { slaveSyncCompleted(thisObj(), masterIndex); }
	
	public int getMasterIndex() { return getMasterIndex(thisObj()); }
	
	private static native void release(long obj);
	
	private static native boolean isMasterReady(long obj);
	private static native int[] isMasterSync(long obj);
	private static native int[] isSlaveReady(long obj);
	private static native int[] isSlaveSync(long obj);
	private static native boolean isReplicaAlive(long obj, int index);
	private static native void masterSyncCompleted(long obj);
	private static native void slaveSyncCompleted(long obj, int masterIndex);
	private static native int getMasterIndex(long obj);
}
