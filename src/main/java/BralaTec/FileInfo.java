/*
 * Carries a file's size and CRC-32 value and converts it to and from a binary stream or a named
 * text section. The binary form is just two longs, size then checksum, with no tag or length. The
 * text form nests both fields under a name the caller passes in.
 */
package BralaTec;

import Common.IputStream;
import Common.OputStream;

public final class FileInfo
{
    public long fileSize;

    public long fileCrc32;

    public FileInfo()
    {
        this.fileSize = 0L;
        this.fileCrc32 = 0L;
    }

    public FileInfo(long fileSize, long fileCrc32)
    {
        this.fileSize = fileSize;
        this.fileCrc32 = fileCrc32;
    }

    public static final class Holder
    {
        public Holder()
        {
        }

        public
        Holder(FileInfo value)
        {
            this.value = value;
        }

        public FileInfo value;
    }

    /**
     * A null object is written as two zero longs, so a reader still finds both fields.
     */
    public static void __write(OputStream __oput, FileInfo __obj)
    {
        if(__obj == null)
        {
            __obj = new FileInfo();
        }
        __oput.write(__obj.fileSize);
        __oput.write(__obj.fileCrc32);
    }

    /**
     * Reads in the same order __write emits, size then checksum; swapping either side would
     * silently exchange the two values.
     */
    public static FileInfo __read(IputStream __iput)
        throws Common.Exception
    {
        FileInfo __obj = new FileInfo();
        __obj.fileSize = __iput.readLong();
        __obj.fileCrc32 = __iput.readLong();
        return __obj;
    }

    /**
     * A null object writes no section, so __textRead later returns null for that name.
     */
    public static void __textWrite(OputStream __oput, String __name, FileInfo __obj)
    {
        if(__obj == null)
        {
            return;
        }
        __oput.textStart(__name); 
        __oput.textWrite("fileSize", __obj.fileSize); 
        __oput.textWrite("fileCrc32", __obj.fileCrc32); 
        __oput.textEnd();
    }

    /**
     * Returns null when the named section at index __idx is absent; a field missing from a present
     * section reads as 0.
     */
    public static FileInfo __textRead(IputStream __iput, String __name, int __idx)
    {
        if(__iput.textStart(__name, __idx) == false)
        {
            return null ;
        }
        FileInfo __obj = new FileInfo();
        __obj.fileSize = __iput.textReadLong("fileSize", 0, 0L); 
        __obj.fileCrc32 = __iput.textReadLong("fileCrc32", 0, 0L); 
        __iput.textEnd();
        return __obj;
    }
}
