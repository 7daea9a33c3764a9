/*
 * Holds a native name/value parameter set of the kind passed to Adapter.dispatchRequest. It can
 * start empty, with one pair, or from a map, and every accessor forwards the long from thisObj().
 * Maps cross the native boundary through Util.strMap2Vector on the way in and Util.strVector2Map
 * on the way out.
 */
package Common;

import java.util.Map;

public final class CallParams extends NativeObject {
    public CallParams() throws Exception {
        super(setup1());
    }

    public CallParams(String name, String value) throws Exception {
        super(setup2(name, value));
    }

    /**
     * Each public constructor calls a different native setup as its super argument, so the native
     * set exists before the wrapper does.
     */
    public CallParams(Map<String, String> params) throws Exception {
        super(setup3(Util.strMap2Vector(params)));
    }

    protected CallParams(long obj) throws Exception {
        super(obj);
    }

    protected void __release(long obj) {
        release(obj);
    }

    public String getParam(String name) {
        return getParam(thisObj(), name);
    }

    public void setParam(String name, String value) {
        setParam(thisObj(), name, value);
    }

    public void clear() {
        clear(thisObj());
    }

    public Map<String, String> getParams() {
        return Util.strVector2Map(getParams1(thisObj()));
    }

    public Map<String, String> getParams(String prefix) {
        return Util.strVector2Map(getParams2(thisObj(), prefix));
    }

    /**
     * Converts the map with Util.strMap2Vector and sends the whole result in one native call.
     */
    public void setParams(Map<String, String> params) {
        setParams(thisObj(), Util.strMap2Vector(params));
    }

    private native static long setup1();

    private native static long setup2(String name, String value);

    private native static long setup3(String[] params);

    private native static void release(long obj);

    private native static String getParam(long obj, String name);

    private native static void setParam(long obj, String name, String value);

    private native static void clear(long obj);

    private native static String[] getParams1(long obj);

    private native static String[] getParams2(long obj, String prefix);

    private native static void setParams(long obj, String[] params);
}
