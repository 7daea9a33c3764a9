/*
 * Encodes a map from service id to ServiceConfig in the same binary and text forms as
 * ServiceConfig, passing each value to ServiceConfig's methods. Binary output is an int count
 * followed by key/value pairs; text output is one ServiceConfig section per key, named by that
 * key.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.VerList;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务id到ServiceConfig的映射
 */
public final class ServiceConfigMap
{
    /**
     * holder类
     */
    public final static class Holder
    {
        public Holder()
        {
        }

        public Holder(java.util.Map<String, ServiceConfig> value)
        {
            this.value = value;
        }

        public java.util.Map<String, ServiceConfig> value;
    }
    /** 写map数据
     */
    public static void __write(OputStream __oput, java.util.Map<String, ServiceConfig> __obj)
    {
        ServiceConfigMap.__write(__oput, __obj, null);
    }

    /** 按指定版本号控制写入内容
     */
    public static void __write(OputStream __oput, java.util.Map<String, ServiceConfig> __obj, VerList __vers)
    {
        if (__obj == null) {
            // A null map is written as count 0, so it reads back as an empty map rather than null.
            __oput.write(0);
        } else {
            __oput.write(__obj.size());
            // 用于重读的位置
            int __vpos = 0;
            // The VerList position is saved before the loop and restored before each value, so
            // every entry is written from the same position even though ServiceConfig.__write
            // moves through the list.
            if (__vers != null) {
                __vpos = __vers.getpos();
            }
            for (java.util.Map.Entry<String, ServiceConfig> m : __obj.entrySet()) {
                if (__vers != null) {
                    __vers.setpos(__vpos);
                }
                __oput.write(m.getKey());
                ServiceConfig.__write(__oput, m.getValue(), __vers);
            }
        }
    }

    /** 读取数据
     */
    public static java.util.Map<String, ServiceConfig> __read(IputStream __iput) throws Common.Exception
    {
        java.util.Map<String, ServiceConfig> __obj = new java.util.HashMap<String, ServiceConfig>();
        // A zero or negative count yields an empty map; one value with an unknown version makes
        // the whole result null; a repeated key keeps the last value.
        for (int size = __iput.readInt(); size > 0; --size) {
            String k = __iput.readString();
            ServiceConfig v;
            if ((v = ServiceConfig.__read(__iput)) == null) {
                return null;
            }
            __obj.put(k, v);
        }
        return __obj;
    }

    /** 写map的文本数据内容
     */
    public static void __textWrite(OputStream __oput, String __name, java.util.Map<String, ServiceConfig> __obj)
    {
        if (__obj == null) {
            return;
        }
        __oput.textStart(__name);
        for (java.util.Map.Entry<String, ServiceConfig> m : __obj.entrySet()) {
            ServiceConfig.__textWrite(__oput, m.getKey(), m.getValue());
        }
        __oput.textEnd();
    }

    /** 读取配置的文本数据内容
     */
    public static java.util.Map<String, ServiceConfig> __textRead(IputStream __iput, String __name, int __idx)
    {
        // Never returns null: a missing section gives an empty map, and entries whose section
        // ServiceConfig.__textRead cannot open are skipped.
        java.util.Map<String, ServiceConfig> __obj = new java.util.HashMap<String, ServiceConfig>();
        if (__iput.textStart(__name, __idx)) {
            for (String k : __iput.textList()) {
                ServiceConfig v;
                if ((v = ServiceConfig.__textRead(__iput, k, 0)) != null) {
                    __obj.put(k, v);
                }
            }
            __iput.textEnd();
        }
        return __obj;
    }

}
