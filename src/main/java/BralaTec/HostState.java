/*
 * Holds an admin identifier and integer state maps for routers, grids and nodes, with the nodes
 * map nested two levels deep. It offers named text sections and a versioned binary layout. The
 * binary __write/__read pair wraps __v0write/__v0read, and those two must keep the same field
 * order: identifier, router map, grid map, nodes map.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.VerList;

import java.util.Map;

public final class HostState
{
    public String adminOid;

    public Map<String, Integer> routersState;

    public Map<String, Integer> gridsState;

    /**
     * Two-level map: each outer key holds its own name-to-integer map.
     */
    public Map<String, Map<String, Integer>> nodesState;

    public HostState()
    {
        this.adminOid = "";
        this.routersState = null;
        this.gridsState = null;
        this.nodesState = null;
    }

    public HostState(String adminOid, Map<String, Integer> routersState, Map<String, Integer> gridsState, Map<String, Map<String, Integer>> nodesState)
    {
        this.adminOid = adminOid;
        this.routersState = routersState;
        this.gridsState = gridsState;
        this.nodesState = nodesState;
    }

    public static final class Holder
    {
        public Holder()
        {
        }

        public Holder(HostState value)
        {
            this.value = value;
        }

        HostState value;
    }

    /**
     * A null state writes no section; otherwise the identifier comes first, followed by the three
     * maps as named subsections.
     */
    public static void __textWrite(OputStream __oput, String __name, HostState __obj)
    {
        if(__obj == null)
        {
            return;
        }
        __oput.textStart(__name); 
        __oput.textWrite("adminOid", __obj.adminOid); 
        ServiceStateMap.__textWrite(__oput, "routersState", __obj.routersState);
        ServiceStateMap.__textWrite(__oput, "gridsState", __obj.gridsState);
        NodesStateMap.__textWrite(__oput, "nodesState", __obj.nodesState);
        __oput.textEnd();
    }

    /**
     * Returns null if the section is absent. A missing identifier reads as an empty string, and
     * each map is read from its own subsection at index 0.
     */
    public static HostState __textRead(IputStream __iput, String __name, int __idx)
    {
        if(__iput.textStart(__name, __idx) == false)
        {
            return null ;
        }
        HostState __obj = new HostState();
        __obj.adminOid = __iput.textReadString("adminOid", 0, ""); 
        __obj.routersState = ServiceStateMap.__textRead(__iput, "routersState", 0); 
        __obj.gridsState = ServiceStateMap.__textRead(__iput, "gridsState", 0); 
        __obj.nodesState = NodesStateMap.__textRead(__iput, "nodesState", 0); 
        __iput.textEnd();
        return __obj;
    }

    public static void __write(OputStream __oput, HostState __obj)
    {
        // Passing no version list makes the version 0, so this writes layout 0.
        __write(__oput, __obj, null);
    }

    public static void __write(OputStream __oput, HostState __obj, VerList __vers)
    {
        if(__obj == null)
        {
            __obj = new HostState();
        }
        // The version comes from ver(true). A positive value goes to the default branch, which
        // calls skipsub and then writes layout 0 with no list; a negative value writes nothing.
        short __ver = __vers != null ? __vers.ver(true) : 0;
        switch(__ver)
        {
            case 0:
            {
                __v0write(__oput, __obj, __vers);
                break;
            }
            default:
            {
                if(__ver > 0)
                {
                    __vers.skipsub();
                    __v0write(__oput, __obj, null);
                }
                break;
            }
        }
    }

    public static HostState __read(IputStream __iput)
        throws Common.Exception
    {
        // Only tag 0 is understood; any other tag returns null without reading further.
        short __ver = __iput.readShort();
        switch(__ver)
        {
            case 0:
            {
                return __v0read(__iput);
            }
            default:
            {
                return null;
            }
        }
    }
        
    /**
     * Writes tag 0, the identifier, and the three maps. The map writers here take no VerList, so
     * the list given to this method goes no further.
     */
    public static void __v0write(OputStream __oput, HostState __obj, VerList __vers)
    {
        __oput.write((short)0);
        __oput.write(__obj.adminOid);
        ServiceStateMap.__write(__oput, __obj.routersState);
        ServiceStateMap.__write(__oput, __obj.gridsState);
        NodesStateMap.__write(__oput, __obj.nodesState);
    }
    
    /**
     * The tag must already be consumed. Each nested read result is stored as it is, with no null
     * check, so the fields are read strictly in the order __v0write wrote them.
     */
    public static HostState __v0read(IputStream __iput)
        throws Common.Exception
    {
        HostState __obj = new HostState();
        __obj.adminOid = __iput.readString();
        __obj.routersState = ServiceStateMap.__read(__iput);
        __obj.gridsState = ServiceStateMap.__read(__iput);
        __obj.nodesState = NodesStateMap.__read(__iput);
        return __obj;
    }
}
