/*
 * Names the integer codes of a service's state and turns a code back into its constant's name.
 */
package BralaTec;

public final class ServiceState
{
    public ServiceState() { }
    public static final int kServiceStateInit = 0;
    public static final int kServiceStateUpdating = 1;
    public static final int kServiceStateStarting = 2;
    public static final int kServiceStateActivated = 3;
    public static final int kServiceStateStopping = 4;
    public static final int kServiceStateCrashed = 5;
    public static final int kServiceStateNoResponse = 6;
    /**
     * Unlike the sequential codes 0 to 6, each of these three is a single bit above that range.
     */
    public static final int kServiceStateStop = 0x10000;
    public static final int kServiceStateOOS = 0x20000;
    public static final int kServiceStateDebug = 0x40000;

    /**
     * Matches exact values only. A combined code such as kServiceStateActivated |
     * kServiceStateStop, which is 0x10003, returns "unknown", as does any other unlisted value.
     */
    static public String toString(int val)
    {
        switch(val) {
            case kServiceStateInit: return "kServiceStateInit";
            case kServiceStateUpdating: return "kServiceStateUpdating";
            case kServiceStateStarting: return "kServiceStateStarting";
            case kServiceStateActivated: return "kServiceStateActivated";
            case kServiceStateStopping: return "kServiceStateStopping";
            case kServiceStateCrashed: return "kServiceStateCrashed";
            case kServiceStateNoResponse: return "kServiceStateNoResponse";
            case kServiceStateStop: return "kServiceStateStop";
            case kServiceStateOOS: return "kServiceStateOOS";
            case kServiceStateDebug: return "kServiceStateDebug";
            default: return "unknown";
        }
    }
}
