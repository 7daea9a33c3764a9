/*
 * Server-side skeleton for the ServiceAdmin commands. A subclass implements the abstract
 * operations, and __ex routes each incoming command name to a private __cmd_ handler, which
 * decodes the arguments and produces the reply. shutdown and outOfService answer at once through
 * their static _end method. The three _begin operations receive only the call and must later call
 * the matching static _end with that same ServerCall to send the result. Every handler checks the
 * call's version first and answers an unsupported one with an error reply instead of reading
 * arguments.
 */
package BralaTec;

import Common.IputStream;
import Common.ObjectServer;
import Common.OputStream;
import Common.ServerCall;
import Common.StrStrMap;
import Common.VerList;

import java.util.Map;

/**
 * service管理--服务端
 */
public abstract class ServiceAdminServer extends ObjectServer
{
    /**
     * 关闭服务
     * @return 成功与否
     */
    public abstract boolean shutdown(ServerCall __call) throws Common.Exception;

    /**
     * 设置服务out of service
     * @return 成功与否
     */
    public abstract boolean outOfService(ServerCall __call, boolean enable) throws Common.Exception;

    /**
     * 获取服务所有的header(statistics)数据
     */
    public abstract void getAllStatistics_begin(ServerCall __call, String serviceId) throws Common.Exception;

    /**
     * 获取服务所有的config数据(只有data)
     */
    public abstract void getAllConfigs_begin(ServerCall __call, String serviceId) throws Common.Exception;

    /**
     * 检查指定的service是否要进行升级
     */
    public abstract void checkUpdate_begin(ServerCall __call, String serviceId) throws Common.Exception;

    /**
     * 按命令名分发请求
     */
    @Override
    public final boolean __ex(ServerCall __call, String __cmd, IputStream __iput) throws Common.Exception
    {
        // Names are compared exactly. A command not listed here returns false and nothing is sent;
        // a listed one returns true after its handler has sent or deferred the reply.
        if (__cmd.compareTo("shutdown.ServiceAdmin.BralaTec") == 0) {
            __cmd_shutdown(__call, __iput);
            return true;
        }
        if (__cmd.compareTo("outOfService.ServiceAdmin.BralaTec") == 0) {
            __cmd_outOfService(__call, __iput);
            return true;
        }
        if (__cmd.compareTo("getAllStatistics.ServiceAdmin.BralaTec") == 0) {
            __cmd_getAllStatistics(__call, __iput);
            return true;
        }
        if (__cmd.compareTo("getAllConfigs.ServiceAdmin.BralaTec") == 0) {
            __cmd_getAllConfigs(__call, __iput);
            return true;
        }
        if (__cmd.compareTo("checkUpdate.ServiceAdmin.BralaTec") == 0) {
            __cmd_checkUpdate(__call, __iput);
            return true;
        }
        return false;
    }

    /**
     * 关闭服务
     * @return 成功与否
     */
    public static void shutdown_end(ServerCall __call, boolean __ret)
    {
        // The version comes from the call's VerList, or 0 when it has none, and that same number
        // is passed to cmdResult as the result code, so version 0 yields result 0.
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch (__ver) {
            case 0: {
                // Only version 0 has a body, and this boolean is the whole reply.
                __oput.write(__ret);
            } break;
        }
        __call.cmdResult(__ver, __oput);
    }

