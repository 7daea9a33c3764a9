/*
 * Server-side base for reportHostStatus: __ex matches the command name, the private decoder reads
 * hostId and a HostStatus and passes them to the subclass's reportHostStatus_begin, and
 * reportHostStatus_end sends the boolean reply.
 */
package BralaTec;

public abstract class NmsStatusServer extends Common.ObjectServer
{
    public abstract void reportHostStatus_begin(Common.ServerCall __call, String hostId, HostStatus hostStatus) throws Common.Exception;

    @Override
    public final boolean __ex(Common.ServerCall __call, String __cmd, Common.IputStream __iput) throws Common.Exception
    {
        if(__cmd.compareTo("reportHostStatus.NmsStatus.BralaTec") == 0)
        {
            __cmd_reportHostStatus(__call, __iput);
            return true;
        }
        return false;
    }

    public static void reportHostStatus_end(Common.ServerCall __call, boolean __ret)
    {
        Common.VerList __vers = __call.verList();
        Common.OputStream __oput = new Common.OputStream();
        // With no version list the reply uses version 0; other versions send an empty payload
        // under that version as the code.
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch(__ver)
        {
        case 0:
        {
            __oput.write(__ret);
            break;
        }
        default:
            break;
        }
        __call.cmdResult(__ver, __oput);
    }

    private void __cmd_reportHostStatus(Common.ServerCall __call, Common.IputStream __iput) throws Common.Exception
    {
        Common.OputStream __oput;
        Common.VerList __vers = __call.verList();
        switch(__vers.ver(false))
        {
        case 0:
        {
            String hostId = __iput.readString();
            HostStatus hostStatus;
            hostStatus = HostStatus.__read(__iput);
            // A null HostStatus or a version other than 0 skips the subclass and sends the
            // rejection below.
            if(hostStatus != null)
            {
                __start(false);
                reportHostStatus_begin(__call, hostId, hostStatus);
                return;
            }
            break;
        }
        }
        __oput = new Common.OputStream();
        __oput.write((short)6);
        __oput.write((short)0);
        __oput.write((short)0);
        __oput.write((short)4096);
        __oput.write((short)4096);
        __oput.write((short)4096);
        __oput.write((short)4096);
        // Code 0x10000 puts 1 in the high 16 bits, which NmsStatusAgent answers by re-sending up
        // to three times.
        __call.cmdResult(0x10000, __oput);
    }
}
