/*
 * Encodes and decodes a map from string keys to int values. The binary form is a count followed by
 * key/value pairs, and the named text form has one member per key. Holder wraps a map so a call
 * can fill it as an out parameter. Binary writes and reads must match in order. A null map is
 * written as count zero, so it reads back as an empty map, not null.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;

import java.util.HashMap;
import java.util.Map;

public final class ServiceStateMap
{
    public
    ServiceStateMap()
    {
    }

    public static final class Holder
    {
        public Holder(Map<String, Integer> value)
        {
            this.value = value;
        }

        public Holder()
        {
            this.value = null;
        }

        public Map<String, Integer> value;
    }

    public static void
    __write(OputStream __oput, Map<String, Integer> __obj)
    {
        if (__obj == null)
        {
            __oput.write(0);
        }
        else
        {
            __oput.write(__obj.size());
            for(Map.Entry<String, Integer> m : __obj.entrySet())
            {
                __oput.write(m.getKey());
                // Values must be non-null, because intValue on a null entry throws
                // NullPointerException.
                __oput.write(m.getValue().intValue());
            }
        }
    }

    public static Map<String, Integer>
    __read(IputStream __iput)
        throws Common.Exception
    {
        Map<String, Integer> __obj = new HashMap<String, Integer>();
        int size = __iput.readInt();
        for (int i = 0; i < size; ++i)
        {
            String k;
            int v;
            k = __iput.readString();
            v = __iput.readInt();
            __obj.put(k, v);
        }
        return __obj;
    }

    public static void
    __textWrite(OputStream __oput, String __name, Map<String, Integer> __obj)
    {
        // A null map writes nothing under its name, so a later __textRead finds no name and
        // returns an empty map.
        if (__obj == null)
            return;
        __oput.textStart(__name);
        for(Map.Entry<String, Integer> m : __obj.entrySet())
        {
            __oput.textWrite(m.getKey(), m.getValue().intValue());
        }
        __oput.textEnd();
    }

    public static Map<String, Integer>
    __textRead(IputStream __iput, String __name, int __idx)
    {
        // An absent name gives an empty map rather than null.
        Map<String, Integer> __obj = new HashMap<String, Integer>();
        if (__iput.textStart(__name, __idx))
        {
            String ks[] = __iput.textList();
            for (String k : ks)
            {
                Integer v;
                // With null as the default, a key that yields no int returns null and is left out,
                // so the result can hold fewer entries than the text lists.
                v = __iput.textReadInt(k, 0, null);
                if (v != null)
                    __obj.put(k, v);
            }
            __iput.textEnd();
        }
        return __obj;
    }
}
