/*
 * Holds a handle to a native object, with 0 meaning none, and bases equality, hashing and ordering
 * on that handle value.
 */
package Common;

/** base class for native objects */
public abstract class NativeObject implements java.lang.Comparable<NativeObject>
{
    private long __obj;

    protected NativeObject(long obj) throws Common.Exception {
        __obj = obj;
        if (__obj == 0)
            throw new Common.Exception("null object");
    }

    protected NativeObject(long obj, int spare) {
        __obj = obj;
        // Skips the 0 check of the other constructor; the assert runs only when assertions are
        // enabled.
        assert (__obj != 0);
    }

    @Override
    protected void finalize() {
        if (__obj != 0) {
            __release(__obj);
            // Zeroing the handle after __release keeps a repeated call from releasing it twice.
            __obj = 0;
        }
    }

    protected abstract void __release(long obj);

    protected final long thisObj() {
        return __obj;
    }

    public static final long nativeObj(NativeObject obj) {
        return obj == null ? 0 : obj.__obj;
    }

    @Override
    public boolean equals(Object ref) {
        return ref instanceof NativeObject && __obj == ((NativeObject) ref).__obj;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(__obj);
    }

    @Override
    public int compareTo(NativeObject ref) {
        // Compares handles as signed values; a null ref throws NullPointerException.
        return __obj == ref.__obj ? 0 : __obj > ref.__obj ? 1 : -1;
    }
}
