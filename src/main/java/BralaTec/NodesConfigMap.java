/*
 * Serializes a two-level map, from an outer key to a map of ServiceConfig, in a binary form of
 * count plus key/value pairs and in a named text form. Each inner map is delegated to
 * ServiceConfigMap, and the binary writer can carry a VerList for versioned inner writes.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.VerList;

import java.util.HashMap;
import java.util.Map;

public final class NodesConfigMap
{
    public
    NodesConfigMap()
    {
    }

    public static final class Holder
    {
        public Holder(Map<String, Map<String, ServiceConfig>> value)
        {
            this.value = value;
        }

        public Holder()
        {
            this.value = null;
        }

        public Map<String, Map<String, ServiceConfig>> value;
    }

    public static void
    __write(OputStream __oput, Map<String, Map<String, ServiceConfig>> __obj)
    {
         // Unversioned write: the same layout, passing a null VerList.
         __write(__oput, __obj, null);
    }
    public static void
    __write(OputStream __oput, Map<String, Map<String, ServiceConfig>> __obj, VerList __vers)
    {
        if (__obj == null)
        {
            // A null map is written as count 0, so it reads back as an empty map, not null.
            __oput.write(0);
        }
        else
        {
            __oput.write(__obj.size());
            // The version position is saved once and restored before every entry, so each inner
            // map is written from the same point in the VerList whatever the previous entry
            // consumed. For example, two entries both start from the position saved here.
            int __vpos = 0;
            if (__vers != null)
                __vpos = __vers.getpos();
            for(Map.Entry<String, Map<String, ServiceConfig>> m : __obj.entrySet())
            {
                if (__vers != null)
                    __vers.setpos(__vpos);
                __oput.write(m.getKey());
                ServiceConfigMap.__write(__oput, m.getValue(), __vers);
            }
        }
    }

    public static Map<String, Map<String, ServiceConfig>>
    __read(IputStream __iput)
        throws Common.Exception
    {
        Map<String, Map<String, ServiceConfig>> __obj = new HashMap<String, Map<String, ServiceConfig>>();
        int size = __iput.readInt();
        for (int i = 0; i < size; ++i)
        {
            String k;
            Map<String, ServiceConfig> v;
            k = __iput.readString();
            v = ServiceConfigMap.__read(__iput);
            // A null inner map makes the whole read return null, discarding entries already read
            // and leaving the stream partway through.
            if (v == null)
                return null;
            __obj.put(k, v);
        }
        return __obj;
    }

    public static void
    __textWrite(OputStream __oput, String __name, Map<String, Map<String, ServiceConfig>> __obj)
    {
        // A null map writes no section at all, while __textRead of an absent section returns an
        // empty map.
        if (__obj == null)
            return;
        __oput.textStart(__name);
        for(Map.Entry<String, Map<String, ServiceConfig>> m : __obj.entrySet())
        {
            ServiceConfigMap.__textWrite(__oput, m.getKey(), m.getValue());
        }
        __oput.textEnd();
    }

    public static Map<String, Map<String, ServiceConfig>>
    __textRead(IputStream __iput, String __name, int __idx)
    {
        Map<String, Map<String, ServiceConfig>> __obj = new HashMap<String, Map<String, ServiceConfig>>();
        if (__iput.textStart(__name, __idx))
        {
            // Each name listed in the section is an outer key and names its inner section; inner
            // maps that read as null are skipped.
            String ks[] = __iput.textList();
            for (String k : ks)
            {
                Map<String, ServiceConfig> v;
                v = ServiceConfigMap.__textRead(__iput, k, 0);
                if (v != null)
                    __obj.put(k, v);
            }
            __iput.textEnd();
        }
        return __obj;
    }
}
