/*
 * Defines the handler base for incoming commands: __ex returns true when it handled cmd. __ex__
 * wraps raw call and input handles and then dispatches to __ex. Server2, Server3 and Server4
 * combine two to four handlers into one, trying each in turn and passing start and end hooks to
 * all of them.
 */
package Common;

//動作服務器接口
public abstract class ObjectServer {
	    //事件响应
		public abstract boolean __ex(ServerCall serverCall, String cmd, IputStream iput) throws Exception;
		
		/**
		 * The default start and end hooks do nothing; subclasses override them.
		 */
		public void __start(boolean dirty) {}
		public void __end() {}

		/**
		 * Exceptions from __ex or from wrapping the handles propagate to the caller.
		 */
		protected final boolean __ex__(long serverCall, String cmd, long iput) throws Exception 
		{
			return  __ex(new ServerCall(serverCall), cmd,new IputStream(iput));
		}
		
		public static final class Server2 extends ObjectServer {
			/**
			 * The constructor is package-private, so only code in Common can build a combination.
			 */
			Server2(ObjectServer s1, ObjectServer s2) {
				server1 = s1;
				server2 = s2;
			}
			
			/**
			 * Stops at the first handler that returns true, so later handlers never see a command
			 * an earlier one handled. For example, if server1 returns false and server2 returns
			 * true, the result is true and server2 is the last to run. An exception from any
			 * handler ends the chain.
			 */
			public final boolean __ex(ServerCall e, String cmd, IputStream iput) throws Exception {
				if (server1.__ex(e, cmd, iput))
					return true;
				else if (server2.__ex(e, cmd, iput))
					return true;
				else
					return false;
				
			}
			
			/**
			 * Hooks run in field order, so an exception in server1's hook skips server2's hook.
			 */
			public final void __start(boolean dirty) {
				server1.__start(dirty);
				server2.__start(dirty);
			}
			public final void __end() {
				server1.__end();
				server2.__end();
			}

			private final ObjectServer server1;
			private final ObjectServer server2;
		}
		
		public static final class Server3 extends ObjectServer {
			Server3(ObjectServer s1, ObjectServer s2, ObjectServer s3) {
				server1 = s1;
				server2 = s2;
				server3 = s3;
			}
			
			/**
			 * Applies the same first-match rule as Server2, over three handlers.
			 */
			public final boolean __ex(ServerCall e, String cmd, IputStream iput) throws Exception {
				if (server1.__ex(e, cmd, iput))
					return true;
				else if (server2.__ex(e, cmd, iput))
					return true;
				else if (server3.__ex(e, cmd, iput))
					return true;
				else
					return false;
				
			}
			
			public final void __start(boolean dirty) {
				server1.__start(dirty);
				server2.__start(dirty);
				server3.__start(dirty);
			}
			public final void __end() {
				server1.__end();
				server2.__end();
				server3.__end();
			}

			private final ObjectServer server1;
			private final ObjectServer server2;
			private final ObjectServer server3;
		}
		
		public static final class Server4 extends ObjectServer {
			Server4(ObjectServer s1, ObjectServer s2, ObjectServer s3, ObjectServer s4) {
				server1 = s1;
				server2 = s2;
				server3 = s3;
				server4 = s4;
			}
			
			/**
			 * Tries server1 through server4 in that order and returns false only when all four
			 * decline.
			 */
			public final boolean __ex(ServerCall e, String cmd, IputStream iput) throws Exception {
				if (server1.__ex(e, cmd, iput))
					return true;
				else if (server2.__ex(e, cmd, iput))
					return true;
				else if (server3.__ex(e, cmd, iput))
					return true;
				else if (server4.__ex(e, cmd, iput))
					return true;
				else
					return false;
			}
			
			public final void __start(boolean dirty) {
				server1.__start(dirty);
				server2.__start(dirty);
				server3.__start(dirty);
				server4.__start(dirty);
			}
			public final void __end() {
				server1.__end();
				server2.__end();
				server3.__end();
				server4.__end();
			}

			private final ObjectServer server1;
			private final ObjectServer server2;
			private final ObjectServer server3;
			private final ObjectServer server4;
		}

}
