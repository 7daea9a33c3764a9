/*
 * Exercises Util's helpers and the stream classes: binary and JSON streams, clock, ticks, random
 * numbers, distance and averages, MD5, CRC-32, Base64 and RSA, file and directory helpers, events
 * and sleep settings, and the log file with level filtering and rolling. The library is loaded
 * once for the class. The two tests that change process-wide sleep and log settings put them back
 * in finally blocks, so later tests run with the defaults again.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16: Util's helpers and the rest of the streams through the native stand-in */
class UtilStreamsTest
{
    @BeforeAll
    static void load()
    {
        assertTrue(Util.loadLibrary("CommonJNI"));
    }

    @Test
    void job() throws java.lang.Exception
    {
        // a binary stream with floats, continued from its bytes and read back whole
        OputStream oput = new OputStream();
        oput.write(1.5f);
        // Building an OputStream from saved bytes continues after them, so more holds two floats.
        OputStream more = new OputStream(oput.save());
        more.write(-2.25f);
        assertEquals(OputStream.StreamData, more.type());
        IputStream iput = new IputStream(more.save());
        assertEquals(1.5f, iput.readFloat());
        assertEquals(-2.25f, iput.readFloat());
        // save on an input stream returns all of its bytes even after they have been read.
        assertArrayEquals(more.save(), iput.save());
        // Reading past the last float throws Common.Exception.
        assertThrows(Common.Exception.class, iput::readFloat);

        // text float and data
        OputStream text = new OputStream(OputStream.StreamJson);
        text.textWrite("f", 0.1f);
        text.textWriteData("d", new byte[] {1, 2, 3});
        // The float 0.1f is written as 0.1, and data as Base64: {1,2,3} gives "AQID".
        assertEquals("{\"f\":0.1,\"d\":\"AQID\"}", text.saveText());
        IputStream tin = new IputStream(IputStream.StreamJson, text.saveText());
        assertEquals(IputStream.StreamJson, tin.type());
        assertEquals(0.1f, tin.textReadFloat("f", 0, null));
        assertArrayEquals(new byte[] {1, 2, 3}, tin.textReadData("d", 0, null));
        // Reading a float from a string field gives null.
        assertNull(tin.textReadFloat("d", 0, null));

        // time, ticks, random, distance, averages
        long now = Util.getCurTimeMs();
        // An empty format gives "yyyy-MM-dd HH:mm:ss", and "%Y/%m" gives year and month.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)), Util.getTimeStr("", now));
        assertEquals(new SimpleDateFormat("yyyy/MM").format(new Date(now)), Util.getTimeStr("%Y/%m", now));
        int t0 = Util.initCurTicks();
        Util.sleep(20);
        // Ticks count milliseconds, so a 20 ms sleep moves them by at least 20.
        assertTrue(Util.getCurTicks() - t0 >= 20);
        Util.schdRelease();
        for (int i = 0; i < 50; ++i)
            assertTrue(Util.getRand(3) >= 0 && Util.getRand(3) < 3);
        assertEquals(111195.0, Util.distance(116.0, 39.0, 116.0, 40.0), 1.0); // one degree of latitude
        Util.TotalTool total = new Util.TotalTool();
        // With nothing added the average is 0; after 3 and 4 it is 7/2 = 3.5, truncated to 3.
        assertEquals(0, total.totalAvg());
        total.totalAdd(3);
        total.totalAdd(4);
        assertEquals(3, total.totalAvg());
    }

    @Test
    void digestsAndBase64() throws java.lang.Exception
    {
        // The well-known MD5 of "abc", in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
        String word = "h\u00e9llo \ud83d\ude00";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(word.getBytes(StandardCharsets.UTF_8));
        // Non-ASCII text is hashed as its UTF-8 bytes.
        assertEquals(HexFormat.of().formatHex(md5), Util.md5(word));
        // 0xCBF43926 is the standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926, Util.crc32("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] data = {0, -1, 10, 127, -128};
        // Five bytes encode to eight characters with one '=' of padding.
        assertEquals("AP8Kf4A=", Util.encodeBase64(data));
        Holder.Stream back = new Holder.Stream();
        assertTrue(Util.decodeBase64("AP8Kf4A=", back));
        assertArrayEquals(data, back.value);
        assertFalse(Util.decodeBase64("not base64!", back));
    }

    @Test
    void rsaRoundTripsAndWrongKeys()
    {
        Holder.String pub = new Holder.String(), prv = new Holder.String();
        Holder.String pub2 = new Holder.String();
        assertTrue(Util.rsaCreate(1024, pub, prv));
        // The private-key holder may be null when only the public key is wanted.
        assertTrue(Util.rsaCreate(1024, pub2, null));
        assertTrue(pub.value.startsWith("-----BEGIN PUBLIC KEY-----"), pub.value);
        byte[] msg = "secret".getBytes(StandardCharsets.UTF_8);
        Holder.Stream enc = new Holder.Stream(), dec = new Holder.Stream();
        assertTrue(Util.rsaPubEncrypt(pub.value, msg, enc));
        // A 1024-bit key gives 128-byte ciphertext.
        assertEquals(128, enc.value.length);
        assertTrue(Util.rsaPrvDecrypt(prv.value, enc.value, dec));
        assertArrayEquals(msg, dec.value);
        assertFalse(Util.rsaPrvDecrypt(pub.value, enc.value, dec));  // a public key is no private one

        assertTrue(Util.rsaPrvEncrypt(prv.value, msg, enc));
        assertTrue(Util.rsaPubDecrypt(pub.value, enc.value, dec));
        assertArrayEquals(msg, dec.value);
        assertFalse(Util.rsaPubDecrypt(pub2.value, enc.value, dec)); // another pair's key
        assertFalse(Util.rsaPubEncrypt("not a key", msg, enc));
        assertFalse(Util.rsaPubEncrypt(pub.value, new byte[200], enc)); // longer than one block
    }

