/*
 * Encodes and decodes sets of byte arrays on the project's streams. The binary form is a count
 * followed by each array; the text form is a named array read back entry by entry. Holder carries
 * a set as an out value.
 */
package Common;

import java.util.HashSet;
import java.util.Set;

public final class StreamSet
{
/**
    * 持有者
*/
    public static final class Holder
    {
        /**
         * Byte arrays compare by identity, so two arrays with equal contents stay separate members
         * of the set.
         */
        public Set<byte[]> value;

        public Holder() {}
        public Holder(Set<byte[]> value) { this.value = value; }
    }

/**
    * 写入流无序集
    * @param __oput 输出流
    * @param __obj 数据对象
*/

    public static void __write(OputStream __oput, Set<byte[]> __obj)
    {
        if (__obj == null) {
            // Null is written as a count of 0 and so reads back as an empty set.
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
    * 读取流无序集
    * @param __iput 输入流
    * @return 返回流无序集
*/
    public static Set<byte[]> __read(IputStream __iput) throws Exception
    {
        Set<byte[]> __obj = new HashSet<>();
        byte[] m;
        int size = __iput.readInt();
        for (int i = 0; i < size; ++i)
        {
            m = __iput.readStream();
            __obj.add(m);
        }
        return __obj;
    }

/**
    * 文本写入流无序集
    * @param __oput 输出流
    * @param __name 名字
    * @param __obj 数据对象
*/

    public static void __textWrite(OputStream __oput, String __name, Set<byte[]> __obj)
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
    * 文本读取流无序集
    * @param __iput 输入流
    * @param __name 名字
    * @return 返回流无序集
*/
    public static Set<byte[]> __textRead(IputStream __iput, String __name, int __idx)
    {
        Set<byte[]> __obj = new HashSet<>();
        byte[] m;
        int size = __iput.textCount(__name);
        for (int i = 0; i < size; ++i)
        {
            // Null entries are skipped. The order the entries were written in follows the source
            // set's iteration order, which a HashSet does not fix.
            m = __iput.textReadStream(__name, i, null);
            if (m == null) {
                continue;
            }
            __obj.add(m);
        }
        return __obj;
    }
}
