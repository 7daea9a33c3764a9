package BralaTec;

import static org.junit.jupiter.api.Assertions.*;

import Common.Adapter;
import Common.AgentAsync;
import Common.Application;
import Common.Holder;
import Common.IputStream;
import Common.ObjectAgent;
import Common.ServerCall;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J4-J7: the generated agents call caller-implemented servers through the runtime. */
class RpcJobsTest
{
    static Application app;
    static Adapter ad;
    /**
     * Holds the last arguments a server received. Tests read it after the call returns, so calls
     * must not overlap.
     */
    static final AtomicReference<Object[]> seen = new AtomicReference<>();

    /**
     * Decodes a reply inside the async callback from the result code, the reply stream and the
     * userdata passed to begin.
     */
    interface End<T> { T end(int rslt, IputStream iput, Object userdata); }

    /** Starts an async call and waits for what its callback (on the runtime's thread) made of the reply. */
    static <T> T async(Consumer<AgentAsync> begin, End<T> end) throws Exception
    {
        // Decoding happens inside the callback, and its value or error reaches the test thread
        // through this future. get gives up after ten seconds with a TimeoutException.
        CompletableFuture<T> f = new CompletableFuture<>();
        begin.accept(new AgentAsync() {
            public void cmdResult(int rslt, IputStream iput, Object userdata)
            {
                try { f.complete(end.end(rslt, iput, userdata)); } catch (Throwable t) { f.completeExceptionally(t); }
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    /**
     * Resolves the identity to the adapter's object id, so the agent reaches the server added
     * under that name.
     */
    static ObjectAgent agent(String identity) { return app.createAgent(ad.getObjectId(identity, ""), true); }

    /**
     * The router path embeds hostId, so a test can tell which host a reply was built for: "h2"
     * gives "/opt/h2/router".
     */
    static HostConfig hostConfig(String hostId)
    {
        ServiceConfig sc = new ServiceConfig("/opt/" + hostId + "/router", Set.of("router.cfg"),
                Map.of("threads", "4"), Map.of("maxMem", "512"), false, true, false);
        return new HostConfig(Map.of("r1", sc), Map.of(), Map.of());
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        assertTrue(Common.Util.loadLibrary("CommonJNI"));
        Map<String, String> cfg = new HashMap<>();
        // Binds the Test adapter to loopback. activate(0) must succeed before the servers are
        // added.
        cfg.put("global.Test.Endpoints", "tcp -h 127.0.0.1;");
        app = new Application("Test", null, null, cfg);
        ad = app.createAdapter("Test", true);
        assertNotNull(ad);
        assertTrue(ad.activate(0));
        assertTrue(ad.addServer("cfg", new NmsConfigServer() {
            public void updateHost_begin(ServerCall call, String hostId, HostState st)
            {
                // Succeeds only for host "h1" with admin oid "adm:tcp", and always returns the
                // fixed mtime that the test checks.
                updateHost_end(call, hostId.equals("h1") && st.adminOid.equals("adm:tcp"), 1700000000123L);
            }
            public void getHostConfig_begin(ServerCall call, String hostId)
            {
                // Any host id succeeds, with mtime 42.
                getHostConfig_end(call, true, hostConfig(hostId), 42L);
            }
        }, false));
        assertTrue(ad.addServer("status", new NmsStatusServer() {
            public void reportHostStatus_begin(ServerCall call, String hostId, HostStatus st)
            {
                seen.set(new Object[] { hostId, st });
                // Records the call, then acknowledges true only when the report claims 8 cores.
                reportHostStatus_end(call, st.cpuCoreNumber == 8);
            }
        }, false));
        assertTrue(ad.addServer("update", new NmsUpdateServer() {
            public boolean updateFile(ServerCall call, String path, FileInfo info, Holder.Stream file, FileInfo.Holder newInfo)
            {
                // Echoes the request as "path:size" bytes. For "bin/app.jar" and size 99 that is
                // 14 bytes, which becomes the new file size.
                file.value = (path + ":" + info.fileSize).getBytes();
                newInfo.value = new FileInfo(file.value.length, 0xCAFEL);
                return true;
            }
            public boolean checkUpdate(ServerCall call, Map<String, FileInfo> files, Holder.Bool isUpdated)
            {
                // isUpdated needs a.cfg with crc 7, and the return value needs exactly two
                // entries, so the test's two-file map satisfies both.
                isUpdated.value = files.containsKey("a.cfg") && files.get("a.cfg").fileCrc32 == 7L;
                return files.size() == 2;
            }
        }, false));
        assertTrue(ad.addServer("sm", new ServiceManagerServer() {
            public boolean updateService(ServerCall call, String serviceId, int pid, String adminOid, Map<String, String> props)
            {
                seen.set(new Object[] { serviceId, pid, adminOid, props });
                // Only "svc1" succeeds, and the arguments are recorded before returning.
                return serviceId.equals("svc1");
            }
            public boolean wantUpdateFile(ServerCall call, String path)
            {
                seen.set(new Object[] { path });
                // True only for .jar paths: "conf/x.cfg" gives false and "lib/y.jar" gives true.
                return path.endsWith(".jar");
            }
        }, false));
        // Both methods throw, so callers see a failed call with the exception's reason as the last
        // reason.
        assertTrue(ad.addServer("boom", new ServiceManagerServer() {
            public boolean updateService(ServerCall call, String s, int p, String a, Map<String, String> m) throws Common.Exception
            {
                throw new Common.Exception("ServiceNotFound");
            }
            public boolean wantUpdateFile(ServerCall call, String path) throws Common.Exception
            {
                throw new Common.Exception("NoSuchFile");
            }
        }, false));
    }

    @Test
    void nmsConfigUpdateHostAndGetHostConfig() throws Exception
    {
        NmsConfigAgent a = new NmsConfigAgent(agent("cfg"));
        Holder.Long mtime = new Holder.Long();
        assertTrue(a.updateHost("h1", new HostState("adm:tcp", Map.of("r1", 1), Map.of(), Map.of()), mtime, null));
        // mtime comes back through the Holder.Long out parameter.
        assertEquals(1700000000123L, mtime.value);

        HostConfig.Holder hc = new HostConfig.Holder();
        assertTrue(a.getHostConfig("h2", hc, mtime, null));
        assertEquals(42L, mtime.value);
        ServiceConfig r1 = hc.value.routersConfig.get("r1");
        assertEquals("/opt/h2/router", r1.executablePath);
        assertEquals(Map.of("threads", "4"), r1.startupParams);
        assertTrue(r1.serviceOos);
        assertEquals(Map.of(), hc.value.nodesConfig);

        Object ud = new Object();
        // The userdata object passed to begin must reach the end callback unchanged, which
        // assertSame checks.
        Object[] r = async(cb -> a.getHostConfig_begin(cb, "h3", null, ud), (rslt, iput, u) -> {
            HostConfig.Holder h = new HostConfig.Holder();
            Holder.Long m = new Holder.Long();
            return new Object[] { NmsConfigAgent.getHostConfig_end(rslt, iput, h, m), h.value, m.value, u };
        });
        assertEquals(true, r[0]);
        assertEquals("/opt/h3/router", ((HostConfig) r[1]).routersConfig.get("r1").executablePath);
        assertEquals(Set.of("router.cfg"), ((HostConfig) r[1]).routersConfig.get("r1").referenceFiles);
        assertEquals(42L, r[2]);
        assertSame(ud, r[3]);
    }

    @Test
    void nmsStatusReportHostStatus()
    {
        ServiceStatus svc = new ServiceStatus(321, 2, 10L, 20L, 1.5, 64L, 128L, 9, 3.25, 4.75, Map.of("role", "master"), Map.of());
        HostStatus st = new HostStatus(12.5, 3.25, 8, 61.75, 16384L, Map.of("eth0", new NetworkInterfaceUsage(100.5, 200.25)),
                Map.of("/", new FileSystemUsage(512000L, 44.5)), svc, Map.of(), Map.of("g1", svc), Map.of("grid1", Map.of("n1", svc)));
        // The status server keeps the decoded report in seen, so nested fields can be checked as
        // the server saw them after the call returns.
        assertTrue(new NmsStatusAgent(agent("status")).reportHostStatus("host-7", st, null));
        assertEquals("host-7", seen.get()[0]);
        HostStatus got = (HostStatus) seen.get()[1];
        assertEquals(61.75, got.memoryOccupiedRate);
        assertEquals(16384L, got.memoryTotalKbytes);
        assertEquals(200.25, got.netUsage.get("eth0").networkRecvKbps);
        assertEquals(321, got.hostStatus.servicePid);
        assertEquals(Map.of("role", "master"), got.gridsStatus.get("g1").runtimeProps);
        assertEquals(9, got.nodesStatus.get("grid1").get("n1").threadOccupiedNumber);
    }

    @Test
    void nmsUpdateUpdateFileAndCheckUpdate()
    {
        NmsUpdateAgent a = new NmsUpdateAgent(agent("update"));
        Holder.Stream file = new Holder.Stream();
        FileInfo.Holder info = new FileInfo.Holder();
        assertTrue(a.updateFile("bin/app.jar", new FileInfo(99L, 5L), file, info, null));
        assertArrayEquals("bin/app.jar:99".getBytes(), file.value);
        assertEquals(14L, info.value.fileSize);
        assertEquals(0xCAFEL, info.value.fileCrc32);

        Holder.Bool updated = new Holder.Bool();
        assertTrue(a.checkUpdate(Map.of("a.cfg", new FileInfo(1L, 7L), "b.cfg", new FileInfo(2L, 8L)), updated, null));
        assertTrue(updated.value);
    }

    @Test
    void serviceManagerUpdateServiceAndWantUpdateFile() throws Exception
    {
        ServiceManagerAgent a = new ServiceManagerAgent(agent("sm"));
        assertTrue(a.updateService("svc1", 4321, "admin:tcp -h 127.0.0.1 -p 9", Map.of("k", "v"), null));
        assertArrayEquals(new Object[] { "svc1", 4321, "admin:tcp -h 127.0.0.1 -p 9", Map.of("k", "v") }, seen.get());
        // A false reply is a normal result, not an error, and seen still confirms the server ran.
        assertFalse(a.wantUpdateFile("conf/x.cfg", null));
        assertEquals("conf/x.cfg", seen.get()[0]);

        Object ud = "ud";
        Object[] r = async(cb -> a.wantUpdateFile_begin(cb, "lib/y.jar", null, ud),
                (rslt, iput, u) -> new Object[] { ServiceManagerAgent.wantUpdateFile_end(rslt, iput), u });
        assertArrayEquals(new Object[] { true, ud }, r);
        assertEquals("lib/y.jar", seen.get()[0]);
    }

    @Test
    void errorPaths() throws Exception
    {
        ServiceManagerAgent boom = new ServiceManagerAgent(agent("boom"));
        // A server-side Common.Exception turns into a false return, with its reason readable from
        // ObjectAgent.getLastReason.
        assertFalse(boom.updateService("svc9", 1, "", Map.of(), null));
        assertEquals("ServiceNotFound", ObjectAgent.getLastReason());
        // getLastReason is read inside the callback, on the same thread that decoded the reply.
        Object[] r = async(cb -> boom.wantUpdateFile_begin(cb, "p", null, null),
                (rslt, iput, u) -> new Object[] { ServiceManagerAgent.wantUpdateFile_end(rslt, iput), ObjectAgent.getLastReason() });
        assertArrayEquals(new Object[] { false, "NoSuchFile" }, r);

        // No server is added under "nobody", so the call fails with ObjectNotExist.
        assertFalse(new ServiceManagerAgent(agent("nobody")).wantUpdateFile("p", null));
        assertEquals("ObjectNotExist", ObjectAgent.getLastReason());

        int port;
        // Opens and closes a socket to get a local port that nothing listens on, so connecting to
        // it fails.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ObjectAgent closed = app.createAgent("x:tcp -h 127.0.0.1 -p " + port, true);
        assertFalse(new NmsStatusAgent(closed).reportHostStatus("h", new HostStatus(), null));
        assertEquals("ConnectFailed", ObjectAgent.getLastReason());
    }
}
