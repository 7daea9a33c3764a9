/*
 * Reports a host's CPU and memory figures, per-interface network usage, per-filesystem disk usage,
 * and ServiceStatus entries for the host itself, its routers, its grids and its nodes. It offers
 * named text sections and a versioned binary layout. __write chooses the layout, __v0write writes
 * tag 0 followed by every field in a fixed order, and __read checks the tag before __v0read reads
 * the fields back in that same order. Scalars come first and nested structures after; a reader
 * that drifts out of step misreads every later field.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.VerList;

import java.util.Map;

public final class HostStatus
{
    public double cpuOccupiedRate;

    public double cpuWaitIoRate;

    public int cpuCoreNumber;

    public double memoryOccupiedRate;

    public long memoryTotalKbytes;

    /**
     * Network usage keyed by a string, serialised through NetworkInterfaceUsageMap.
     */
    public Map<String, NetworkInterfaceUsage> netUsage;

    /**
     * File system usage keyed by a string; FileSystemUsageMap writes a null map as count 0, and it
     * reads back as an empty map.
     */
    public Map<String, FileSystemUsage> fileUsage;

    /**
     * A single ServiceStatus, unlike the map fields; a binary read whose hostStatus comes back
     * null makes the whole HostStatus null.
     */
    public ServiceStatus hostStatus;

    public Map<String, ServiceStatus> routersStatus;

    public Map<String, ServiceStatus> gridsStatus;

    /**
     * Two-level map: each outer key holds its own name-to-ServiceStatus map.
     */
    public Map<String, Map<String, ServiceStatus>> nodesStatus;

    public HostStatus()
    {
        this.cpuOccupiedRate = 0;
        this.cpuWaitIoRate = 0;
        this.cpuCoreNumber = 0;
        this.memoryOccupiedRate = 0;
        this.memoryTotalKbytes = 0L;
        this.netUsage = null;
        this.fileUsage = null;
        this.hostStatus = null;
        this.routersStatus = null;
        this.gridsStatus = null;
        this.nodesStatus = null;
    }

    public HostStatus(double cpuOccupiedRate, double cpuWaitIoRate, int cpuCoreNumber, double memoryOccupiedRate, long memoryTotalKbytes, Map<String, NetworkInterfaceUsage> netUsage, Map<String, FileSystemUsage> fileUsage, ServiceStatus hostStatus, Map<String, ServiceStatus> routersStatus, Map<String, ServiceStatus> gridsStatus, Map<String, Map<String, ServiceStatus>> nodesStatus)
    {
        this.cpuOccupiedRate = cpuOccupiedRate;
        this.cpuWaitIoRate = cpuWaitIoRate;
        this.cpuCoreNumber = cpuCoreNumber;
        this.memoryOccupiedRate = memoryOccupiedRate;
        this.memoryTotalKbytes = memoryTotalKbytes;
        this.netUsage = netUsage;
        this.fileUsage = fileUsage;
        this.hostStatus = hostStatus;
        this.routersStatus = routersStatus;
        this.gridsStatus = gridsStatus;
        this.nodesStatus = nodesStatus;
    }

    public static final class Holder
    {
        public Holder()
        {
        }

        public Holder(HostStatus value)
        {
            this.value = value;
        }

        HostStatus value;
    }

    /**
     * A null object writes no section. Scalars are written as named fields, followed by each
     * nested structure as its own subsection, in the same order __textRead reads them.
     */
    public static void __textWrite(OputStream __oput, String __name, HostStatus __obj)
    {
        if(__obj == null)
        {
            return;
        }
        __oput.textStart(__name); 
        __oput.textWrite("cpuOccupiedRate", __obj.cpuOccupiedRate); 
        __oput.textWrite("cpuWaitIoRate", __obj.cpuWaitIoRate); 
        __oput.textWrite("cpuCoreNumber", __obj.cpuCoreNumber); 
        __oput.textWrite("memoryOccupiedRate", __obj.memoryOccupiedRate); 
        __oput.textWrite("memoryTotalKbytes", __obj.memoryTotalKbytes); 
        NetworkInterfaceUsageMap.__textWrite(__oput, "netUsage", __obj.netUsage);
        FileSystemUsageMap.__textWrite(__oput, "fileUsage", __obj.fileUsage);
        ServiceStatus.__textWrite(__oput, "hostStatus", __obj.hostStatus);
        ServiceStatusMap.__textWrite(__oput, "routersStatus", __obj.routersStatus);
        ServiceStatusMap.__textWrite(__oput, "gridsStatus", __obj.gridsStatus);
        NodesStatusMap.__textWrite(__oput, "nodesStatus", __obj.nodesStatus);
        __oput.textEnd();
    }

    /**
     * Returns null if the section is absent, and scalars missing from a present section default to
     * 0. A missing fileUsage subsection gives an empty map, while a missing hostStatus is left to
     * ServiceStatus.__textRead.
     */
    public static HostStatus __textRead(IputStream __iput, String __name, int __idx)
    {
        if(__iput.textStart(__name, __idx) == false)
        {
            return null ;
        }
        HostStatus __obj = new HostStatus();
        __obj.cpuOccupiedRate = __iput.textReadDouble("cpuOccupiedRate", 0, 0.0); 
        __obj.cpuWaitIoRate = __iput.textReadDouble("cpuWaitIoRate", 0, 0.0); 
        __obj.cpuCoreNumber = __iput.textReadInt("cpuCoreNumber", 0, 0); 
        __obj.memoryOccupiedRate = __iput.textReadDouble("memoryOccupiedRate", 0, 0.0); 
        __obj.memoryTotalKbytes = __iput.textReadLong("memoryTotalKbytes", 0, 0L); 
        __obj.netUsage = NetworkInterfaceUsageMap.__textRead(__iput, "netUsage", 0);
        __obj.fileUsage = FileSystemUsageMap.__textRead(__iput, "fileUsage", 0);
        __obj.hostStatus = ServiceStatus.__textRead(__iput, "hostStatus", 0); 
        __obj.routersStatus = ServiceStatusMap.__textRead(__iput, "routersStatus", 0); 
        __obj.gridsStatus = ServiceStatusMap.__textRead(__iput, "gridsStatus", 0); 
        __obj.nodesStatus = NodesStatusMap.__textRead(__iput, "nodesStatus", 0); 
        __iput.textEnd();
        return __obj;
    }

    public static void __write(OputStream __oput, HostStatus __obj)
    {
        // With no version list the version is 0, so layout 0 is written.
        __write(__oput, __obj, null);
    }

    public static void __write(OputStream __oput, HostStatus __obj, VerList __vers)
    {
        if(__obj == null)
        {
            __obj = new HostStatus();
        }
        // Example: if ver(true) returns 2, the default branch calls skipsub and writes layout 0
        // with no list for nested types. A return of 0 passes the list on; a negative value writes
        // nothing.
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch(__ver)
        {
            case 0:
            {
                __v0write(__oput, __obj, __vers);
                break;
            }
            default:
            {
                if(__ver > 0)
                {
                    __vers.skipsub();
                    __v0write(__oput, __obj, null);
                }
                break;
            }
        }
    }

    public static HostStatus __read(IputStream __iput)
        throws Common.Exception
    {
        // Any tag other than 0 returns null and leaves the rest of the record unread.
        short __ver = __iput.readShort();
        switch(__ver)
        {
            case 0:
            {
                return __v0read(__iput);
            }
            default:
            {
                return null;
            }
        }
    }
        
    /**
     * The tag is written first so __read can dispatch on it. Next come three doubles and an int in
     * field order, then the long memory total. netUsage and fileUsage are written without the
     * VerList, while hostStatus and the three status maps receive it.
     */
    public static void __v0write(OputStream __oput, HostStatus __obj, VerList __vers)
    {
        __oput.write((short)0);
        __oput.write(__obj.cpuOccupiedRate);
        __oput.write(__obj.cpuWaitIoRate);
        __oput.write(__obj.cpuCoreNumber);
        __oput.write(__obj.memoryOccupiedRate);
        __oput.write(__obj.memoryTotalKbytes);
        NetworkInterfaceUsageMap.__write(__oput, __obj.netUsage);
        FileSystemUsageMap.__write(__oput, __obj.fileUsage);
        ServiceStatus.__write(__oput, __obj.hostStatus, __vers);
        ServiceStatusMap.__write(__oput, __obj.routersStatus, __vers);
        ServiceStatusMap.__write(__oput, __obj.gridsStatus, __vers);
        NodesStatusMap.__write(__oput, __obj.nodesStatus, __vers);
    }
    
    /**
     * The tag must already be consumed. The scalar and usage reads are stored as they are. A null
     * from hostStatus or any of the three status maps stops the read at once and returns null for
     * the whole status.
     */
    public static HostStatus __v0read(IputStream __iput)
        throws Common.Exception
    {
        HostStatus __obj = new HostStatus();
        __obj.cpuOccupiedRate = __iput.readDouble();
        __obj.cpuWaitIoRate = __iput.readDouble();
        __obj.cpuCoreNumber = __iput.readInt();
        __obj.memoryOccupiedRate = __iput.readDouble();
        __obj.memoryTotalKbytes = __iput.readLong();
        __obj.netUsage = NetworkInterfaceUsageMap.__read(__iput);
        __obj.fileUsage = FileSystemUsageMap.__read(__iput);
        if((__obj.hostStatus = ServiceStatus.__read(__iput)) == null)
        {
            return null;
        }
        if((__obj.routersStatus = ServiceStatusMap.__read(__iput)) == null)
        {
            return null;
        }
        if((__obj.gridsStatus = ServiceStatusMap.__read(__iput)) == null)
        {
            return null;
        }
        if((__obj.nodesStatus = NodesStatusMap.__read(__iput)) == null)
        {
            return null;
        }
        return __obj;
    }
}
