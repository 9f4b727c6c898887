package org.priritra.fs.archives;

import java.io.IOException;

import org.priritra.fs.FileArchive;
import org.priritra.fs.Packable;
import org.priritra.util.CompressionUtils;

/**
 * Represents a {@link FileArchive} that is required to be in it's compressed form to exist. This implementation class is mostly used
 * for {@link FileSystem} maintenance files (as Indexing may use the GZIP format), for example: config files, sprite data files,etc.
 */
public final class GZIPArchive extends FileArchive implements Packable {

    /**
     * Converts the Packable data into a {@code FileArchive}.
     *
     * @param src The source data.
     * @throws IOException If an I/O error may or may not occur.
     */
    public void pack(byte[] src) throws IOException {
        // Packs the whole array.
        pack(src, 0, src.length);
    }

    /**
     * Converts the Packable data into a {@code FileArchive}.
     *
     * @param src The source data.
     * @throws IOException If an I/O error may or may not occur.
     */
    public void pack(byte[] src, int offset, int length) throws IOException {
        // The stored array is plain GZIP output with no type or length header, unlike
        // FileContainer.
        setArray(CompressionUtils.gzip(src, offset, length));
    }

    /**
     * Pulls out the data inside the instance of this object. The data must be correctly packed as it needs to follow cache protocol.
     *
     * @return The returned array from the  container.
     * @throws IOException If an I/O error may or may not occur.
     */
    @Override
    public byte[] unpack() throws IOException {
        byte[] b = getArray();
        // Decompresses the entire stored array from offset 0. The stored array is returned to its
        // compressed form only by pack.
        return CompressionUtils.uGzip(b, 0, b.length);
    }

}
