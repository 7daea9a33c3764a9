/*
 * Covers the encoding, decoding and error cases of object ids and application names, raw request
 * handling, the reply cache, and agent timeout and cancel. Two adapters share one generated status
 * server. Names registers it under fixed identities with addServer. Raw sends every request,
 * whatever its identity, through a RequestReceiver into the server's __ex dispatcher. served
 * counts calls that got past the cache check. seen keeps the object id and address of the last raw
 * request.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import BralaTec.HostStatus;
import BralaTec.NmsStatusAgent;
import BralaTec.NmsStatusServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J14 names and ids, J15 raw requests, reply cache and agent options, through Common's public calls. */
class NamesRawJobsTest
{
    static Application app;
    static Adapter ad, raw;
    /**
     * Counts calls that reached the handler and were not answered from the cache.
     */
    static final AtomicInteger served = new AtomicInteger();
    static final AtomicReference<String> seen = new AtomicReference<>();

    /** answers true; "silent" is never answered, "cached" replies are kept for 60 s */
    static final NmsStatusServer status = new NmsStatusServer() {
        public void reportHostStatus_begin(ServerCall call, String hostId, HostStatus st)
        {
            // A true cacheLoad means a stored reply answered the call, so the handler returns
            // without counting it.
            if (call.cacheLoad())
                return;
            served.incrementAndGet();
            if (hostId.equals("silent"))
                return;
            // cacheSave comes before the reply is ended so that this reply is the one kept.
            if (hostId.equals("cached"))
                call.cacheSave(60);
            reportHostStatus_end(call, true);
        }
    };

    @BeforeAll
    static void setUp() throws java.lang.Exception
    {
        assertTrue(Util.loadLibrary("CommonJNI"));
        app = new Application("Names", null, null,
                Map.of("global.Names.Endpoints", "tcp -h 127.0.0.1;", "global.Raw.Endpoints", "tcp -h 127.0.0.1;"));
        ad = app.createAdapter("Names", true);
        raw = app.createAdapter("Raw", true);
        assertTrue(ad.activate(0) && raw.activate(0));
        // The same server object answers under Account/1001 and under status.
        assertTrue(ad.addServer("Account/1001", status, false));
        assertTrue(ad.addServer("status", status, false));
        raw.setRequestReceiver(new Adapter.RequestReceiver() {
            public void onRequest(ServerCall call, String cmd, byte[] is)
            {
                seen.set(call.getOid() + " from " + call.getRemoteIpaddr());
                // call.start turns the raw bytes into the input stream for __ex, which picks the
                // method by cmd; any exception is sent back to the caller.
                try { status.__ex(call, cmd, call.start(is)); } catch (Exception e) { call.throwException(e); }
            }
        });
    }

    static NmsStatusAgent agent(Adapter on, String identity) { return new NmsStatusAgent(app.createAgent(on.getObjectId(identity, ""), true)); }

