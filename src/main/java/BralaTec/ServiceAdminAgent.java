/*
 * Client-side proxy for four remote service-administration operations plus a shutdown call, each
 * available in three forms. The sync form retries a bounded number of times. The `_begin` form
 * sends the request without waiting and wires up a retrying callback. The `_end` form decodes a
 * reply delivered to that callback. Every request is built the same way: look up the operation's
 * version list on the agent, encode only version 0, and write a short 1, the version, then the
 * arguments. The 32-bit result code is split into a high half that requests a retry and a low half
 * where 0 means success. Failures are routed through `ObjectAgent.processFinal` or
 * `throwException` rather than escaping to the caller.
 */
package BralaTec;

import Common.AgentAsync;
import Common.CallParams;
import Common.Holder;
import Common.IputStream;
import Common.ObjectAgent;
import Common.OputStream;
import Common.StrStrMap;
import Common.VerList;

/**
 * Holds one `ObjectAgent` and exposes each operation both as an instance method bound to that
 * agent and as a static method that takes the agent explicitly.
 */
public final class ServiceAdminAgent
{
    /**
     * Every instance method forwards to its static counterpart with this agent, so this agent is
     * the only per-instance state the proxy uses.
     */
    public final ObjectAgent __agent;

    /**
     * The agent is stored as given, with no null check, so a null agent only fails later inside
     * the static methods.
     */
    public ServiceAdminAgent(ObjectAgent agent)
    {
        __agent = agent;
    }

    /**
     * Synchronous shutdown through the stored agent; the result comes from the static overload
     * below.
     */
    public final boolean shutdown(CallParams __params)
    {
        return shutdown(__agent, __params);
    }

    /**
     * Starts an asynchronous shutdown through the stored agent; the result later arrives at
     * `__async.cmdResult` and can be decoded with `shutdown_end`.
     */
    public final void shutdown_begin(AgentAsync __async, CallParams __params, Object __userdata )
    {
        shutdown_begin(__agent, __async, __params, __userdata);
    }

