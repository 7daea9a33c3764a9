/*
 * Converts a Map<Long, Boolean> to and from two forms: a binary form (an int count, then key/value
 * pairs in entrySet order) and a text form (an array of objects with the fields "k" and "v").
 */
package Common;

import java.util.HashMap;
import java.util.Map;

public final class LongBoolMap {

    public static final class Holder {
        public Map<Long, Boolean> value;
        public Holder() {}
        public Holder(Map<Long, Boolean> value) {this.value = value;}
    }

    public static void __write(OputStream __oput, Map<Long, Boolean> __obj) {
        // A null map writes count 0, so __read gives back an empty map, not null.
        if (__obj == null) {
            __oput.write(0);
        }
        else {
            __oput.write(__obj.size());
            for (Map.Entry<Long, Boolean> m : __obj.entrySet()) {
                __oput.write(m.getKey());
                __oput.write(m.getValue());
            }
        }
    }

    public static Map<Long, Boolean> __read(IputStream __iput) throws java.lang.Exception {
        Map<Long, Boolean> __obj = new HashMap<Long, Boolean>();
        for (int size = __iput.readInt(), i=0; i<size; ++i) {
            Long k;Boolean v;
            k = __iput.readLong();
            v = __iput.readBool();
            __obj.put(k, v);
        }
        return __obj;
    }

    public static void __textWrite(OputStream __oput, String __name, Map<Long, Boolean> __obj) {
        // A null map adds no array at all.
        if (__obj == null)
            return;
        __oput.textArray(__name);
        for (Map.Entry<Long, Boolean> m : __obj.entrySet()) {
            __oput.textStart(__name);
            __oput.textWrite("k", m.getKey());
            __oput.textWrite("v", m.getValue());
            __oput.textEnd();
        }
    }

    public static Map<Long, Boolean> __textRead(IputStream __iput, String __name, int __idx) {
        Map<Long, Boolean> __obj = new HashMap<Long, Boolean>();
        // Stops at the first index that textStart can't open. An element lacking "k" or "v" is
        // skipped but is still closed by textEnd. Example: with count 3 and element 1 unopenable,
        // only element 0 is kept.
        for (int size = __iput.textCount(__name), i=0; i<size && __iput.textStart(__name, i); ++i) {
            Long k;Boolean v;
            if ((k = __iput.textReadLong("k", 0, null)) != null && (v = __iput.textReadBool("v", 0, null)) != null)
                __obj.put(k, v);
            __iput.textEnd();
        }
        return __obj;
    }
}
