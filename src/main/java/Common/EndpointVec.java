/*
 * Serializes a list of Endpoint values and passes each element to Endpoint's own codecs. The
 * binary form is a count followed by the elements. The text form opens a named array and writes
 * every element under that same name, and reading walks the count for that name by index.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

public final class EndpointVec
{
/**
    * 持有者
*/
    public static final class Holder
    {
        public List<Endpoint> value;

        public Holder() {}
        public Holder(List<Endpoint> value) { this.value = value; }
    }

/**
    * 写入端点数组
    * @param __oput 输出流
    * @param __obj 数据对象
*/

    public static void __write(OputStream __oput, List<Endpoint> __obj)
    {
        if (__obj == null) {
            // A null list is written as count zero and reads back as an empty list, not null.
            __oput.write(0);
            return;
        }
        __oput.write(__obj.size());
        for (Endpoint m : __obj)
        {
            Endpoint.__write(__oput, m);
        }
    }

/**
    * 读取端点数组
    * @param __iput 输入流
    * @return 返回端点数组
*/
    public static List<Endpoint> __read(IputStream __iput) throws Exception
    {
        List<Endpoint> __obj = new ArrayList<>();
        int size = __iput.readInt();
        for (int i = 0; i < size; ++i)
        {
            __obj.add(Endpoint.__read(__iput));
        }
        return __obj;
    }

/**
    * 文本写入端点数组
    * @param __oput 输出流
    * @param __name 名字
    * @param __obj 数据对象
*/

    public static void __textWrite(OputStream __oput, String __name, List<Endpoint> __obj)
    {
        if (__obj == null) {
            return;
        }
        __oput.textArray(__name);
        for (Endpoint m : __obj)
        {
            // Each element goes under the array's name so __textRead can address it by index i. A
            // null element writes nothing, which shifts the indexes of the elements after it.
            Endpoint.__textWrite(__oput, __name, m);
        }
    }

/**
    * 文本读取端点数组
    * @param __iput 输入流
    * @param __name 名字
    * @return 返回端点数组
*/
    public static List<Endpoint> __textRead(IputStream __iput, String __name, int __idx)
    {
        List<Endpoint> __obj = new ArrayList<>();
        Endpoint m;
        int size = __iput.textCount(__name);
        for (int i = 0; i < size; ++i)
        {
            m = Endpoint.__textRead(__iput, __name, i);
            // An index whose entry cannot be opened yields null and is dropped, so the result can
            // be shorter than the count.
            if (m == null) {
                continue;
            }
            __obj.add(m);
        }
        return __obj;
    }
}