    /**
     * 设置服务out of service
     * @return 成功与否
     */
    public static void outOfService_end(ServerCall __call, boolean __ret)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch (__ver) {
            case 0: {
                __oput.write(__ret);
            } break;
        }
        __call.cmdResult(__ver, __oput);
    }

    /**
     * 获取服务所有的header(statistics)数据
     * @param statistics,header(statistics)数据
     */
    public static void getAllStatistics_end(ServerCall __call, boolean __ret, java.util.Map<String, String> statistics)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch (__ver) {
            case 0: {
                // Reply layout for version 0 is the success flag followed by the string map; a
                // reader must take them in this order.
                __oput.write(__ret);
                StrStrMap.__write(__oput, statistics);
            } break;
        }
        __call.cmdResult(__ver, __oput);
    }

    /**
     * 获取服务所有的config数据(只有data)
     * @param configs,config数据(只有data)
     */
    public static void getAllConfigs_end(ServerCall __call, boolean __ret, java.util.Map<String, String> configs)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch (__ver) {
            case 0: {
                // Same layout as the statistics reply: flag, then the configs map.
                __oput.write(__ret);
                StrStrMap.__write(__oput, configs);
            } break;
        }
        __call.cmdResult(__ver, __oput);
    }

    /**
     * 检查指定的service是否要进行升级
     * @param isUpdated,是否要进行升级
     */
    public static void checkUpdate_end(ServerCall __call, boolean __ret, boolean isUpdated)
    {
        VerList __vers = __call.verList();
        OputStream __oput = new OputStream();
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch (__ver) {
            case 0: {
                // Two booleans in fixed order: the success flag, then whether an update is needed.
                __oput.write(__ret);
                __oput.write(isUpdated);
            } break;
        }
        __call.cmdResult(__ver, __oput);
    }

    /**
     * 关闭服务
     */
    private void __cmd_shutdown(ServerCall __call, IputStream __iput) throws Common.Exception
    {
        // shutdown takes no arguments, so nothing is read from __iput; the implementation runs
        // inline and its result goes straight out through shutdown_end.
        VerList __vers = __call.verList();
        switch (__vers.ver(false)) {
        case 0: {
            __start(false);
            boolean __ret = shutdown(__call);
            shutdown_end(__call, __ret);
        } break;
        // 接收的版本不支持
        default: {
            // Unsupported version: the body is two shorts, 1 then 0, and the result code 1 << 16 =
            // 65536 puts 1 in the upper 16 bits, which the agent code in this package treats as a
            // version mismatch and resends, up to three attempts.
            OputStream __oput = new OputStream();
            __oput.write((short)1);
            __oput.write((short)0);
            __call.cmdResult(1 << 16, __oput);
        } break;
        }
    }


    /**
     * 设置服务out of service
     */
    private void __cmd_outOfService(ServerCall __call, IputStream __iput) throws Common.Exception
    {
        VerList __vers = __call.verList();
        switch (__vers.ver(false)) {
        case 0: {
            // The boolean argument is read before __start(false) and before the implementation
            // runs, in the order the caller wrote it.
            boolean enable = __iput.readBool();
            __start(false);
            boolean __ret = outOfService(__call, enable);
            outOfService_end(__call, __ret);
        } break;
        // 接收的版本不支持
        default: {
            // Same unsupported-version reply as in __cmd_shutdown.
            OputStream __oput = new OputStream();
            __oput.write((short)1);
            __oput.write((short)0);
            __call.cmdResult(1 << 16, __oput);
        } break;
        }
    }


    /**
     * 获取服务所有的header(statistics)数据
     */
    private void __cmd_getAllStatistics(ServerCall __call, IputStream __iput) throws Common.Exception
    {
        VerList __vers = __call.verList();
        switch (__vers.ver(false)) {
        case 0: {
            // After reading serviceId the handler returns without a reply; the subclass's
            // getAllStatistics_begin must finish the call with getAllStatistics_end on this same
            // ServerCall.
            String serviceId = __iput.readString();
            __start(false);
            getAllStatistics_begin(__call, serviceId);
        } break;
        // 接收的版本不支持
        default: {
            OputStream __oput = new OputStream();
            __oput.write((short)1);
            __oput.write((short)0);
            __call.cmdResult(1 << 16, __oput);
        } break;
        }
    }


    /**
     * 获取服务所有的config数据(只有data)
     */
    private void __cmd_getAllConfigs(ServerCall __call, IputStream __iput) throws Common.Exception
    {
        VerList __vers = __call.verList();
        switch (__vers.ver(false)) {
        case 0: {
            // Deferred like getAllStatistics; completion comes from getAllConfigs_end.
            String serviceId = __iput.readString();
            __start(false);
            getAllConfigs_begin(__call, serviceId);
        } break;
        // 接收的版本不支持
        default: {
            OputStream __oput = new OputStream();
            __oput.write((short)1);
            __oput.write((short)0);
            __call.cmdResult(1 << 16, __oput);
        } break;
        }
    }


    /**
     * 检查指定的service是否要进行升级
     */
    private void __cmd_checkUpdate(ServerCall __call, IputStream __iput) throws Common.Exception
    {
        VerList __vers = __call.verList();
        switch (__vers.ver(false)) {
        case 0: {
            // Deferred; the reply is sent by checkUpdate_end with both the success flag and the
            // update flag.
            String serviceId = __iput.readString();
            __start(false);
            checkUpdate_begin(__call, serviceId);
        } break;
        // 接收的版本不支持
        default: {
            OputStream __oput = new OputStream();
            __oput.write((short)1);
            __oput.write((short)0);
            __call.cmdResult(1 << 16, __oput);
        } break;
        }
    }

}
