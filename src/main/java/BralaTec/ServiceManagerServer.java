/*
 * Dispatches two remote commands to a subclass and sends back their boolean results. __ex matches
 * the incoming command name exactly and hands the call to a private handler, returning false for
 * any other name. For version 0, each handler reads the arguments in a fixed order, calls
 * __start(false), invokes the abstract method the subclass implements, and passes its result to
 * the matching *_end method, which writes the reply and calls cmdResult. Any other version gets a
 * fixed reply and never reaches the subclass.
 */
package BralaTec;

import Common.IputStream;
import Common.ObjectServer;
import Common.OputStream;
import Common.ServerCall;
import Common.StrStrMap;
import Common.VerList;

import java.util.Map;

public abstract class ServiceManagerServer extends ObjectServer
{
    public ServiceManagerServer() { super(); }
    public abstract boolean updateService(ServerCall __call,String serviceId,int pid,String adminOid,Map<String, String> runtimeProps) throws Common.Exception;

    public abstract boolean wantUpdateFile(ServerCall __call,String path) throws Common.Exception;

    /**
     * compareTo(...) == 0 is an exact, case-sensitive match, so a name that differs only in case
     * returns false here.
     */
    public final boolean __ex(ServerCall __call, String __cmd, IputStream __iput) throws Common.Exception
    {
        if(__cmd.compareTo("updateService.ServiceManager.BralaTec") == 0) {
            __cmd_updateService(__call, __iput);
            return true;
        }
        if(__cmd.compareTo("wantUpdateFile.ServiceManager.BralaTec") == 0) {
            __cmd_wantUpdateFile(__call, __iput);
            return true;
        }
        return false;
    }

    /**
     * Uses version 0 when the call has no version list. For version 0 the payload is the single
     * boolean; for any other version an empty payload is sent with that version.
     */
    public static void updateService_end(ServerCall __call, boolean __ret)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = (__vers != null ? __vers.ver(true) : 0);
        switch(__ver) {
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

    public static void wantUpdateFile_end(ServerCall __call, boolean __ret)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = (__vers != null ? __vers.ver(true) : 0);
        switch(__ver) {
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

    private void __cmd_updateService(ServerCall __call, IputStream __iput) throws Common.Exception
    {
        VerList __vers = __call.verList();
        switch(__vers.ver(false)) {
            case 0:
            {
                String serviceId = __iput.readString();
                int pid = __iput.readInt();
                String adminOid = __iput.readString();
                // These reads must stay in the order the caller wrote them: serviceId, pid,
                // adminOid, runtimeProps. Reordering them would misread every later field.
                Map<String, String> runtimeProps = StrStrMap.__read(__iput);
                __start(false);
                boolean __ret = updateService(__call, serviceId , pid , adminOid , runtimeProps);
                updateService_end(__call, __ret);
                return;
            }
            default:
            {
                // Replies with code 0x10000 and two shorts, 1 then 0, without reading any
                // arguments or calling the subclass.
                OputStream __oput = new OputStream();
                __oput.write((short) 1);
                __oput.write((short) 0);
                __call.cmdResult(0x10000, __oput);
                return;
            }
        }
    }

    private void __cmd_wantUpdateFile(ServerCall __call, IputStream __iput) throws Common.Exception
    {
        VerList __vers = __call.verList();
        switch(__vers.ver(false)) {
            case 0:
            {
                String path = __iput.readString();
                __start(false);
                boolean __ret = wantUpdateFile(__call, path);
                wantUpdateFile_end(__call, __ret);
                return;
            }
            default:
            {
                OputStream __oput = new OputStream();
                __oput.write((short) 1);
                __oput.write((short) 0);
                __call.cmdResult(0x10000, __oput);
                return;
            }
        }
    }
}
