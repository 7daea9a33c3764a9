/*
 * Holds a protocol, host and port and serializes them. The binary form writes the three fields in
 * that order and reads them back in the same order. The text form writes them as named members. A
 * null endpoint is written in binary with the default empty strings and port 0, and in text it is
 * skipped, so reading an absent name returns null.
 */
package Common;

public final
class Endpoint
{
	public final static class Holder
	{
		public Endpoint value;
		
		public Holder() { }
		public Holder(Endpoint value) { this.value = value; }
	}
	
	public String _protocol = "";
	public String _host = "";
	public int _port = 0;
	
	public Endpoint() { }
	public Endpoint(String _protocol, String _host, int _port)
	{
		this._protocol = _protocol;
		this._host = _host;
		this._port = _port;
	}
	
	public static void __write(OputStream __oput, Endpoint __obj)
	{
		if(__obj == null) __obj = new Endpoint();
		
		__oput.write(__obj._protocol);
		__oput.write(__obj._host);
		__oput.write(__obj._port);
	}
	public static Endpoint __read(IputStream __iput) throws Exception
	{
		Endpoint __obj = new Endpoint();
		
		__obj._protocol = __iput.readString();
		__obj._host = __iput.readString();
		__obj._port = __iput.readInt();
		return __obj;
	}
	
	public static void __textWrite(OputStream __oput, String __name, Endpoint __obj)
	{
		if(__obj == null) return;
		
		__oput.textStart(__name);
		
		__oput.textWrite("_protocol", __obj._protocol);
		__oput.textWrite("_host", __obj._host);
		__oput.textWrite("_port", __obj._port);
		
		__oput.textEnd();
	}
	public static Endpoint __textRead(IputStream __iput, String __name, int __idx)
	{
		if(!__iput.textStart(__name, __idx)) return null;
		
		Endpoint __obj = new Endpoint();
		
		// Members missing from the text fall back to an empty string or to port 0.
		__obj._protocol = __iput.textReadString("_protocol", 0, "");
		__obj._host = __iput.textReadString("_host", 0, "");
		__obj._port = __iput.textReadInt("_port", 0, 0);
		
		__iput.textEnd();
		return __obj;
	}
}
