package Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
    util api
*/

public final class Util
{
    /**
     * The levels are fixed integers used by log and the LOG_ helpers; Info is 1 and Warn is 2.
     */
    public static final int LogError = 0; /**< 错误 */
    public static final int LogInfo = 1; /**< 信息 */
    public static final int LogWarn = 2; /**< 警告 */
    public static final int LogDebug = 3; /**< 调试 */

     /**
    * 加载本地库
    * @param lib 库名
    */
    public static boolean loadLibrary(String lib)
    {
        // Catches Throwable because a failed load raises an Error, which a catch of Exception
        // would miss. Failure is reported through the return value.
        try
        {
            System.loadLibrary(lib);
            return true;
        }
        catch (Throwable ex)
        {
            System.out.print("LoadLibrary failed: " + ex.toString() + "\r\n");
            return false;
        }
    }

    /**
    * 获取当前线程id
    * @return 返回线程id
    */
    public static native long getTid();

    /**
    * 获取当前进程id
    * @return 返回进程id
    */
    public static native int getPid();


    /**
    * 创建事件句柄
    * @return 返回事件句柄
    */
    public static native long createEvent();

    /**
    * 等待事件通知
    * @param event 事件句柄
    * @param timeout 等待超时时间
    * @return 成功返回true,失败返回false
    */
    public static native boolean waitEvent(long event, int timeout);

    /**
    * 设置事件通知唤醒
    * @param event 事件句柄
    * @return 无
    */
    public static native void setEvent(long event);

    /**
    * 销毁事件句柄
    * @param event 事件句柄
    * @return 无
    */
    public static native void destroyEvent(long event);

    /**
    * Sleep挂起设置
    * @param suspend 挂起标志
    * @return 无
    */
    public static native void   setSleepSuspend(boolean suspend);

    /**
    * Sleep挂起最小时间间隔
    * @param minInterval 最小时间间隔
    * @return 无
    */
    public static native void   setSleepMinInterval(int minInterval);

    /**
    * 当前线程睡眠
    * @param ms 睡眠毫秒数
    * @return 无
    */
    public static native void   sleep(int ms);

    /**
    * 初始化当前线程系统tick计数器
    * @return 返回初始值
    */
    public static native int    initCurTicks();

    /**
    * 获取当前线程系统tick计数器
    * @return 返回当前的计数器tick
    */
    public static native int    getCurTicks();

    /**
    * 释放当前线程的环境
    * @return 无
    */
    public static native void   schdRelease();

    /**
    * 获取当前时间戳
    * @return 返回当前毫秒数
    */
    public static native long getCurTimeMs();

    /**
    * 获取给定时间的字符串表述
    * @param style 时间格式
    * @param curTime 想要转换的时间戳
    * @return 返回时间字符串
    */
    public static native String getTimeStr(String style, long curTime);

    /**
    * 获取随机数
    * @param max 随机数最值范围
    * @return 返回随机数
    */
    public static native int getRand(int max);

    /**
    * 获取随机字符串
    * @return 返回随机字符串
    */
    public static native String randString();

    /**
    * 转换为Base64字符串
    * @param data 二进制数据
    * @return 返回Base64字符串
    */
    public static native String encodeBase64(byte[] data);

    /**
    * 解码Base64字符串
    * @param str Base64字符串
    * @param data 存放解码数据
    * @return 成功返回true,失败返回false
    */
    public static boolean decodeBase64(String str, Holder.Stream data)
    {
        // A null result means decoding failed. The holder is written only on success and may be
        // null to test the input alone.
        byte[] rslt = decodeBase64(str);
        if (rslt == null) {
            return false;
        }
        if (data != null) {
            data.value = rslt;
        }
        return true;
    }

    /**
    * 获取md5字符串
    * @param str 字符串
    * @return 返回字符串md5
    */
    public static native String md5(String str);

    /**
    * 获取CRC32值
    * @param bytes 数据
    * @return 返回CRC32值
    */
    public static native int crc32(byte[] bytes);

