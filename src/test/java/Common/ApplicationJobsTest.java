/*
 * Exercises an Application the way a caller uses it: per-call parameters merged onto an agent's
 * defaults, configuration lookups and prefix change listeners, scheduler refresh, statistics read
 * back over the admin interface, and one-shot and repeating timers. setUp builds one Application
 * with a loopback TCP endpoint, and the tests that need it share it. The static queue seen
 * collects what callbacks observe, so the test thread can poll it in order. Because tests share
 * that queue, checks that it is empty or holds exactly one item rely on earlier tests having
 * polled everything they added.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import BralaTec.HostStatus;
import BralaTec.NmsStatusAgent;
import BralaTec.NmsStatusServer;
import BralaTec.ServiceAdminAgent;
import Service.ServiceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J10-J13: call params, configs and change listeners, statistics, timers, as a caller uses them. */
class ApplicationJobsTest
{
    static Application app;
    /**
     * Holds Object rather than String because callbacks put maps, strings and timeout integers
     * into it.
     */
    static final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    @BeforeAll
    static void setUp() throws java.lang.Exception
    {
        // The native library is loaded before any Application is built; a failed load fails the
        // whole class in setup.
        assertTrue(Util.loadLibrary("CommonJNI"));
        // The config map supplies global.Jobs.Endpoints, so createAdapter("Jobs") below binds to
        // loopback TCP; no port is given.
        app = new Application("Jobs", null, null, Map.of("global.Jobs.Endpoints", "tcp -h 127.0.0.1;"));
    }

    @Test
    void callParamsTravelWithEachCall() throws java.lang.Exception
    {
        Adapter ad = app.createAdapter("Jobs", true);
        assertTrue(ad.activate(0));
        ad.addServer("status", new NmsStatusServer() {
            public void reportHostStatus_begin(ServerCall call, String hostId, HostStatus st)
            {
                // Records both the full parameter map the call carried and the effective value of
                // "b", so each call adds two items to seen.
                seen.add(call.getParams().getParams());
                seen.add(String.valueOf(call.getParam("b")));
                // Completing the call with true is what lets the synchronous reportHostStatus on
                // the caller's side return true.
                reportHostStatus_end(call, true);
            }
        }, false);
        ObjectAgent agent = app.createAgent(ad.getObjectId("status", ""), true);
        // Agent-level defaults that are merged into every call made through this agent.
        agent.setParams(new CallParams(Map.of("a", "1", "b", "2")));
        NmsStatusAgent status = new NmsStatusAgent(agent);

        // The per-call "b"=3 overrides the agent default "b"=2, so the server sees {a=1, b=3}.
        assertTrue(status.reportHostStatus("h", new HostStatus(), new CallParams("b", "3")));
        assertEquals(Map.of("a", "1", "b", "3"), seen.poll());
        assertEquals("3", seen.poll());

        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // Asynchronous path: cmdResult decodes the reply with the static _end method and completes
        // the future, which the test waits on for up to 10 s.
        status.reportHostStatus_begin(new AgentAsync() {
            public void cmdResult(int rslt, IputStream iput, Object userdata)
            {
                done.complete(NmsStatusAgent.reportHostStatus_end(rslt, iput));
            }
        }, "h", new HostStatus(), new CallParams(Map.of("c", "4")), null);
        assertTrue(done.get(10, TimeUnit.SECONDS));
        // A per-call key absent from the defaults is added, not substituted: {a=1,b=2} plus {c=4}
        // gives {a=1,b=2,c=4}, and "b" stays 2.
        assertEquals(Map.of("a", "1", "b", "2", "c", "4"), seen.poll());
        assertEquals("2", seen.poll());

        // With both the defaults and the per-call params null, the server sees an empty map, and
        // getParam("b") returns null, which String.valueOf renders as "null".
        agent.setParams(null);
        assertTrue(status.reportHostStatus("h", new HostStatus(), null));
        assertEquals(Map.of(), seen.poll());
        assertEquals("null", seen.poll());
    }

    @Test
    void configsByNamePrefixAndNamesWithListenersAndRefresh() throws java.lang.Exception
    {
        Path file = Files.createTempFile("jobs", ".conf");
        Files.writeString(file, "x.a=1\nx.b=2\ny.c=3\n");
        // The file gives x.a, x.b and y.c, and the constructor map adds x.d, so lookups below see
        // both sources.
        Application cfg = new Application("Cfg", file.toString(), null, Map.of("x.d", "4"));
        assertEquals("1", cfg.getConfig("x.a"));
        assertEquals(3, cfg.getAppConfigAsInt("y.c", 0));
        assertNull(cfg.getAppConfig("nope"));
        // Prefix "x." gathers file entries and the constructor entry x.d alike, and y.c is left
        // out.
        assertEquals(Map.of("x.a", "1", "x.b", "2", "x.d", "4"), cfg.getAppConfigs("x."));
        // Names that have no value, like "nope", are omitted from the result instead of being
        // mapped to null.
        assertEquals(Map.of("x.a", "1", "y.c", "3"), cfg.getAppConfigs(new String[] { "x.a", "y.c", "nope" }));

        Application.ChangeListener listener = new Application.ChangeListener() {
            // Reads the value back inside the callback, so the recorded text shows the value
            // already in force.
            public void onChanged(String name) { seen.add(name + "=" + cfg.getConfig(name)); }
        };
        cfg.addChangeListener("x.", listener);
        cfg.setConfig("x.a", "9");
        cfg.setConfig("y.c", "5");
        cfg.setConfig("x.d", "4");
        // Only x.a=9 is recorded: y.c lies outside the "x." prefix, and x.d is set to the value 4
        // it already had, which raises no notification.
        assertArrayEquals(new Object[] { "x.a=9" }, seen.toArray());
        seen.clear();
        cfg.removeChangeListener("x.", listener);
        cfg.setConfig("x.b", "7");
        // After removal, a change under the prefix no longer reaches the listener.
        assertTrue(seen.isEmpty());

        Application.AppScheduler sched = new Application.AppScheduler() {
            public void onSchd() {}
            // Called on refresh; it concatenates x.a and z, so "98" means x.a=9 and z=8.
            public void onUpdateConfigs() { seen.add(cfg.getConfig("x.a") + cfg.getConfig("z")); }
            public void onShutdown() {}
            public boolean onActivate() { return true; }
            public void onDeactivate() {}
        };
        cfg.addScheduler(sched);
        Files.writeString(file, "x.a=1\nz=8\n");
        cfg.refresh();
        // "98" shows that x.a keeps the value 9 set through setConfig although the rewritten file
        // says 1, while the new file key z=8 is picked up.
        assertEquals("98", seen.poll());
        cfg.removeScheduler(sched);
        cfg.refresh();
        // Once the scheduler is removed, refresh calls nothing that adds to seen.
        assertTrue(seen.isEmpty());
    }

