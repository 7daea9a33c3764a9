/*
 * Checked exception carrying the reason text and an initially empty location.
 */
package Common;

public class Exception extends java.lang.Exception
{
	public String _reason;
	public String _location;
	
	public Exception(String reason)
	{
		super(reason);
		_reason = reason;
		_location = "";
	}
}
