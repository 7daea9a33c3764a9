/*
 * Holds a pair of send and receive rates as two public doubles and converts them to and from a
 * binary stream and a named text form. The binary pair __write/__read and the text pair
 * __textWrite/__textRead both keep the field order send then receive, so each writer must stay in
 * step with its reader.
 */
package BralaTec;

public final class NetworkInterfaceUsage
{
    public NetworkInterfaceUsage()
    {
        networkSendKbps = 0.0;
        networkRecvKbps = 0.0;
    }

    public NetworkInterfaceUsage(double networkSendKbps, double networkRecvKbps)
    {
        this.networkSendKbps = networkSendKbps;
        this.networkRecvKbps = networkRecvKbps;
    }

    /**
     * Mutable box so a NetworkInterfaceUsage can be passed back through a parameter.
     */
    public static final class Holder
    {
        public Holder()
        {
        }

        public Holder(NetworkInterfaceUsage value)
        {
            this.value = value;
        }

        public NetworkInterfaceUsage value;
    }

    public double networkSendKbps;
    public double networkRecvKbps;

    public static void __write(Common.OputStream __oput, NetworkInterfaceUsage __obj)
    {
        // A null object is written as two zeros, so the reader always finds exactly two doubles on
        // the stream.
        if(__obj == null)
            __obj = new NetworkInterfaceUsage();
        __oput.write(__obj.networkSendKbps);
        __oput.write(__obj.networkRecvKbps);
    }

    public static NetworkInterfaceUsage __read(Common.IputStream __iput) throws Common.Exception
    {
        NetworkInterfaceUsage __obj = new NetworkInterfaceUsage();
        __obj.networkSendKbps = __iput.readDouble();
        __obj.networkRecvKbps = __iput.readDouble();
        return __obj;
    }

    public static void __textWrite(Common.OputStream __oput, String __name, NetworkInterfaceUsage __obj)
    {
        // Unlike the binary form, a null object writes nothing here, and a later __textRead of
        // that name returns null instead of an object.
        if(__obj == null)
            return;
        __oput.textStart(__name);
        __oput.textWrite("networkSendKbps", __obj.networkSendKbps);
        __oput.textWrite("networkRecvKbps", __obj.networkRecvKbps);
        __oput.textEnd();
    }

    public static NetworkInterfaceUsage __textRead(Common.IputStream __iput, String __name, int __idx)
    {
        if(__iput.textStart(__name, __idx) == false)
            return null;
        NetworkInterfaceUsage __obj = new NetworkInterfaceUsage();
        __obj.networkSendKbps = __iput.textReadDouble("networkSendKbps", 0, 0.0);
        __obj.networkRecvKbps = __iput.textReadDouble("networkRecvKbps", 0, 0.0);
        __iput.textEnd();
        return __obj;
    }
}