    /**
     * Sends shutdown and blocks for the reply, returning the boolean the peer wrote first in its
     * reply, or false after any `Common.Exception`.
     */
    public static final boolean shutdown(ObjectAgent __agent, CallParams __params)
    {
        try
        {
        // Counts retry requests across loop passes; each pass rebuilds the request from scratch
        // with a fresh stream and a fresh version lookup.
        int __loop = 0;
        while(true)
        {
            OputStream __oput = new OputStream();
            // The version list is fetched again on every pass, so a retry can pick up versions the
            // agent refreshed after the previous reply.
            VerList __vers = __agent.verList("shutdown.ServiceAdmin.BralaTec");
            short __ver = 0;
            if (__vers != null)
            {
                // A missing list leaves `__ver` at 0; any positive version is clamped to 0 because
                // version 0 is the only layout encoded below. A negative value stays negative and
                // reaches the `ver error` branch.
                __ver = __vers.ver(true);
                if (__ver > 0)
                {
                    __ver = 0;
                }
            }
            // Only case 0 exists; for example a version of 5 becomes 0 and is sent, while -1 is
            // not sent and throws.
            switch (__ver)
            {
                case 0:
                {
                    // The request starts with a short 1 followed by the chosen version as a short,
                    // ahead of any arguments.
                    __oput.write((short)1);
                    __oput.write(__ver);
                    IputStream.Holder __iput = new IputStream.Holder();
                    // `__iput` is a holder so `ex_sync` can hand back the reply stream; the int it
                    // returns carries the retry request in bits 16 and up and the status in the
                    // low bits.
                    int __rslt = __agent.ex_sync("shutdown.ServiceAdmin.BralaTec", __oput, __iput, __params);

                    // a high word of 1 asks for a retry with a refreshed version list
                    if ((__rslt >> 16) != 0)
                    {
                        assert (__rslt >> 16) == 1;
                        // Pre-increment means the third retry result throws. For example, with
                        // results 0x10000, 0x10000, 0x10000 the counter goes 1, 2, 3, so the call
                        // is sent three times and then fails.
                        if (++__loop >= 3)
                            throw new Common.Exception("agent-error:vers error");
                        continue;
                    }
                    // With the high half zero, the whole value is the status, so only a result of
                    // exactly 0 is decoded; for example 2 throws.
                    switch (__rslt)
                    {
                        case 0:
                        {
                            // The peer's boolean return is the first field of the reply and must
                            // be read before `processFinal` is given the stream.
                            boolean __ret = __iput.value.readBool();
                            ObjectAgent.processFinal(__iput.value);
                            return __ret;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                default:
                    // Reached only for a negative version.
                    throw new Common.Exception("agent-error:ver error");
            }

        }

        }
        catch(Common.Exception ex)
        {
            // Any `Common.Exception` from the loop, whether raised here or by the agent, is passed
            // to `processFinal` and reported as false, so callers cannot tell a peer's false from
            // a local failure.
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /**
     * Non-blocking shutdown: builds a one-off `AgentAsync` that sends the request and intercepts
     * replies so it can resend on a retry request before handing the outcome to `__async`.
     */
    public static final void shutdown_begin(ObjectAgent __agent, AgentAsync __async, CallParams __params, Object __userdata)
    {
        // The anonymous object is both the request builder and the callback given to `ex_async`.
        // Its `__loop` field keeps the retry count across resends, the role the local variable
        // plays in the sync form.
        new AgentAsync()
        {
            public final void start()
            {
                try
                {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("shutdown.ServiceAdmin.BralaTec");
                    short __ver = 0;
                    if (__vers != null)
                    {
                        __ver = __vers.ver(true);
                        if (__ver > 0)
                        {
                            __ver = 0;
                        }
                    }
                    switch (__ver)
                    {
                        case 0:
                        {
                            __oput.write((short)1);
                            __oput.write(__ver);
                            // Passing `this` routes the reply to the `cmdResult` override below
                            // instead of straight to the caller's callback.
                            __agent.ex_async(this, "shutdown.ServiceAdmin.BralaTec", __oput, __params, __userdata);
                            break;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                catch(Common.Exception ex)
                {
                    // With no caller callback, an encoding failure is dropped and nothing is
                    // reported.
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, ex, __userdata);
                    }
                }
            }

            @Override
            public final void cmdResult(int __rslt, IputStream in, Object __userdata)
            {
                // Any result whose high half is not exactly 1 is forwarded, including success,
                // status errors and a negative result, since `>>` keeps the sign (-1 >> 16 is -1).
                // The caller then decodes it with `shutdown_end`.
                if ((__rslt >> 16) != 1)
                {
                    if (__async != null)
                        __async.cmdResult(__rslt, in, __userdata);
                    return;
                }

                // The third retry request ends the call with a `vers error` delivered to the
                // caller's callback instead of another resend.
                if (++__loop >= 3)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                    }
                    return;
                }

                // Resends by rebuilding the request, which repeats the version lookup, so `start`
                // must stay safe to call more than once on the same object.
                start();
            }

            // Starts at 0 for each `_begin` call, because each call creates a new anonymous
            // object.
            private int __loop = 0;
        }.start();
    }

    /**
     * Decodes a result delivered to the caller's callback after `shutdown_begin`; it returns the
     * peer's boolean, or false on error.
     */
    public static final boolean shutdown_end( int __rslt, IputStream in )
    {
        try
        {
            // `processFirst` is given the raw result and stream before anything is read, so any
            // exception it raises goes straight to the catch below.
            ObjectAgent.processFirst(__rslt, in);
            // The async wrapper forwards retry requests only after it has used up its attempts
            // through the error path, so a result reaching here is expected to have a zero high
            // half.
            assert (__rslt >> 16) == 0;
            boolean __ret;
            switch (__rslt)
            {
                case 0:
                {
                    __ret = in.readBool();
                    ObjectAgent.processFinal(in);
                    break;
                }
                default:
                    // A non-zero status is turned into an exception so it follows the same
                    // false-returning path as a local failure.
                    throw new Common.Exception("agent-error:vers error");
            }
            return __ret;
        }
        catch(Common.Exception ex)
        {
            // As in the sync form, the exception is passed to `processFinal` and the caller sees
            // only false.
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /**
     * Synchronous toggle through the stored agent; `enable` is sent to the peer as the only
     * argument.
     */
    public final boolean outOfService( boolean enable, CallParams __params)
    {
        return outOfService(__agent, enable, __params);
    }

    /**
     * Asynchronous form of `outOfService`; the reply is decoded with `outOfService_end`.
     */
    public final void outOfService_begin( AgentAsync __async, boolean enable, CallParams __params, Object __userdata )
    {
        outOfService_begin(__agent, __async, enable, __params, __userdata);
    }

    /**
     * Same version selection, retry limit of three sends, and status handling as `shutdown`, with
     * the `enable` flag added to the request.
     */
    public static final boolean outOfService(ObjectAgent __agent, boolean enable, CallParams __params)
    {
        try
        {
        int __loop = 0;
        while(true)
        {
            OputStream __oput = new OputStream();
            VerList __vers = __agent.verList("outOfService.ServiceAdmin.BralaTec");
            short __ver = 0;
            if (__vers != null)
            {
                __ver = __vers.ver(true);
                if (__ver > 0)
                {
                    __ver = 0;
                }
            }
            switch (__ver)
            {
                case 0:
                {
                    __oput.write((short)1);
                    __oput.write(__ver);
                    // The argument follows the short 1 and the version; the peer reads fields in
                    // this order, so new arguments must be appended in the same order in the sync
                    // and async builders.
                    __oput.write(enable);
                    IputStream.Holder __iput = new IputStream.Holder();
                    int __rslt = __agent.ex_sync("outOfService.ServiceAdmin.BralaTec", __oput, __iput, __params);

                    // a high word of 1 asks for a retry with a refreshed version list
                    if ((__rslt >> 16) != 0)
                    {
                        assert (__rslt >> 16) == 1;
                        if (++__loop >= 3)
                            throw new Common.Exception("agent-error:vers error");
                        continue;
                    }
                    switch (__rslt)
                    {
                        case 0:
                        {
                            // Only a boolean comes back for this operation, so after reading it
                            // the stream goes straight to `processFinal`.
                            boolean __ret = __iput.value.readBool();
                            ObjectAgent.processFinal(__iput.value);
                            return __ret;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                default:
                    throw new Common.Exception("agent-error:ver error");
            }

        }

        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /**
     * Wraps the request in a resending callback like `shutdown_begin`. `enable` is captured by the
     * anonymous class, so every resend carries the same value.
     */
    public static final void outOfService_begin(ObjectAgent __agent, AgentAsync __async, boolean enable, CallParams __params, Object __userdata)
    {
        new AgentAsync()
        {
            public final void start()
            {
                try
                {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("outOfService.ServiceAdmin.BralaTec");
                    short __ver = 0;
                    if (__vers != null)
                    {
                        __ver = __vers.ver(true);
                        if (__ver > 0)
                        {
                            __ver = 0;
                        }
                    }
                    switch (__ver)
                    {
                        case 0:
                        {
                            __oput.write((short)1);
                            __oput.write(__ver);
                            // Must match the layout written in the sync form, since both go to the
                            // same operation name.
                            __oput.write(enable);
                            __agent.ex_async(this, "outOfService.ServiceAdmin.BralaTec", __oput, __params, __userdata);
                            break;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                catch(Common.Exception ex)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, ex, __userdata);
                    }
                }
            }

            @Override
            public final void cmdResult(int __rslt, IputStream in, Object __userdata)
            {
                if ((__rslt >> 16) != 1)
                {
                    if (__async != null)
                        __async.cmdResult(__rslt, in, __userdata);
                    return;
                }

                if (++__loop >= 3)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                    }
                    return;
                }

                start();
            }

            private int __loop = 0;
        }.start();
    }

    /**
     * Decoder for `outOfService_begin` results; it has the same shape as `shutdown_end` because
     * the reply carries only the boolean.
     */
    public static final boolean outOfService_end( int __rslt, IputStream in )
    {
        try
        {
            ObjectAgent.processFirst(__rslt, in);
            assert (__rslt >> 16) == 0;
            boolean __ret;
            switch (__rslt)
            {
                case 0:
                {
                    __ret = in.readBool();
                    ObjectAgent.processFinal(in);
                    break;
                }
                default:
                    throw new Common.Exception("agent-error:vers error");
            }
            return __ret;
        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /**
     * Fetches a service's statistics as a string-to-string map into the caller's holder; the
     * boolean return is the peer's own result.
     */
    public final boolean getAllStatistics( String serviceId, StrStrMap.Holder statistics, CallParams __params)
    {
        return getAllStatistics(__agent, serviceId, statistics, __params);
    }

    /**
     * Asynchronous form; the map is not filled here but by passing the delivered stream to
     * `getAllStatistics_end`.
     */
    public final void getAllStatistics_begin( AgentAsync __async, String serviceId, CallParams __params, Object __userdata )
    {
        getAllStatistics_begin(__agent, __async, serviceId, __params, __userdata);
    }

    /**
     * On success `statistics.value` receives the decoded map; on any exception it is reset to null
     * and false is returned, so a stale map is not left behind from an earlier call.
     */
    public static final boolean getAllStatistics(ObjectAgent __agent, String serviceId, StrStrMap.Holder statistics, CallParams __params)
    {
        try
        {
        int __loop = 0;
        while(true)
        {
            OputStream __oput = new OputStream();
            VerList __vers = __agent.verList("getAllStatistics.ServiceAdmin.BralaTec");
            short __ver = 0;
            if (__vers != null)
            {
                __ver = __vers.ver(true);
                if (__ver > 0)
                {
                    __ver = 0;
                }
            }
            switch (__ver)
            {
                case 0:
                {
                    __oput.write((short)1);
                    __oput.write(__ver);
                    // `serviceId` is written after the header as is; this code does not check it
                    // for null or empty.
                    __oput.write(serviceId);
                    IputStream.Holder __iput = new IputStream.Holder();
                    int __rslt = __agent.ex_sync("getAllStatistics.ServiceAdmin.BralaTec", __oput, __iput, __params);

                    // a high word of 1 asks for a retry with a refreshed version list
                    if ((__rslt >> 16) != 0)
                    {
                        assert (__rslt >> 16) == 1;
                        if (++__loop >= 3)
                            throw new Common.Exception("agent-error:vers error");
                        continue;
                    }
                    switch (__rslt)
                    {
                        case 0:
                        {
                            boolean __ret = __iput.value.readBool();
                            // A null holder is replaced by a local one, so the map is still read
                            // from the stream but the caller cannot see it; passing a holder is
                            // the only way to receive the map.
                            if(statistics == null)
                            {
                                statistics = new StrStrMap.Holder();
                            }
                            // The map comes after the return boolean in the reply and has to be
                            // read in that order before the stream reaches `processFinal`.
                            statistics.value = StrStrMap.__read(__iput.value);
                            ObjectAgent.processFinal(__iput.value);
                            return __ret;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                default:
                    throw new Common.Exception("agent-error:ver error");
            }

        }

        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            // Guarded because the holder may be null; clearing happens after `processFinal` has
            // seen the exception.
            if(statistics != null) statistics.value = null;
            return false;
        }
    }

    /**
     * Sends the statistics request through a resending callback; `serviceId` is captured, so every
     * resend asks for the same service.
     */
    public static final void getAllStatistics_begin(ObjectAgent __agent, AgentAsync __async, String serviceId, CallParams __params, Object __userdata)
    {
        new AgentAsync()
        {
            public final void start()
            {
                try
                {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("getAllStatistics.ServiceAdmin.BralaTec");
                    short __ver = 0;
                    if (__vers != null)
                    {
                        __ver = __vers.ver(true);
                        if (__ver > 0)
                        {
                            __ver = 0;
                        }
                    }
                    switch (__ver)
                    {
                        case 0:
                        {
                            __oput.write((short)1);
                            __oput.write(__ver);
                            __oput.write(serviceId);
                            __agent.ex_async(this, "getAllStatistics.ServiceAdmin.BralaTec", __oput, __params, __userdata);
                            break;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                catch(Common.Exception ex)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, ex, __userdata);
                    }
                }
            }

            @Override
            public final void cmdResult(int __rslt, IputStream in, Object __userdata)
            {
                if ((__rslt >> 16) != 1)
                {
                    if (__async != null)
                        __async.cmdResult(__rslt, in, __userdata);
                    return;
                }

                if (++__loop >= 3)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                    }
                    return;
                }

                start();
            }

            private int __loop = 0;
        }.start();
    }

    /**
     * Decodes a delivered statistics reply into `statistics`, following the same null-holder and
     * reset-on-error rules as the sync form.
     */
    public static final boolean getAllStatistics_end( int __rslt, IputStream in, StrStrMap.Holder statistics )
    {
        try
        {
            ObjectAgent.processFirst(__rslt, in);
            assert (__rslt >> 16) == 0;
            boolean __ret;
            switch (__rslt)
            {
                case 0:
                {
                    __ret = in.readBool();
                    // A null holder is replaced by a local one, so the map is still read from the
                    // stream but is lost to the caller.
                    if(statistics == null)
                    {
                        statistics = new StrStrMap.Holder();
                    }
                    statistics.value = StrStrMap.__read(in);
                    ObjectAgent.processFinal(in);
                    break;
                }
                default:
                    throw new Common.Exception("agent-error:vers error");
            }
            return __ret;
        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            // Reset to null so a failed asynchronous reply does not leave a map from an earlier
            // call in the holder.
            if(statistics != null) statistics.value = null;
            return false;
        }
    }

    /**
     * Fetches a service's configuration map into the caller's holder; the reply layout matches the
     * statistics call.
     */
    public final boolean getAllConfigs( String serviceId, StrStrMap.Holder configs, CallParams __params)
    {
        return getAllConfigs(__agent, serviceId, configs, __params);
    }

    public final void getAllConfigs_begin( AgentAsync __async, String serviceId, CallParams __params, Object __userdata )
    {
        getAllConfigs_begin(__agent, __async, serviceId, __params, __userdata);
    }

    /**
     * Follows `getAllStatistics` step for step with a different operation name: the boolean first,
     * then a `StrStrMap`, with `configs.value` nulled on failure.
     */
    public static final boolean getAllConfigs(ObjectAgent __agent, String serviceId, StrStrMap.Holder configs, CallParams __params)
    {
        try
        {
        int __loop = 0;
        while(true)
        {
            OputStream __oput = new OputStream();
            VerList __vers = __agent.verList("getAllConfigs.ServiceAdmin.BralaTec");
            short __ver = 0;
            if (__vers != null)
            {
                __ver = __vers.ver(true);
                if (__ver > 0)
                {
                    __ver = 0;
                }
            }
            switch (__ver)
            {
                case 0:
                {
                    __oput.write((short)1);
                    __oput.write(__ver);
                    __oput.write(serviceId);
                    IputStream.Holder __iput = new IputStream.Holder();
                    // The operation name string must match the one used in `getAllConfigs_begin`,
                    // since the version list and the peer's handler are both looked up by it.
                    int __rslt = __agent.ex_sync("getAllConfigs.ServiceAdmin.BralaTec", __oput, __iput, __params);

                    // a high word of 1 asks for a retry with a refreshed version list
                    if ((__rslt >> 16) != 0)
                    {
                        assert (__rslt >> 16) == 1;
                        if (++__loop >= 3)
                            throw new Common.Exception("agent-error:vers error");
                        continue;
                    }
                    switch (__rslt)
                    {
                        case 0:
                        {
                            boolean __ret = __iput.value.readBool();
                            if(configs == null)
                            {
                                configs = new StrStrMap.Holder();
                            }
                            // A map read from the reply replaces whatever the holder had; it is
                            // not merged into it.
                            configs.value = StrStrMap.__read(__iput.value);
                            ObjectAgent.processFinal(__iput.value);
                            return __ret;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                default:
                    throw new Common.Exception("agent-error:ver error");
            }

        }

        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            // The holder's map is set to null rather than emptied, so callers must null-check it
            // after a false return.
            if(configs != null) configs.value = null;
            return false;
        }
    }

    /**
     * Sends the configuration request through a resending callback with the same three-send limit
     * as the other `_begin` methods.
     */
    public static final void getAllConfigs_begin(ObjectAgent __agent, AgentAsync __async, String serviceId, CallParams __params, Object __userdata)
    {
        new AgentAsync()
        {
            public final void start()
            {
                try
                {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("getAllConfigs.ServiceAdmin.BralaTec");
                    short __ver = 0;
                    if (__vers != null)
                    {
                        __ver = __vers.ver(true);
                        if (__ver > 0)
                        {
                            __ver = 0;
                        }
                    }
                    switch (__ver)
                    {
                        case 0:
                        {
                            __oput.write((short)1);
                            __oput.write(__ver);
                            __oput.write(serviceId);
                            __agent.ex_async(this, "getAllConfigs.ServiceAdmin.BralaTec", __oput, __params, __userdata);
                            break;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                catch(Common.Exception ex)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, ex, __userdata);
                    }
                }
            }

            @Override
            public final void cmdResult(int __rslt, IputStream in, Object __userdata)
            {
                if ((__rslt >> 16) != 1)
                {
                    if (__async != null)
                        __async.cmdResult(__rslt, in, __userdata);
                    return;
                }

                if (++__loop >= 3)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                    }
                    return;
                }

                start();
            }

            private int __loop = 0;
        }.start();
    }

    /**
     * Decoder for `getAllConfigs_begin`; it reads the return boolean and then the map, and on
     * failure nulls the holder's map.
     */
    public static final boolean getAllConfigs_end( int __rslt, IputStream in, StrStrMap.Holder configs )
    {
        try
        {
            ObjectAgent.processFirst(__rslt, in);
            assert (__rslt >> 16) == 0;
            boolean __ret;
            switch (__rslt)
            {
                case 0:
                {
                    __ret = in.readBool();
                    if(configs == null)
                    {
                        configs = new StrStrMap.Holder();
                    }
                    configs.value = StrStrMap.__read(in);
                    ObjectAgent.processFinal(in);
                    break;
                }
                default:
                    throw new Common.Exception("agent-error:vers error");
            }
            return __ret;
        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            if(configs != null) configs.value = null;
            return false;
        }
    }

    /**
     * Asks whether a service has been updated; the answer comes back in `isUpdated`, separate from
     * the boolean return value.
     */
    public final boolean checkUpdate( String serviceId, Holder.Bool isUpdated, CallParams __params)
    {
        return checkUpdate(__agent, serviceId, isUpdated, __params);
    }

    /**
     * Asynchronous form; `checkUpdate_end` extracts both booleans from the delivered reply.
     */
    public final void checkUpdate_begin( AgentAsync __async, String serviceId, CallParams __params, Object __userdata )
    {
        checkUpdate_begin(__agent, __async, serviceId, __params, __userdata);
    }

    /**
     * The reply carries two booleans, the return value and then the update flag, read in that
     * order.
     */
    public static final boolean checkUpdate(ObjectAgent __agent, String serviceId, Holder.Bool isUpdated, CallParams __params)
    {
        try
        {
        int __loop = 0;
        while(true)
        {
            OputStream __oput = new OputStream();
            VerList __vers = __agent.verList("checkUpdate.ServiceAdmin.BralaTec");
            short __ver = 0;
            if (__vers != null)
            {
                __ver = __vers.ver(true);
                if (__ver > 0)
                {
                    __ver = 0;
                }
            }
            switch (__ver)
            {
                case 0:
                {
                    __oput.write((short)1);
                    __oput.write(__ver);
                    __oput.write(serviceId);
                    IputStream.Holder __iput = new IputStream.Holder();
                    int __rslt = __agent.ex_sync("checkUpdate.ServiceAdmin.BralaTec", __oput, __iput, __params);

                    // a high word of 1 asks for a retry with a refreshed version list
                    if ((__rslt >> 16) != 0)
                    {
                        assert (__rslt >> 16) == 1;
                        if (++__loop >= 3)
                            throw new Common.Exception("agent-error:vers error");
                        continue;
                    }
                    switch (__rslt)
                    {
                        case 0:
                        {
                            // The first boolean is the call's result; the second, read below, is
                            // the output parameter.
                            boolean __ret = __iput.value.readBool();
                            if(isUpdated == null)
                            {
                                isUpdated = new Holder.Bool();
                            }
                            // Reading this second boolean, even into a local holder when the
                            // caller passed null, keeps the stream position consistent before
                            // `processFinal`.
                            isUpdated.value = __iput.value.readBool();
                            ObjectAgent.processFinal(__iput.value);
                            return __ret;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                default:
                    throw new Common.Exception("agent-error:ver error");
            }

        }

        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            // On failure the flag is set to false instead of being left unchanged, so a false
            // return always comes with a false update flag when a holder was given.
            if(isUpdated != null) isUpdated.value = false;
            return false;
        }
    }

    /**
     * Sends the update check through a resending callback; `serviceId` is captured, so every
     * resend checks the same service.
     */
    public static final void checkUpdate_begin(ObjectAgent __agent, AgentAsync __async, String serviceId, CallParams __params, Object __userdata)
    {
        new AgentAsync()
        {
            public final void start()
            {
                try
                {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("checkUpdate.ServiceAdmin.BralaTec");
                    short __ver = 0;
                    if (__vers != null)
                    {
                        __ver = __vers.ver(true);
                        if (__ver > 0)
                        {
                            __ver = 0;
                        }
                    }
                    switch (__ver)
                    {
                        case 0:
                        {
                            __oput.write((short)1);
                            __oput.write(__ver);
                            __oput.write(serviceId);
                            __agent.ex_async(this, "checkUpdate.ServiceAdmin.BralaTec", __oput, __params, __userdata);
                            break;
                        }
                        default:
                            throw new Common.Exception("agent-error:vers error");
                    }

                }
                catch(Common.Exception ex)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, ex, __userdata);
                    }
                }
            }

            @Override
            public final void cmdResult(int __rslt, IputStream in, Object __userdata)
            {
                if ((__rslt >> 16) != 1)
                {
                    if (__async != null)
                        __async.cmdResult(__rslt, in, __userdata);
                    return;
                }

                if (++__loop >= 3)
                {
                    if (__async != null)
                    {
                        ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                    }
                    return;
                }

                start();
            }

            private int __loop = 0;
        }.start();
    }

    /**
     * Decodes a delivered update-check reply: the return boolean, then the flag into `isUpdated`,
     * or false for both on error.
     */
    public static final boolean checkUpdate_end( int __rslt, IputStream in, Holder.Bool isUpdated )
    {
        try
        {
            ObjectAgent.processFirst(__rslt, in);
            assert (__rslt >> 16) == 0;
            boolean __ret;
            switch (__rslt)
            {
                case 0:
                {
                    __ret = in.readBool();
                    if(isUpdated == null)
                    {
                        isUpdated = new Holder.Bool();
                    }
                    // This is the second boolean in the reply; swapping it with the read above
                    // would switch the return value and the flag.
                    isUpdated.value = in.readBool();
                    ObjectAgent.processFinal(in);
                    break;
                }
                default:
                    throw new Common.Exception("agent-error:vers error");
            }
            return __ret;
        }
        catch(Common.Exception ex)
        {
            ObjectAgent.processFinal(ex);
            // Matches the sync form, so on any failure path a given holder reads false.
            if(isUpdated != null) isUpdated.value = false;
            return false;
        }
    }

}
