/*
 * A plain value holding a server id, an adapter id, a cloud id and an endpoint list, with static
 * binary and text codecs. __read must consume fields in the order __write emits them: server id,
 * adapter id, cloud id, endpoints.
 */
package Common;

import java.util.List;

public final class ObjectId {
	public ServerId _serverId;
	public String _adapterId;
	public String _cloudId;
	public List<Endpoint> _endpoints;

	public ObjectId() {
		_serverId = null;
		_adapterId = "";
		_cloudId = "";
		_endpoints = null;
	}
	public ObjectId(ServerId serverId, String adapterId, String cloudId, List<Endpoint> endpoints) {
		_serverId = serverId;
		_adapterId = adapterId;
		_cloudId = cloudId;
		_endpoints = endpoints;
	}

	public static final class Holder {
		public Holder() {value = null;}
		public Holder(ObjectId v) {value = v;}
		public ObjectId value;
	}
	
	static public void __write(OputStream __os, ObjectId __v) {
		// A null value is written as the defaults (null server id, two empty strings, null
		// endpoints), so the stream always carries all four fields.
		if (__v == null) __v = new ObjectId();
		ServerId.__write(__os, __v._serverId);
		__os.write(__v._adapterId);
		__os.write(__v._cloudId);
		EndpointVec.__write(__os, __v._endpoints);
	 }

	static public ObjectId __read(IputStream __is) throws Exception {
		ObjectId __v = new ObjectId();
		__v._serverId = ServerId.__read(__is);
		__v._adapterId = __is.readString();
		__v._cloudId = __is.readString();
		__v._endpoints = EndpointVec.__read(__is);
		return __v;
	 }

	static public void __textWrite(OputStream  __os, String  __name, ObjectId  __v) {
		// Unlike __write, a null value writes nothing, not even the named section.
		if (__v == null) return;
		
		__os.textStart(__name);
		ServerId.__textWrite(__os, "_serverId", __v._serverId);
		
		__os.textWrite("_adapterId", __v._adapterId);
		__os.textWrite("_cloudId", __v._cloudId);
		EndpointVec.__textWrite(__os, "_endpoints", __v._endpoints);
		__os.textEnd();
	} 

	static public ObjectId __textRead(IputStream __is, String __name,  int pos) {
		// Returns null when no section by that name starts at pos. Inner fields are read at
		// position 0, with empty-string defaults for the two ids.
		if (!__is.textStart(__name, pos)) return null;
		ObjectId __v = new ObjectId();

		__v._serverId = ServerId.__textRead(__is, "_serverId",  0);
		
		__v._adapterId = __is.textReadString("_adapterId", 0, "");
		__v._cloudId = __is.textReadString("_cloudId", 0, "");
		__v._endpoints = EndpointVec.__textRead(__is, "_endpoints", 0);

		__is.textEnd();
		return __v;
	} 
}
