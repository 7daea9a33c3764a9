/*
 * Server-side base for the NmsConfig commands: __ex routes the two command names the agent sends
 * to private decoders, which read the arguments and hand them to the abstract _begin methods a
 * subclass implements. Replies go back through the static _end methods, which write fields in the
 * order the agent's _end and blocking methods read them.
 */
package BralaTec;

public abstract class NmsConfigServer extends Common.ObjectServer
{
    public abstract void updateHost_begin(Common.ServerCall __call, String hostId, HostState hostState) throws Common.Exception;

    public abstract void getHostConfig_begin(Common.ServerCall __call, String hostId) throws Common.Exception;

    @Override
    public final boolean __ex(Common.ServerCall __call, String __cmd, Common.IputStream __iput) throws Common.Exception
    {
        // Names are compared exactly; a name matching neither command returns false.
        if(__cmd.compareTo("updateHost.NmsConfig.BralaTec") == 0)
        {
            __cmd_updateHost(__call, __iput);
            return true;
        }
        if(__cmd.compareTo("getHostConfig.NmsConfig.BralaTec") == 0)
        {
            __cmd_getHostConfig(__call, __iput);
            return true;
        }
        return false;
    }

    public static void updateHost_end(Common.ServerCall __call, boolean __ret, long configMtime)
    {
        Common.VerList __vers = __call.verList();
        Common.OputStream __oput = new Common.OputStream();
        // A null version list means version 0; for any other version the payload is left empty but
        // still sent with that version as the result code, and the agent decodes a payload only
        // for code 0.
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch(__ver)
        {
        case 0:
        {
            __oput.write(__ret);
            __oput.write(configMtime);
            break;
        }
        default:
            break;
        }
        __call.cmdResult(__ver, __oput);
    }

    public static void getHostConfig_end(Common.ServerCall __call, boolean __ret, HostConfig hostConfig, long configMtime)
    {
        Common.VerList __vers = __call.verList();
        Common.OputStream __oput = new Common.OputStream();
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch(__ver)
        {
        case 0:
        {
            __oput.write(__ret);
            HostConfig.__write(__oput, hostConfig, __vers);
            __oput.write(configMtime);
            break;
        }
        default:
            break;
        }
        __call.cmdResult(__ver, __oput);
    }

    private void __cmd_updateHost(Common.ServerCall __call, Common.IputStream __iput) throws Common.Exception
    {
        Common.OputStream __oput;
        Common.VerList __vers = __call.verList();
        // Only version 0 with a decodable HostState reaches the subclass; a null HostState or
        // another version falls through to the rejection reply below.
        switch(__vers.ver(false))
        {
        case 0:
        {
            String hostId = __iput.readString();
            HostState hostState;
            hostState = HostState.__read(__iput);
            if(hostState != null)
            {
                __start(false);
                updateHost_begin(__call, hostId, hostState);
                return;
            }
            break;
        }
        }
        __oput = new Common.OputStream();
        __oput.write((short)2);
        __oput.write((short)0);
        __oput.write((short)0);
        // 0x10000 has 1 in its high 16 bits, the value the agents treat as a version rejection and
        // retry up to three times.
        __call.cmdResult(0x10000, __oput);
    }

    private void __cmd_getHostConfig(Common.ServerCall __call, Common.IputStream __iput) throws Common.Exception
    {
        Common.OputStream __oput;
        Common.VerList __vers = __call.verList();
        switch(__vers.ver(false))
        {
        case 0:
        {
            String hostId = __iput.readString();
            // Unlike updateHost there is no argument object to validate, so version 0 always
            // reaches the subclass.
            __start(false);
            getHostConfig_begin(__call, hostId);
            return;
        }
        default:
            break;
        }
        __oput = new Common.OputStream();
        __oput.write((short)1);
        __oput.write((short)0);
        __call.cmdResult(0x10000, __oput);
    }
}
