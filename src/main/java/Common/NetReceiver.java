/*
 * Holds a native receiver created from a Java Receiver callback object. recvConnection__ turns a
 * raw sender handle into a NetSender before asking the subclass for a Receiver for that
 * connection.
 */
package Common;

public final class NetReceiver extends NativeObject {
	protected NetReceiver(long obj) throws Exception {
		super(obj); 
	}
	protected void __release(long obj) {release(obj);}

	public static abstract class Receiver {
		public Receiver () {}

		public Receiver recvConnection(NetSender sender) {return null;}

		public abstract void recv(byte[] data);

		/**
		 * By default drops did and level and forwards only the payload to recv(byte[]).
		 */
		public void recv(int did, int level, byte[] data) {recv(data);}

		public void onConnReady() {}

		public void onSendReady() {}

		public void onConnClose() {}

		/**
		 * Returns null when wrapping the handle or the subclass callback throws, the same as the
		 * default recvConnection.
		 */
		protected final Receiver recvConnection__(long sender) {
			try {
				return recvConnection(new NetSender(sender));
			} catch (Throwable e) {
				return null;
			}
		}
	}
	
	public NetReceiver(Receiver receiver) throws Exception {
		super(setup(receiver));
	}

	private static native long setup(Receiver receiver);
	private static native void release(long obj);
}
