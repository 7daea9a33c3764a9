/*
 * Client-side stub for the single reportHostStatus call, sent through a Common.ObjectAgent under
 * the command name that NmsStatusServer matches. The blocking form encodes hostId and a
 * HostStatus, runs ex_sync and reads back one boolean; the begin form sends with ex_async and
 * leaves decoding to reportHostStatus_end. A reply whose high 16 bits are 1 is re-sent, up to
 * three attempts, and failures caught in the blocking and _end forms return false.
 */
package BralaTec;

public final class NmsStatusAgent
{
    public NmsStatusAgent(Common.ObjectAgent agent)
    {
        __agent = agent;
    }

    public final boolean reportHostStatus(String hostId, HostStatus hostStatus, Common.CallParams __params)
    {
        return reportHostStatus(__agent, hostId, hostStatus, __params);
    }

    public final void reportHostStatus_begin(Common.AgentAsync __async, String hostId, HostStatus hostStatus, Common.CallParams __params, Object __userdata)
    {
        reportHostStatus_begin(__agent, __async, hostId, hostStatus, __params, __userdata);
    }

    /**
     * Returns the server's boolean, or false when encoding, sending or decoding raises a
     * Common.Exception; there are no out-parameters to reset.
     */
    public static final boolean reportHostStatus(Common.ObjectAgent __agent, String hostId, HostStatus hostStatus, Common.CallParams __params)
    {
        try
        {
            int __loop = 0;
            while(true)
            {
                Common.OputStream __oput = new Common.OputStream();
                Common.VerList __vers = __agent.verList("reportHostStatus.NmsStatus.BralaTec");
                short __ver = 0;
                if(__vers != null)
                {
                    __ver = __vers.ver(true);
                    // Positive versions collapse to 0, the only encoding here; a negative one
                    // falls past the switch to the "ver error" exception.
                    if(__ver > 0)
                        __ver = 0;
                }
                switch(__ver)
                {
                case 0:
                {
                    // Request order is a fixed short, the version, hostId, then hostStatus, which
                    // NmsStatusServer.__cmd_reportHostStatus reads back as hostId then HostStatus.
                    __oput.write((short)1);
                    __oput.write(__ver);
                    __oput.write(hostId);
                    HostStatus.__write(__oput, hostStatus, __vers);
                    Common.IputStream.Holder __iput = new Common.IputStream.Holder();
                    int __rslt = __agent.ex_sync("reportHostStatus.NmsStatus.BralaTec", __oput, __iput, __params);
                    // Trace: rejections 1 and 2 leave __loop at 1 and 2 and retry; rejection 3
                    // makes it 3 and throws, so three requests at most.
                    if((__rslt >> 16) != 0)
                    {
                        assert (__rslt >> 16) == 1;
                        if(++__loop >= 3)
                            throw new Common.Exception("agent-error:vers error");
                        continue;
                    }
                    switch(__rslt)
                    {
                    case 0:
                    {
                        boolean __ret = __iput.value.readBool();
                        Common.ObjectAgent.processFinal(__iput.value);
                        return __ret;
                    }
                    }
                    throw new Common.Exception("agent-error:vers error");
                }
                }
                throw new Common.Exception("agent-error:ver error");
            }
        }
        catch(Common.Exception e)
        {
            Common.ObjectAgent.processFinal(e);
        }
        return false;
    }

    /**
     * The anonymous AgentAsync keeps its own __loop across re-entries of start(), and hands every
     * non-retry result, success included, to the caller's __async.
     */
    public static final void reportHostStatus_begin(final Common.ObjectAgent __agent, final Common.AgentAsync __async, final String hostId, final HostStatus hostStatus, final Common.CallParams __params, final Object __userdata)
    {
        new Common.AgentAsync()
        {
            public final void start()
            {
                try
                {
                    Common.OputStream __oput = new Common.OputStream();
                    Common.VerList __vers = __agent.verList("reportHostStatus.NmsStatus.BralaTec");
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
                        __oput.write(hostId);
                        HostStatus.__write(__oput, hostStatus, __vers);
                        // The reply comes back to this object's cmdResult, which chooses between
                        // retrying and forwarding.
                        __agent.ex_async(this, "reportHostStatus.NmsStatus.BralaTec", __oput, __params, __userdata);
                        break;
                    }
                    default:
                    {
                        throw new Common.Exception("agent-error:vers error");
                    }
                    }
                }
                catch(Common.Exception e)
                {
                    // If __async is null, encoding errors here are dropped.
                    if(__async != null)
                        Common.ObjectAgent.throwException(__async, e, __userdata);
                }
            }

            public final void cmdResult(int __rslt, Common.IputStream __iput, Object __userdata)
            {
                if((__rslt >> 16) != 1)
                {
                    if(__async != null)
                        __async.cmdResult(__rslt, __iput, __userdata);
                    return;
                }
                __loop++;
                // On the third rejection the caller receives a "vers error" exception instead of a
                // result.
                if(__loop >= 3)
                {
                    if(__async != null)
                        Common.ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                }
                else
                    start();
            }

            private int __loop = 0;
        }
        .start();
    }

    /**
     * Takes the code and stream the caller received via reportHostStatus_begin; only code 0 yields
     * the remote boolean, anything else returns false.
     */
    public static final boolean reportHostStatus_end(int __rslt, Common.IputStream __iput)
    {
        try
        {
            Common.ObjectAgent.processFirst(__rslt, __iput);
            assert (__rslt >> 16) == 0;
            boolean __ret;
            switch(__rslt)
            {
            case 0:
            {
                __ret = __iput.readBool();
                Common.ObjectAgent.processFinal(__iput);
                break;
            }
            default:
            {
                throw new Common.Exception("agent-error:vers error");
            }
            }
            return __ret;
        }
        catch(Common.Exception e)
        {
            Common.ObjectAgent.processFinal(e);
        }
        return false;
    }

    /**
     * Fixed at construction and used by both instance forwarding methods.
     */
    public final Common.ObjectAgent __agent;
}
