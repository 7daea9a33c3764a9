/*
 * Fronts a native application object for configuration, statistics and scheduling, and builds the
 * other wrappers in this package. Construction calls the native setup with the name, config path,
 * the driver's long and the config map converted by Util.strMap2Vector. After that, each method
 * forwards the long from thisObj() to a private static native. Factory methods wrap the returned
 * long in a new Adapter, ObjectAgent, Connection, ObjectEvictor, BalanceManager, ReplicaManager or
 * Timer, and return null if that wrapping throws. Map-returning getters turn the native String[]
 * back into a Map with Util.strVector2Map. decodeAppName reads its result from an IputStream.
 */
package Common;

import java.util.Map;

public final class Application extends NativeObject {
    /**
     * Passed whole to native code by addScheduler. Unlike the other callback bases in this
     * package, it has no double-underscore wrappers, so none of its methods take raw longs.
     */
    public static abstract class AppScheduler {
        public abstract void onSchd();

        public abstract void onUpdateConfigs();

        public abstract void onShutdown();

        public abstract boolean onActivate();

        public abstract void onDeactivate();
    }

    /**
     * Registered under a prefix through addChangeListener; removeChangeListener takes the same
     * prefix and listener pair.
     */
    public static abstract class ChangeListener {
        public abstract void onChanged(String name);
    }

    /**
     * setup is evaluated as the super argument, so the native object exists before NativeObject
     * receives its long. The driver is reduced to its long with nativeObj, and configs become a
     * String[] via Util.strMap2Vector. Any exception from super propagates to the caller, as the
     * throws clause allows.
     */
    public Application(String appName, String configPath, NetDriver driver, Map<String, String> configs) throws Exception {
        super(setup(appName, configPath, nativeObj(driver), Util.strMap2Vector(configs)));
    }

    /**
     * Wraps an existing native application long without calling setup.
     */
    protected Application(long obj) throws Exception {
        super(obj);
    }

    protected void __release(long obj) {
        release(obj);
    }

    /**
     * Each call builds a new NetDriver around the long returned by the native getter. If that
     * construction throws, null comes back.
     */
    public NetDriver getDriver() {
        try {
            return new NetDriver(getDriver(thisObj()));

        } catch (Throwable e) {
            return null;
        }
    }

    public void setConfig(String name, String value) {
        setConfig(thisObj(), name, value);
    }

    public String getConfig(String name) {
        return getConfig(thisObj(), name);
    }

    /**
     * Reads the raw string through the same native getter as getConfig. A null value, or text that
     * Integer.parseInt rejects, gives dflt. For example, "42" returns 42, while "4x" or
     * "3000000000" (beyond int range) returns dflt.
     */
    public int getConfigAsInt(String name, int dflt) {
        String value = getConfig(thisObj(), name);
        if (value == null)
            return dflt;

        try {
            return Integer.parseInt(value);

        } catch (Throwable e) {
            return dflt;
        }
    }

    public String getAppConfig(String name) {
        return getAppConfig(thisObj(), name);
    }

    /**
     * Same parse-with-fallback as getConfigAsInt, but applied to values from getAppConfig.
     */
    public int getAppConfigAsInt(String name, int dflt) {
        String value = getAppConfig(thisObj(), name);
        if (value == null)
            return dflt;

        try {
            return Integer.parseInt(value);

        } catch (Throwable e) {
            return dflt;
        }
    }

    /**
     * The three getAppConfigs overloads differ only in the native filter: none, a prefix, or an
     * explicit name array. Each result is converted by Util.strVector2Map.
     */
    public Map<String, String> getAppConfigs() {
        return Util.strVector2Map(getAppConfigs1(thisObj()));
    }

    public Map<String, String> getAppConfigs(String prefix) {
        return Util.strVector2Map(getAppConfigs2(thisObj(), prefix));
    }

    public Map<String, String> getAppConfigs(String[] names) {
        return Util.strVector2Map(getAppConfigs3(thisObj(), names));
    }

    /**
     * The scheduler object itself is handed to native code, and removeScheduler takes the same
     * object.
     */
    public void addScheduler(AppScheduler scheduler) {
        addScheduler(thisObj(), scheduler);
    }

    public void removeScheduler(AppScheduler scheduler) {
        removeScheduler(thisObj(), scheduler);
    }

    public void addChangeListener(String prefix, ChangeListener listener) {
        addChangeListener(thisObj(), prefix, listener);
    }

    public void removeChangeListener(String prefix, ChangeListener listener) {
        removeChangeListener(thisObj(), prefix, listener);
    }

