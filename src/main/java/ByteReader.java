/*
 * Static helpers that build integers from bytes, masking each with 0xFF so Java's signed bytes
 * leave no sign bits in higher positions.
 */
import java.io.IOException;
import java.io.InputStream;

final class ByteReader 
{
    static short readUnsignedByteAt( byte[] array, int startPos )
    {
        return (short)( array[startPos] & 0xFF );
    }
    static short readLeShortAt( byte[] array, int startPos )
    {
        // The short cast keeps the sign: bytes 0xFE, 0xFF give 0xFFFE, which is -2.
        return (short)( (array[startPos] & 0xFF) + ((array[startPos + 1] & 0xFF) << 8) );
    }
    
    static int readBeUnsignedShortAt( byte[] array, int startPos )
    {
        return (((array[startPos] & 0xFF) << 8) + (array[startPos + 1] & 0xFF)) & 0xFFFF;
    }
    
    static int readLeInt( InputStream stream )
    {
        try
        {
            return (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 24);
        }
        catch (IOException e)
        {
            return 0;
        }
    }

}
