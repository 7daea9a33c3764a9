/*
 * Client-side stub that sends two remote commands, updateFile and checkUpdate, through an
 * ObjectAgent and decodes their replies. Each command has a blocking form and a split form. The
 * blocking form writes a header of (short)1 plus the chosen version, then the arguments, sends
 * them with ex_sync and reads the reply in place. In the split form, the _begin method sends with
 * ex_async, and the caller later passes the delivered result code and stream to the matching _end
 * method. A result whose upper 16 bits equal 1 is handled as a version mismatch: the request is
 * rebuilt and resent, for at most three attempts. Errors surface as a false return with output
 * holders cleared, not as thrown exceptions.
 */
package BralaTec;

import Common.AgentAsync;
import Common.CallParams;
import Common.Holder;
import Common.IputStream;
import Common.ObjectAgent;
import Common.OputStream;
import Common.VerList;

import java.util.Map;

public final class NmsUpdateAgent
{
    /**
     * Instance methods delegate to the static forms with this agent, so one stub serves many
     * calls.
     */
    public
    NmsUpdateAgent(ObjectAgent agent)
    {
        __agent = agent;
    }

    public final boolean
    updateFile(String path, FileInfo info, 
        Holder.Stream file, FileInfo.Holder newInfo, CallParams __params)
    {
        return updateFile(__agent, path, info, file, newInfo,
            __params);
    }

    public final void
    updateFile_begin(AgentAsync __async, String path, 
        FileInfo info, CallParams __params, Object __userdata)
    {
        updateFile_begin(__agent, __async, path, info, __params,
            __userdata);
    }

    /**
     * Blocking updateFile returns the remote boolean result, fills file with the returned stream
     * and fills newInfo with the returned FileInfo. On any Common.Exception, including a third
     * version mismatch, it returns false and sets the holders' values to null.
     */
    public static final boolean
    updateFile(ObjectAgent __agent, String path, 
        FileInfo info, Holder.Stream file, FileInfo.Holder newInfo, 
        CallParams __params)
    {
        // Counts version-mismatch replies, checked with ++__loop < 3, so the request goes out at
        // most three times: the first and second mismatches retry and the third throws.
        int __loop = 0;

    __message:
        while (true)
        {
            try
            {
                OputStream __oput = new OputStream();
                // Each attempt, including retries, builds a fresh stream and re-reads the version
                // list for this command name.
                VerList __vers = __agent.verList("updateFile.NmsUpdate.BralaTec");
                short __ver = 0;
                if(__vers != null)
                {
                    // Only version 0 is encoded. A positive negotiated version is lowered to 0,
                    // while a negative one is kept and reaches the default branch, which throws.
                    __ver = __vers.ver(true);
                    if(__ver > 0)
                        __ver = 0;
                }
                switch(__ver)
                {
                case 0:
                    {
                        // The request header is a short 1 followed by the version; the server
                        // switches on the version from its own VerList.
                        __oput.write((short)1);
                        __oput.write(__ver);
                        __oput.write(path);
                        FileInfo.__write(__oput, info);

                        IputStream.Holder __iput = new IputStream.Holder();
                        // The upper 16 bits of the result select the outcome class and the lower
                        // bits the code within it. 0x10000 is the mismatch reply NmsUpdateServer
                        // sends for an unsupported version.
                        int __rslt = __agent.ex_sync("updateFile.NmsUpdate.BralaTec", __oput, __iput, __params);

                        assert(__rslt >> 16 == 0 || __rslt >> 16 == 1);
                        if(__rslt >> 16 != 0)
                        {
                            if(++__loop < 3)
                            {
                                continue __message;
                            }
                            else
                            {
                                throw new Common.Exception("agent-error:vers error");
                            }
                        }

                        // The upper bits are 0 at this point, so only an exact 0 is success. For
                        // example, a result of 3 falls to default and becomes a false return
                        // through the catch.
                        switch(__rslt)
                        {
                        case 0:
                            {
                                // Fields are read in the order NmsUpdateServer.updateFile_end
                                // writes them: boolean result, byte stream, then FileInfo.
                                boolean __ret = __iput.value.readBool();
                                // A null holder is replaced by a local one so the stream and
                                // FileInfo are still consumed before processFinal; the caller gets
                                // no value in that case.
                                if (file == null) file = new Holder.Stream();
                                file.value = __iput.value.readStream();
                                if (newInfo == null) newInfo = new FileInfo.Holder();
                                newInfo.value = FileInfo.__read(__iput.value);
                                ObjectAgent.processFinal(__iput.value);
                                return __ret;
                            }
                        default:
                            {
                                throw new Common.Exception("agent-error:vers error");
                            }
                        }
                    }
                default:
                    {
                        throw new Common.Exception("agent-error:ver error");
                    }
                }
            }
            catch(Common.Exception __ex)
            {
                // The exception goes to ObjectAgent.processFinal, then the outputs are nulled so
                // the caller never sees values from a failed attempt.
                ObjectAgent.processFinal(__ex);
                if (file != null) file.value = null;
                if (newInfo != null) newInfo.value = null;
                return false;
            }
        }
    }

