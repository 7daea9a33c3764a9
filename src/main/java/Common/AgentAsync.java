/*
 * Callback base for async command results: cmdResult__ wraps the raw iput long in an IputStream,
 * calls cmdResult, and discards any Throwable.
 */
package Common;

public abstract class AgentAsync {
    public abstract void cmdResult(int rslt, IputStream iput, Object userdata);

    protected void cmdResult__(int rslt, long iput, Object userdata) {
        try {
            cmdResult(rslt, new IputStream(iput), userdata);
        } catch (Throwable e) {
        }
    }
}
