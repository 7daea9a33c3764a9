/*
 * Groups ServiceConfig maps for routers and grids, plus a two-level nodes map, and serialises them
 * as text or in a versioned binary form. __write picks the layout from a VerList; __v0write writes
 * a short tag 0 and then the three maps. __read checks that tag and hands off to __v0read, which
 * reads the maps back in the same order. The text form carries no version tag and nests each map
 * as its own named section.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;
import Common.VerList;

import java.util.Map;

public final class HostConfig
{
    public Map<String, ServiceConfig> routersConfig;

    public Map<String, ServiceConfig> gridsConfig;

    /**
     * Two-level map: each outer key holds its own name-to-ServiceConfig map.
     */
    public Map<String, Map<String, ServiceConfig>> nodesConfig;

    public HostConfig()
    {
        this.routersConfig = null;
        this.gridsConfig = null;
        this.nodesConfig = null;
    }

    public HostConfig(Map<String, ServiceConfig> routersConfig, Map<String, ServiceConfig> gridsConfig, Map<String, Map<String, ServiceConfig>> nodesConfig)
    {
        this.routersConfig = routersConfig;
        this.gridsConfig = gridsConfig;
        this.nodesConfig = nodesConfig;
    }

    public static final class Holder
    {
        public Holder()
        {
        }

        public Holder(HostConfig value)
        {
            this.value = value;
        }

        public HostConfig value;
    }

    /**
     * A null config writes no section; null maps inside it are passed unchanged to the map
     * writers.
     */
    public static void __textWrite(OputStream __oput, String __name, HostConfig __obj)
    {
        if(__obj == null)
        {
            return;
        }
        __oput.textStart(__name); 
        ServiceConfigMap.__textWrite(__oput, "routersConfig", __obj.routersConfig);
        ServiceConfigMap.__textWrite(__oput, "gridsConfig", __obj.gridsConfig);
        NodesConfigMap.__textWrite(__oput, "nodesConfig", __obj.nodesConfig);
        __oput.textEnd();
    }

    /**
     * Returns null when the section is absent; each map is read from its own named subsection at
     * index 0.
     */
    public static HostConfig __textRead(IputStream __iput, String __name, int __idx)
    {
        if(__iput.textStart(__name, __idx) == false)
        {
            return null ;
        }
        HostConfig __obj = new HostConfig();
        __obj.routersConfig = ServiceConfigMap.__textRead(__iput, "routersConfig", 0); 
        __obj.gridsConfig = ServiceConfigMap.__textRead(__iput, "gridsConfig", 0); 
        __obj.nodesConfig = NodesConfigMap.__textRead(__iput, "nodesConfig", 0); 
        __iput.textEnd();
        return __obj;
    }

    public static void __write(OputStream __oput, HostConfig __obj)
    {
        // With no version list the version is 0, so this always writes layout 0.
        __write(__oput, __obj, null);
    }

    public static void __write(OputStream __oput, HostConfig __obj, VerList __vers)
    {
        if(__obj == null)
        {
            __obj = new HostConfig();
        }
        // ver(true) gives the version to use for this type. Example: a list giving 1 takes the
        // default branch, calls skipsub, and writes layout 0 with no list for nested types. A
        // negative value writes nothing.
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

    public static HostConfig __read(IputStream __iput)
        throws Common.Exception
    {
        // The version tag comes first; any value other than 0 returns null and leaves the
        // remaining bytes unread.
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
     * The tag must come before the maps because __read dispatches on it. The VerList is passed on
     * so the nested map writers get the same list.
     */
    public static void __v0write(OputStream __oput, HostConfig __obj, VerList __vers)
    {
        __oput.write((short)0);
        ServiceConfigMap.__write(__oput, __obj.routersConfig, __vers);
        ServiceConfigMap.__write(__oput, __obj.gridsConfig, __vers);
        NodesConfigMap.__write(__oput, __obj.nodesConfig, __vers);
    }
    
    /**
     * Expects the tag to have been consumed already. The first map read that yields null stops the
     * read and makes the whole config null.
     */
    public static HostConfig __v0read(IputStream __iput)
        throws Common.Exception
    {
        HostConfig __obj = new HostConfig();
        if((__obj.routersConfig = ServiceConfigMap.__read(__iput)) == null)
        {
            return null;
        }
        if((__obj.gridsConfig = ServiceConfigMap.__read(__iput)) == null)
        {
            return null;
        }
        if((__obj.nodesConfig = NodesConfigMap.__read(__iput)) == null)
        {
            return null;
        }
        return __obj;
    }
}
