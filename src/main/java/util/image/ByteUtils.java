/*
 * Combines length bytes into an int, taking them forward or backward depending on the endian flag.
 */
package util.image;

public final class ByteUtils
{
    public static int bytesToInt(byte[] bytes, int offset, int length, boolean isLittleEndian)
    {
        int step = 1;
        if (isLittleEndian)
        {
            offset += length - 1;
            step = -1;
        }
        int number = 0;
        while (length > 0)
        {
            // The mask stops sign extension. For example, bytes {0x01,0x02} give 258 big-endian
            // and 513 little-endian.
            number = number << 8 | 0xFF & bytes[offset];
            offset += step;
            length--;
        }
        return number;
    }
}
