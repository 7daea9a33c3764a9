/*
 * Wraps a native balance manager long, such as the one returned through
 * Application.openBalanceManager. Its one operation opens an HAObjectEvictor, passing the loader
 * as an object and the adapter as its long, and returns null if the wrapper cannot be built.
 */
package Common;

public final class BalanceManager extends NativeObject {
    protected BalanceManager(long obj) throws Exception {
        super(obj);
    }

    protected void __release(long obj) {
        release(obj);
    }

    public HAObjectEvictor openHAObjectEvictor(String category, HAObjectEvictor.ObjectLoader loader, Adapter adapter, boolean famous) {
        try {
            return new HAObjectEvictor(openHAObjectEvictor(thisObj(), category, loader, nativeObj(adapter), famous));

        } catch (Throwable e) {
            return null;
        }
    }

    private native static void release(long obj);

    private native static long openHAObjectEvictor(long obj, String category, HAObjectEvictor.ObjectLoader loader, long adapterObj, boolean famous);
}
