/*
 * Encodes and decodes lists of byte arrays on the project's streams. The binary form is an element
 * count followed by each array; the text form is a named array whose entries are fetched by index.
 * Holder lets a list travel as an out value.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

public final class StreamVec
{
/**
    * 持有者
*/
    public static final class Holder
    {
        public List<byte[]> value;

        public Holder() {}
        public Holder(List<byte[]> value) { this.value = value; }
    }

/**
    * 写入流数组
    * @param __oput 输出流
    * @param __obj 数据对象
*/

    public static void __write(OputStream __oput, List<byte[]> __obj)
    {
        if (__obj == null) {
            // Null writes a count of 0, so after a round trip it comes back as an empty list,
            // never null.
            __oput.write(0);
            return;
        }
        __oput.write(__obj.size());
        for (byte[] m : __obj)
        {
            __oput.write(m);
        }
    }

/**
    * 读取流数组
    * @param __iput 输入流
    * @return 返回流数组
*/
    public static List<byte[]> __read(IputStream __iput) throws Exception
    {
        List<byte[]> __obj = new ArrayList<>();
        byte[] m;
        // The count read here must match what __write emitted; elements are appended in stream
        // order, which preserves the list order.
        int size = __iput.readInt();
        for (int i = 0; i < size; ++i)
        {
            m = __iput.readStream();
            __obj.add(m);
        }
        return __obj;
    }

/**
    * 文本写入流数组
    * @param __oput 输出流
    * @param __name 名字
    * @param __obj 数据对象
*/

    public static void __textWrite(OputStream __oput, String __name, List<byte[]> __obj)
    {
        if (__obj == null) {
            return;
        }
        __oput.textArray(__name);
        for (byte[] m : __obj)
        {
            __oput.textWrite(__name, m);
        }
    }

/**
    * 文本读取流数组
    * @param __iput 输入流
    * @param __name 名字
    * @return 返回流数组
*/
    public static List<byte[]> __textRead(IputStream __iput, String __name, int __idx)
    {
        List<byte[]> __obj = new ArrayList<>();
        byte[] m;
        int size = __iput.textCount(__name);
        for (int i = 0; i < size; ++i)
        {
            // Null entries are dropped, so textCount can exceed the size of the returned list.
            m = __iput.textReadStream(__name, i, null);
            if (m == null) {
                continue;
            }
            __obj.add(m);
        }
        return __obj;
    }
}
