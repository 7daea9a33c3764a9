/*
 * Converts a Map<Long, byte[]> to and from two forms: a binary form (an int count, then each long
 * key followed by its byte array as a stream value, in entrySet order) and a text form (an array
 * of objects with the fields "k" and "v").
 */
package Common;

import java.util.HashMap;
import java.util.Map;

public final class LongStreamMap {

    public static final class Holder {
        public Map<Long, byte[]> value;
        public Holder() {}
        public Holder(Map<Long, byte[]> value) {this.value = value;}
    }

    public static void __write(OputStream __oput, Map<Long, byte[]> __obj) {
        // A null map writes count 0 and reads back as an empty map.
        if (__obj == null) {
            __oput.write(0);
        }
        else {
            __oput.write(__obj.size());
            for (Map.Entry<Long, byte[]> m : __obj.entrySet()) {
                __oput.write(m.getKey());
                __oput.write(m.getValue());
            }
        }
    }

    public static Map<Long, byte[]> __read(IputStream __iput) throws java.lang.Exception {
        Map<Long, byte[]> __obj = new HashMap<Long, byte[]>();
        for (int size = __iput.readInt(), i=0; i<size; ++i) {
            Long k;byte[] v;
            k = __iput.readLong();
            v = __iput.readStream();
            __obj.put(k, v);
        }
        return __obj;
    }

    public static void __textWrite(OputStream __oput, String __name, Map<Long, byte[]> __obj) {
        // A null map emits nothing, not even an array.
        if (__obj == null)
            return;
        __oput.textArray(__name);
        for (Map.Entry<Long, byte[]> m : __obj.entrySet()) {
            __oput.textStart(__name);
            __oput.textWrite("k", m.getKey());
            __oput.textWrite("v", m.getValue());
            __oput.textEnd();
        }
    }

    public static Map<Long, byte[]> __textRead(IputStream __iput, String __name, int __idx) {
        Map<Long, byte[]> __obj = new HashMap<Long, byte[]>();
        // The loop ends at the first index textStart can't open. An element whose "k" or "v" reads
        // as null is dropped but still closed by textEnd. Example: with count 3 and element 1
        // unopenable, only element 0 is kept.
        for (int size = __iput.textCount(__name), i=0; i<size && __iput.textStart(__name, i); ++i) {
            Long k;byte[] v;
            if ((k = __iput.textReadLong("k", 0, null)) != null && (v = __iput.textReadStream("v", 0, null)) != null)
                __obj.put(k, v);
            __iput.textEnd();
        }
        return __obj;
    }
}
