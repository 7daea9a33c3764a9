/*
 * Serializes a two-level map, from an outer key to a map of Integer values, in binary and text
 * form, with ServiceStateMap handling each inner map. The binary layout is the outer count
 * followed by each key and its inner map; the text layout is a named section holding one
 * subsection per outer key.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;

import java.util.HashMap;
import java.util.Map;

public final class NodesStateMap
{
    public
    NodesStateMap()
    {
    }

    public static final class Holder
    {
        public Holder(Map<String, Map<String, Integer>> value)
        {
            this.value = value;
        }

        public Holder()
        {
            this.value = null;
        }

        public Map<String, Map<String, Integer>> value;
    }

    public static void
    __write(OputStream __oput, Map<String, Map<String, Integer>> __obj)
    {
        if (__obj == null)
        {
            // A null map is written as count 0 and reads back as an empty map.
            __oput.write(0);
        }
        else
        {
            __oput.write(__obj.size());
            for(Map.Entry<String, Map<String, Integer>> m : __obj.entrySet())
            {
                __oput.write(m.getKey());
                ServiceStateMap.__write(__oput, m.getValue());
            }
        }
    }

    public static Map<String, Map<String, Integer>>
    __read(IputStream __iput)
        throws Common.Exception
    {
        Map<String, Map<String, Integer>> __obj = new HashMap<String, Map<String, Integer>>();
        int size = __iput.readInt();
        for (int i = 0; i < size; ++i)
        {
            String k;
            Map<String, Integer> v;
            k = __iput.readString();
            // The inner map is stored as returned with no null check, so no entry stops the read
            // early, unlike NodesConfigMap.__read.
            v = ServiceStateMap.__read(__iput);
            __obj.put(k, v);
        }
        return __obj;
    }

    public static void
    __textWrite(OputStream __oput, String __name, Map<String, Map<String, Integer>> __obj)
    {
        // Nothing is written for null; reading an absent section yields an empty map.
        if (__obj == null)
            return;
        __oput.textStart(__name);
        for(Map.Entry<String, Map<String, Integer>> m : __obj.entrySet())
        {
            ServiceStateMap.__textWrite(__oput, m.getKey(), m.getValue());
        }
        __oput.textEnd();
    }

    public static Map<String, Map<String, Integer>>
    __textRead(IputStream __iput, String __name, int __idx)
    {
        Map<String, Map<String, Integer>> __obj = new HashMap<String, Map<String, Integer>>();
        if (__iput.textStart(__name, __idx))
        {
            String ks[] = __iput.textList();
            for (String k : ks)
            {
                Map<String, Integer> v;
                v = ServiceStateMap.__textRead(__iput, k, 0);
                // Inner maps that read as null are left out.
                if (v != null)
                    __obj.put(k, v);
            }
            __iput.textEnd();
        }
        return __obj;
    }
}
