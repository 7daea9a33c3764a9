/*
 * Holds one service's launch settings and converts them to and from two encodings: a named text
 * form via __textWrite/__textRead and a versioned binary form via __write/__read. The binary
 * record begins with a short version number that __v0write emits and __read consumes before
 * handing the rest to __v0read, so the field order in those two methods must stay identical.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.StrSet;
import Common.StrStrMap;
import Common.VerList;

import java.util.Map;
import java.util.Set;

/**
 * 配置
 */
public final class ServiceConfig
{
    public ServiceConfig()
    {
        // Defaults are an empty path, null collections and all flags false; __write substitutes
        // such an instance for a null argument.
        executablePath = "";
        referenceFiles = null;
        startupParams = null;
        limitParams = null;
        serviceStop = false;
        serviceOos = false;
        serviceDebug = false;
    }

    public ServiceConfig(String executablePath, Set<String> referenceFiles, java.util.Map<String, String> startupParams, java.util.Map<String, String> limitParams, boolean serviceStop, boolean serviceOos, boolean serviceDebug)
    {
        this.executablePath = executablePath;
        this.referenceFiles = referenceFiles;
        this.startupParams = startupParams;
        this.limitParams = limitParams;
        this.serviceStop = serviceStop;
        this.serviceOos = serviceOos;
        this.serviceDebug = serviceDebug;
    }

    /**
     * holder类
     */
    public final static class Holder
    {
        /**
         * Package-private, so code outside BralaTec can set it only through the constructor.
         */
        ServiceConfig value;

        public Holder()
        {
        }

        public Holder(ServiceConfig value)
        {
            this.value = value;
        }
    }

    /**
     * 可执行程序文件路径
     */
    public String executablePath;

    /**
     * 依赖文件列表
     */
    public Set<String> referenceFiles;

    /**
     * 启动参数
     */
    public java.util.Map<String, String> startupParams;

    /**
     * 限制参数(处理能力)
     */
    public java.util.Map<String, String> limitParams;

    /**
     * 是否停止运行
     */
    public boolean serviceStop;

    /**
     * 是否OOS
     */
    public boolean serviceOos;

    /**
     * 是否DEBUG
     */
    public boolean serviceDebug;

    /** 写ServiceConfig的文本数据内容
     */
    public static void __textWrite(OputStream __oput, String __name, ServiceConfig __obj)
    {
        // A null config writes nothing, not even the section name, so the output has no section
        // for it.
        if (__obj == null) {
            return;
        }
        __oput.textStart(__name);
        __oput.textWrite("executablePath", __obj.executablePath);
        StrSet.__textWrite(__oput, "referenceFiles", __obj.referenceFiles);
        StrStrMap.__textWrite(__oput, "startupParams", __obj.startupParams);
        StrStrMap.__textWrite(__oput, "limitParams", __obj.limitParams);
        __oput.textWrite("serviceStop", __obj.serviceStop);
        __oput.textWrite("serviceOos", __obj.serviceOos);
        __oput.textWrite("serviceDebug", __obj.serviceDebug);
        __oput.textEnd();
    }

    /** 读取配置的文本数据内容
     */
    public static ServiceConfig __textRead(IputStream __iput, String __name, int __idx)
    {
        // Returns null when textStart reports no section for this name and index; the last
        // argument of each textRead call below is the fallback value, empty string or false.
        if (!__iput.textStart(__name, __idx)) {
            return null;
        }
        ServiceConfig __obj = new ServiceConfig();
        __obj.executablePath = __iput.textReadString("executablePath", 0, "");
        __obj.referenceFiles = StrSet.__textRead(__iput, "referenceFiles", 0);
        __obj.startupParams = StrStrMap.__textRead(__iput, "startupParams", 0);
        __obj.limitParams = StrStrMap.__textRead(__iput, "limitParams", 0);
        __obj.serviceStop = __iput.textReadBool("serviceStop", 0, false);
        __obj.serviceOos = __iput.textReadBool("serviceOos", 0, false);
        __obj.serviceDebug = __iput.textReadBool("serviceDebug", 0, false);
        __iput.textEnd();
        return __obj;
    }

    /** 写ServiceConfig数据
     */
    public static void __write(OputStream __oput, ServiceConfig __obj)
    {
        __write(__oput, __obj, null);
    }

    /** 写ServiceConfig数据，并且按对象的版本号来控制写入内容
     */
    public static void __write(OputStream __oput, ServiceConfig __obj, VerList __vers)
    {
        // A null config is written as a default one, so the reader still finds a complete record.
        if (__obj == null) {
            __obj = new ServiceConfig();
        }
        // With no VerList the version is 0. Example: version 0 writes v0 and passes __vers on;
        // version 2 skips its sub-list with skipsub and writes the v0 layout without versions; a
        // negative version writes nothing.
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch (__ver) {
        case 0:
            __v0write(__oput, __obj, __vers);
            break;
        default:
            if (__ver > 0) {
                __vers.skipsub();
                __v0write(__oput, __obj, null);
            }
            break;
        }
    }

    /** 读取ServiceConfig数据
     */
    public static ServiceConfig __read(IputStream __iput) throws Common.Exception
    {
        // Only version 0 is understood; any other prefix returns null with the rest of the record
        // unread, and ServiceConfigMap.__read turns that null into a null map.
        short __ver = __iput.readShort();
        switch (__ver) {
        case 0:
            return __v0read(__iput);
        default:
            return null;
        }
    }

    /** 按指定的版本号写入
     */
    public static void __v0write(OputStream __oput, ServiceConfig __obj, VerList __vers)
    {
        // The version prefix is written here, not in __write, so direct callers of __v0write still
        // produce a record __read can parse.
        __oput.write((short)0);	// 版本号
        __oput.write(__obj.executablePath);
        StrSet.__write(__oput, __obj.referenceFiles);
        StrStrMap.__write(__oput, __obj.startupParams);
        StrStrMap.__write(__oput, __obj.limitParams);
        __oput.write(__obj.serviceStop);
        __oput.write(__obj.serviceOos);
        __oput.write(__obj.serviceDebug);
    }
    /** 读取指定版本号的内容
     */
    public static ServiceConfig __v0read(IputStream __iput) throws Common.Exception
    {
        // Expects the version short to be consumed already; reads in exactly the order __v0write
        // writes.
        ServiceConfig __obj = new ServiceConfig();
        __obj.executablePath = __iput.readString();
        __obj.referenceFiles = StrSet.__read(__iput);
        __obj.startupParams = StrStrMap.__read(__iput);
        __obj.limitParams = StrStrMap.__read(__iput);
        __obj.serviceStop = __iput.readBool();
        __obj.serviceOos = __iput.readBool();
        __obj.serviceDebug = __iput.readBool();
        return __obj;
    }

}
