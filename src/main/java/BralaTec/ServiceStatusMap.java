/*
 * Converts a map from name to ServiceStatus to and from binary and text forms. The binary form is
 * an int count, then each key followed by its ServiceStatus encoding. The text form is one section
 * per key, nested inside the caller's named section.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.VerList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ServiceStatusMap
{
    public ServiceStatusMap() { }

    public static final class Holder
    {
        public Map<String, ServiceStatus> value;

        public Holder() { }

        public Holder(Map<String, ServiceStatus> value) { this.value = value; }
    }

    public static void __write(OputStream __oput, Map<String, ServiceStatus> __obj)
    {
        __write(__oput, __obj, null);
    }

    public static void __write(OputStream __oput, Map<String, ServiceStatus> __obj, VerList __vers)
    {
        if(__obj == null) {
            // A null map is written as count 0, so it reads back as an empty map, not null.
            __oput.write(0);
        } else {
            __oput.write(__obj.size());
            // The version list position is saved once and restored before each entry, so every
            // value is written from the same point in the list.
            int __vpos = 0;
            if(__vers != null) {
                __vpos = __vers.getpos();
            }
            Iterator<Map.Entry<String, ServiceStatus>> iter = __obj.entrySet().iterator();
            while(iter.hasNext()) {
                if(__vers != null) {
                    __vers.setpos(__vpos);
                }
                Map.Entry<String, ServiceStatus> m = iter.next();
                __oput.write(m.getKey());
                ServiceStatus.__write(__oput, m.getValue(), __vers);
            }
        }
    }

    public static Map<String, ServiceStatus> __read(IputStream __iput) throws Common.Exception
    {
        String k;
        ServiceStatus v;
        Map<String, ServiceStatus> __obj = new HashMap<String, ServiceStatus>();
        // A count of zero or less yields an empty map. If any value's tag is not 0, reading stops,
        // later entries are left unread, and null is returned for the whole map; for example,
        // count 3 with a bad second value gives null. A repeated key keeps the last value.
        int size = __iput.readInt();
        for(int i = 0; i < size; ++i) {
            k = __iput.readString();
            if((v = ServiceStatus.__read(__iput)) == null) {
                __obj = null;
                break;
            }
            __obj.put(k, v);
        }
        return __obj;
    }

    public static void __textWrite(OputStream __oput, String __name, Map<String, ServiceStatus> __obj)
    {
        // A null map writes nothing. A null value writes nothing for its key either, so that entry
        // is absent when read back.
        if(__obj == null)
            return;
        __oput.textStart(__name);
        Iterator<Map.Entry<String, ServiceStatus>> iter = __obj.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, ServiceStatus> m = iter.next();
            ServiceStatus.__textWrite(__oput, m.getKey(), m.getValue());
        }
        __oput.textEnd();
    }

    /**
     * A missing section gives an empty map rather than null, and entries whose own section reads
     * as null are left out.
     */
    public static Map<String, ServiceStatus> __textRead(IputStream __iput, String __name, int __idx)
    {
        Map<String, ServiceStatus> __obj = new HashMap<String, ServiceStatus>();
        if(!__iput.textStart(__name, __idx)) {
            return __obj;
        }
        String[] ks = __iput.textList();
        for(String k : ks) {
            ServiceStatus v;
            if((v = ServiceStatus.__textRead(__iput, k, 0)) != null) {
                __obj.put(k, v);
            }
        }
        __iput.textEnd();
        return __obj;
    }
}
