/*
 * Client-side proxy for two ServiceManager commands, updateService and wantUpdateFile, each
 * offered as a blocking call and as an asynchronous _begin/_end pair. Instance methods only pass
 * the stored ObjectAgent to the static versions. A request is a short 1, the version short, then
 * the arguments. The reply's result code carries a version-mismatch signal in its upper 16 bits,
 * which makes the proxy resend, up to three attempts in all. The blocking calls and the _end
 * decoders turn each Common.Exception raised inside them into false after handing it to
 * ObjectAgent.processFinal.
 */
package BralaTec;

import Common.AgentAsync;
import Common.CallParams;
import Common.IputStream;
import Common.ObjectAgent;
import Common.OputStream;
import Common.StrStrMap;
import Common.VerList;

import java.util.Map;

/**
 * 管理某台服务器上面所有的服务
 */
public final class ServiceManagerAgent
{
    public ServiceManagerAgent(ObjectAgent agent)
    {
        __agent = agent;
    }

    /**
     * ServiceAdmin启动后,向ServiceManager更新当前服务的请求
     * @param serviceId,注册的服务id
     * @param pid,进程id
     * @param adminOid,注册成功后用于管理的oid，用于shutdown服务等
     * @param runtimeProps,服务自身的runtime数据
     * @return 更新成功否
     */
    public final boolean updateService(String serviceId, int pid, String adminOid, java.util.Map<String, String> runtimeProps, CallParams __params)
    {
        // Delegates to the static form with this proxy's agent.
        return updateService(__agent, serviceId, pid, adminOid, runtimeProps, __params);
    }

    /**
     * ServiceAdmin启动后,向ServiceManager更新当前服务的请求
     * @param serviceId,注册的服务id
     * @param pid,进程id
     * @param adminOid,注册成功后用于管理的oid，用于shutdown服务等
     * @param runtimeProps,服务自身的runtime数据
     * @param __async 异步接口，用于接收返回
     */
    public final void updateService_begin(AgentAsync __async, String serviceId, int pid, String adminOid, java.util.Map<String, String> runtimeProps, CallParams __params, Object __userdata)
    {
        updateService_begin(__agent, __async, serviceId, pid, adminOid, runtimeProps, __params, __userdata);
    }

