/*
 * Converts a List<Long> to and from two forms: a binary form (an int count, then each value in
 * list order) and a text form (an array of values under the caller's name).
 */
package Common;

import java.util.ArrayList;
import java.util.List;

public final class LongVec {

    public static final class Holder {
        public List<Long> value;
        public Holder() {}
        public Holder(List<Long> value) {this.value = value;}
    }

    public static void __write(OputStream __oput, List<Long> __obj) {
        if (__obj == null) {
            __oput.write(0);
        }
        else {
            __oput.write(__obj.size());
            // Each element is unboxed to long, so a null element throws NullPointerException
            // partway through, after the count has already been written.
            for (long m : __obj) {
                __oput.write(m);
            }
        }
    }

    public static List<Long> __read(IputStream __iput) throws java.lang.Exception {
        List<Long> __obj = new ArrayList<Long>();
        for (int size = __iput.readInt(), i=0; i<size; ++i) {
            Long m;
            m = __iput.readLong();
            __obj.add(m);
        }
        return __obj;
    }

    public static void __textWrite(OputStream __oput, String __name, List<Long> __obj) {
        if (__obj == null)
            return;
        __oput.textArray(__name);
        for (long m : __obj) {
            __oput.textWrite(__name, m);
        }
    }

    public static List<Long> __textRead(IputStream __iput, String __name, int __idx) {
        List<Long> __obj = new ArrayList<Long>();
        // Unreadable elements are skipped, so later values shift down. Example: with count 3 and
        // element 1 unreadable, the result is a two-element list holding elements 0 and 2.
        for (int size = __iput.textCount(__name), i=0; i<size; ++i) {
            Long m;
            if ((m = __iput.textReadLong(__name, i, null)) != null)
                __obj.add(m);
        }
        return __obj;
    }
}
