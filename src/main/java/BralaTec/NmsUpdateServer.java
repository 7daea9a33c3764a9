/*
 * Server-side base for the same two commands. __ex matches the command name and routes it to a
 * private decoder. The decoder reads the arguments for the negotiated version and calls the
 * abstract method a subclass implements. Its outputs then go to the static _end method, which
 * writes the reply. Only version 0 is understood; any other version gets a reply coded 1 << 16,
 * which the agent treats as a mismatch and resends.
 */
package BralaTec;

import Common.Holder;
import Common.IputStream;
import Common.ObjectServer;
import Common.OputStream;
import Common.ServerCall;
import Common.VerList;

import java.util.Map;

public abstract class NmsUpdateServer extends ObjectServer
{
    public
    NmsUpdateServer()
    {
    }

    public abstract boolean
    updateFile(ServerCall __call, String path, FileInfo info, 
        Holder.Stream file, FileInfo.Holder newInfo)
        throws Common.Exception;

    public abstract boolean
    checkUpdate(ServerCall __call, Map<String, FileInfo> files, 
        Holder.Bool isUpdated)
        throws Common.Exception;

    /**
     * Returns true when the command belongs to this service and was handled, and false otherwise
     * so the caller can look elsewhere.
     */
    @Override
    public final boolean
    __ex(ServerCall __call, String __cmd, IputStream __iput)
        throws Common.Exception
    {
        if(__cmd.compareTo("updateFile.NmsUpdate.BralaTec") == 0)
        {
            __cmd_updateFile(__call, __iput);
            return true;
        }
        else if(__cmd.compareTo("checkUpdate.NmsUpdate.BralaTec") == 0)
        {
            __cmd_checkUpdate(__call, __iput);
            return true;
        }
        return false;
    }

    /**
     * Writes the updateFile reply in the order the agent reads it: boolean, byte stream, FileInfo.
     * For a version other than 0 nothing is written, yet cmdResult is still called with that
     * version as the code.
     */
    public static void
    updateFile_end(ServerCall __call, boolean __ret, 
        byte[] file, FileInfo newInfo)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        // A missing version list counts as version 0.
        short __ver = (__vers != null ? __vers.ver(true) : 0);
        switch(__ver)
        {
        case 0:
            {
                __oput.write(__ret);
                __oput.write(file);
                FileInfo.__write(__oput, newInfo);
                break;
            }
        }
        __call.cmdResult(__ver, __oput);
    }

    public static void
    checkUpdate_end(ServerCall __call, boolean __ret, 
        boolean isUpdated)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = (__vers != null ? __vers.ver(true) : 0);
        switch(__ver)
        {
        case 0:
            {
                __oput.write(__ret);
                __oput.write(isUpdated);
                break;
            }
        }
        __call.cmdResult(__ver, __oput);
    }

    private void
    __cmd_updateFile(ServerCall __call, IputStream __iput)
        throws Common.Exception
    {
        VerList __vers = __call.verList();

        Holder.Stream file = new Holder.Stream();
        FileInfo.Holder newInfo = new FileInfo.Holder();

        // The version comes from the call's VerList, used here without a null check.
        switch(__vers.ver(false))
        {
        case 0:
            {
                String path = __iput.readString();
                FileInfo info = FileInfo.__read(__iput);
                // __start(false) is called after the arguments are decoded and before the
                // implementation runs.
                __start(false);
                boolean __ret = updateFile(__call, path, info, file, 
                    newInfo);
                // The holders' values are whatever the implementation left in them; if it set
                // none, they stay null.
                updateFile_end(__call, __ret, file.value, newInfo.value);
                break;
            }
        default:
            {
                {
                    OputStream __oput = new OputStream();
                    // The mismatch body is a short 1 and a short 0, in the header layout the agent
                    // sends. Code 0x10000 has 1 in the upper 16 bits.
                    __oput.write((short)1);
                    __oput.write((short)0);
                    __call.cmdResult(1 << 16, __oput);
                    break;
                }
            }
        }
    }

    private void
    __cmd_checkUpdate(ServerCall __call, IputStream __iput)
        throws Common.Exception
    {
        VerList __vers = __call.verList();

        Holder.Bool isUpdated = new Holder.Bool();

        switch(__vers.ver(false))
        {
        case 0:
            {
                Map<String, FileInfo> files = FileInfoMap.__read(__iput);
                __start(false);
                boolean __ret = checkUpdate(__call, files, 
                    isUpdated);
                checkUpdate_end(__call, __ret, isUpdated.value);
                break;
            }
        default:
            {
                {
                    OputStream __oput = new OputStream();
                    __oput.write((short)1);
                    __oput.write((short)0);
                    __call.cmdResult(1 << 16, __oput);
                    break;
                }
            }
        }
    }
}
