package org.priritra.fs.archives;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.priritra.fs.FileArchive;
import org.priritra.fs.Packable;
import org.priritra.fs.exception.InvalidArchiveException;
import org.priritra.util.CompressionUtils;

/**
 * Represents a generic container implementation compatible with the RuneScape cache system, extends the {@link FileArchive}
 * class.
 * <p>
 * The data given to be packed from this instance can be compressed, therefore creating a possibility fo failure.
 * To avoid data lost and corruption, check for unpacking exceptions at runtime ({@link IOException}).
 * </p>
 */
public final class FileContainer extends FileArchive implements Packable {

    /**
     * The container is not compressed.
     */
    public static final int NONE = 0;

    /**
     * The container is compressed using the bzip2.
     */
    public static final int BZIP2 = 1;

    /**
     * The container is compressed using the gzip.
     */
    public static final int GZIP = 2;

    /**
     * The compression type.
     */
    private int compression = NONE;

    /**
     * The decryption keys.
     */
    private int[] keys = null;

    /**
     * Whether the archive is in an encrypted state.
     * <strong>The user of this object can decide if the data needs to be encrypted on packing.</strong>
     */
    private boolean encrypted;

    /**
     * Converts the Packable data into a {@code FileArchive}.
     *
     * @param src The source data.
     * @throws IOException If an I/O error may or may not occur.
     */
    public void pack(byte[] src) throws IOException {
        pack(src, 0, src.length);
    }

    /**
     * Converts the Packable data into a {@code FileArchive}.
     *
     * @param src The source data.
     * @throws IOException If an I/O error may or may not occur.
     */
    public void pack(byte[] src, int offset, int length) throws IOException {
        byte[] compressed = null;
        if (compression != NONE) {
            compressed = compression == GZIP ? CompressionUtils.gzip(src, offset, length) :
                    compression == BZIP2 ? CompressionUtils.bzip2(src, offset, length) : null;
        } else {
            compressed = new byte[length];
            System.arraycopy(src, offset, compressed, 0, length);
        }
        // The header is a type byte plus a 4-byte compressed length, and compressed types add a
        // 4-byte uncompressed length, giving 5 or 9 bytes. For example, 100 GZIP bytes give a
        // 109-byte container.
        ByteBuffer container = ByteBuffer.allocate(compressed.length + (compression == NONE ? 5 : 9));
        container.put((byte) compression);
        container.putInt(compressed.length);
        // Only compressed containers carry this second length; unpack checks it against the
        // decompressed size.
        if (compression != NONE)
            container.putInt(length);
        container.put(compressed);
        // Encryption starts at byte 5, leaving the type and compressed length readable. Only whole
        // 8-byte blocks are enciphered: a 20-byte container has (20 - 5) / 8 = 1 block, and its
        // last 7 bytes stay plain.
        if (encrypted && keys != null)
            encipherXTEA(container, 5, container.capacity(), keys);
        setArray(container.array());
    }

    /**
     * Pulls out the data inside the instance of this object. The data must be correctly packed as it needs to follow cache protocol.
     *
     * @return The returned array from the  container.
     * @throws IOException If an I/O error may or may not occur.
     */
    public byte[] unpack() throws IOException {
        byte[] contents = null;
        ByteBuffer container = ByteBuffer.wrap(getArray().clone());
        // This deciphers the same range as pack, and it must run before the header is parsed
        // because byte 5 onward is enciphered. It works on a copy, so the stored array stays
        // enciphered and unpack can run again.
        if (encrypted && keys != null)
            decipherXTEA(container, 5, container.capacity(), keys);
        int type = container.get() & 0xff;
        // Only NONE, BZIP2 and GZIP are accepted.
        if (type < NONE || type > GZIP)
            throw new InvalidArchiveException("Invalid compression type " + type);
        int csize = container.getInt();
        if (type == NONE) {
            contents = new byte[csize];
            container.get(contents, 0, csize);
        } else {
            int usize = container.getInt();
            // Compressed data starts at byte 9, after the type byte and both lengths.
            contents = type == GZIP ? CompressionUtils.uGzip(container.array(), 9, csize) : CompressionUtils.uBzip2(container.array(), 9, csize);
            // A size other than the recorded uncompressed length means bad data or wrong keys.
            if (contents.length != usize)
                throw new IOException("Invalid decompression");
        }
        // The type is recorded only after a successful unpack, so a later pack uses the same
        // compression.
        compression = type;
        return contents;
    }

