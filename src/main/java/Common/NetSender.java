/*
 * Controls one native connection handle, as created by NetDriver.listen, NetDriver.connect and
 * NetReceiver.Receiver.recvConnection__. Each method passes thisObj() to a private native call.
 * Address queries return a serialized stream that is decoded into Holder objects.
 */
package Common;

import java.util.Map;

public final class NetSender extends NativeObject {
	protected NetSender(long obj) throws Exception { super(obj); }
	protected void __release(long obj) { release(obj); }

	public int send(byte[] data) {
		return send1(thisObj(), data);
	}
	/**
	 * Uses a separate native entry point from the plain send; the int result comes straight from
	 * native code.
	 */
	public int send(int did, int level, byte[] data) {
		return send2(thisObj(), did, level, data);
	}
	
	public void close() {
		close(thisObj());
	}
	
	public boolean isSendReady() {
		return isSendReady(thisObj());
	}
	
	public boolean isClosed() {
		return isClosed(thisObj());
	}
	
	public void setBufSize(int sendBytes, int recvBytes) {
		setBufSize(thisObj(), sendBytes, recvBytes);
	}

	/**
	 * Util.strMap2Vector flattens the map into a String array before it crosses to native code.
	 */
	public void setParams(Map<String,String> params) {
		setParams(thisObj(), Util.strMap2Vector(params));
	}
	
	public String getParam(String name) {
		return getParam(thisObj(), name);
	}
	
	public String protocol() {
		return protocol(thisObj());
	}
	
	public int getSocket() {
		return getSocket(thisObj());
	}
	
	/**
	 * Decodes a string host followed by an int port. Returns false if any step throws; host may
	 * then already hold its new value while port does not.
	 */
	public boolean getLocal(Holder.String host, Holder.Int port) {
		try {
			IputStream iput = new IputStream(this.getLocal(thisObj()));
			// A null holder is replaced by a local one so decoding still proceeds in order to the
			// port.
			if (host == null) host = new Holder.String();
			host.value = iput.readString();
			if (port == null) port = new Holder.Int();
			port.value = iput.readInt();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Uses the same stream layout and failure behaviour as getLocal, for the peer address.
	 */
	public boolean getRemote(Holder.String host, Holder.Int port) {
		try {
			IputStream iput = new IputStream(this.getRemote(thisObj()));
			if (host == null) host = new Holder.String();
			host.value = iput.readString();
			if (port == null) port = new Holder.Int();
			port.value = iput.readInt();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private static native void release(long obj);
	private static native int send1(long obj, byte[] data);
	private static native int send2(long obj, int did, int level, byte[] data);
	private static native void close(long obj);
	private static native boolean isSendReady(long obj);
	private static native boolean isClosed(long obj);
	private static native void setBufSize(long obj, int sendBytes, int recvBytes);
	private static native void setParams(long obj, String[] params);
	private static native String getParam(long obj, String name);
	private static native String protocol(long obj);
	private static native int getSocket(long obj);
	private static native long getLocal(long obj);
	private static native long getRemote(long obj);
}
