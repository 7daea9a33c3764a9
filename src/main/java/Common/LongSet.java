/*
 * Converts a Set<Long> to and from two forms: a binary form (an int count, then each value) and a
 * text form (an array under the caller's name that holds the values directly, with no per-element
 * object).
 */
package Common;

import java.util.HashSet;
import java.util.Set;

public final class LongSet {

    public static final class Holder {
        public Set<Long> value;
        public Holder() {}
        public Holder(Set<Long> value) {this.value = value;}
    }

    public static void __write(OputStream __oput, Set<Long> __obj) {
        // A null set writes count 0 and reads back as an empty set.
        if (__obj == null) {
            __oput.write(0);
        }
        else {
            __oput.write(__obj.size());
            for (Long m : __obj) {
                __oput.write(m);
            }
        }
    }

    public static Set<Long> __read(IputStream __iput) throws java.lang.Exception {
        Set<Long> __obj = new HashSet<Long>();
        // Duplicates in the stream collapse, so the set can end up smaller than the count it read.
        for (int size = __iput.readInt(), i=0; i<size; ++i) {
            Long m;
            m = __iput.readLong();
            __obj.add(m);
        }
        return __obj;
    }

    public static void __textWrite(OputStream __oput, String __name, Set<Long> __obj) {
        if (__obj == null)
            return;
        __oput.textArray(__name);
        for (Long m : __obj) {
            __oput.textWrite(__name, m);
        }
    }

    public static Set<Long> __textRead(IputStream __iput, String __name, int __idx) {
        Set<Long> __obj = new HashSet<Long>();
        // Unlike the map readers, an unreadable element is skipped and the loop goes on to the
        // next index.
        for (int size = __iput.textCount(__name), i=0; i<size; ++i) {
            Long m;
            if ((m = __iput.textReadLong(__name, i, null)) != null)
                __obj.add(m);
        }
        return __obj;
    }
}
