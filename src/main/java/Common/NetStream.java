/*
 * Wraps a native stream handle that takes outgoing data through sendData and incoming packets
 * through recvPkt. A Receiver subclass declares callbacks for input and output data at byte
 * offsets, outgoing packets, resets and wanted rates. Each public method forwards thisObj() to a
 * private native method and returns its result unchanged. The only constructor wraps an existing
 * handle.
 */
package Common;

public final class NetStream extends NativeObject {
	protected NetStream(long obj) throws Exception {super(obj);}
	protected void __release(long obj) {NetStream.release(obj);}

	/**
	 * Subclasses must implement the three data callbacks; onStreamReset and onSendWantKbps do
	 * nothing by default.
	 */
	public static abstract class Receiver {
		public Receiver() {}

		public abstract byte[] onIputData(long offset);

		public abstract void onOputData(long offset, byte[] data);

		public abstract void onSendPkt(byte[] pkt);

		public void onStreamReset(int baseKbps) {}

		public void onSendWantKbps(int wantKbps) {}
	}

	/**
	 * The three rates are passed through as given; only the boolean result reports whether they
	 * were accepted.
	 */
	public boolean setKbps(int initKbps, int baseKbps, int maxKbps) {
		return setKbps(thisObj(), initKbps, baseKbps, maxKbps);
	}

	public boolean setFragTimeout(int timeout) {
		return setFragTimeout(thisObj(), timeout);
	}
	public boolean setSendReset() {
		return setSendReset(thisObj());
	}
	public boolean sendData(byte[] data) {
		return sendData(thisObj(), data);
	}
	public boolean recvPkt(byte[] pkt) {
		return recvPkt(thisObj(), pkt);
	}

	/**
	 * The send and receive offsets are longs, matching the long offsets given to onIputData and
	 * onOputData.
	 */
	public long getSendOffset() {
		return getSendOffset(thisObj());
	}

	public long getRecvOffset() {
		return getRecvOffset(thisObj());
	}

	public boolean sendCompleted() {
		return sendCompleted(thisObj());
	}

	public String getParam(String name) {
		return getParam(thisObj(), name);
	}

	public void close() {
		close(thisObj());
	}

	/**
	 * Both timeouts go to native code unchanged, and native code decides the result.
	 */
	public boolean isDisconnect(int ackTimeout, int dataTimeout) {
		return isDisconnect(thisObj(), ackTimeout, dataTimeout);
	}

	private static native void release(long obj);
	private static native void close(long obj);
	private static native boolean isDisconnect(long obj, int ackTimeout, int dataTimeout);
	private static native boolean setKbps(long obj, int initKbps, int baseKbps, int maxKbps);
	private static native boolean setFragTimeout(long obj, int timeout);
	private static native boolean setSendReset(long obj);
	private static native boolean sendData(long obj, byte[] data);
	private static native boolean recvPkt(long obj, byte[] pkt);
	private static native long getSendOffset(long obj);
	private static native long getRecvOffset(long obj);
	private static native boolean sendCompleted(long obj);
	private static native String getParam(long obj, String name);
}
