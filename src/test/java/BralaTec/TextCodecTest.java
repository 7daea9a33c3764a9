/*
 * Checks the JSON and XML text codecs. Host status, host config and a string-to-bytes map are
 * written under names into one text and read back by name. Members that are missing or of the
 * wrong kind fall back to defaults, and malformed input is rejected when it is parsed. Characters
 * above U+FFFF and exact 64-bit longs are also covered. The XML test compares against the binary
 * codec by re-encoding both results to bytes. Assertion helpers come from BinaryCodecTest.
 */
package BralaTec;

import static org.junit.jupiter.api.Assertions.*;

import Common.IputStream;
import Common.LongVec;
import Common.OputStream;
import Common.StrStreamMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JSON text codecs over the native stand-in's text streams */
class TextCodecTest
{
    @BeforeAll
    static void load()
    {
        assertTrue(Common.Util.loadLibrary("CommonJNI"));
    }

    /**
     * The values test number text: (1L << 53) - 1 is the largest long a double holds exactly, 0.1
     * + 0.2 is not exactly 0.3, and 3e-7 is a small fraction.
     */
    private static ServiceStatus status()
    {
        return new ServiceStatus(4321, 2, 1700000000123L, (1L << 53) - 1, 12.5, 2048L, 8192L, 17, 0.1 + 0.2, 3e-7,
                Map.of("version", "1.2", "role", "master"), Map.of("maxConn", "100"));
    }

    private static IputStream roundTrip(OputStream oput) throws Common.Exception
    {
        return new IputStream(IputStream.StreamJson, oput.saveText());
    }

    @Test
    void hostStatusAndConfigRoundTrip() throws Common.Exception
    {
        // lo keeps default usage, so its zeros must survive the round trip, and gridsStatus is
        // empty.
        HostStatus hs = new HostStatus(37.25, 1.5, 8, 61.0, 16384000L,
                Map.of("eth0", new NetworkInterfaceUsage(), "lo", new NetworkInterfaceUsage()),
                Map.of("/", new FileSystemUsage(512000L, 44.75)), status(), Map.of("router1", status()),
                Map.of(), Map.of("grp", Map.of("node1", status())));
        hs.netUsage.get("eth0").networkSendKbps = 120.5;
        hs.netUsage.get("eth0").networkRecvKbps = 99.0;
        ServiceConfig sc = new ServiceConfig("/opt/svc/bin/router", Set.of("a.conf", "b.dat"),
                Map.of("-p", "8080"), Map.of("qps", "500"), false, true, false);
        HostConfig hc = new HostConfig(Map.of("router1", sc), Map.of(), Map.of("grp", Map.of("node1", sc)));
        // Byte arrays of lengths 0 to 3, including negative bytes, cover each length case of the
        // byte-to-text encoding.
        Map<String, byte[]> blobs = Map.of("one", new byte[] {-1}, "two", new byte[] {0, 127}, "three",
                new byte[] {1, 2, -128}, "none", new byte[0]);

        OputStream oput = new OputStream(OputStream.StreamJson);
        HostStatus.__textWrite(oput, "status", hs);
        HostConfig.__textWrite(oput, "config", hc);
        StrStreamMap.__textWrite(oput, "blobs", blobs);
        String text = oput.saveText();
        // Checks the raw text itself: member names must appear as JSON keys, and a set must be
        // written as an array.
        assertTrue(text.contains("\"cpuOccupiedRate\"") && text.contains("\"referenceFiles\":["), text);

        IputStream iput = new IputStream(IputStream.StreamJson, text);
        // The same IputStream serves all three reads, each addressed by its name at index 0.
        HostStatus hs2 = HostStatus.__textRead(iput, "status", 0);
        BinaryCodecTest.assertHostStatusHead(hs, hs2);
        assertEquals(120.5, hs2.netUsage.get("eth0").networkSendKbps);
        assertEquals(99.0, hs2.netUsage.get("eth0").networkRecvKbps);
        assertEquals(0.0, hs2.netUsage.get("lo").networkSendKbps);
        assertEquals(Set.of("/"), hs2.fileUsage.keySet());
        assertEquals(512000L, hs2.fileUsage.get("/").diskTotalMB);
        assertEquals(44.75, hs2.fileUsage.get("/").diskOccupiedRate);
        BinaryCodecTest.assertStatus(hs.hostStatus, hs2.hostStatus);
        assertEquals(Set.of("router1"), hs2.routersStatus.keySet());
        BinaryCodecTest.assertStatus(status(), hs2.routersStatus.get("router1"));
        assertTrue(hs2.gridsStatus.isEmpty());
        assertEquals(Set.of("grp"), hs2.nodesStatus.keySet());
        assertEquals(Set.of("node1"), hs2.nodesStatus.get("grp").keySet());
        BinaryCodecTest.assertStatus(status(), hs2.nodesStatus.get("grp").get("node1"));

        HostConfig hc2 = HostConfig.__textRead(iput, "config", 0);
        assertTrue(hc2.gridsConfig.isEmpty());
        BinaryCodecTest.assertConfig(sc, hc2.routersConfig.get("router1"));
        BinaryCodecTest.assertConfig(sc, hc2.nodesConfig.get("grp").get("node1"));

        Map<String, byte[]> blobs2 = StrStreamMap.__textRead(iput, "blobs", 0);
        assertEquals(blobs.keySet(), blobs2.keySet());
        blobs.forEach((k, v) -> assertArrayEquals(v, blobs2.get(k), k));
        // Pins the encoded text of two blobs, so the encoding itself is checked and not only the
        // round trip.
        assertTrue(text.contains("\"three\":\"AQKA\"") && text.contains("\"one\":\"/w==\""), text);
    }

