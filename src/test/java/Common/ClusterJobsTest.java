/*
 * Serves calls addressed by category/identity paths through an object evictor for category Host
 * and a server locator for Loc/Zone on one shared adapter, and exercises a replica manager and a
 * router client separately. setUp builds the application, the adapter, the evictor and the locator
 * once. report makes a fresh agent for each call. The evictor's loader makes a server for each
 * identity it is asked to load and counts it in loads. Each such server writes "name:hostId" to
 * seen, which is cleared before every test.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import BralaTec.HostStatus;
import BralaTec.NmsStatusAgent;
import BralaTec.NmsStatusServer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J18: evictors and locators serve `category/identity` calls; the router client and replica manager stand alone. */
class ClusterJobsTest
{
    static Application app;
    static Adapter ad;
    /**
     * Counts loader calls that produced a server; its value also names the server, as in
     * "loaded1".
     */
    static final AtomicInteger loads = new AtomicInteger();
    static final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    /** a server that records which name answered */
    static NmsStatusServer server(String name)
    {
        return new NmsStatusServer() {
            public void reportHostStatus_begin(ServerCall call, String hostId, HostStatus st)
            {
                seen.add(name + ":" + hostId);
                reportHostStatus_end(call, true);
            }
        };
    }

    static boolean report(String identity, String hostId)
    {
        // Builds a new agent for the identity on each call and returns the synchronous result; a
        // failure's reason is read afterwards with ObjectAgent.getLastReason.
        return new NmsStatusAgent(app.createAgent(ad.getObjectId(identity, ""), true)).reportHostStatus(hostId, new HostStatus(), null);
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        assertTrue(Util.loadLibrary("CommonJNI"));
        app = new Application("Cluster", null, null, Map.of("global.Cluster.Endpoints", "tcp -h 127.0.0.1;"));
        ad = app.createAdapter("Cluster", true);
        assertTrue(ad.activate(0));
        // Identities under category Host are loaded on demand by this loader through the shared
        // adapter.
        assertNotNull(app.openObjectEvictor("Host", new ObjectEvictor.ObjectLoader() {
            public void loadObject_begin(ObjectEvictor ev, String identity, ObjectEvictor.LoadResult result)
            {
                // Identity "bad" fails with reason NoSuchHost; other "bad…" identities fail with
                // an empty reason, which errorPaths shows reaching the caller as ObjectNotExist.
                if (identity.startsWith("bad"))
                    result.loadObject_end(null, identity.equals("bad") ? "NoSuchHost" : "");
                else
                    result.loadObject_end(server("loaded" + loads.incrementAndGet()), "");
            }
            // Every cached object counts as valid and none is ever unloaded, so Host/7 keeps its
            // first loaded server across calls.
            public boolean checkValidObject(ObjectEvictor ev, String identity, ObjectServer object) { return true; }
            public boolean checkUnloadObject(ObjectEvictor ev, String identity, ObjectServer object) { return false; }
            public void unloadObject(ObjectEvictor ev, String identity, ObjectServer object) { }
        }, ad, false));
        // Handles identities under the two-level category Loc/Zone.
        assertTrue(ad.addServerLocator("Loc/Zone", new ServerLocator() {
            public void locateServer_begin(String iface, ServerId id, LocateResult result)
            {
                // Records the interface name, identity and category list, e.g. "NmsStatus.BralaTec
                // here [Loc, Zone]" for Loc/Zone/here.
                seen.add(iface + " " + id._identity + " " + id._categorys);
                // Only identity "here" is located; any other gets a null server with reason
                // NotHere.
                result.locateServer_end(id._identity.equals("here") ? server("located") : null, "", false, "NotHere");
            }
        }, false));
    }

    @BeforeEach
    void clear() { seen.clear(); }

    @Test
    void objectEvictorLoadsOnceThenUsesItsCache() throws InterruptedException
    {
        assertTrue(report("Host/7", "a"));
        assertEquals("loaded1:a", seen.poll(5, TimeUnit.SECONDS));
        // The second call to Host/7 is answered by the same loaded1 server, and loads stays at 1,
        // so the loader ran once.
        assertTrue(report("Host/7", "b"));
        assertEquals("loaded1:b", seen.poll(5, TimeUnit.SECONDS));
        assertEquals(1, loads.get());
    }

    @Test
    void serverLocatorLocatesTheServer() throws InterruptedException
    {
        assertTrue(report("Loc/Zone/here", "c"));
        assertEquals("NmsStatus.BralaTec here [Loc, Zone]", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("located:c", seen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void replicaManagerSyncsThenIsReady() throws InterruptedException
    {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The listener turns each replica callback into a string so that the order of events can
        // be polled.
        ReplicaManager rm = app.openReplicaMananger(ad, new ReplicaManager.Listener() {
            public void onMasterSync(int last) { events.add("sync " + last); }
            public void onMasterReady() { events.add("ready"); }
            public void onSlaveSync(int curr, int next) { events.add("slaveSync"); }
            public void onSlaveReady(int curr) { events.add("slaveReady"); }
        });
        // Opening starts a master sync at once, reported with last sequence -1.
        assertEquals("sync -1", events.poll(5, TimeUnit.SECONDS));
        Holder.Int last = new Holder.Int();
        assertTrue(rm.isMasterSync(last));
        assertEquals(-1, last.value);
        assertFalse(rm.isMasterReady());
        // Completing the master sync moves the manager to ready: the event fires, isMasterReady
        // turns true and isMasterSync turns false.
        rm.masterSyncCompleted();
        assertEquals("ready", events.poll(5, TimeUnit.SECONDS));
        assertTrue(rm.isMasterReady());
        assertFalse(rm.isMasterSync(last));
        // isSlaveReady accepts a null holder and reports false for a manager acting as master.
        assertFalse(rm.isSlaveReady(null));
    }

    @Test
    void routerClientGivesItsConfigsBack() throws Exception
    {
        RouterClient rc = new RouterClient(null);
        assertFalse(rc.startCompleted());
        // The byte array passed to start is what saveConfigs returns later.
        assertTrue(rc.start(app, "zoneA", new byte[] { 1, 2, 3 }));
        assertTrue(rc.startCompleted());
        assertArrayEquals(new byte[] { 1, 2, 3 }, rc.saveConfigs());
        rc.setDomainId(4);
        // The statistics text reflects the zone from start and the domain set afterwards; location
        // and background show 0,0 and false without being set.
        assertEquals("zone=zoneA domain=4 location=0,0 background=false", rc.getStatistics());
    }

    @Test
    void errorPaths()
    {
        assertFalse(report("Host/bad", "d"));
        // Identity "bad" gives the loader's own reason.
        assertEquals("NoSuchHost", ObjectAgent.getLastReason());
        assertFalse(report("Host/bad2", "d"));
        // An empty reason from the loader reaches the caller as ObjectNotExist.
        assertEquals("ObjectNotExist", ObjectAgent.getLastReason());
        assertFalse(report("Loc/Zone/gone", "e"));
        // The locator's reason reaches the caller unchanged.
        assertEquals("NotHere", ObjectAgent.getLastReason());
        // Category Other has neither an evictor nor a locator, so the call fails with
        // ObjectNotExist.
        assertFalse(report("Other/1", "f"));
        assertEquals("ObjectNotExist", ObjectAgent.getLastReason());
    }
}