    /**
     * ServiceAdmin启动后,向ServiceManager更新当前服务的请求
     * @param serviceId,注册的服务id
     * @param pid,进程id
     * @param adminOid,注册成功后用于管理的oid，用于shutdown服务等
     * @param runtimeProps,服务自身的runtime数据
     * @return 更新成功否
     */
    public static final boolean updateService(ObjectAgent __agent, String serviceId, int pid, String adminOid, java.util.Map<String, String> runtimeProps, CallParams __params)
    {
        try {
            // Each loop pass is one attempt and rebuilds the request from scratch, so a resend
            // uses whatever version list the agent holds at that moment.
            for (int __loop = 0; true; ++__loop) {
                OputStream __oput = new OputStream();
                VerList __vers = __agent.verList("updateService.ServiceManager.BralaTec");
                short __ver = 0;
                if (__vers != null) {
                    __ver = __vers.ver(true);
                    // A positive version from the agent is lowered to 0, the only layout this
                    // proxy writes.
                    if (__ver > 0) {
                        __ver = 0;
                    }
                }
                switch (__ver) {
                case 0:
                    // Request layout: short 1, version short, serviceId, pid, adminOid, then the
                    // runtimeProps map, in this order.
                    __oput.write((short)1);
                    __oput.write(__ver);
                    __oput.write(serviceId);
                    __oput.write(pid);
                    __oput.write(adminOid);
                    StrStrMap.__write(__oput, runtimeProps);
                    break;
                default:
                    throw new Common.Exception("agent-error:ver error");
                }
                IputStream.Holder __iput = new IputStream.Holder();
                int __rslt = __agent.ex_sync("updateService.ServiceManager.BralaTec", __oput, __iput, __params);
                // Upper half 1 means a version mismatch. Attempts run for __loop 0, 1 and 2: on
                // the first mismatch 0 + 1 < 3, so the request is resent, and a third reply of
                // 65536 (1 << 16) ends in an exception.
                if (__rslt >> 16 != 0) {
                    assert __rslt >> 16 == 1;
                    if (__loop + 1 < 3) {
                        continue;
                    }
                    throw new Common.Exception("agent-error:vers error");
                }
                boolean __ret;
                // With the upper half 0, only a low result of 0 carries the boolean; any other
                // code becomes an exception and so returns false.
                switch (__rslt) {
                case 0:
                    __ret = __iput.value.readBool();
                    ObjectAgent.processFinal(__iput.value);
                    break;
                default:
                    throw new Common.Exception("agent-error:vers error");
                }
                return __ret;
            }
        } catch (Common.Exception ex) {
            // Failures go to processFinal and are reported as false, which callers cannot tell
            // apart from a server answer of false.
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /** 异步请求接口
     */
    public static final void updateService_begin(final ObjectAgent __agent, final AgentAsync __async, final String serviceId, final int pid, final String adminOid, final java.util.Map<String, String> runtimeProps, final CallParams __params, final Object __userdata)
    {
        // The anonymous AgentAsync is both sender and callback: start builds the request and
        // passes itself to ex_async, and cmdResult decides whether to resend. Its own __loop field
        // counts attempts for this one request.
        new AgentAsync() {
            public final void start()
            {
                try {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("updateService.ServiceManager.BralaTec");
                    short __ver = 0;
                    if (__vers != null) {
                        __ver = __vers.ver(true);
                        if (__ver > 0) {
                            __ver = 0;
                        }
                    }
                    switch (__ver) {
                    case 0:
                        __oput.write((short)1);
                        __oput.write(__ver);
                        __oput.write(serviceId);
                        __oput.write(pid);
                        __oput.write(adminOid);
                        StrStrMap.__write(__oput, runtimeProps);
                        break;
                    default:
                        throw new Common.Exception("agent-error:vers error");
                    }
                    __agent.ex_async(this, "updateService.ServiceManager.BralaTec", __oput, __params, __userdata);
                } catch (Common.Exception ex) {
                    // Errors while building or sending go to the caller's callback; with a null
                    // __async they are dropped.
                    if (__async != null) {
                        ObjectAgent.throwException(__async, ex, __userdata);
                    }
                }
            }
            @Override
            public final void cmdResult(int __rslt, IputStream __iput, Object __userdata)
            {
                // Any result whose upper half is not 1, success or other error, is forwarded
                // unchanged to the caller's callback, where updateService_end can decode it.
                if (__rslt >> 16 != 1) {
                    if (__async != null) {
                        __async.cmdResult(__rslt, __iput, __userdata);
                    }
                    return;
                }
                // Pre-increment: the first mismatch makes __loop 1 and resends, the second makes
                // it 2 and resends, the third makes it 3 and reports an exception, so three
                // attempts in all, as in the blocking path.
                if (++__loop < 3) {
                    start();
                } else if (__async != null) {
                    ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                }
            }
            private int __loop = 0;
        }.start();
    }

    /**
     * ServiceAdmin启动后,向ServiceManager更新当前服务的请求,异步回调处理接口
     * @return 更新成功否
     */
    public static final boolean updateService_end(int __rslt, IputStream __iput)
    {
        try {
            boolean __ret;
            // processFirst is given the raw result and stream before anything is read; the
            // assertion then expects the upper half to be 0.
            ObjectAgent.processFirst(__rslt, __iput);
            assert(__rslt >> 16 == 0);
            switch (__rslt) {
            case 0:
                __ret = __iput.readBool();
                ObjectAgent.processFinal(__iput);
                break;
            default:
                throw new Common.Exception("agent-error:vers error");
            }
            return __ret;
        } catch (Common.Exception ex) {
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /**
     * 检测指定的文件是否需要更新
     * @param path,需要更新检查的文件
     * @return 是否需要更新
     */
    public final boolean wantUpdateFile(String path, CallParams __params)
    {
        return wantUpdateFile(__agent, path, __params);
    }

    /**
     * 检测指定的文件是否需要更新
     * @param path,需要更新检查的文件
     * @param __async 异步接口，用于接收返回
     */
    public final void wantUpdateFile_begin(AgentAsync __async, String path, CallParams __params, Object __userdata)
    {
        wantUpdateFile_begin(__agent, __async, path, __params, __userdata);
    }

    /**
     * 检测指定的文件是否需要更新
     * @param path,需要更新检查的文件
     * @return 是否需要更新
     */
    public static final boolean wantUpdateFile(ObjectAgent __agent, String path, CallParams __params)
    {
        try {
            // Same attempt loop as updateService, with path as the only argument.
            for (int __loop = 0; true; ++__loop) {
                OputStream __oput = new OputStream();
                VerList __vers = __agent.verList("wantUpdateFile.ServiceManager.BralaTec");
                short __ver = 0;
                if (__vers != null) {
                    __ver = __vers.ver(true);
                    if (__ver > 0) {
                        __ver = 0;
                    }
                }
                switch (__ver) {
                case 0:
                    // Request layout: short 1, version short, then path.
                    __oput.write((short)1);
                    __oput.write(__ver);
                    __oput.write(path);
                    break;
                default:
                    throw new Common.Exception("agent-error:ver error");
                }
                IputStream.Holder __iput = new IputStream.Holder();
                int __rslt = __agent.ex_sync("wantUpdateFile.ServiceManager.BralaTec", __oput, __iput, __params);
                // Mismatch handling as in updateService: at most three attempts, then an exception
                // that ends as false.
                if (__rslt >> 16 != 0) {
                    assert __rslt >> 16 == 1;
                    if (__loop + 1 < 3) {
                        continue;
                    }
                    throw new Common.Exception("agent-error:vers error");
                }
                boolean __ret;
                switch (__rslt) {
                case 0:
                    __ret = __iput.value.readBool();
                    ObjectAgent.processFinal(__iput.value);
                    break;
                default:
                    throw new Common.Exception("agent-error:vers error");
                }
                return __ret;
            }
        } catch (Common.Exception ex) {
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /** 异步请求接口
     */
    public static final void wantUpdateFile_begin(final ObjectAgent __agent, final AgentAsync __async, final String path, final CallParams __params, final Object __userdata)
    {
        // Same self-resending callback as updateService_begin, with its own attempt counter.
        new AgentAsync() {
            public final void start()
            {
                try {
                    OputStream __oput = new OputStream();
                    VerList __vers = __agent.verList("wantUpdateFile.ServiceManager.BralaTec");
                    short __ver = 0;
                    if (__vers != null) {
                        __ver = __vers.ver(true);
                        if (__ver > 0) {
                            __ver = 0;
                        }
                    }
                    switch (__ver) {
                    case 0:
                        __oput.write((short)1);
                        __oput.write(__ver);
                        __oput.write(path);
                        break;
                    default:
                        throw new Common.Exception("agent-error:vers error");
                    }
                    __agent.ex_async(this, "wantUpdateFile.ServiceManager.BralaTec", __oput, __params, __userdata);
                } catch (Common.Exception ex) {
                    if (__async != null) {
                        ObjectAgent.throwException(__async, ex, __userdata);
                    }
                }
            }
            @Override
            public final void cmdResult(int __rslt, IputStream __iput, Object __userdata)
            {
                if (__rslt >> 16 != 1) {
                    if (__async != null) {
                        __async.cmdResult(__rslt, __iput, __userdata);
                    }
                    return;
                }
                // Three attempts in all; after the third mismatch the caller's callback receives
                // an exception if one was given.
                if (++__loop < 3) {
                    start();
                } else if (__async != null) {
                    ObjectAgent.throwException(__async, new Common.Exception("agent-error:vers error"), __userdata);
                }
            }
            private int __loop = 0;
        }.start();
    }

    /**
     * 检测指定的文件是否需要更新,异步回调处理接口
     * @return 是否需要更新
     */
    public static final boolean wantUpdateFile_end(int __rslt, IputStream __iput)
    {
        try {
            boolean __ret;
            // Decodes a forwarded wantUpdateFile reply the same way updateService_end does: low
            // result 0 carries one boolean, anything else gives false.
            ObjectAgent.processFirst(__rslt, __iput);
            assert(__rslt >> 16 == 0);
            switch (__rslt) {
            case 0:
                __ret = __iput.readBool();
                ObjectAgent.processFinal(__iput);
                break;
            default:
                throw new Common.Exception("agent-error:vers error");
            }
            return __ret;
        } catch (Common.Exception ex) {
            ObjectAgent.processFinal(ex);
            return false;
        }
    }

    /**
     * Set once by the constructor and used by every instance method.
     */
    public final ObjectAgent __agent;
}