    @Test
    void absentMembersAndBadText() throws Common.Exception
    {
        OputStream oput = new OputStream(OputStream.StreamJson);
        FileSystemUsage.__textWrite(oput, "fs", new FileSystemUsage(77L, 3.5));
        String text = oput.saveText();
        // Pins the exact JSON output: names as keys, the long unquoted, the double as 3.5 and no
        // spaces.
        assertEquals("{\"fs\":{\"diskTotalMB\":77,\"diskOccupiedRate\":3.5}}", text);

        // a member removed from the text reads as the codec's default
        IputStream iput = new IputStream(IputStream.StreamJson, text.replace("\"diskTotalMB\":77,", ""));
        FileSystemUsage fs = FileSystemUsage.__textRead(iput, "fs", 0);
        assertEquals(0L, fs.diskTotalMB);
        assertEquals(3.5, fs.diskOccupiedRate);
        // members of the wrong kind read as defaults too
        iput = new IputStream(IputStream.StreamJson,
                "{\"c\":{\"executablePath\":5,\"serviceOos\":\"yes\",\"referenceFiles\":\"x.conf\"}}");
        ServiceConfig sc = ServiceConfig.__textRead(iput, "c", 0);
        assertEquals("", sc.executablePath);
        assertFalse(sc.serviceOos);
        assertEquals(Set.of("x.conf"), sc.referenceFiles);
        assertTrue(sc.startupParams.isEmpty());
        // an absent name reads as null
        assertNull(HostStatus.__textRead(iput, "missing", 0));
        // "c" has no entry at index 1, so this read returns null just as an absent name does.
        assertNull(ServiceConfig.__textRead(iput, "c", 1));

        // Malformed text fails in the IputStream constructor, before any read, and the message
        // names the format.
        Common.Exception e = assertThrows(Common.Exception.class,
                () -> new IputStream(IputStream.StreamJson, "{bad"));
        assertTrue(e.getMessage().contains("JSON"), e.getMessage());
        e = assertThrows(Common.Exception.class, () -> new IputStream(IputStream.StreamXml, "<a><b></a>"));
        assertTrue(e.getMessage().contains("XML"), e.getMessage());
    }

    @Test
    void charactersPastUFFFFRoundTrip() throws Common.Exception
    {
        // The surrogate pair forms one code point above U+FFFF, and both text formats must return
        // it intact.
        String smile = "smile \uD83D\uDE00";
        for (int type : new int[] { OputStream.StreamXml, OputStream.StreamJson }) {
            OputStream oput = new OputStream(type);
            oput.textWrite("v", smile);
            assertEquals(smile, new IputStream(type, oput.saveText()).textReadString("v", 0, ""));
        }
        // JSON escapes given as two separate surrogate halves must also combine into that one
        // character.
        IputStream iput = new IputStream(IputStream.StreamJson, "{\"v\":\"\\ud83d\\ude00\"}");
        assertEquals("\uD83D\uDE00", iput.textReadString("v", 0, ""));
    }

    /**
     * Binary bytes of a status, used as a comparable fingerprint.
     */
    private static byte[] bytes(HostStatus hs)
    {
        OputStream oput = new OputStream();
        HostStatus.__write(oput, hs);
        return oput.save();
    }

    @Test
    void hostStatusThroughXmlAndExactLongs() throws Common.Exception
    {
        HostStatus hs = BinaryCodecTest.hostStatus();
        List<Long> longs = List.of(1234567890123456789L, Long.MIN_VALUE);
        OputStream oput = new OputStream(OputStream.StreamXml);
        HostStatus.__textWrite(oput, "status", hs);
        LongVec.__textWrite(oput, "longs", longs);
        String xml = oput.saveText();
        // Map entries appear as item elements with a name attribute, and the long appears as plain
        // digits.
        assertTrue(xml.contains("<cpuCoreNumber>8</cpuCoreNumber>") && xml.contains("<item name=\"/data\">")
                && xml.contains("<longs>1234567890123456789</longs>"), xml);

        // equal: the same bytes as a binary round trip (both read the maps in the same order)
        IputStream iput = new IputStream(IputStream.StreamXml, xml);
        assertEquals(IputStream.StreamXml, iput.type());
        // hs holds Map.of maps whose iteration order can differ from the maps a reader builds, so
        // the expected bytes are also taken from a read result.
        byte[] expected = bytes(HostStatus.__read(new IputStream(bytes(hs))));
        assertArrayEquals(expected, bytes(HostStatus.__textRead(iput, "status", 0)));
        assertEquals(longs, LongVec.__textRead(iput, "longs", 0));

        OputStream json = new OputStream(OputStream.StreamJson);
        LongVec.__textWrite(json, "longs", longs);
        // JSON must also carry Long.MIN_VALUE and a 19-digit long exactly, which a double could
        // not.
        assertEquals(longs, LongVec.__textRead(new IputStream(IputStream.StreamJson, json.saveText()), "longs", 0));
    }
}