    /**
     * Assigns the compression type.
     *
     * @param compression The compression type.
     */
    public void setCompression(int compression) {
        // Accepts 0 to 2 only.
        if (compression < NONE || compression > GZIP)
            throw new RuntimeException("Invalid compression type " + compression);
        this.compression = compression;
    }

    /**
     * Gets the current compression type.
     *
     * @return The compression type.
     */
    public int getCompression() {
        return compression;
    }

    /**
     * Assigns encryption keys to decipher the {@code FileContainer}.
     *
     * @param keys The RuneScape generic encryption keys.
     */
    public void setKeys(int[] keys) {
        this.keys = keys;
    }

    /**
     * Gets the current encryption keys being used to decipher the block.
     *
     * @return the encryption keys.
     */
    public int[] getKeys() {
        return keys;
    }

    /**
     * Declares whether the archive is to be encrypted in the moment of packing.
     *
     * @param encrypted {@code True}, to encrypted during the packing; {@code False}, otherwise.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Whether the data is currently encrypted.
     *
     * @return {@code True}, if the data is encrypted at it's current state.
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Encrypts the block of data with the XTEA algorithm.
     *
     * @param b      The buffer of data to be encrypted.
     * @param offset The offset.
     * @param length The length of the buffer.
     * @param keys   The keys used to encrypt the file. Also can be used to decrypt it.
     */
    private static void encipherXTEA(ByteBuffer b, int offset, int length, int[] keys) {
        int position = b.position();
        b.position(offset);
        // Counts only whole 8-byte blocks; any remainder is left unchanged.
        int blocks = ((length - offset) / 8);
        for (int pos = 0; pos < blocks; pos++) {
            int v0 = b.getInt();
            int sum = 0;
            // Runs XTEA with 32 cycles and delta 0x9e3779b9. keys needs at least four entries,
            // since it is indexed by two bits of sum.
            int delta = 0x9e3779b9;
            int v1 = b.getInt();
            int cycles = 32;
            while (cycles-- > 0) {
                v0 += (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[3 & sum];
                sum += delta;
                v1 += (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[3 & sum >>> 11];
            }
            // Steps back over the two ints just read so the block is overwritten in place.
            b.position(b.position() - 8);
            b.putInt(v0);
            b.putInt(v1);
        }
        // Restores the caller's buffer position.
        b.position(position);
    }

    /**
     * Decrypts the block, and places the results inside a byte buffer.
     *
     * @param b      The data to be decrypted.
     * @param offset The offset.
     * @param length The length of the buffer.
     * @param keys   The encryption keys.
     */
    private static void decipherXTEA(ByteBuffer b, int offset, int length, int[] keys) {
        int position = b.position();
        b.position(offset);
        int blocks = ((length - offset) / 8);
        for (int pos = 0; pos < blocks; pos++) {
            int v0 = b.getInt();
            // The starting sum is delta * 32 wrapped to 32 bits, so the rounds run in reverse of
            // encipherXTEA.
            int sum = -957401312;
            int delta = 0x9e3779b9;
            int v1 = b.getInt();
            int cycles = 32;
            while (cycles-- > 0) {
                v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[3 & sum >>> 11];
                sum -= delta;
                v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[3 & sum];
            }
            b.position(b.position() - 8);
            b.putInt(v0);
            b.putInt(v1);
        }
        b.position(position);
    }

}
