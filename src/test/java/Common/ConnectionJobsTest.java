/*
 * Checks two levels of transport over TCP. The low level is NetDriver listen and connect with
 * NetReceiver callbacks. The higher level is Connection objects, each of which carries both tagged
 * data frames and RPC calls in each direction over one link. Rx and serving turn every received
 * event into a string on a queue. next polls that queue for up to 10 s and yields null on timeout,
 * so a missing event shows up as an assertion mismatch against null.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import BralaTec.HostStatus;
import BralaTec.NmsStatusAgent;
import BralaTec.NmsStatusServer;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J17: NetDrivers, NetSenders and Connections carry data frames and RPC both ways. */
class ConnectionJobsTest
{
    static Application app;

    /** A NetReceiver.Receiver that queues what reaches it. */
    static class Rx extends NetReceiver.Receiver
    {
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
        /**
         * Untagged data is ignored; only tagged frames are recorded, as "did/level/text".
         */
        public void recv(byte[] data) { }
        public void recv(int did, int level, byte[] data) { q.add(did + "/" + level + "/" + new String(data)); }
        public void onConnReady() { q.add("ready"); }
        public void onConnClose() { q.add("close"); }
    }

    /**
     * Returns null if nothing arrives within 10 s.
     */
    static String next(BlockingQueue<String> q) throws java.lang.Exception { return q.poll(10, TimeUnit.SECONDS); }

    /** A connection serving "status" and queueing the data frames that reach it. */
    static Connection serving(String name, BlockingQueue<String> q)
    {
        Connection c = app.createConnection("tcp", false, false, 0);
        c.addServer("status", new NmsStatusServer() {
            public void reportHostStatus_begin(ServerCall call, String hostId, HostStatus st)
            {
                // Reports the caller's address through the call's connection, so the text shows
                // which side served and whom.
                q.add(name + " served " + hostId + " from " + call.getConnection().getRemoteIpaddr());
                reportHostStatus_end(call, true);
            }
        });
        c.setReceiver(new Connection.Receiver() {
            public void onRecvData(Connection conn, int did, int level, byte[] data)
            {
                // Records tagged data frames as "name got did/level/text".
                q.add(name + " got " + did + "/" + level + "/" + new String(data));
            }
        }, false);
        return c;
    }

    @BeforeAll
    static void setUp() throws java.lang.Exception
    {
        assertTrue(Util.loadLibrary("CommonJNI"));
        app = new Application("Conn", null, null, Map.of("global.Conn.Endpoints", "tcp -h 127.0.0.1;"));
    }

    @Test
    void netDriversCarryDataBothWaysAndSeeTheClose() throws java.lang.Exception
    {
        Rx server = new Rx(), client = new Rx();
        CompletableFuture<NetSender> accepted = new CompletableFuture<>();
        // Listens on port 0; for each accepted link the outer receiver's recvConnection hands the
        // sender to the future and returns the per-link receiver server.
        NetSender l = new NetDriver(64).listen("tcp", "127.0.0.1", 0, new NetReceiver(new Rx() {
            public NetReceiver.Receiver recvConnection(NetSender sender) { accepted.complete(sender); return server; }
        }), true);
        Holder.Int port = new Holder.Int();
        // Reads back the port that was actually bound, for the client to connect to.
        assertTrue(l.getLocal(new Holder.String(), port));

        NetSender s = new NetDriver(64).connect("tcp", "", 0, "127.0.0.1", port.value, new NetReceiver(client), false);
        assertEquals("ready", next(client.q));
        // send returns the number of payload bytes, 3 for "abc".
        assertEquals(3, s.send(7, 2, "abc".getBytes()));
        // The server side's ready event arrives before its first data frame.
        assertEquals("ready", next(server.q));
        assertEquals("7/2/abc", next(server.q));
        // Replies through the sender that the listener accepted; "xy" gives 2.
        assertEquals(2, accepted.get(10, TimeUnit.SECONDS).send(8, 1, "xy".getBytes()));
        assertEquals("8/1/xy", next(client.q));

        // Closing the client sender is reported as close on both ends.
        s.close();
        assertEquals("close", next(client.q));
        assertEquals("close", next(server.q));
        assertTrue(s.isClosed());
        l.close();
    }

    @Test
    void connectionsCarryDataAndCallsBothWays() throws java.lang.Exception
    {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        CompletableFuture<Connection> peer = new CompletableFuture<>();
        Adapter ad = app.createAdapter("Conn", true);
        ad.setListener(new Adapter.Listener() {
            public Connection onRecvConnection(NetSender sender, NetReceiver receiver)
            {
                // For each inbound link the adapter's listener builds a Connection "B" that serves
                // status and attaches the accepted sender to it.
                Connection c = serving("B", q);
                assertTrue(c.connect(sender));
                peer.complete(c);
                return c;
            }
        });
        assertTrue(ad.activate(0));
        int port = Integer.parseInt(ad.getObjectId("x", "").replaceAll(".*-p ", ""));

        Connection a = serving("A", q);
        // Passing a's own receiver makes what arrives on this sender reach Connection a.
        NetSender s = app.getDriver().connect("tcp", "", 0, "127.0.0.1", port, a.getReceiver(), false);
        assertTrue(a.connect(s));
        assertTrue(a.sendData(5, 1, "hi".getBytes()));
        assertEquals("B got 5/1/hi", next(q));
        // The agent calls "status" on the peer over this same connection, so B serves it.
        assertTrue(new NmsStatusAgent(a.createAgent("status", false)).reportHostStatus("h1", new HostStatus(), null));
        assertEquals("B served h1 from 127.0.0.1", next(q));

        Connection b = peer.get(10, TimeUnit.SECONDS);
        // The reverse direction: B sends data and calls A's server over the link that A opened.
        assertTrue(b.sendData(6, 2, "yo".getBytes()));
        assertEquals("A got 6/2/yo", next(q));
        assertTrue(new NmsStatusAgent(b.createAgent("status", false)).reportHostStatus("h2", new HostStatus(), null));
        assertEquals("A served h2 from 127.0.0.1", next(q));
    }

    @Test
    void errorPaths() throws java.lang.Exception
    {
        int port;
        // Binds a free port and closes it again, so that nothing listens there when connect is
        // tried.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // A refused connect returns null instead of a sender.
        assertNull(app.getDriver().connect("tcp", "", 0, "127.0.0.1", port, new NetReceiver(new Rx()), false));

        Connection c = app.createConnection("tcp", false, false, 0);
        // A connection that was never connected rejects data, and a call through it fails with
        // ConnectionClosed.
        assertFalse(c.isConnected());
        assertFalse(c.sendData("x".getBytes()));
        assertFalse(new NmsStatusAgent(c.createAgent("status", false)).reportHostStatus("h", new HostStatus(), null));
        assertEquals("ConnectionClosed", ObjectAgent.getLastReason());
    }
}
