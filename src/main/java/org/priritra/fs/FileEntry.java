package org.priritra.fs;

/**
 * Represents a file entry inside of an {@link FileArchive}. It can be used to represent a set of building blocks of maps, NPCs, Items, etc..
 * By default, it may or not have any uses, however it may be well implemented (or extended) by the framework's definition packages.
 * <p>
 * This interface requires definition for {@link #encode(org.priritra.fs.FileArchive)} and {@link #decode(org.priritra.fs.FileArchive)}.
 * These methods are used to pack and unpack information stored in the {@code FileEntry instance}.
 * </p>
 * The type {@code T} is an {@link org.priritra.fs.FileArchive} that is needed to be packed/unpacked.
 *
 * @param <T> The {@code FileArchive type}.
 */
public interface FileEntry<T extends FileArchive> {

    /**
     * Packs the current instance contents into a {@code FileArchive}.
     * <p>This depends on the implementation why these operations are at hand.</p>
     *
     * @param in The {@code FileArchive} input.
     */
    public void encode(T in);

    /**
     * Unpacks the current instance contents and returns a {@code FileArchive}.
     * <p>This depends on the implementation why these operations are at hand.</p>
     *
     * @param o The {@code FileArchive} output.
     */
    public void decode(T o);

}
