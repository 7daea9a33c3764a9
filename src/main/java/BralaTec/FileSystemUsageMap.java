/*
 * Serialises a string-keyed map of FileSystemUsage records. In binary it writes an entry count,
 * then each key followed by its long and double; in text it writes one section per entry, named by
 * its key. Reads rebuild a HashMap, so the written order is lost and a repeated key keeps only its
 * last value.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;

public final class FileSystemUsageMap
{

    public static final class Holder
    {
        public Holder()
        {
        }

        public Holder(java.util.Map<String, FileSystemUsage> value)
        {
            this.value = value;
        }

        public java.util.Map<String, FileSystemUsage> value;
    }

    /**
     * A null map writes count 0, which reads back as an empty map rather than null. Example: one
     * entry writes 1, the key, a long and a double.
     */
    public static void __write(OputStream __oput, java.util.Map<String, FileSystemUsage> __obj)
    {
        if(__obj == null)
        {
            __oput.write(0);
        }
        else
        {
            __oput.write(__obj.size());
            java.util.Iterator<java.util.Map.Entry<String, FileSystemUsage>> iter = __obj.entrySet().iterator();
            while(iter.hasNext())
            {
                java.util.Map.Entry<String, FileSystemUsage> m = iter.next();
                __oput.write(m.getKey());
                FileSystemUsage.__write(__oput, m.getValue());
            }
        }
    }

    /**
     * A count of zero or below skips the loop and returns an empty map.
     */
    public static java.util.Map<String, FileSystemUsage> __read(IputStream __iput)
        throws Common.Exception
    {
        java.util.Map<String, FileSystemUsage> __obj = new java.util.HashMap<String, FileSystemUsage>();
        int size = __iput.readInt();
        for(int i = 0; i < size; i++)
        {
                String k = __iput.readString();
                FileSystemUsage v = FileSystemUsage.__read(__iput);
                __obj.put(k, v);
        }
        return __obj;
    }

    /**
     * Nothing is written for a null map; otherwise the outer section wraps one section per key.
     */
    public static void __textWrite(OputStream __oput, String __name, java.util.Map<String, FileSystemUsage> __obj)
    {
        if(__obj == null)
        {
            return;
        }
        __oput.textStart(__name); 
        java.util.Iterator<java.util.Map.Entry<String, FileSystemUsage>> iter = __obj.entrySet().iterator();
        while(iter.hasNext())
        {
            java.util.Map.Entry<String, FileSystemUsage> m = iter.next();
            FileSystemUsage.__textWrite(__oput, m.getKey(), m.getValue());
        }
        __oput.textEnd();
    }

    /**
     * Always returns a map, empty if the outer section is absent. A name from textList whose
     * section yields null is skipped.
     */
    public static java.util.Map<String, FileSystemUsage> __textRead(IputStream __iput, String __name, int __idx)
    {
        java.util.Map<String, FileSystemUsage> __obj = new java.util.HashMap<String, FileSystemUsage>();
        if(__iput.textStart(__name, __idx) == true)
        {
            String keys[] = __iput.textList();
            for(String k : keys)
            {
                FileSystemUsage v;
                if((v = FileSystemUsage.__textRead(__iput, k, 0)) != null)
                {
                    __obj.put(k, v);
                }
            }
            __iput.textEnd();
        }
        return __obj;
    }
}