    @Test
    void filesInATemporaryFolder(@TempDir Path tmp) throws java.lang.Exception
    {
        String dir = tmp + "/a/b";
        assertFalse(Util.isDirExist(dir));
        // makeDir creates both missing levels, a and b.
        assertTrue(Util.makeDir(dir));
        assertTrue(Util.isDirExist(dir));
        Path one = Path.of(dir, "one.log");
        Files.writeString(one, "0123456789");
        Files.writeString(Path.of(dir, "two.txt"), "smile \uD83D\uDE00 ok");

        Holder.Long size = new Holder.Long(), mtime = new Holder.Long();
        assertTrue(Util.fileInfo(one.toString(), size, mtime));
        assertEquals(10L, size.value);
        assertEquals(Files.getLastModifiedTime(one).toMillis(), mtime.value);
        // A limit of 4 reads the first four bytes, and 0 reads the whole file.
        assertArrayEquals("0123".getBytes(), Util.fileReadStream(one.toString(), 4));
        assertEquals(10, Util.fileReadStream(one.toString(), 0).length);
        // "*.log" matches one file, and an empty pattern lists every entry.
        assertArrayEquals(new String[] {"one.log"}, Util.listDir(dir, "*.log"));
        assertEquals(Set.of("one.log", "two.txt"), Set.of(Util.listDir(dir, "")));
        assertEquals("smile \uD83D\uDE00 ok", Util.fileReadString(dir + "/two.txt", 0));

        assertTrue(Util.removeFile(one.toString()));
        // Removing a file that is gone reports false.
        assertFalse(Util.removeFile(one.toString()));
        assertFalse(Util.fileInfo(one.toString(), size, mtime));
        assertNull(Util.fileReadStream(one.toString(), 0));
        // Listing a missing directory gives null, not an empty array.
        assertNull(Util.listDir(tmp + "/none", ""));
    }

    @Test
    void eventsAndSleepSettings() throws java.lang.Exception
    {
        long ev = Util.createEvent();
        long[] tid = new long[1];
        Thread setter = new Thread(() -> {
            // Records the setter thread's id so that it can be compared with the test thread's id.
            tid[0] = Util.getTid();
            Util.setEvent(ev);
        });
        setter.start();
        assertTrue(Util.waitEvent(ev, 10000));
        setter.join();
        assertNotEquals(Util.getTid(), tid[0]);
        long t = System.nanoTime();
        assertFalse(Util.waitEvent(ev, 100)); // auto-reset: that set was used up
        // The failed wait takes its full 100 ms timeout.
        assertTrue(System.nanoTime() - t >= 100_000_000L);
        Util.destroyEvent(ev);

        try {
            // A 50 ms minimum raises sleep(1) to at least 50 ms.
            Util.setSleepMinInterval(50);
            t = System.nanoTime();
            Util.sleep(1);
            assertTrue(System.nanoTime() - t >= 50_000_000L);
            // With suspend off, sleep(5000) returns in under a second.
            Util.setSleepSuspend(false);
            t = System.nanoTime();
            Util.sleep(5000);
            assertTrue(System.nanoTime() - t < 1_000_000_000L);
        } finally {
            // Restores the sleep settings even when an assertion fails.
            Util.setSleepSuspend(true);
            Util.setSleepMinInterval(0);
        }
    }

    @Test
    void logFileLevelAndRolling(@TempDir Path tmp) throws java.lang.Exception
    {
        Path log = tmp.resolve("svc.log");
        // Log lines go to this file, which rolls once it grows past 200 bytes.
        Util.setLogFile(log.toString(), 200);
        Util.setLogApp("Svc");
        // At info level, LOG_DBG below is dropped and LOG_IFO is kept; printing is off, so only
        // the file receives output.
        Util.setLogLevel(Util.LogInfo);
        Util.setLogPrint(false);
        try {
            Util.LOG_IFO("Test", "kept");
            Util.LOG_DBG("Test", "dropped");
            String first = Files.readString(log);
            // Each line is a millisecond timestamp, a level tag, the app name, the tag, a colon
            // and the message.
            assertTrue(first.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} IFO Svc Test: kept\n"), first);
            for (int i = 0; i < 5; ++i)
                Util.LOG_ERR("Test", "line " + i);
            // past 200 bytes the file moved to .1 and a new one started
            String rolled = Files.readString(Path.of(log + ".1"));
            assertTrue(rolled.startsWith(first) && rolled.endsWith("ERR Svc Test: line 3\n"), rolled);
            assertTrue(Files.readString(log).endsWith("ERR Svc Test: line 4\n"));
        } finally {
            // Turns file logging off and restores the default level and printing for later tests.
            Util.setLogFile("", 0);
            Util.setLogApp("");
            Util.setLogLevel(Util.LogDebug);
            Util.setLogPrint(true);
        }
    }
}
