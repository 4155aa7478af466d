/*
 * Finds a named entry in the packed file /resources.uwe and returns a stream limited to that
 * entry's bytes. The file starts with an int used as the end position of the header scan. Each
 * directory level holds a table of 6-byte hash records, followed by entry headers. findEntry
 * hashes the first path component, uses the table to skip forward, then scans the headers,
 * recursing into a matching directory with the rest of the path. The read helpers fill arrays from
 * a DataInputStream.
 */
package racing;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads named entries from the packed resources file.
 */
class ResourceLoader
{
    /**
     * Shift-and-add hash, h = h*8 + (h >> 28) + char, where >> keeps the sign. For "ab": 97, then
     * 97*8 + 0 + 98 = 874. It must match the hashes stored in the file.
     */
    private static int hash(String str) 
    {
        int h = 0;
        int len = str.length();
        for (int i=0; i < len; ) h = (h << 3) + (h >> 28) + str.charAt(i++);
        return h;
    }
    
    private static int findEntry( DataInputStream ds, int pos, int end, String name ) throws IOException 
    {
        // The leading slash is dropped so "/a/b" and "a/b" look up the same entry.
        if (name.charAt(0) == '/')
            name = new String(name.toCharArray(), 1, name.length()-1);
        
        int idx = name.indexOf('/');
        // Only the first path component is hashed, since that component is what this level's table
        // is compared against.
        int h = ((idx != -1) ? hash(new String(name.toCharArray(), 0, idx)) : hash(name));
        
        // pos tracks the byte offset in the file and must stay in step with every read and skip.
        int hashes = ds.readShort(); pos += 2;
        byte[] hashTable = new byte[hashes * 6];
        ds.readFully(hashTable); pos += hashTable.length;
        
        int i;
        for (i = 0; i < hashes * 6; i += 6) 
            if (h == 
                  ((hashTable[i]   & 0xFF) << 24
           |        (hashTable[i+1] & 0xFF) << 16
           |        (hashTable[i+2] & 0xFF) << 8
           | (int) (hashTable[i+3] & 0xFF)) ) 
            {
                // The last two bytes of a matching record give how many bytes after the table to
                // skip before scanning headers.
                int lengthOfRemaining = ((hashTable[i+4] & 0xFF) << 8) + (hashTable[i+5] & 0xFF);
                pos += lengthOfRemaining;
            
                int skipped;
                // skip may skip fewer bytes than asked, so it is repeated until the count is done
                // or it returns 0.
                while (lengthOfRemaining > 0 && (skipped = (int) ds.skip(lengthOfRemaining)) != 0)
                    lengthOfRemaining -= skipped;
                
                break;
            }
        
        // No matching hash means the name is absent at this level.
        if (i >= hashes * 6) return -1;
        
        while (pos < end) 
        {
            String dir = null;
            if (idx != -1) dir = name.substring(0, idx);
            
            int size = ds.readInt(); pos += 4;
            String fileName = ds.readUTF();
            // Counts the 2-byte UTF length plus one byte per character, which is exact only for
            // ASCII names.
            pos += 2 + fileName.length();
            
            // The top bit of size marks a directory. Its low 31 bits are the length skipped when
            // it is not the wanted one.
            if ((size & 0x80000000) != 0) 
            {
                // A matching directory restarts the search inside it with the path after the first
                // slash, reading a new hash table there.
                if (dir != null && dir.equals(fileName))
                    return findEntry(
                        ds, pos, end, 
                        new String(name.toCharArray(), idx + 1, name.length() - idx - 1)
                    );
                
                pos += ds.skip(size & 0x7fffffff);
            }
            else 
            {
                // Only size, name and dataLength are read for a file header, so a file that does
                // not match is passed over without skipping anything else.
                int dataLength = ds.readInt(); pos += 4;
                // On a match the stream skips end - pos + size bytes, which is where the returned
                // stream starts reading, and dataLength is returned.
                if (name.equals(fileName))
                { ds.skip(end - pos + size); return dataLength; }
            }
            
        }
        
        return -1;
    }

    public static InputStream openResource(String resourceName) throws IOException 
    {
        InputStream in = ResourceLoader.class.getResourceAsStream("/resources.uwe");
        DataInputStream ds = new DataInputStream(in);
        // pos starts at 4 because the first int, already read here, is passed as end.
        final int size = findEntry(ds, 4, ds.readInt(), resourceName);
        // When nothing is found the file stream is closed here and the caller gets null.
        if (size == -1) in.close();
        // The wrapper counts remaining down from size and returns -1 once it reaches 0. Its close
        // closes the whole file stream.
        return (size == -1) ? null : new InputStream() 
        {
        	public int remaining = size;
        	private InputStream source = in;

        	public int read(byte[] b, int off, int len) throws IOException 
        	{
        		if (remaining <= 0) return -1;
        		if (remaining < len) len = remaining;
        		int ret = this.source.read(b, off, len);
        		if (ret > 0) remaining -= ret;
        		return ret; 
        	}
        	
        	public int read(byte[] b) throws IOException 
        	{
        		return read(b, 0, b.length); 
        	}

        	public int read() throws IOException 
        	{
        		if (remaining <= 0) return -1;
        		int b = this.source.read();
        		if (b != -1) --remaining;
        		return b;
        	}

        	public void close() throws IOException 
        	{
        		this.source.close();
        	}
        };
    }
    
    static short[] readShorts( DataInputStream stream ) throws IOException 
    {
        return readShortsCount( stream, -1 );
    }

    /**
     * count -1 reads until end of stream; otherwise up to count shorts are read. The buffer starts
     * at 4 and doubles, so 5 shorts grow it to 8, and the result is trimmed to the number read. An
     * EOFException just ends reading.
     */
    static short[] readShortsCount( DataInputStream stream, int count ) throws IOException 
    {
        short[] array = new short[4], ret;
        int i = 0;
        
        try 
        {
            while (count != 0) 
            {
                short s = stream.readShort();
                if (i == array.length) 
                {
                    ret = new short[array.length << 1];
                    System.arraycopy(array, 0, ret, 0, array.length);
                    array = ret;
                }
                array[i++] = s;
                if ( count != -1 ) --count;
            }
        } 
        catch (EOFException eofe) { /* ignore */ }
        
        if (i != array.length)
        {
            ret = new short[i];
            System.arraycopy(array, 0, ret, 0, i);
            array = ret;
        }
        
        return array;
    }
    
    /**
     * Reads chars until '\0', growing the buffer by 16 each time, and the result excludes the
     * terminator. Reaching end of stream first throws EOFException to the caller.
     */
    static char[] readChars( DataInputStream stream ) throws IOException 
    {
        char[] array = new char[16], ret;
        int i = 0;
        
        char s;
        do 
        {
            s = stream.readChar();
            if (i == array.length)
            {
                ret = new char[array.length + 16];
                System.arraycopy(array, 0, ret, 0, array.length);
                array = ret;
            }
            array[i++] = s;
        } while (s != '\0');
        
        if (i <= array.length)
        {
            ret = new char[i-1];
            System.arraycopy(array, 0, ret, 0, i - 1);
            array = ret;
        }
        
        return array;
    }    
}
