/*
 * Wraps a native adapter object behind a Java API: each public method passes the long from
 * thisObj() to a private static native method, so the adapter's state is held on the native side.
 * The nested abstract classes are callback bases. Their double-underscore methods take raw longs,
 * wrap them into ServerCall, NetSender or NetReceiver objects and run the abstract method,
 * swallowing any Throwable. Overloads that take a ServerId first serialize it into an OputStream
 * and pass that stream's long. getEndpoints decodes a returned stream through IputStream. A
 * failure in either conversion yields "" or null instead of an exception.
 */
package Common;

import java.util.List;

public final class Adapter extends NativeObject {
    public static abstract class RequestReceiver {
        public abstract void onRequest(ServerCall call, String cmd, byte[] is);

        /**
         * Wraps the raw call long in a new ServerCall and runs onRequest. Anything thrown by the
         * override is caught and dropped, so it never propagates out of this method.
         */
        protected void onRequest__(long call, String cmd, byte[] is) {
            try {
                onRequest(new ServerCall(call), cmd, is);
            } catch (Throwable e) {
            }
        }
    }

    public static abstract class ResultReceiver {
        public abstract void onResult(ServerCall call, int rslt, byte[] os);

        /**
         * Same wrapping as RequestReceiver, for results: the call long becomes a ServerCall, and
         * rslt and os are passed through unchanged.
         */
        protected void onResult__(long call, int rslt, byte[] os) {
            try {
                onResult(new ServerCall(call), rslt, os);
            } catch (Throwable e) {
            }
        }
    }

    public static abstract class Listener {
        public abstract Connection onRecvConnection(NetSender sender, NetReceiver receiver);

        /**
         * Returns the long that NativeObject.nativeObj reads from the Connection produced by
         * onRecvConnection. If the override or a wrapper constructor throws, 0 is returned
         * instead.
         */
        protected long onRecvConnection__(long sender, long receiver) {
            try {
                return NativeObject.nativeObj(onRecvConnection(new NetSender(sender), new NetReceiver(receiver)));
            } catch (Throwable e) {
                return 0;
            }
        }
    }

    /**
     * Protected, so instances are built inside this package. Application.createAdapter and
     * createClientAdapter are examples: each wraps the long it gets back.
     */
    protected Adapter(long obj) throws Exception {
        super(obj);
    }

    /**
     * Passes the given long, not thisObj(), to the native release.
     */
    protected void __release(long obj) {
        release(obj);
    }

    public void localOptimize(boolean enable) {
        localOptimize(thisObj(), enable);
    }

    public boolean addServer(String identity, ObjectServer server, boolean famous) {
        return addServer(thisObj(), identity, server, famous);
    }

    public void removeServer(String identity) {
        removeServer(thisObj(), identity);
    }

    public boolean addServerLocator(String category, ServerLocator locator, boolean famous) {
        return addServerLocator(thisObj(), category, locator, famous);
    }

    public void removeServerLocator(String category) {
        removeServerLocator(thisObj(), category);
    }

    public String getAdapterId() {
        return getAdapterId(thisObj());
    }

    public String getReplicaAdapterId(int balanceIndex, int replicaCount, int replicaIndex) {
        return getReplicaAdapterId(thisObj(), balanceIndex, replicaCount, replicaIndex);
    }

    public String getObjectId(String identity, String host) {
        return getObjectId1(thisObj(), identity, host);
    }

    /**
     * The ServerId is serialized with ServerId.__write into a fresh OputStream, and that stream's
     * long goes to getObjectId2. If serialization or the native call throws, callers get "" rather
     * than an exception.
     */
    public String getObjectId(ServerId serverId, String host) {
        try {
            OputStream oput = new OputStream();
            ServerId.__write(oput, serverId);
            return getObjectId2(thisObj(), nativeObj(oput), host);

        } catch (Throwable e) {
            return "";
        }
    }

    public String getReplicaObjectId(int balanceIndex, int replicaCount, int replicaIndex, String identity) {
        return getReplicaObjectId1(thisObj(), balanceIndex, replicaCount, replicaIndex, identity);
    }

