/*
 * Encodes a map from string keys to NetworkInterfaceUsage values, leaving each value to
 * NetworkInterfaceUsage's own binary or text routines. The binary form is a count followed by
 * key/value pairs; the text form is one section holding a subsection per key.
 */
package BralaTec;

public final class NetworkInterfaceUsageMap
{
    public static final class Holder
    {
        public Holder()
        {
        }

        public Holder(java.util.Map<String, NetworkInterfaceUsage> value)
        {
            this.value = value;
        }

        public java.util.Map<String, NetworkInterfaceUsage> value;
    }

    public static void __write(Common.OputStream __oput, java.util.Map<String, NetworkInterfaceUsage> __obj)
    {
        // A null map is written as count 0, so it reads back as an empty map rather than null.
        if(__obj == null)
            __oput.write(0);
        else
        {
            __oput.write(__obj.size());
            // Entries follow the map's iteration order; __read does not depend on it, and if a key
            // repeats on the stream the last value wins in the HashMap.
            for(java.util.Map.Entry<String, NetworkInterfaceUsage> entry : __obj.entrySet())
            {
                __oput.write(entry.getKey());
                NetworkInterfaceUsage.__write(__oput, entry.getValue());
            }
        }
    }

    public static java.util.Map<String, NetworkInterfaceUsage> __read(Common.IputStream __iput) throws Common.Exception
    {
        java.util.Map<String, NetworkInterfaceUsage> __obj = new java.util.HashMap<String, NetworkInterfaceUsage>();
        String k;
        NetworkInterfaceUsage v;
        // A size of zero or below skips the loop and yields an empty map.
        int size = __iput.readInt();
        for(int i = 0; i < size; i++)
        {
            k = __iput.readString();
            v = NetworkInterfaceUsage.__read(__iput);
            __obj.put(k, v);
        }
        return __obj;
    }

    public static void __textWrite(Common.OputStream __oput, String __name, java.util.Map<String, NetworkInterfaceUsage> __obj)
    {
        if(__obj == null)
            return;
        __oput.textStart(__name);
        for(java.util.Map.Entry<String, NetworkInterfaceUsage> entry : __obj.entrySet())
            NetworkInterfaceUsage.__textWrite(__oput, entry.getKey(), entry.getValue());
        __oput.textEnd();
    }

    public static java.util.Map<String, NetworkInterfaceUsage> __textRead(Common.IputStream __iput, String __name, int __idx)
    {
        java.util.Map<String, NetworkInterfaceUsage> __obj = new java.util.HashMap<String, NetworkInterfaceUsage>();
        // A missing section gives an empty map, not null.
        if(__iput.textStart(__name, __idx) == false)
            return __obj;
        String[] ks;
        NetworkInterfaceUsage v;
        ks = __iput.textList();
        for(int i = 0; i < ks.length; i++)
            if((v = NetworkInterfaceUsage.__textRead(__iput, ks[i], 0)) != null)
                __obj.put(ks[i], v);
        __iput.textEnd();
        return __obj;
    }
}