    /**
     * direct is passed through unchanged. Any Throwable from the native call or the Adapter
     * constructor turns into null.
     */
    public Adapter createAdapter(String name, boolean direct) {
        try {
            return new Adapter(createAdapter(thisObj(), name, direct));

        } catch (Throwable e) {
            return null;
        }
    }

    public Adapter createClientAdapter() {
        try {
            return new Adapter(createClientAdapter(thisObj()));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * cachable is passed through unchanged. The ObjectId overload below encodes its id with
     * Util.encodeObjectId and then takes this same native path.
     */
    public ObjectAgent createAgent(String oid, boolean cachable) {
        try {
            return new ObjectAgent(createAgent(thisObj(), oid, cachable));

        } catch (Throwable e) {
            return null;
        }
    }

    public ObjectAgent createAgent(ObjectId objectId, boolean cachable) {
        try {
            return new ObjectAgent(createAgent(thisObj(), Util.encodeObjectId(objectId, ""), cachable));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * protocol, datagram, security and zipSize go to native code unchanged. If the native call or
     * the Connection constructor throws, null is returned.
     */
    public Connection createConnection(String protocol, boolean datagram, boolean security, int zipSize) {
        try {
            return new Connection(createConnection(thisObj(), protocol, datagram, security, zipSize));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The loader travels as a Java object, while the adapter is reduced to its long. The returned
     * long becomes an ObjectEvictor, or null on any Throwable.
     */
    public ObjectEvictor openObjectEvictor(String category, ObjectEvictor.ObjectLoader loader, Adapter adapter, boolean famous) {
        try {
            return new ObjectEvictor(openObjectEvictor(thisObj(), category, loader, nativeObj(adapter), famous));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Pairs the balance adapter's long with balanceIdentity. The resulting BalanceManager is what
     * offers openHAObjectEvictor.
     */
    public BalanceManager openBalanceManager(Adapter balanceAdapter, String balanceIdentity) {
        try {
            return new BalanceManager(openBalanceManager(thisObj(), nativeObj(balanceAdapter), balanceIdentity));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Hands the replica adapter's long and the listener object to the native openReplicaManager,
     * and returns null if wrapping the result fails.
     */
    public ReplicaManager openReplicaMananger(Adapter replicaAdapter, ReplicaManager.Listener listener) {
        try {
            return new ReplicaManager(openReplicaManager(thisObj(), nativeObj(replicaAdapter), listener));

        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The Timer.Listener goes to native code as an object. Null is returned if the Timer wrapper
     * cannot be built.
     */
    public Timer createTimer(Timer.Listener listener) {
        try {
            return new Timer(createTimer(thisObj(), listener));

        } catch (Throwable e) {
            return null;
        }
    }

    public void updateIdentity(String identity) {
        updateIdentity(thisObj(), identity);
    }

    public boolean activate() {
        return activate(thisObj());
    }

    public void indShutdown() {
        indShutdown(thisObj());
    }

    public boolean isShutdown() {
        return isShutdown(thisObj());
    }

    public void setNetworkChanged() {
        setNetworkChanged(thisObj());
    }

    public void refresh() {
        refresh(thisObj());
    }

    public void setOutOfService(boolean enable) {
        setOutOfService(thisObj(), enable);
    }

    public boolean isOutOfService() {
        return isOutOfService(thisObj());
    }

    public String getAppName() {
        return getAppName(thisObj());
    }

    public String getPrefixName() {
        return getPrefixName(thisObj());
    }

    public String getDataCenter() {
        return getDataCenter(thisObj());
    }

    public String getBalanceSuffix() {
        return getBalanceSuffix(thisObj());
    }

    public int getBalanceIndex() {
        return getBalanceIndex(thisObj());
    }

    public int getReplicaCount() {
        return getReplicaCount(thisObj());
    }

    public int getReplicaIndex() {
        return getReplicaIndex(thisObj());
    }

    public String getCloudId() {
        return getCloudId(thisObj());
    }

    /**
     * The three statistic setters differ in value type and native entry point: setStatistics takes
     * a String, and the other two take a long.
     */
    public void setStatistics(String name, String value) {
        setStatistics(thisObj(), name, value);
    }

    public void setStatisticsLong(String name, long value) {
        setStatisticsLong(thisObj(), name, value);
    }

    public void addStatisticsLong(String name, long value) {
        addStatisticsLong(thisObj(), name, value);
    }

    public String getStatistic(String name) {
        return getStatistic(thisObj(), name);
    }

    /**
     * Same three filter forms as getAppConfigs: all entries, by prefix, or by name array.
     */
    public Map<String, String> getStatistics() {
        return Util.strVector2Map(getStatistics1(thisObj()));
    }

    public Map<String, String> getStatistics(String prefix) {
        return Util.strVector2Map(getStatistics2(thisObj(), prefix));
    }

    public Map<String, String> getStatistics(String[] names) {
        return Util.strVector2Map(getStatistics3(thisObj(), names));
    }

    /**
     * The native decodeAppName returns the long of a stream that is read here as three strings and
     * then two ints: prefixName, dataCenter, balanceSuffix, replicaCount, replicaIndex. A null
     * holder means that field is read and dropped. True is returned only after all five reads
     * succeed. If the native call or any read throws, false comes back, and holders filled before
     * the failure keep their new values.
     */
    public boolean decodeAppName(String appName, Holder.String prefixName, Holder.String dataCenter, Holder.String balanceSuffix, Holder.Int replicaCount, Holder.Int replicaIndex) {
        try {
            IputStream iput = new IputStream(decodeAppName(appName));

            // every field is read in order, even when the caller does not want it
            if (prefixName != null)
                prefixName.value = iput.readString();
            else
                iput.readString();

            if (dataCenter != null)
                dataCenter.value = iput.readString();
            else
                iput.readString();

            if (balanceSuffix != null)
                balanceSuffix.value = iput.readString();
            else
                iput.readString();

            // The two ints follow the three strings, so reading them earlier would misalign every
            // later field.
            if (replicaCount != null)
                replicaCount.value = iput.readInt();
            else
                iput.readInt();

            if (replicaIndex != null)
                replicaIndex.value = iput.readInt();
            else
                iput.readInt();

            return true;

        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Static, so no Application instance is needed. Its five parameters match, in order, the
     * fields that decodeAppName reads.
     */
    public native static String encodeAppName(String prefixName, String dataCenter, String balanceSuffix, int replicaCount, int replicaIndex);

    /**
     * Returns the long that the public constructor passes to super.
     */
    private native static long setup(String appName, String configPath, long driverObj, String[] configs);

    private native static void release(long obj);

    private native static long getDriver(long obj);

    private native static void setConfig(long obj, String name, String value);

    private native static String getConfig(long obj, String name);

    private native static String getAppConfig(long obj, String name);

    private native static String[] getAppConfigs1(long obj);

    private native static String[] getAppConfigs2(long obj, String prefix);

    private native static String[] getAppConfigs3(long obj, String[] names);

    private native static void addScheduler(long obj, AppScheduler scheduler);

    private native static void removeScheduler(long obj, AppScheduler scheduler);

    private native static void addChangeListener(long obj, String prefix, ChangeListener listener);

    private native static void removeChangeListener(long obj, String prefix, ChangeListener listener);

    private native static long createAdapter(long obj, String name, boolean direct);

    private native static long createClientAdapter(long obj);

    private native static long createAgent(long obj, String oid, boolean cachable);

    private native static long createConnection(long obj, String protocol, boolean datagram, boolean security, int zipSize);

    private native static long openObjectEvictor(long obj, String category, ObjectEvictor.ObjectLoader loader, long adapterObj, boolean famous);

    private native static long openBalanceManager(long obj, long balanceAdapterObj, String balanceIdentity);

    private native static long openReplicaManager(long obj, long replicaAdapterObj, ReplicaManager.Listener listener);

    private native static long createTimer(long obj, Timer.Listener listener);

    private native static void updateIdentity(long obj, String identity);

    private native static boolean activate(long obj);

    private native static void indShutdown(long obj);

    private native static boolean isShutdown(long obj);

    private native static void setNetworkChanged(long obj);

    private native static void refresh(long obj);

    private native static void setOutOfService(long obj, boolean enable);

    private native static boolean isOutOfService(long obj);

    private native static String getAppName(long obj);

    private native static String getPrefixName(long obj);

    private native static String getDataCenter(long obj);

    private native static String getBalanceSuffix(long obj);

    private native static int getBalanceIndex(long obj);

    private native static int getReplicaCount(long obj);

    private native static int getReplicaIndex(long obj);

    private native static String getCloudId(long obj);

    private native static void setStatistics(long obj, String name, String value);

    private native static void setStatisticsLong(long obj, String name, long value);

    private native static void addStatisticsLong(long obj, String name, long value);

    private native static String getStatistic(long obj, String name);

    private native static String[] getStatistics1(long obj);

    private native static String[] getStatistics2(long obj, String prefix);

    private native static String[] getStatistics3(long obj, String[] names);

    /**
     * Static like encodeAppName, but it returns a stream long rather than a String;
     * decodeAppName(String, ...) above unpacks that stream.
     */
    private native static long decodeAppName(String appName);
}