    @Test
    void configLinesOfAnyLengthAreReadWhole() throws java.lang.Exception
    {
        // The value itself contains '=', so the line "big.url=vvv…v=w" has to split at its first
        // '=' only; the value is 1102 characters.
        String big = "v".repeat(1100) + "=w";
        Path file = Files.createTempFile("long", ".conf");
        Files.writeString(file, "big.url=" + big + "\n");
        Application cfg = new Application("Long", file.toString(), null, Map.of());
        assertEquals(big, cfg.getConfig("big.url"));
        assertEquals(Map.of("big.url", big), cfg.getAppConfigs("")); // no config made of the line's rest
        // Doubling the value to 2204 characters checks that refresh also reads long lines whole.
        Files.writeString(file, "big.url=" + big + big + "\n");
        cfg.refresh();
        assertEquals(big + big, cfg.getConfig("big.url"));
    }

    /**
     * A minimal ServiceManager for the "Main" service with no main service server, used only to
     * expose an admin object for statistics.
     */
    public static class StatsService extends ServiceManager
    {
        public StatsService(Application app) throws Common.Exception { super(app, "Main", true); }
        @Override public ObjectServer getMainServiceServer() { return null; }
        @Override public String getManagerConfigPath() { return "no-such-dir/host.manager"; }
    }

    @Test
    void statisticsJoinTheRuntimes() throws java.lang.Exception
    {
        // A separate Application with its own Main endpoint, so statistics travel over the network
        // to the shared app's agent.
        Application svc = new Application("Stats.DC1", null, null, Map.of("global.Main.Endpoints", "tcp -h 127.0.0.1;"));
        StatsService service = new StatsService(svc);
        // The service is added as a scheduler before activate, which then has to succeed.
        svc.addScheduler(service);
        assertTrue(svc.activate());
        svc.setStatistics("Stats.Role", "master");
        svc.setStatisticsLong("Stats.Calls", 5);
        // setStatisticsLong then addStatisticsLong accumulate: 5 + 2 gives 7.
        svc.addStatisticsLong("Stats.Calls", 2);
        // Adding to a key that was never set starts from zero, so Stats.Errors becomes 3.
        svc.addStatisticsLong("Stats.Errors", 3);

        StrStrMap.Holder values = new StrStrMap.Holder();
        ServiceAdminAgent admin = new ServiceAdminAgent(app.createAgent(service.getAdminObjectId(), true));
        // An empty prefix asks for every statistic, including runtime entries such as
        // Network.SendAvgKbps alongside the ones set here.
        assertTrue(admin.getAllStatistics("", values, null));
        assertEquals("master", values.value.get("Stats.Role"));
        assertEquals("7", values.value.get("Stats.Calls"));
        assertEquals("3", values.value.get("Stats.Errors"));
        assertTrue(values.value.containsKey("Network.SendAvgKbps"));
        // Values come back as strings, and the "Stats." prefix limits the map to the three keys
        // set above.
        assertEquals(Map.of("Stats.Role", "master", "Stats.Calls", "7", "Stats.Errors", "3"), svc.getStatistics("Stats."));
        assertEquals("7", svc.getStatistic("Stats.Calls"));
        assertNull(svc.getStatistic("Stats.None"));
        svc.indShutdown();
    }

    @Test
    void oneShotTimerFiresOnceAndALoopRepeatsUntilStopped() throws java.lang.Exception
    {
        Timer once = app.createTimer(new Timer.Listener() {
            public void onTimeout(Timer t) { seen.add("once"); }
        });
        // A 30 ms one-shot timer; the 300 ms poll after it checks that it does not fire a second
        // time.
        once.start(30, false);
        assertEquals("once", seen.poll(5, TimeUnit.SECONDS));
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));

        // A one-element array so that the anonymous listener can change the counter.
        int[] fired = { 0 };
        Timer loop = app.createTimer(new Timer.Listener() {
            public void onTimeout(Timer t)
            {
                // timeout() gives the period the timer was started with, so every firing adds 20.
                seen.add(t.timeout());
                // Stopping from inside the third callback ends the loop, and the 300 ms poll after
                // three firings then finds nothing.
                if (++fired[0] == 3)
                    t.stop();
            }
        });
        loop.start(20, true);
        for (int i = 0; i < 3; ++i)
            assertEquals(20, seen.poll(5, TimeUnit.SECONDS));
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));

        // After close, a new start produces no firing.
        loop.close();
        loop.start(10, false);
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
    }
}
