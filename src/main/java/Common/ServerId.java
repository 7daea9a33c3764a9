/*
 * Holds a server identity string and a list of categories, and converts it to and from the binary
 * and text forms of the stream classes. Binary read and write must keep the same field order: the
 * identity first, then the category list through StrVec.
 */
package Common;

public final
class ServerId
{
	public final static class Holder
	{
		public ServerId value;
		
		public Holder() { }
		public Holder(ServerId value) { this.value = value; }
	}
	
	public String _identity = "";
	public java.util.List<String> _categorys = null;
	
	public ServerId() { }
	public ServerId(String _identity, java.util.List<String> _categorys) 
	{
		this._identity = _identity;
		this._categorys = _categorys;
	} 	
	
	public static void __write(OputStream __oput, ServerId __obj)
	{
		// A null object is written as a default one, so a reader still finds an identity and a
		// list in the stream.
		if(__obj == null) __obj = new ServerId();
		
		__oput.write(__obj._identity);
		StrVec.__write(__oput, __obj._categorys);
	}
	public static ServerId __read(IputStream __iput) throws Exception
	{
		ServerId __obj = new ServerId();
		
		__obj._identity = __iput.readString();
		__obj._categorys = StrVec.__read(__iput);
		return __obj;
	}
	
	public static void __textWrite(OputStream __oput, String __name, ServerId __obj)
	{
		// Unlike __write, text form writes nothing for null, so __textRead then finds no node and
		// returns null.
		if(__obj == null) return;
		
		__oput.textStart(__name);
		
		__oput.textWrite("_identity", __obj._identity);
		StrVec.__textWrite(__oput, "_categorys", __obj._categorys);
		
		__oput.textEnd();
	}
	public static ServerId __textRead(IputStream __iput, String __name, int __idx)
	{
		if(!__iput.textStart(__name, __idx)) return null;
		
		ServerId __obj = new ServerId();
		
		// A missing identity falls back to the empty-string default passed here.
		__obj._identity = __iput.textReadString("_identity", 0, "");
		__obj._categorys = StrVec.__textRead(__iput, "_categorys", 0);
		
		__iput.textEnd();	
		return __obj;
	}
}
