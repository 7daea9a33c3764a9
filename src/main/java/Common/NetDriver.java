/*
 * Wraps a native network driver handle: the public constructor creates one through setup(maxFds),
 * and each instance method passes that handle from thisObj(), with its arguments, to a matching
 * private static native method. Listening and connecting pass the receiver's native handle down
 * and wrap the returned handle in a NetSender. Counters, configuration and the IPv6 default are
 * plain pass-through getters and setters. Host resolution comes back as a serialized stream that
 * is decoded into two sets.
 */
package Common;

import java.util.HashSet;
import java.util.Set;

public class NetDriver extends NativeObject  {
	/**
	 * Wraps an existing native handle instead of creating a new driver.
	 */
	protected NetDriver(long obj) throws Exception {super(obj);}
	/**
	 * Hands the given handle to the native release method; it uses the argument rather than
	 * thisObj().
	 */
	protected void __release(long obj) {release(obj);}
	
	public NetDriver(int maxFds) throws Exception {
		super(setup(maxFds));
	}
	
	/**
	 * Static and takes no handle, so it is not tied to any one driver instance.
	 */
	public static native void setNetSuspend(boolean suspend);

	public void shutdown() {shutdown(thisObj());}

	public boolean watchDogCheck() {return watchDogCheck(thisObj());}

	public void setDefaultIpv6(boolean enable) {setDefaultIpv6(thisObj(), enable);}

	public boolean getDefaultIpv6() {return getDefaultIpv6(thisObj());}

	public void setNetworkChanged() {setNetworkChanged(thisObj());}

	/**
	 * Any Throwable, including a failure while wrapping the returned handle, becomes a null
	 * result, so callers must check for null instead of catching.
	 */
	public NetSender listen(String protocol, String localHost, int localPort, NetReceiver receiver, boolean reuseAddr) {
		try {
			return new NetSender(listen(thisObj(), protocol, localHost, localPort, nativeObj(receiver), reuseAddr));
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Follows the same null-on-failure rule as listen; the remote host and port are the only extra
	 * inputs.
	 */
	public NetSender connect(String protocol, String localHost, int localPort, String remoteHost, int remotePort, NetReceiver receiver, boolean reuseAddr) {
		try {
			return new NetSender(connect(thisObj(), protocol, localHost, localPort, remoteHost, remotePort, nativeObj(receiver), reuseAddr));
		} catch (Throwable e) {
			return null;
		}
	}

	public void setConfig(String name, String value) {setConfig(thisObj(), name, value);}

	public String getConfig(String name) {return getConfig(thisObj(), name);}

	public double sendAvgKbps() {return sendAvgKbps(thisObj());}

	public double recvAvgKbps() {return recvAvgKbps(thisObj());}

	public int sendAvgPkts() {return sendAvgPkts(thisObj());}

	public int recvAvgPkts() {return recvAvgPkts(thisObj());}

	public long totalSendBytes() {return totalSendBytes(thisObj());}

	public long totalRecvBytes() {return totalRecvBytes(thisObj());}

	public long totalSendPkts() {return totalSendPkts(thisObj());}

	public long totalRecvPkts() {return totalRecvPkts(thisObj());}


	/**
	 * The stream holds an IPv4 count followed by that many strings, then an IPv6 count and its
	 * strings. For example 2,"a","b",0 adds two entries to hosts4 and none to hosts6. Sets
	 * collapse duplicate addresses. Returns true only when the whole stream decoded; on a failure
	 * partway, entries already added stay in the sets.
	 */
	public boolean resolveHosts(String domain, Set<String> hosts4, Set<String> hosts6) {
		try {
			IputStream iput = new IputStream(resolveHosts(thisObj(), domain));
			// A null set is replaced by a local one so the IPv4 entries are still consumed before
			// the IPv6 count is read.
			if (hosts4 == null) hosts4 = new HashSet<String>();
			int size = iput.readInt();
			for (int i = 0; i < size; ++i) {
				String host = iput.readString();
				hosts4.add(host);
			}
			if (hosts6 == null) hosts6 = new HashSet<String>();
			size = iput.readInt();
			for (int i = 0; i < size; ++i) {
				String host = iput.readString();
				hosts6.add(host);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}


	private static native long setup(int maxFds);
	private static native void release(long obj);
	private static native void shutdown(long obj);
	private static native boolean watchDogCheck(long obj);
	private static native void setDefaultIpv6(long obj, boolean enable);
	private static native boolean getDefaultIpv6(long obj);
	private static native void setNetworkChanged(long obj);
	private static native long listen(long obj, String protocol, String localHost, int localPort, long receiver, boolean reuseAddr);
	private static native long connect(long obj, String protocol, String localHost, int localPort, String remoteHost, int remotePort, long receiver, boolean reuseAddr);
	private static native void setConfig(long obj, String name, String value);
	private static native String getConfig(long obj, String name);
	private static native double sendAvgKbps(long obj);
	private static native double recvAvgKbps(long obj);
	private static native int sendAvgPkts(long obj);
	private static native int recvAvgPkts(long obj);
	private static native long totalSendBytes(long obj);
	private static native long totalRecvBytes(long obj);
	private static native long totalSendPkts(long obj);
	private static native long totalRecvPkts(long obj);
	private static native long resolveHosts(long obj, String domain);
}
