/*
 * Checks the binary codecs of host status, host config and host state. It writes nested sample
 * values into one OputStream, reads them back in the same order and compares them field by field
 * with shared assertion helpers that TextCodecTest also uses. It also checks that an unrecognized
 * leading version reads as null and that truncated input throws. The native library is loaded once
 * before any test runs.
 */
package BralaTec;

import static org.junit.jupiter.api.Assertions.*;

import Common.IputStream;
import Common.OputStream;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BinaryCodecTest
{
    @BeforeAll
    static void load()
    {
        assertTrue(Common.Util.loadLibrary("CommonJNI"));
    }

    /**
     * Every field is derived from base, so each map entry differs from the others. For example,
     * base 200 gives pid 201, state 202 and runtime prop uptime "s200".
     */
    private static ServiceStatus status(int base)
    {
        return new ServiceStatus(base + 1, base + 2, base + 3L, base + 4L, base + 0.5, base + 6L, base + 7L, base + 8,
                base + 9.25, base + 10.75, Map.of("uptime", "s" + base, "role", "master"), Map.of("maxMem", "" + base));
    }

    /**
     * Sample with two interfaces, two file systems, one router, two grids and two node groups, so
     * every nested map level holds data.
     */
    static HostStatus hostStatus()
    {
        return new HostStatus(12.5, 3.25, 8, 61.75, 16384L,
                Map.of("eth0", new NetworkInterfaceUsage(100.5, 200.25), "lo", new NetworkInterfaceUsage(1.5, 2.5)),
                Map.of("/", new FileSystemUsage(512000L, 44.5), "/data", new FileSystemUsage(2048000L, 7.25)),
                status(100), Map.of("r1", status(200)), Map.of("g1", status(300), "g2", status(400)),
                Map.of("grid1", Map.of("n1", status(500), "n2", status(600)), "grid2", Map.of("n3", status(700))));
    }

    /**
     * Compares the status fields one by one with exact equality, doubles included, so the codec
     * must carry them without any rounding.
     */
    static void assertStatus(ServiceStatus e, ServiceStatus a)
    {
        assertNotNull(a);
        assertEquals(e.servicePid, a.servicePid);
        assertEquals(e.state, a.state);
        assertEquals(e.launchTime, a.launchTime);
        assertEquals(e.currentTime, a.currentTime);
        assertEquals(e.cpuOccupiedRate, a.cpuOccupiedRate);
        assertEquals(e.memoryOccupiedKB, a.memoryOccupiedKB);
        assertEquals(e.virtMemoryOccupiedKB, a.virtMemoryOccupiedKB);
        assertEquals(e.threadOccupiedNumber, a.threadOccupiedNumber);
        assertEquals(e.networkSendKbps, a.networkSendKbps);
        assertEquals(e.networkRecvKbps, a.networkRecvKbps);
        assertEquals(e.runtimeProps, a.runtimeProps);
        assertEquals(e.limitProps, a.limitProps);
    }

    /**
     * Key sets are compared first, so a missing or extra key fails before any value is compared.
     */
    private static void assertStatusMap(Map<String, ServiceStatus> e, Map<String, ServiceStatus> a)
    {
        assertEquals(e.keySet(), a.keySet());
        e.forEach((k, v) -> assertStatus(v, a.get(k)));
    }

    /** the host's own figures and which interfaces it reports */
    static void assertHostStatusHead(HostStatus e, HostStatus a)
    {
        assertEquals(e.cpuOccupiedRate, a.cpuOccupiedRate);
        assertEquals(e.cpuWaitIoRate, a.cpuWaitIoRate);
        assertEquals(e.cpuCoreNumber, a.cpuCoreNumber);
        assertEquals(e.memoryOccupiedRate, a.memoryOccupiedRate);
        assertEquals(e.memoryTotalKbytes, a.memoryTotalKbytes);
        assertEquals(e.netUsage.keySet(), a.netUsage.keySet());
    }

    static void assertConfig(ServiceConfig e, ServiceConfig a)
    {
        assertEquals(e.executablePath, a.executablePath);
        assertEquals(e.referenceFiles, a.referenceFiles);
        assertEquals(e.startupParams, a.startupParams);
        assertEquals(e.limitParams, a.limitParams);
        assertEquals(e.serviceStop, a.serviceStop);
        assertEquals(e.serviceOos, a.serviceOos);
        assertEquals(e.serviceDebug, a.serviceDebug);
    }

    private static void assertConfigMap(Map<String, ServiceConfig> e, Map<String, ServiceConfig> a)
    {
        assertEquals(e.keySet(), a.keySet());
        e.forEach((k, x) -> assertConfig(x, a.get(k)));
    }

    @Test
    void hostStatusConfigStateRoundTrip() throws Common.Exception
    {
        HostStatus hs = hostStatus();
        ServiceConfig router = new ServiceConfig("/opt/bin/router", Set.of("router.cfg", "lib.so"),
                Map.of("-port", "9000"), Map.of("maxConn", "100"), true, false, true);
        // Covers two edge cases for the codec: an empty limit map and an empty-string parameter
        // value.
        ServiceConfig grid = new ServiceConfig("/opt/bin/grid", Set.of("grid.cfg"),
                Map.of("-threads", "4", "-v", ""), Map.of(), false, true, false);
        HostConfig hc = new HostConfig(Map.of("r1", router), Map.of("g1", grid, "g2", router),
                Map.of("grid1", Map.of("n1", grid, "n2", router)));
        // Includes a negative and a zero state, so sign handling is exercised.
        HostState st = new HostState("Admin@host1", Map.of("r1", 1, "r2", 3), Map.of("g1", 2),
                Map.of("grid1", Map.of("n1", 4, "n2", -1), "grid2", Map.of("n3", 0)));

        // All three values share one stream and are read back in write order. A reader that
        // consumed too few or too many bytes would corrupt the reads after it.
        OputStream out = new OputStream();
        HostStatus.__write(out, hs);
        HostConfig.__write(out, hc);
        HostState.__write(out, st);
        IputStream in = new IputStream(out.save());
        HostStatus hs2 = HostStatus.__read(in);
        HostConfig hc2 = HostConfig.__read(in);
        HostState st2 = HostState.__read(in);

        assertNotNull(hs2);
        assertHostStatusHead(hs, hs2);
        hs.netUsage.forEach((k, v) -> {
            assertEquals(v.networkSendKbps, hs2.netUsage.get(k).networkSendKbps);
            assertEquals(v.networkRecvKbps, hs2.netUsage.get(k).networkRecvKbps);
        });
        assertEquals(hs.fileUsage.keySet(), hs2.fileUsage.keySet());
        hs.fileUsage.forEach((k, v) -> {
            assertEquals(v.diskTotalMB, hs2.fileUsage.get(k).diskTotalMB);
            assertEquals(v.diskOccupiedRate, hs2.fileUsage.get(k).diskOccupiedRate);
        });
        assertStatus(hs.hostStatus, hs2.hostStatus);
        assertStatusMap(hs.routersStatus, hs2.routersStatus);
        assertStatusMap(hs.gridsStatus, hs2.gridsStatus);
        // Node status is a map of maps, so keys are checked at both levels.
        assertEquals(hs.nodesStatus.keySet(), hs2.nodesStatus.keySet());
        hs.nodesStatus.forEach((k, v) -> assertStatusMap(v, hs2.nodesStatus.get(k)));

        assertNotNull(hc2);
        assertConfigMap(hc.routersConfig, hc2.routersConfig);
        assertConfigMap(hc.gridsConfig, hc2.gridsConfig);
        assertEquals(hc.nodesConfig.keySet(), hc2.nodesConfig.keySet());
        hc.nodesConfig.forEach((k, v) -> assertConfigMap(v, hc2.nodesConfig.get(k)));

        assertNotNull(st2);
        assertEquals(st.adminOid, st2.adminOid);
        assertEquals(st.routersState, st2.routersState);
        assertEquals(st.gridsState, st2.gridsState);
        assertEquals(st.nodesState, st2.nodesState);
    }

    @Test
    void unknownVersionReadsNullAndTruncationThrows() throws Common.Exception
    {
        OputStream ver = new OputStream();
        // Each reader expects a leading version here and finds 7 instead, one short per reader,
        // and the test requires both reads to return null.
        ver.write((short) 7);
        ver.write((short) 7);
        IputStream vin = new IputStream(ver.save());
        assertNull(HostStatus.__read(vin));
        assertNull(HostState.__read(vin));

        OputStream out = new OputStream();
        HostStatus.__write(out, hostStatus());
        byte[] bytes = out.save();
        // Dropping the last three bytes leaves the final field incomplete, and the read must throw
        // Common.Exception rather than return partial data.
        IputStream cut = new IputStream(Arrays.copyOf(bytes, bytes.length - 3));
        assertThrows(Common.Exception.class, () -> HostStatus.__read(cut));
    }
}
