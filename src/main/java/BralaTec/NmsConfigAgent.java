/*
 * Client-side stub for two remote calls, updateHost and getHostConfig, sent through a shared
 * Common.ObjectAgent under the command names that NmsConfigServer matches. Each call has a
 * blocking form and an asynchronous begin/end pair: the blocking form encodes arguments, runs
 * ex_sync and decodes the reply itself, while the begin form sends with ex_async and the caller
 * later decodes the result with the matching _end method. A reply whose high 16 bits are 1 is
 * treated as a version rejection and the request is re-sent, up to three attempts in all. Failures
 * are caught, and out-parameters are reset before false is returned.
 */
package BralaTec;

public final class NmsConfigAgent
{
    /**
     * The agent is stored once and used by every instance method, each of which forwards to the
     * matching static method.
     */
    public NmsConfigAgent(Common.ObjectAgent agent)
    {
        __agent = agent;
    }

    public final boolean updateHost(String hostId, HostState hostState, Common.Holder.Long configMtime, Common.CallParams __params)
    {
        return updateHost(__agent, hostId, hostState, configMtime, __params);
    }

    public final void updateHost_begin(Common.AgentAsync __async, String hostId, HostState hostState, Common.CallParams __params, Object __userdata)
    {
        updateHost_begin(__agent, __async, hostId, hostState, __params, __userdata);
    }

