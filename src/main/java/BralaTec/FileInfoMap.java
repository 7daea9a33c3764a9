/*
 * Serialises a string-keyed map of FileInfo records. In binary it writes an entry count, then each
 * key followed by its record; in text it writes one FileInfo section per entry, named by the key.
 * Reading builds a HashMap, so the order in which entries were written is not kept.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;

public final class FileInfoMap
{

    public static final class Holder
    {
        public Holder()
        {
        }

        public Holder(java.util.Map<String, FileInfo> value)
        {
            this.value = value;
        }

        public java.util.Map<String, FileInfo> value;
    }

    /**
     * A null map is written as count 0, so it reads back as an empty map, not null. Example: a map
     * with two entries writes 2, then key, size and checksum for each.
     */
    public static void __write(OputStream __oput, java.util.Map<String, FileInfo> __obj)
    {
        if(__obj == null)
        {
            __oput.write(0);
        }
        else
        {
            __oput.write(__obj.size());
            java.util.Iterator<java.util.Map.Entry<String, FileInfo>> iter = __obj.entrySet().iterator();
            while(iter.hasNext())
            {
                java.util.Map.Entry<String, FileInfo> m = iter.next();
                __oput.write(m.getKey());
                FileInfo.__write(__oput, m.getValue());
            }
        }
    }

    /**
     * A repeated key overwrites the earlier entry, and a count of zero or below leaves the map
     * empty.
     */
    public static java.util.Map<String, FileInfo> __read(IputStream __iput)
        throws Common.Exception
    {
        java.util.Map<String, FileInfo> __obj = new java.util.HashMap<String, FileInfo>();
        int size = __iput.readInt();
        for(int i = 0; i < size; i++)
        {
                String k = __iput.readString();
                FileInfo v = FileInfo.__read(__iput);
                __obj.put(k, v);
        }
        return __obj;
    }

    /**
     * Each entry becomes a FileInfo section whose name is the key; a null value writes nothing for
     * that key.
     */
    public static void __textWrite(OputStream __oput, String __name, java.util.Map<String, FileInfo> __obj)
    {
        if(__obj == null)
        {
            return;
        }
        __oput.textStart(__name); 
        java.util.Iterator<java.util.Map.Entry<String, FileInfo>> iter = __obj.entrySet().iterator();
        while(iter.hasNext())
        {
            java.util.Map.Entry<String, FileInfo> m = iter.next();
            FileInfo.__textWrite(__oput, m.getKey(), m.getValue());
        }
        __oput.textEnd();
    }

    /**
     * Always returns a map. An absent outer section gives an empty one, and any name from textList
     * whose FileInfo section yields null is left out.
     */
    public static java.util.Map<String, FileInfo> __textRead(IputStream __iput, String __name, int __idx)
    {
        java.util.Map<String, FileInfo> __obj = new java.util.HashMap<String, FileInfo>();
        if(__iput.textStart(__name, __idx) == true)
        {
            String keys[] = __iput.textList();
            for(String k : keys)
            {
                FileInfo v;
                if((v = FileInfo.__textRead(__iput, k, 0)) != null)
                {
                    __obj.put(k, v);
                }
            }
            __iput.textEnd();
        }
        return __obj;
    }
}