    /**
     * Non-blocking updateFile uses an anonymous AgentAsync that serializes and sends the request
     * and retries on version mismatch. It forwards any other result to __async, whose handler
     * decodes it with updateFile_end.
     */
    public static final void
    updateFile_begin(ObjectAgent __agent, AgentAsync __async, 
        String path, FileInfo info, CallParams __params, Object __userdata)
    {
        (new AgentAsync()
        {
            // Uses the same version choice and header as the blocking form. Passing this to
            // ex_async makes the reply arrive in cmdResult below rather than directly in __async.
            public final void
            start()
            {
                try
                {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("updateFile.NmsUpdate.BralaTec");
                    short __ver = 0;
                    if(__vers != null)
                    {
                        __ver = __vers.ver(true);
                        if(__ver > 0)
                            __ver = 0;
                    }
                    switch(__ver)
                    {
                    case 0:
                        {
                            __oput.write((short)1);
                            __oput.write(__ver);
                            __oput.write(path);
                            FileInfo.__write(__oput, info);
                            __agent.ex_async(this, "updateFile.NmsUpdate.BralaTec", __oput, __params, __userdata);
                            break;
                        }
                    default:
                        {
                            throw new Common.Exception("agent-error:vers error");
                        }
                    }
                }
                catch(Common.Exception __ex)
                {
                    // Failures while building or sending are reported through throwException only
                    // when a callback exists; with a null __async they are dropped.
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, __ex, __userdata);
                    }
                }
            }

            @Override
            public final void
            cmdResult(int __rslt, IputStream __iput, Object __userdata)
            {
                // Any result whose upper bits are not 1, success or error, goes to the caller
                // unchanged; only a mismatch is handled here.
                if(__rslt >> 16 != 1)
                {
                    if (__async != null)
                    {
                        __async.cmdResult(__rslt, __iput, __userdata);
                    }
                    return;
                }
                else if(++__loop < 3)
                {
                    // start() reserializes and resends the same arguments. The attempt counter
                    // lives in the field below so it survives across separate callbacks, giving
                    // three sends in total.
                    start();
                    return;
                }
                else
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                    }
                    return;
                }
            }

            // The field initializer runs at construction, before start() is first called, even
            // though it appears after the methods.
            private int __loop = 0;
        }).start();
    }

    /**
     * Decodes a result delivered to the updateFile_begin callback, writes into the caller's
     * holders and returns the remote boolean. Failures give false and null holder values, as in
     * the blocking form.
     */
    public static final boolean
    updateFile_end(int __rslt, IputStream __iput, 
        Holder.Stream file, FileInfo.Holder newInfo)
    {
        try
        {
            // processFirst sees the code and stream before any field is read.
            ObjectAgent.processFirst(__rslt, __iput);
            // Mismatch results are retried inside cmdResult, so an outcome reaching here is
            // expected to carry 0 in the upper bits.
            assert(__rslt >> 16 == 0);
            switch(__rslt)
            {
            case 0:
                {
                    boolean __ret = __iput.readBool();
                    if(file == null)
                        file = new Holder.Stream();
                    file.value = __iput.readStream();
                    if(newInfo == null)
                        newInfo = new FileInfo.Holder();
                    newInfo.value = FileInfo.__read(__iput);
                    ObjectAgent.processFinal(__iput);
                    return __ret;
                }
            default:
                {
                    throw new Common.Exception("agent-error:vers error");
                }
            }
        }
        catch(Common.Exception __ex)
        {
            ObjectAgent.processFinal(__ex);
            if (file != null) file.value = null;
            if (newInfo != null) newInfo.value = null;
            return false;
        }
    }

    public final boolean
    checkUpdate(Map<String, FileInfo> files, 
        Holder.Bool isUpdated, CallParams __params)
    {
        return checkUpdate(__agent, files, isUpdated, __params);
    }

    public final void
    checkUpdate_begin(AgentAsync __async, 
        Map<String, FileInfo> files, CallParams __params, Object __userdata)
    {
        checkUpdate_begin(__agent, __async, files, __params, __userdata);
    }

    /**
     * Blocking checkUpdate sends the files map, returns the remote boolean and sets isUpdated from
     * the reply. On failure it returns false and sets isUpdated to false.
     */
    public static final boolean
    checkUpdate(ObjectAgent __agent, Map<String, FileInfo> files, 
        Holder.Bool isUpdated, CallParams __params)
    {
        int __loop = 0;

    __message:
        while (true)
        {
            try
            {
                OputStream __oput = new OputStream();
                VerList __vers = __agent.verList("checkUpdate.NmsUpdate.BralaTec");
                short __ver = 0;
                if(__vers != null)
                {
                    __ver = __vers.ver(true);
                    if(__ver > 0)
                        __ver = 0;
                }
                switch(__ver)
                {
                case 0:
                    {
                        __oput.write((short)1);
                        __oput.write(__ver);
                        // FileInfoMap writes the map as the only argument after the header; the
                        // server reads it back with FileInfoMap.__read.
                        FileInfoMap.__write(__oput, files);

                        IputStream.Holder __iput = new IputStream.Holder();
                        int __rslt = __agent.ex_sync("checkUpdate.NmsUpdate.BralaTec", __oput, __iput, __params);

                        assert(__rslt >> 16 == 0 || __rslt >> 16 == 1);
                        if(__rslt >> 16 != 0)
                        {
                            if(++__loop < 3)
                            {
                                continue __message;
                            }
                            else
                            {
                                throw new Common.Exception("agent-error:vers error");
                            }
                        }

                        switch(__rslt)
                        {
                        case 0:
                            {
                                // Two booleans are read in order, the call result and then
                                // isUpdated, matching NmsUpdateServer.checkUpdate_end.
                                boolean __ret = __iput.value.readBool();
                                if (isUpdated == null) isUpdated = new Holder.Bool();
                                isUpdated.value = __iput.value.readBool();
                                ObjectAgent.processFinal(__iput.value);
                                return __ret;
                            }
                        default:
                            {
                                throw new Common.Exception("agent-error:vers error");
                            }
                        }
                    }
                default:
                    {
                        throw new Common.Exception("agent-error:ver error");
                    }
                }
            }
            catch(Common.Exception __ex)
            {
                ObjectAgent.processFinal(__ex);
                // Unlike updateFile's outputs, isUpdated is reset to false rather than null.
                if (isUpdated != null) isUpdated.value = false;
                return false;
            }
        }
    }

    /**
     * Non-blocking checkUpdate follows the same send-and-retry flow as updateFile_begin; results
     * are decoded with checkUpdate_end.
     */
    public static final void
    checkUpdate_begin(ObjectAgent __agent, AgentAsync __async, 
        Map<String, FileInfo> files, CallParams __params, Object __userdata)
    {
        (new AgentAsync()
        {
            public final void
            start()
            {
                try
                {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("checkUpdate.NmsUpdate.BralaTec");
                    short __ver = 0;
                    if(__vers != null)
                    {
                        __ver = __vers.ver(true);
                        if(__ver > 0)
                            __ver = 0;
                    }
                    switch(__ver)
                    {
                    case 0:
                        {
                            __oput.write((short)1);
                            __oput.write(__ver);
                            FileInfoMap.__write(__oput, files);
                            __agent.ex_async(this, "checkUpdate.NmsUpdate.BralaTec", __oput, __params, __userdata);
                            break;
                        }
                    default:
                        {
                            throw new Common.Exception("agent-error:vers error");
                        }
                    }
                }
                catch(Common.Exception __ex)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, __ex, __userdata);
                    }
                }
            }

            @Override
            public final void
            cmdResult(int __rslt, IputStream __iput, Object __userdata)
            {
                if(__rslt >> 16 != 1)
                {
                    if (__async != null)
                    {
                        __async.cmdResult(__rslt, __iput, __userdata);
                    }
                    return;
                }
                else if(++__loop < 3)
                {
                    // Same three-send limit as updateFile_begin, counted by this object's own
                    // __loop.
                    start();
                    return;
                }
                else
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                    }
                    return;
                }
            }

            private int __loop = 0;
        }).start();
    }

    /**
     * Decodes a checkUpdate result from the callback: returns the remote boolean and sets
     * isUpdated, or on any failure returns false with isUpdated false.
     */
    public static final boolean
    checkUpdate_end(int __rslt, IputStream __iput, 
        Holder.Bool isUpdated)
    {
        try
        {
            ObjectAgent.processFirst(__rslt, __iput);
            assert(__rslt >> 16 == 0);
            switch(__rslt)
            {
            case 0:
                {
                    boolean __ret = __iput.readBool();
                    if(isUpdated == null)
                        isUpdated = new Holder.Bool();
                    isUpdated.value = __iput.readBool();
                    ObjectAgent.processFinal(__iput);
                    return __ret;
                }
            default:
                {
                    throw new Common.Exception("agent-error:vers error");
                }
            }
        }
        catch(Common.Exception __ex)
        {
            ObjectAgent.processFinal(__ex);
            if (isUpdated != null) isUpdated.value = false;
            return false;
        }
    }

    /**
     * The agent used by every instance method, fixed at construction.
     */
    public final ObjectAgent __agent;
}
