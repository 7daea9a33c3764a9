/*
 * Holds a file system's total size in megabytes and its occupied rate, and converts them to and
 * from a binary stream or a named text section. The binary form is a long followed by a double,
 * with no tag. The text form nests both fields under a name the caller passes in.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;

public final class FileSystemUsage
{
    public long diskTotalMB;

    public double diskOccupiedRate;

    public FileSystemUsage()
    {
        this.diskTotalMB = 0L;
        this.diskOccupiedRate = 0;
    }

    public FileSystemUsage(long diskTotalMB, double diskOccupiedRate)
    {
        this.diskTotalMB = diskTotalMB;
        this.diskOccupiedRate = diskOccupiedRate;
    }

    public static final class Holder
    {
        public Holder()
        {
        }

        public
        Holder(FileSystemUsage value)
        {
            this.value = value;
        }

        public FileSystemUsage value;
    }

    /**
     * A null object is written as zero values, so the reader always finds one long and one double.
     */
    public static void __write(OputStream __oput, FileSystemUsage __obj)
    {
        if(__obj == null)
        {
            __obj = new FileSystemUsage();
        }
        __oput.write(__obj.diskTotalMB);
        __oput.write(__obj.diskOccupiedRate);
    }

    /**
     * The field order must match __write: the long comes first, then the double.
     */
    public static FileSystemUsage __read(IputStream __iput)
        throws Common.Exception
    {
        FileSystemUsage __obj = new FileSystemUsage();
        __obj.diskTotalMB = __iput.readLong();
        __obj.diskOccupiedRate = __iput.readDouble();
        return __obj;
    }

    /**
     * A null object writes no section at all.
     */
    public static void __textWrite(OputStream __oput, String __name, FileSystemUsage __obj)
    {
        if(__obj == null)
        {
            return;
        }
        __oput.textStart(__name); 
        __oput.textWrite("diskTotalMB", __obj.diskTotalMB); 
        __oput.textWrite("diskOccupiedRate", __obj.diskOccupiedRate); 
        __oput.textEnd();
    }

    /**
     * Null means the named section at index __idx is absent; a field missing from a present
     * section defaults to 0.
     */
    public static FileSystemUsage __textRead(IputStream __iput, String __name, int __idx)
    {
        if(__iput.textStart(__name, __idx) == false)
        {
            return null ;
        }
        FileSystemUsage __obj = new FileSystemUsage();
        __obj.diskTotalMB = __iput.textReadLong("diskTotalMB", 0, 0L); 
        __obj.diskOccupiedRate = __iput.textReadDouble("diskOccupiedRate", 0, 0.0); 
        __iput.textEnd();
        return __obj;
    }
}