    /**
    * 生成RSA公私钥
    * @param nbits 密钥bit位大小
    * @param pubkey 公钥
    * @param prvkey 私钥
    * @return 成功返回true,失败返回false
    */
    public static boolean rsaCreate(int nbits, Holder.String pubkey, Holder.String prvkey)
    {
        // The native result holds the public key at index 0 and the private key at index 1. Either
        // holder may be null.
        String[] rslt = rsaCreate(nbits);
        if (rslt == null) {
            return false;
        }
        if (pubkey != null) {
            pubkey.value = rslt[0];
        }
        if (prvkey != null) {
            prvkey.value = rslt[1];
        }
        return true;
    }

    /**
    * 公钥加密
    * @param pubkey 公钥
    * @param iput 输入流
    * @param oput 输出流
    * @return 成功返回true,失败返回false
    */
    public static boolean rsaPubEncrypt(String pubkey, byte[] iput, Holder.Stream oput)
    {
        // A null result from the native call means failure and leaves the holder unchanged. A null
        // holder only tests success.
        byte[] rslt = rsaPubEncrypt(pubkey, iput);
        if (rslt == null) {
            return false;
        }
        if (oput != null) {
            oput.value = rslt;
        }
        return true;
    }

    /**
    * 公钥解密
    * @param pubkey 公钥
    * @param iput 输入流
    * @param oput 输出流
    * @return 成功返回true,失败返回false
    */
    public static boolean rsaPubDecrypt(String pubkey, byte[] iput, Holder.Stream oput)
    {
        byte[] rslt = rsaPubDecrypt(pubkey, iput);
        if (rslt == null) {
            return false;
        }
        if (oput != null) {
            oput.value = rslt;
        }
        return true;
    }


    /**
    * 私钥加密
    * @param prvkey 私钥
    * @param iput 输入流
    * @param oput 输出流
    * @return 成功返回true,失败返回false
    */
    public static boolean rsaPrvEncrypt(String prvkey, byte[] iput, Holder.Stream oput)
    {
        byte[] rslt = rsaPrvEncrypt(prvkey, iput);
        if (rslt == null) {
            return false;
        }
        if (oput != null) {
            oput.value = rslt;
        }
        return true;
    }

    /**
    * 私钥解密
    * @param prvkey 私钥
    * @param iput 输入流
    * @param oput 输出流
    * @return 成功返回true,失败返回false
    */
    public static boolean rsaPrvDecrypt(String prvkey, byte[] iput, Holder.Stream oput)
    {
        byte[] rslt = rsaPrvDecrypt(prvkey, iput);
        if (rslt == null) {
            return false;
        }
        if (oput != null) {
            oput.value = rslt;
        }
        return true;
    }

    /**
    * 获取两点的距离
    * @param x1 经度
    * @param y1 维度
    * @param x2 经度
    * @param y2 维度
    * @return 返回两点之间的距离
    */
    public static native double distance(double x1, double y1, double x2, double y2);

    /**
    * 获取文件信息
    * @param name 文件名
    * @param size 文件大小
    * @param mtime 文件修改时间戳
    * @return 成功返回true,失败返回false
    */
    public static boolean fileInfo(String name, Holder.Long size, Holder.Long mtime)
    {
        // Index 0 is the size and index 1 the modification time. The holders are left unchanged on
        // failure.
        long[] rslt = fileInfo(name);
        if (rslt == null) {
            return false;
        }
        if (size != null) {
            size.value = rslt[0];
        }
        if (mtime != null) {
            mtime.value = rslt[1];
        }
        return true;
    }

    /**
    * 读取文件二进制
    * @param path 文件路径
    * @param limit 读取大小
    * @return 返回文件二进制数据
    */
    public static native byte[] fileReadStream(String path, int limit);

    /**
    * 读取文件字符串
    * @param path 文件路径
    * @param limit 读取大小，同fileReadStream
    * @return 返回文件字符串
    */
    public static native String fileReadString(String path, int limit);

    /**
    * 判断指定路径目录是否存在
    * @param path 目录路径
    * @return 存在返回true,不存在返回false
    */
    public static native boolean isDirExist(String path);

    /**
    * 创建指定目录
    * @param path 目录路径
    * @return 成功返回true,失败返回false
    */
    public static native boolean makeDir(String path);

    /**
    * 列举目录文件
    * @param dir 目录名称
    * @param filter 匹配文件类型
    * @return 返回文件名称列表
    */
    public static native String[] listDir(String dir, String filter);

    /**
    * 删除文件
    * @param path 文件路径
    * @return 成功返回true,失败返回false
    */
    public static native boolean removeFile(String path);