    /** dispatchRequest of a reportHostStatus request: what its ResultReceiver got */
    static Object[] dispatch(Adapter on) throws java.lang.Exception
    {
        // Writes the request body by hand: two short values, the hostId "h2", then a HostStatus.
        OputStream os = new OputStream();
        os.write((short) 1);
        os.write((short) 0);
        os.write("h2");
        HostStatus.__write(os, new HostStatus());
        CompletableFuture<Object[]> f = new CompletableFuture<>();
        // The command names method, interface and module; identity is null, so only an adapter
        // with a request receiver can answer it.
        on.dispatchRequest("reportHostStatus.NmsStatus.BralaTec", os.save(), null, new Adapter.ResultReceiver() {
            public void onResult(ServerCall call, int rslt, byte[] reply)
            {
                try {
                    IputStream in = new IputStream(reply);
                    // A result of 0 carries the boolean reply; any other result carries a reason
                    // string.
                    f.complete(new Object[] { rslt, rslt == 0 ? in.readBool() : in.readString() });
                } catch (Throwable t) { f.completeExceptionally(t); }
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void objectIdWithCategoryAndTwoEndpoints() throws java.lang.Exception
    {
        int closed;
        // A port bound and then released, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        Endpoint live = ad.getEndpoints().get(0);
        // The server id is Account/1001 with cloud id c1, and the endpoints list the refusing port
        // first and the live one second.
        ObjectId oid = new ObjectId(Util.getServerId("Account", "1001"), ad.getAdapterId(), "c1",
                List.of(new Endpoint("tcp", "127.0.0.1", closed), live));
        String text = Util.encodeObjectId(oid, "");
        // Text form: category/identity@adapter#cloud, then each endpoint after a ':' in list
        // order.
        assertEquals("Account/1001@Names.Names#c1:tcp -h 127.0.0.1 -p " + closed + ":tcp -h 127.0.0.1 -p " + live._port, text);

        ObjectId back = Util.decodeObjectId(text);
        assertEquals("1001", back._serverId._identity);
        assertEquals(List.of("Account"), back._serverId._categorys);
        assertEquals("Names.Names", back._adapterId);
        assertEquals("c1", back._cloudId);
        assertEquals(List.of("tcp 127.0.0.1 " + closed, "tcp 127.0.0.1 " + live._port),
                back._endpoints.stream().map(e -> e._protocol + " " + e._host + " " + e._port).toList());
        // the first endpoint refuses: the agent uses the second
        assertTrue(new NmsStatusAgent(app.createAgent(back, true)).reportHostStatus("h1", new HostStatus(), null));
    }

    @Test
    void appNameRoundTripAndGetters() throws java.lang.Exception
    {
        String name = Application.encodeAppName("Acct", "DC1", "B2", 3, 1);
        // Index 1 of a count of 3 is written after '#' as "1/3".
        assertEquals("Acct.DC1.B2#1/3", name);
        Holder.String p = new Holder.String(), dc = new Holder.String(), bs = new Holder.String();
        Holder.Int n = new Holder.Int(), i = new Holder.Int();
        assertTrue(app.decodeAppName(name, p, dc, bs, n, i));
        assertArrayEquals(new Object[] { "Acct", "DC1", "B2", 3, 1 }, new Object[] { p.value, dc.value, bs.value, n.value, i.value });

        Application a = new Application(name, null, null, Map.of("global.CloudId", "cloud7"));
        // The balance index 2 comes from the suffix B2, replica count and index from "#1/3", and
        // the cloud id from global.CloudId.
        assertArrayEquals(new Object[] { "Acct", "DC1", "B2", 2, 3, 1, "cloud7" }, new Object[] { a.getPrefixName(),
                a.getDataCenter(), a.getBalanceSuffix(), a.getBalanceIndex(), a.getReplicaCount(), a.getReplicaIndex(), a.getCloudId() });
    }

    @Test
    void namesErrorPaths()
    {
        assertTrue(ad.addServer("gone", status, false));
        // A removed identity is no longer found, so the call fails with ObjectNotExist.
        ad.removeServer("gone");
        assertFalse(agent(ad, "gone").reportHostStatus("h", new HostStatus(), null));
        assertEquals("ObjectNotExist", ObjectAgent.getLastReason());

        // a client adapter has no endpoint: its oid is the bare identity, which cannot be reached
        String ghost = app.createClientAdapter().getObjectId("ghost", "");
        assertEquals("ghost", ghost);
        assertFalse(new NmsStatusAgent(app.createAgent(ghost, true)).reportHostStatus("h", new HostStatus(), null));
        assertEquals("ConnectFailed", ObjectAgent.getLastReason());

        // Each malformed text yields null rather than a partly filled object.
        assertNull(Util.decodeObjectId("Account//1001:tcp -h 127.0.0.1 -p 1"));
        assertNull(Util.decodeEndpoint("tcp -p port"));
        assertNull(Util.decodeEndpointVec("tcp -h 127.0.0.1;udp -h;"));
        assertNull(Util.decodeServerId(""));
        // A name with '#' but no "/count" part is rejected even when every holder is null.
        assertFalse(app.decodeAppName("Acct#1", null, null, null, null, null));
    }

    @Test
    void requestReceiverAnswersThroughGeneratedServer()
    {
        // Identity "any" was never registered, yet Raw's request receiver answers it, and seen
        // records the full object id the agent used.
        assertTrue(agent(raw, "any").reportHostStatus("h1", new HostStatus(), null));
        assertEquals(raw.getObjectId("any", "") + " from 127.0.0.1", seen.get());
    }

    @Test
    void dispatchRequestDeliversTheAnswer() throws java.lang.Exception
    {
        // Raw dispatches the hand-built request to the generated server, which replies 0 and true.
        assertArrayEquals(new Object[] { 0, true }, dispatch(raw));
    }

    @Test
    void cachedReplyIsServedByCacheLoad()
    {
        NmsStatusAgent a = agent(ad, "status");
        int before = served.get();
        assertTrue(a.reportHostStatus("cached", new HostStatus(), null));
        // The repeated "cached" call is answered from the stored reply, so served rises by one for
        // the two calls.
        assertTrue(a.reportHostStatus("cached", new HostStatus(), null));
        assertEquals(before + 1, served.get());
        // "fresh" never calls cacheSave, so it reaches the handler and served rises again.
        assertTrue(a.reportHostStatus("fresh", new HostStatus(), null));
        assertEquals(before + 2, served.get());
    }

    @Test
    void rawErrorPaths() throws java.lang.Exception
    {
        // Names has no request receiver, so the dispatched request fails with -1 and
        // ObjectNotExist.
        assertArrayEquals(new Object[] { -1, "ObjectNotExist" }, dispatch(ad));

        ObjectAgent slow = app.createAgent(ad.getObjectId("status", ""), true);
        slow.setRqstTimeout(1);
        long t0 = System.nanoTime();
        // "silent" is never answered, so with the short request timeout the call fails with
        // Timeout, well inside the 5 s bound checked next.
        assertFalse(new NmsStatusAgent(slow).reportHostStatus("silent", new HostStatus(), null));
        assertEquals("Timeout", ObjectAgent.getLastReason());
        assertTrue(System.nanoTime() - t0 < 5_000_000_000L);

        ObjectAgent pending = app.createAgent(ad.getObjectId("status", ""), true);
        CompletableFuture<String> f = new CompletableFuture<>();
        new NmsStatusAgent(pending).reportHostStatus_begin(new AgentAsync() {
            public void cmdResult(int rslt, IputStream iput, Object userdata)
            {
                f.complete(NmsStatusAgent.reportHostStatus_end(rslt, iput) + " " + ObjectAgent.getLastReason());
            }
        }, "silent", new HostStatus(), null, null);
        // Cancelling the agent's outstanding requests completes the pending callback with false
        // and reason Cancelled.
        pending.cancelRqsts();
        assertEquals("false Cancelled", f.get(5, TimeUnit.SECONDS));
    }
}