    /**
     * Same serialization path as getObjectId(ServerId, String). The three replica numbers are
     * passed straight through to getReplicaObjectId2, and any Throwable yields "".
     */
    public String getReplicaObjectId(int balanceIndex, int replicaCount, int replicaIndex, ServerId serverId) {
        try {
            OputStream oput = new OputStream();
            ServerId.__write(oput, serverId);
            return getReplicaObjectId2(thisObj(), balanceIndex, replicaCount, replicaIndex, nativeObj(oput));

        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The native call returns the long of a serialized endpoint list, which is wrapped in an
     * IputStream and decoded by EndpointVec.__read. If that decoding throws, null comes back, not
     * an empty list.
     */
    public List<Endpoint> getEndpoints() {
        try {
            return EndpointVec.__read(new IputStream(getEndpoints(thisObj())));

        } catch (Throwable e) {
            return null;
        }
    }

    public void setNetDriver(NetDriver driver) {
        setNetDriver(thisObj(), nativeObj(driver));
    }

    /**
     * The Listener object itself, not a long, is handed to native code.
     */
    public void setListener(Listener listener) {
        setListener(thisObj(), listener);
    }

    public void setRequestReceiver(RequestReceiver receiver) {
        setRequestReceiver(thisObj(), receiver);
    }

    /**
     * useEventThread is passed through unchanged. The receiver type is Connection.Receiver, the
     * same base that Connection.setReceiver takes.
     */
    public void setReceiver(Connection.Receiver receiver, boolean useEventThread) {
        setReceiver(thisObj(), receiver, useEventThread);
    }

    public void setReplicaAcceptCall(boolean slaveEnable, boolean syncEnable) {
        setReplicaAcceptCall(thisObj(), slaveEnable, syncEnable);
    }

    /**
     * cmd and the request bytes go across as they are. params is reduced to its long via
     * nativeObj, and the ResultReceiver is handed over as a Java object.
     */
    public void dispatchRequest(String cmd, byte[] is, CallParams params, ResultReceiver receiver) {
        dispatchRequest(thisObj(), cmd, is, nativeObj(params), receiver);
    }

    public boolean activate(int serviceDelay) {
        return activate(thisObj(), serviceDelay);
    }

    public void deactivate() {
        deactivate(thisObj());
    }

    /**
     * Each private static native below takes the adapter's long first, and the methods above are
     * their callers in this class.
     */
    private native static void release(long obj);

    private native static void localOptimize(long obj, boolean enable);

    private native static boolean addServer(long obj, String identity, ObjectServer server, boolean famous);

    private native static void removeServer(long obj, String identity);

    private native static boolean addServerLocator(long obj, String category, ServerLocator locator, boolean famous);

    private native static void removeServerLocator(long obj, String category);

    private native static String getAdapterId(long obj);

    private native static String getReplicaAdapterId(long obj, int balanceIndex, int replicaCount, int replicaIndex);

    private native static String getObjectId1(long obj, String identity, String host);

    private native static String getObjectId2(long obj, long serverId, String host);

    private native static String getReplicaObjectId1(long obj, int balanceIndex, int replicaCount, int replicaIndex, String identity);

    private native static String getReplicaObjectId2(long obj, int balanceIndex, int replicaCount, int replicaIndex, long serverId);

    private native static long getEndpoints(long obj);

    private native static void setNetDriver(long obj, long driverObj);

    private native static void setListener(long obj, Listener listener);

    private native static void setRequestReceiver(long obj, RequestReceiver receiver);

    private native static void setReceiver(long obj, Connection.Receiver receiver, boolean useEventThread);

    private native static void setReplicaAcceptCall(long obj, boolean slaveEnable, boolean syncEnable);

    private native static void dispatchRequest(long obj, String cmd, byte[] is, long paramsObj, ResultReceiver receiver);

    private native static boolean activate(long obj, int serviceDelay);

    private native static void deactivate(long obj);
}