    /**
    * 设置日志应用名
    * @param app 应用名
    * @return 无
    */
    public static native void setLogApp(String app);

    /**
    * 设置日志级别
    * @param level 日志级别
    * @return 无
    */
    public static native void setLogLevel(int level);

    /**
    * 设置日志打印
    * @param print true打印日志信息，false屏蔽日志输出
    * @return 无
    */
    public static native void setLogPrint(boolean print);

    /**
    * 设置日志文件存储属性
    * @param path 日志存储路径
    * @param rolling 日志文件滚动大小
    * @return 无
    */
    public static native void setLogFile(String path, int rolling);

    /**
    * 增加屏蔽日志方法
    * @param call 方法名
    * @param level 方法日志级别
    * @return 无
    */
    public static native void addLogShieldCall(String call, int level);

    /**
    * 设置日志函数调用详细输出
    * @param enter 进入日志标志
    * @param leave 退出日志标志
    * @return 无
    */
    public static native void setLogCallVerbose(boolean enter, boolean leave);

    /**
    * 输出日志
    * @param level 日志级别
    * @param key 日志属性key
    * @param info 日志属性info
    * @return 无
    */
    public static native void log(int level, String key, String info);

    /**
    * 输出错误日志
    * @param key 日志属性key
    * @param info 日志属性info
    * @return 无
    */
    public static void LOG_ERR(String key, String info) { log(LogError, key, info); }

    /**
    * 输出信息日志
    * @param key 日志属性key
    * @param info 日志属性info
    * @return 无
    */
    public static void LOG_IFO(String key, String info) { log(LogInfo, key, info); }

    /**
    * 输出警告日志
    * @param key 日志属性key
    * @param info 日志属性info
    * @return 无
    */
    public static void LOG_WRN(String key, String info) { log(LogWarn, key, info); }

    /**
    * 输出调试日志
    * @param key 日志属性key
    * @param info 日志属性info
    * @return 无
    */
    public static void LOG_DBG(String key, String info) { log(LogDebug, key, info); }


    private static native byte[] decodeBase64(String str);
    private static native String[] rsaCreate(int nbits);
    private static native byte[] rsaPubEncrypt(String pubkey, byte[] iput);
    private static native byte[] rsaPubDecrypt(String pubkey, byte[] iput);
    private static native byte[] rsaPrvEncrypt(String prvkey, byte[] iput);
    private static native byte[] rsaPrvDecrypt(String prvkey, byte[] iput);
    private static native long[] fileInfo(String name);

/*
    super tools
*/
    private static native long totalToolSetup();
    private static native void totalToolRelease(long obj);
    private static native void totalToolTotalAdd(long obj, int value);
    private static native int  totalToolTotalAvg(long obj);

/**
    * 计算平均工具
*/
    public static final class TotalTool extends NativeObject
    {
        /**
         * Creates a new native object, while the protected constructor wraps an existing handle.
         */
        public TotalTool() throws Exception
        {
            super(totalToolSetup());
        }

        protected TotalTool(long obj) throws Exception
        {
            super(obj);
        }

        @Override
        protected void __release(long obj)
        {
            // Frees the native object behind the given handle.
            totalToolRelease(obj);
        }

        /**
        * 增加当前值
        * @param value 当前要增加的值
        * @return 无
        */
        public void totalAdd(int value)
        {
            totalToolTotalAdd(thisObj(), value);
        }

        /**
        * 获取当前平均值
        * @return 返回当前平均值
        */
        public int totalAvg()
        {
            return totalToolTotalAvg(thisObj());
        }
    }

/*
    class ServerId
    class Endpoint
    class EndpointVec
    class ObjectId
*/
    public static ServerId getServerId(String identity)
    {
        // The category list is never null. It is empty here and holds exactly one entry in the
        // two-argument form.
        ServerId rslt = new ServerId();
        rslt._identity = identity;
        rslt._categorys = new ArrayList<>();
        return rslt;
    }

    public static ServerId getServerId(String category, String identity)
    {
        ServerId rslt = new ServerId();
        rslt._identity = identity;
        rslt._categorys = new ArrayList<>();
        rslt._categorys.add(category);
        return rslt;
    }