    /**
     * Returns the remote boolean and fills configMtime from the reply. Any Common.Exception,
     * including running out of version retries, is passed to processFinal and ends in a false
     * return with configMtime.value set to 0.
     */
    public static final boolean updateHost(Common.ObjectAgent __agent, String hostId, HostState hostState, Common.Holder.Long configMtime, Common.CallParams __params)
    {
        try
        {
            int __loop = 0;
            while(true)
            {
                Common.OputStream __oput = new Common.OputStream();
                // The version list is looked up again on each loop pass, so every retry consults
                // whatever list the agent holds at that point.
                Common.VerList __vers = __agent.verList("updateHost.NmsConfig.BralaTec");
                short __ver = 0;
                if(__vers != null)
                {
                    __ver = __vers.ver(true);
                    // Positive versions are clamped to 0, the only encoding present; a negative
                    // value matches no case and ends in the "ver error" exception below the
                    // switch.
                    if(__ver > 0)
                        __ver = 0;
                }
                switch(__ver)
                {
                case 0:
                {
                    // The request is a fixed short, the chosen version, hostId, then hostState;
                    // NmsConfigServer.__cmd_updateHost reads hostId and then HostState from its
                    // stream.
                    __oput.write((short)1);
                    __oput.write(__ver);
                    __oput.write(hostId);
                    HostState.__write(__oput, hostState, __vers);
                    Common.IputStream.Holder __iput = new Common.IputStream.Holder();
                    int __rslt = __agent.ex_sync("updateHost.NmsConfig.BralaTec", __oput, __iput, __params);
                    // A non-zero high half means the server rejected the version, as
                    // NmsConfigServer does with code 0x10000 (0x10000 >> 16 = 1). Trace: the first
                    // and second rejections leave __loop at 1 and 2 and retry, the third makes it
                    // 3 and throws, so at most three requests go out.
                    if((__rslt >> 16) != 0)
                    {
                        assert (__rslt >> 16) == 1;
                        if(++__loop >= 3)
                            throw new Common.Exception("agent-error:vers error");
                        continue;
                    }
                    // Only a low code of 0 has a decoder; any other code ends in the exception
                    // after this switch.
                    switch(__rslt)
                    {
                    case 0:
                    {
                        boolean __ret = __iput.value.readBool();
                        // A null holder is swapped for a local one so the long is still read off
                        // the stream in order; the value is then not visible to the caller.
                        if(configMtime == null)
                            configMtime = new Common.Holder.Long();
                        configMtime.value = __iput.value.readLong();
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
        // Reached only through the catch block, so out-values never keep partly decoded data after
        // a failure.
        if(configMtime != null)
            configMtime.value = 0;
        return false;
    }

    /**
     * Builds an AgentAsync whose start() sends the request and whose cmdResult() receives the
     * reply, passing it on to __async unless a retry is due. Nothing is decoded here; the caller's
     * __async gets the raw code and stream, which updateHost_end decodes.
     */
    public static final void updateHost_begin(final Common.ObjectAgent __agent, final Common.AgentAsync __async, final String hostId, final HostState hostState, final Common.CallParams __params, final Object __userdata)
    {
        new Common.AgentAsync()
        {
            public final void start()
            {
                try
                {
                    Common.OputStream __oput = new Common.OputStream();
                    Common.VerList __vers = __agent.verList("updateHost.NmsConfig.BralaTec");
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
                        HostState.__write(__oput, hostState, __vers);
                        // Passing this makes the reply arrive at the cmdResult below instead of
                        // going straight to the caller's handler.
                        __agent.ex_async(this, "updateHost.NmsConfig.BralaTec", __oput, __params, __userdata);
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
                    // With a null __async an encoding failure is not reported anywhere.
                    if(__async != null)
                        Common.ObjectAgent.throwException(__async, e, __userdata);
                }
            }

            public final void cmdResult(int __rslt, Common.IputStream __iput, Object __userdata)
            {
                // Success and every other non-retry code go straight to the caller; only a high
                // half of 1 is handled here.
                if((__rslt >> 16) != 1)
                {
                    if(__async != null)
                        __async.cmdResult(__rslt, __iput, __userdata);
                    return;
                }
                // Same three-attempt limit as the blocking call; __loop is a field because start()
                // is re-entered on the same object for each retry.
                __loop++;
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
     * Decodes a reply handed over by updateHost_begin's callback. processFirst is applied to the
     * raw code and stream first, then the fields are read in the order
     * NmsConfigServer.updateHost_end writes them, boolean then long.
     */
    public static final boolean updateHost_end(int __rslt, Common.IputStream __iput, Common.Holder.Long configMtime)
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
                if(configMtime == null)
                    configMtime = new Common.Holder.Long();
                configMtime.value = __iput.readLong();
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
        if(configMtime != null)
            configMtime.value = 0;
        return false;
    }

    public final boolean getHostConfig(String hostId, HostConfig.Holder hostConfig, Common.Holder.Long configMtime, Common.CallParams __params)
    {
        return getHostConfig(__agent, hostId, hostConfig, configMtime, __params);
    }

    public final void getHostConfig_begin(Common.AgentAsync __async, String hostId, Common.CallParams __params, Object __userdata)
    {
        getHostConfig_begin(__agent, __async, hostId, __params, __userdata);
    }

    /**
     * Same flow as updateHost, but the reply also carries a HostConfig, whose holder is cleared to
     * null on failure.
     */
    public static final boolean getHostConfig(Common.ObjectAgent __agent, String hostId, HostConfig.Holder hostConfig, Common.Holder.Long configMtime, Common.CallParams __params)
    {
        try
        {
            int __loop = 0;
            while(true)
            {
                Common.OputStream __oput = new Common.OputStream();
                Common.VerList __vers = __agent.verList("getHostConfig.NmsConfig.BralaTec");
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
                    // This request writes a different fixed header of shorts before hostId and
                    // sends no structured argument; NmsConfigServer.__cmd_getHostConfig reads only
                    // the hostId string from its stream.
                    __oput.write((short)5);
                    __oput.write(__ver);
                    __oput.write((short)0);
                    __oput.write((short)4096);
                    __oput.write((short)4096);
                    __oput.write((short)4096);
                    __oput.write(hostId);
                    Common.IputStream.Holder __iput = new Common.IputStream.Holder();
                    int __rslt = __agent.ex_sync("getHostConfig.NmsConfig.BralaTec", __oput, __iput, __params);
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
                        if(hostConfig == null)
                            hostConfig = new HostConfig.Holder();
                        // The reply order is boolean, HostConfig, long, matching
                        // NmsConfigServer.getHostConfig_end; a null result from HostConfig.__read
                        // aborts decoding as an invalid stream before the long is read.
                        hostConfig.value = HostConfig.__read(__iput.value);
                        if(hostConfig.value == null)
                            throw new Common.Exception("invalid stream");
                        if(configMtime == null)
                            configMtime = new Common.Holder.Long();
                        configMtime.value = __iput.value.readLong();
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
        // On failure the caller's holders end with null and 0, never with a partly decoded
        // HostConfig.
        if(hostConfig != null)
            hostConfig.value = null;
        if(configMtime != null)
            configMtime.value = 0;
        return false;
    }

    /**
     * Asynchronous form with the same retry rule as updateHost_begin; the caller decodes the
     * forwarded reply with getHostConfig_end.
     */
    public static final void getHostConfig_begin(final Common.ObjectAgent __agent, final Common.AgentAsync __async, final String hostId, final Common.CallParams __params, final Object __userdata)
    {
        new Common.AgentAsync()
        {
            public final void start()
            {
                try
                {
                    Common.OputStream __oput = new Common.OputStream();
                    Common.VerList __vers = __agent.verList("getHostConfig.NmsConfig.BralaTec");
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
                        // These request bytes must match the blocking getHostConfig exactly, since
                        // both go to the same server command.
                        __oput.write((short)5);
                        __oput.write(__ver);
                        __oput.write((short)0);
                        __oput.write((short)4096);
                        __oput.write((short)4096);
                        __oput.write((short)4096);
                        __oput.write(hostId);
                        __agent.ex_async(this, "getHostConfig.NmsConfig.BralaTec", __oput, __params, __userdata);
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
     * Decodes in the same order as the blocking form; a low code other than 0 or a null HostConfig
     * returns false with both holders cleared.
     */
    public static final boolean getHostConfig_end(int __rslt, Common.IputStream __iput, HostConfig.Holder hostConfig, Common.Holder.Long configMtime)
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
                if(hostConfig == null)
                    hostConfig = new HostConfig.Holder();
                hostConfig.value = HostConfig.__read(__iput);
                if(hostConfig.value == null)
                    throw new Common.Exception("invalid stream");
                if(configMtime == null)
                    configMtime = new Common.Holder.Long();
                configMtime.value = __iput.readLong();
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
        if(hostConfig != null)
            hostConfig.value = null;
        if(configMtime != null)
            configMtime.value = 0;
        return false;
    }

    /**
     * Final, so an instance always talks through the agent it was built with.
     */
    public final Common.ObjectAgent __agent;
}
