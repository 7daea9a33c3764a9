/*
 * Holds one service's process id, state, times, resource usage and two string maps, and converts
 * it to and from a named text form and a versioned binary form. The text pair writes and reads
 * each field under its own name inside a section named by the caller. In binary, __write picks a
 * version from the optional version list and delegates to __v0write, which writes a leading tag of
 * 0 and then the fields in fixed order. __read consumes that tag and delegates to __v0read,
 * accepting no other version.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.StrStrMap;
import Common.VerList;

import java.util.Map;

public final class ServiceStatus
{
    public int servicePid;
    public int state;
    public long launchTime;
    public long currentTime;
    public double cpuOccupiedRate;
    public long memoryOccupiedKB;
    public long virtMemoryOccupiedKB;
    public int threadOccupiedNumber;
    public double networkSendKbps;
    public double networkRecvKbps;
    public Map<String, String> runtimeProps;
    public Map<String, String> limitProps;
    
    /**
     * Builds an all-zero record with null maps; __write substitutes one of these when it is handed
     * null.
     */
    public ServiceStatus() {
        servicePid = 0;
        state = 0;
        launchTime = 0L;
        currentTime = 0L;
        cpuOccupiedRate = 0.0;
        memoryOccupiedKB = 0L;
        virtMemoryOccupiedKB = 0L;
        threadOccupiedNumber = 0;
        networkSendKbps = 0.0;
        networkRecvKbps = 0.0;
        runtimeProps = null;
        limitProps = null;
    }

    /**
     * The two maps are stored as given, not copied, so later changes by the caller show through
     * this object.
     */
    public ServiceStatus(int servicePid, int state, long launchTime, long currentTime, double cpuOccupiedRate,
            long memoryOccupiedKB, long virtMemoryOccupiedKB, int threadOccupiedNumber, double networkSendKbps,
            double networkRecvKbps, Map<String, String> runtimeProps, Map<String, String> limitProps) {
        this.servicePid = servicePid;
        this.state = state;
        this.launchTime = launchTime;
        this.currentTime = currentTime;
        this.cpuOccupiedRate = cpuOccupiedRate;
        this.memoryOccupiedKB = memoryOccupiedKB;
        this.virtMemoryOccupiedKB = virtMemoryOccupiedKB;
        this.threadOccupiedNumber = threadOccupiedNumber;
        this.networkSendKbps = networkSendKbps;
        this.networkRecvKbps = networkRecvKbps;
        this.runtimeProps = runtimeProps;
        this.limitProps = limitProps;
    }

    public static final class Holder
    {
        /**
         * Package-private, unlike the public value field of ServiceStatusMap.Holder, so only code
         * in BralaTec can read or set it.
         */
        ServiceStatus value;

        public Holder() { }

        public Holder(ServiceStatus value) { this.value = value; }
    }

    /**
     * A null object writes nothing, not even the named section. The field names written here are
     * the keys __textRead looks up, so a rename must change both.
     */
    public static void __textWrite(OputStream __oput, String __name, ServiceStatus __obj)
    {
        if(__obj == null) {
            return;
        }
        __oput.textStart(__name);
        __oput.textWrite("servicePid", __obj.servicePid);
        __oput.textWrite("state", __obj.state);
        __oput.textWrite("launchTime", __obj.launchTime);
        __oput.textWrite("currentTime", __obj.currentTime);
        __oput.textWrite("cpuOccupiedRate", __obj.cpuOccupiedRate);
        __oput.textWrite("memoryOccupiedKB", __obj.memoryOccupiedKB);
        __oput.textWrite("virtMemoryOccupiedKB", __obj.virtMemoryOccupiedKB);
        __oput.textWrite("threadOccupiedNumber", __obj.threadOccupiedNumber);
        __oput.textWrite("networkSendKbps", __obj.networkSendKbps);
        __oput.textWrite("networkRecvKbps", __obj.networkRecvKbps);
        StrStrMap.__textWrite(__oput, "runtimeProps", __obj.runtimeProps);
        StrStrMap.__textWrite(__oput, "limitProps", __obj.limitProps);
        __oput.textEnd();
    }

    public static ServiceStatus __textRead(IputStream __iput, String __name, int __idx)
    {
        // When textStart reports no section with this name and index, null is returned and no
        // field is read.
        if(!__iput.textStart(__name, __idx)) {
            return null;
        }
        ServiceStatus __obj = new ServiceStatus();
        __obj.servicePid = __iput.textReadInt("servicePid", 0, 0);
        __obj.state = __iput.textReadInt("state", 0, 0);
        __obj.launchTime = __iput.textReadLong("launchTime", 0, 0L);
        __obj.currentTime = __iput.textReadLong("currentTime", 0, 0L);
        __obj.cpuOccupiedRate = __iput.textReadDouble("cpuOccupiedRate", 0, 0.0);
        __obj.memoryOccupiedKB = __iput.textReadLong("memoryOccupiedKB", 0, 0L);
        __obj.virtMemoryOccupiedKB = __iput.textReadLong("virtMemoryOccupiedKB", 0, 0L);
        __obj.threadOccupiedNumber = __iput.textReadInt("threadOccupiedNumber", 0, 0);
        __obj.networkSendKbps = __iput.textReadDouble("networkSendKbps", 0, 0.0);
        __obj.networkRecvKbps = __iput.textReadDouble("networkRecvKbps", 0, 0.0);
        __obj.runtimeProps = StrStrMap.__textRead(__iput, "runtimeProps", 0);
        __obj.limitProps = StrStrMap.__textRead(__iput, "limitProps", 0);
        __iput.textEnd();
        return __obj;
    }

    static public void __write(OputStream __oput, ServiceStatus __obj)
    {
        __write(__oput, __obj, null);
    }

    /**
     * A null object becomes a default record, so something is written either way. The version
     * comes from __vers.ver(true), or is 0 with no list. Version 0 writes the v0 layout and passes
     * the list on; a positive version calls skipsub and then writes the v0 layout with no list; a
     * negative version writes nothing. For example, version 2 still produces a tag of 0 followed
     * by the fields.
     */
    static public void __write(OputStream __oput, ServiceStatus __obj, VerList __vers)
    {
        if(__obj == null) {
            __obj = new ServiceStatus();
        }
        short __ver = (__vers != null ? __vers.ver(true) : 0);
        switch(__ver) {
            case 0:
            {
                __v0write(__oput, __obj, __vers);
                break;
            }
            default:
            if(__ver > 0) {
                __vers.skipsub();
                __v0write(__oput, __obj, null);
            }
            break;
        }
    }

    static public ServiceStatus __read(IputStream __iput) throws Common.Exception
    {
        // Any tag other than 0 returns null without reading the rest of the record;
        // ServiceStatusMap.__read treats that null as failure of the whole map.
        short __ver = __iput.readShort();
        switch(__ver) {
            case 0:
                return __v0read(__iput);
            default:
                return null;
        }
    }

    static public void __v0write(OputStream __oput, ServiceStatus __obj, VerList __vers)
    {
        // The tag is written here rather than in __write, so __read's readShort finds it first.
        __oput.write((short) 0);
        __oput.write(__obj.servicePid);
        __oput.write(__obj.state);
        __oput.write(__obj.launchTime);
        __oput.write(__obj.currentTime);
        __oput.write(__obj.cpuOccupiedRate);
        __oput.write(__obj.memoryOccupiedKB);
        __oput.write(__obj.virtMemoryOccupiedKB);
        __oput.write(__obj.threadOccupiedNumber);
        __oput.write(__obj.networkSendKbps);
        __oput.write(__obj.networkRecvKbps);
        StrStrMap.__write(__oput, __obj.runtimeProps);
        StrStrMap.__write(__oput, __obj.limitProps);
    }

    /**
     * Expects the version tag to be consumed already, as __read does. Called directly on the
     * output of __write, it would read the tag as the start of servicePid and shift every later
     * field.
     */
    static public ServiceStatus __v0read(IputStream __iput) throws Common.Exception
    {
        ServiceStatus __obj = new ServiceStatus();

        
        // Field order and types must match __v0write exactly: int, int, two longs, a double, two
        // longs, an int, two doubles, then the two maps.
        __obj.servicePid = __iput.readInt();
        __obj.state = __iput.readInt();
        __obj.launchTime = __iput.readLong();
        __obj.currentTime = __iput.readLong();
        __obj.cpuOccupiedRate = __iput.readDouble();
        __obj.memoryOccupiedKB = __iput.readLong();
        __obj.virtMemoryOccupiedKB = __iput.readLong();
        __obj.threadOccupiedNumber = __iput.readInt();
        __obj.networkSendKbps = __iput.readDouble();
        __obj.networkRecvKbps = __iput.readDouble();
        __obj.runtimeProps = StrStrMap.__read(__iput);
        __obj.limitProps = StrStrMap.__read(__iput);
        return __obj;
    }
}
