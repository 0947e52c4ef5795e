/*
 * Static helpers for a little-endian binary layout: UTF-8 strings with int or short byte-count
 * prefixes, ints and longs read from or written to a FileChannel, integers packed into 1 to 4
 * bytes, and 16-byte UUIDs. Channel readers fill a fresh little-endian buffer through readFully
 * and read it at index 0, so the channel position moves past the value. The ByteBuffer helpers
 * write at the caller's buffer position and in its byte order.
 */
package nl.garririo.backplanepublic.common.utils;

import com.google.common.base.Charsets;
import com.google.common.primitives.UnsignedBytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class BinaryUtils {

    /**
     * Reads the int prefix in the buffer's own byte order, then that many bytes as UTF-8, which
     * undoes putString when both sides use the same order.
     */
    public static String readString(ByteBuffer buffer) {
        int length = buffer.getInt();
        byte[] strBytes = new byte[length];
        buffer.get(strBytes);
        return new String(strBytes, Charsets.UTF_8);
    }

    /**
     * The buffer is rewound to 0 so all four bytes are ready to read or write; 1 becomes 01 00 00
     * 00.
     */
    public static ByteBuffer toByteBuffer(int input) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(input);
        buffer.position(0);
        return buffer;
    }

    /**
     * Reads until the buffer is filled to its limit or the channel reports end of stream. If the
     * stream ends first, the buffer is left partly filled and no error is raised.
     */
    public static void readFully(FileChannel fileChannel, ByteBuffer buffer) throws IOException {
        int count = fileChannel.read(buffer);
        while (count != -1 && buffer.hasRemaining()) {
            count = fileChannel.read(buffer);
        }
    }

    public static void writeFully(FileChannel fileChannel, ByteBuffer buffer) throws IOException {
        int count = fileChannel.write(buffer);
        while (count != -1 && buffer.hasRemaining()) {
            count = fileChannel.write(buffer);
        }
    }

    /**
     * Writes the value as 4 little-endian bytes at the channel's current position.
     */
    public static void writeInt(FileChannel fileChannel, int value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        buffer.position(0);
        int count = fileChannel.write(buffer);
        while (count != -1 && buffer.position() != buffer.capacity()) {
            fileChannel.write(buffer);
        }
    }

    /**
     * If the channel ends before 4 bytes arrive, the unread bytes stay zero in the new buffer and
     * the result is built from the partial data.
     */
    public static int readInt(FileChannel fc) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        BinaryUtils.readFully(fc, buffer);
        return buffer.getInt(0);
    }

    /**
     * Gives the same result as readInt(FileChannel).
     */
    public static int getInt(FileChannel fc) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        BinaryUtils.readFully(fc, buffer);
        return buffer.getInt(0);
    }

    /**
     * Seeks first, so the channel is left just after the 4 bytes read.
     */
    public static int readInt(FileChannel fc, int position) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        fc.position(position);
        BinaryUtils.readFully(fc, buffer);
        return buffer.getInt(0);
    }

    /**
     * Returns the bytes written, the UTF-8 length plus the 4-byte prefix: "héllo" has 6 UTF-8
     * bytes and gives 10.
     */
    public static int putString(ByteBuffer buffer, String string) {
        byte[] stringBytes = string.getBytes(Charsets.UTF_8);
        buffer.putInt(stringBytes.length);
        buffer.put(stringBytes);
        return stringBytes.length + Integer.BYTES;
    }

    /**
     * The byte count is cast to short, so only counts up to 32767 are stored unchanged.
     */
    public static int putStringShort(ByteBuffer buffer, String string) {
        byte[] stringBytes = string.getBytes(Charsets.UTF_8);
        buffer.putShort((short)stringBytes.length);
        buffer.put(stringBytes);
        return stringBytes.length + Short.BYTES;
    }

    public static int putStringWithoutSize(ByteBuffer buffer, String string) {
        byte[] stringBytes = string.getBytes(Charsets.UTF_8);
        buffer.put(stringBytes);
        return stringBytes.length;
    }

    /**
     * Moves the buffer to pos before writing, so the buffer is left just past the string.
     */
    public static int putStringWithoutSize(int pos, ByteBuffer buffer, String string) {
        byte[] stringBytes = string.getBytes(Charsets.UTF_8);
        buffer.position(pos);
        buffer.put(stringBytes);
        return stringBytes.length;
    }

    /**
     * Seeks first, so the channel is left just after the 8 bytes read.
     */
    public static long getLong(FileChannel fc, long position) throws IOException {
        fc.position(position);
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        BinaryUtils.readFully(fc, buffer);
        return buffer.getLong(0);
    }

    public static long getLong(FileChannel fc) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        BinaryUtils.readFully(fc, buffer);
        return buffer.getLong(0);
    }

    /**
     * Writes the lowest `bytes` bytes of val, least significant first: 0x012345 with bytes 3 puts
     * 45 23 01. The 0xFF mask keeps each value in 0..255, so checkedCast never throws.
     */
    public static void writeXBytes(ByteBuffer buffer, int val, byte bytes) {
        for (byte i = 0; i < bytes; i++) {
            buffer.put(UnsignedBytes.checkedCast((val >> i * 8) & 0x000000FF));
        }
    }

    /**
     * Same packing as the ByteBuffer variant, into the array starting at offset.
     */
    public static void writeXBytes(byte[] buffer, int offset, int val, byte bytes) {
        for (byte i = 0; i < bytes; i++) {
            buffer[offset + i] = UnsignedBytes.checkedCast((val >> i * 8) & 0x000000FF);
        }
    }

    /**
     * Reads from b's current position, so b needs position 0 and limit equal to capacity, or get
     * throws BufferUnderflowException. Afterwards b's position is at its end. The copy is direct
     * and little-endian whatever b's order.
     */
    public static ByteBuffer copyDirectBuffer(ByteBuffer b) {
        //Create a new byte buffer
        ByteBuffer b2 = ByteBuffer.allocateDirect(b.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // create an array of the same size as the original buffer
        byte[] dst = new byte[b.capacity()];
        // copy from the original buffer into the array
        b.get(dst);
        // copy the array into the new buffer
        b2.put(dst);
        // Rewinds so the copy can be read from its start.
        b2.position(0);
        return b2;
    }

    /**
     * Writes 16 bytes, most significant half first, in the buffer's byte order.
     */
    public static void putUuid(UUID uuid, ByteBuffer buffer) {
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
    }

    public static UUID getUuid(ByteBuffer bb) {
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant half, which matches putUuid.
        return new UUID(bb.getLong(), bb.getLong());
    }
}