    private static native long decodeServerIdx(String str);
    private static native long decodeEndpointx(String str);
    private static native long decodeEndpointVecx(String str);
    private static native long decodeObjectIdx(String str);
    private static native String encodeServerId(long obj);
    private static native String encodeEndpoint(long obj, String host);
    private static native String encodeEndpointVec(long obj, String host);
    private static native String encodeObjectId(long obj, String host);
    public static native String[] decodeEndpointHosts(String str);

    /**
     * Any Throwable, from the native decode or from reading the stream, becomes null. The same
     * holds for the other decode methods, so callers cannot tell why decoding failed.
     */
    public static ServerId decodeServerId(String str)
    {
        try
        {
            return ServerId.__read(new IputStream(decodeServerIdx(str)));
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    public static Endpoint decodeEndpoint(String str)
    {
        try
        {
            return Endpoint.__read(new IputStream(decodeEndpointx(str)));
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    public static List<Endpoint> decodeEndpointVec(String str)
    {
        try
        {
            return EndpointVec.__read(new IputStream(decodeEndpointVecx(str)));
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    public static ObjectId decodeObjectId(String str)
    {
        try
        {
            return ObjectId.__read(new IputStream(decodeObjectIdx(str)));
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * A null input and any failure both give an empty string. The same holds for the other encode
     * methods.
     */
    public static String encodeServerId(ServerId serverId)
    {
        if (serverId == null) {
            return "";
        }
        try
        {
            // The object is first written into a StreamData stream, and that stream's native
            // handle is then passed to the encoder.
            OputStream oput = new OputStream(OputStream.StreamData);
            ServerId.__write(oput, serverId);
            return encodeServerId(NativeObject.nativeObj(oput));
        }
        catch (Throwable e)
        {
            return "";
        }
    }

    public static String encodeEndpoint(Endpoint endpoint, String host)
    {
        if (endpoint == null) {
            return "";
        }
        try
        {
            OputStream oput = new OputStream(OputStream.StreamData);
            Endpoint.__write(oput, endpoint);
            return encodeEndpoint(NativeObject.nativeObj(oput), host);
        }
        catch (Throwable e)
        {
            return "";
        }
    }

    public static String encodeEndpointVec(List<Endpoint> endpoints, String host)
    {
        if (endpoints == null) {
            return "";
        }
        try
        {
            OputStream oput = new OputStream(OputStream.StreamData);
            EndpointVec.__write(oput, endpoints);
            return encodeEndpointVec(NativeObject.nativeObj(oput), host);
        }
        catch (Throwable e)
        {
            return "";
        }
    }

    public static String encodeObjectId(ObjectId objectId, String host)
    {
        if (objectId == null) {
            return "";
        }
        try
        {
            OputStream oput = new OputStream(OputStream.StreamData);
            ObjectId.__write(oput, objectId);
            return encodeObjectId(NativeObject.nativeObj(oput), host);
        }
        catch (Throwable e)
        {
            return "";
        }
    }

/*
    复制映射表
*/
    public static String[] strMap2Vector(Map<String, String> map)
    {
        if (map == null) {
            return null;
        }
        // Flattens the map into alternating keys and values, so n entries give 2n slots. For
        // example, {a=1, b=2} gives [a, 1, b, 2], in the map's iteration order.
        String[] vector = new String[map.size() * 2];
        int index = 0;
        for (Map.Entry<String, String> et : map.entrySet())
        {
            vector[index++] = et.getKey();
            vector[index++] = et.getValue();
        }
        return vector;
    }

/*
    复制映射表
*/
    public static Map<String, String> strVector2Map(String[] vector)
    {
        if (vector == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        // Pairs are read at 2i and 2i+1, so an odd trailing element is ignored; a length of 5
        // gives 2 entries. A repeated key keeps the later value.
        int size = vector.length / 2;
        for (int i = 0; i < size; ++i)
        {
            map.put(vector[i * 2 + 0], vector[i * 2 + 1]);
        }
        return map;
    }

/*
    查找映射表的值
*/
    public static String findValue(Map<String, String> map, String key)
    {
        // A null map, a missing key and a key mapped to null all give "" instead of null.
        if (map == null) {
            return "";
        }
        String rslt = map.get(key);
        if (rslt == null) {
            return "";
        }
        return rslt;
    }
}
