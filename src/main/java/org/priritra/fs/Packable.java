package org.priritra.fs;

import java.io.IOException;

/**
 * Declares methods for packing and unpacking any byte array in any given {@code FileArchive} instance.
 * <p>
 * The complexity of the {@code Packable} constants usually depends from the accompanying format to store the contents in.
 * </p>
 * Another method of storage of the {@code Packable} instance contents is by using a {@code Buffer}. These are loaded by
 * using the {@code Buffer} contents rather than using a {@code byte[]} array.
 *
 * @see org.priritra.fs.FileSystem
 * @see org.priritra.fs.FileIndex
 * @see org.priritra.fs.FileArchive
 */
public interface Packable {

    /**
     * Converts the Packable data into a {@code FileArchive}.
     *
     * @param src The source data.
     * @throws IOException If an I/O error may or may not occur.
     */
    void pack(byte[] src, int offset, int length) throws IOException;

    /**
     * Pulls out the data inside the instance of this object. The data must be correctly packed as it needs to follow cache protocol.
     *
     * @return The returned array from the  container.
     * @throws IOException If an I/O error may or may not occur.
     */
    byte[] unpack() throws IOException;

}
