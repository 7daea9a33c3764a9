/*
 * Wraps a native connection long. Callers attach a Listener for ready, close and reset events, a
 * Receiver for incoming data, and optionally a request receiver or adapter, then send bytes with
 * sendData. The other calls forward the long from thisObj() to private static natives. The nested
 * callback bases have double-underscore methods that take the raw connection long, build a new
 * Connection wrapper around it each time and call the public method, discarding any Throwable.
 * Lookups that return a NetSender, NetReceiver or ObjectAgent wrap a native long and yield null if
 * that fails.
 */
package Common;

public final class Connection extends NativeObject {
    /**
     * Both onRecvData overloads have bodies, so a subclass overrides whichever it needs. By
     * default the four-argument form drops did and level and forwards to the two-argument form,
     * which does nothing. For example, a subclass that overrides only onRecvData(Connection,
     * byte[]) still receives data passed to onRecvData__, without did and level.
     */
    public static abstract class Receiver {
        public void onRecvData(Connection connection, byte[] data) {
        }

        public void onRecvData(Connection connection, int did, int level, byte[] data) {
            onRecvData(connection, data);
        }

        /**
         * Every call creates a fresh Connection around the long. Wrappers passed to separate
         * callbacks are therefore distinct Java objects, even when they stand for one native
         * connection.
         */
        protected void onRecvData__(long connection, int did, int level, byte[] data) {
            try {
                onRecvData(new Connection(connection), did, level, data);

            } catch (Throwable e) {
            }
        }
    }

    public static abstract class Listener {
        public abstract void onConnReady(Connection connection);

        public abstract void onConnClose(Connection connection);

        public abstract void onConnReset(Connection connection);

        /**
         * Each of the three entry points wraps the long in a new Connection, calls the matching
         * abstract method and drops anything thrown.
         */
        protected void onConnReady__(long connection) {
            try {
                onConnReady(new Connection(connection));

            } catch (Throwable e) {
            }
        }

        protected void onConnClose__(long connection) {
            try {
                onConnClose(new Connection(connection));

            } catch (Throwable e) {
            }
        }

        protected void onConnReset__(long connection) {
            try {
                onConnReset(new Connection(connection));

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Protected. Application.createConnection and the callback entry points in this class build
     * instances from a long.
     */
    protected Connection(long obj) throws Exception {
        super(obj);
    }

    protected void __release(long obj) {
        release(obj);
    }

    /**
     * The sender is reduced to its long, and the boolean returned is the native result.
     */
    public boolean connect(NetSender sender) {
        return connect(thisObj(), nativeObj(sender));
    }

    public NetReceiver getReceiver() {
        try {
            return new NetReceiver(getReceiver(thisObj()));

        } catch (Throwable e) {
            return null;
        }
    }

    public ObjectAgent createAgent(String oid, boolean cachable) {
        try {
            return new ObjectAgent(createAgent(thisObj(), oid, cachable));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Encodes the ObjectId with Util.encodeObjectId and then follows the string overload's native
     * path.
     */
    public ObjectAgent createAgent(ObjectId objectId, boolean cachable) {
        try {
            return new ObjectAgent(createAgent(thisObj(), Util.encodeObjectId(objectId, ""), cachable));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Unlike Adapter.addServer, this takes no famous flag.
     */
    public boolean addServer(String identity, ObjectServer server) {
        return addServer(thisObj(), identity, server);
    }

    public void removeServer(String identity) {
        removeServer(thisObj(), identity);
    }

    public boolean setAdapter(Adapter adapter) {
        return setAdapter(thisObj(), nativeObj(adapter));
    }

    public void setIdleTimeout(int secs) {
        setIdleTimeout(thisObj(), secs);
    }

    public String getProtocol() {
        return getProtocol(thisObj());
    }

    public String getRemoteHost(boolean ipaddr) {
        return getRemoteHost(thisObj(), ipaddr);
    }

    public String getRemoteIpaddr() {
        return getRemoteIpaddr(thisObj());
    }

    public NetSender getSender() {
        try {
            return new NetSender(getSender(thisObj()));

        } catch (Throwable e) {
            return null;
        }
    }

    public NetSender getActiveSender() {
        try {
            return new NetSender(getActiveSender(thisObj()));

        } catch (Throwable e) {
            return null;
        }
    }

    public boolean isConnected() {
        return isConnected(thisObj());
    }

    public boolean isReleased() {
        return isReleased(thisObj());
    }

    /**
     * This public release calls the native releaseConnection. That is a different entry point from
     * the static release that __release uses; isReleased queries the native side separately.
     */
    public void release() {
        releaseConnection(thisObj());
    }

    public void setListener(Listener listener) {
        setListener(thisObj(), listener);
    }

    public void setRequestReceiver(Adapter.RequestReceiver receiver) {
        setRequestReceiver(thisObj(), receiver);
    }

    public void setReceiver(Receiver receiver, boolean useEventThread) {
        setReceiver(thisObj(), receiver, useEventThread);
    }

    /**
     * The userdata object is stored through native code and read back by getUserdata.
     */
    public void setUserdata(Object userdata) {
        setUserdata(thisObj(), userdata);
    }

    public Object getUserdata() {
        return getUserdata(thisObj());
    }

    public boolean sendData(byte[] data) {
        return sendData1(thisObj(), data);
    }

    /**
     * Carries did and level alongside the data through sendData2. The byte[] overload uses
     * sendData1 and passes neither.
     */
    public boolean sendData(int did, int level, byte[] data) {
        return sendData2(thisObj(), did, level, data);
    }

    private native static void release(long obj);

    private native static boolean connect(long obj, long senderObj);

    private native static long getReceiver(long obj);

    private native static long createAgent(long obj, String oid, boolean cachable);

    private native static boolean addServer(long obj, String identity, ObjectServer server);

    private native static void removeServer(long obj, String identity);

    private native static boolean setAdapter(long obj, long adapterObj);

    private native static void setIdleTimeout(long obj, int secs);

    private native static String getProtocol(long obj);

    private native static String getRemoteHost(long obj, boolean ipaddr);

    private native static String getRemoteIpaddr(long obj);

    private native static long getSender(long obj);

    private native static long getActiveSender(long obj);

    private native static boolean isConnected(long obj);

    private native static boolean isReleased(long obj);

    private native static void releaseConnection(long obj);

    private native static void setListener(long obj, Listener listener);

    private native static void setRequestReceiver(long obj, Adapter.RequestReceiver receiver);

    private native static void setReceiver(long obj, Receiver receiver, boolean useEventThread);

    private native static void setUserdata(long obj, Object userdata);

    private native static Object getUserdata(long obj);

    private native static boolean sendData1(long obj, byte[] data);

    private native static boolean sendData2(long obj, int did, int level, byte[] data);
}
