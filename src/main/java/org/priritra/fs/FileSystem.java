package org.priritra.fs;

import java.io.IOException;

/**
 * Represents a file's system manager. Also known as 'cache' for RuneScape related platforms.
 * <p>
 * The file system can hold any amount of indexes, but has to have some {@link org.priritra.fs.FileIndex indexes} to
 * maintain its stability of data. The {@link org.priritra.fs.FileIndex} class provides the required access to both
 * reading and writing to the file system.
 * </p>
 */
public interface FileSystem {

    /**
     * Registers the {@link org.priritra.fs.FileIndex} inside the file system.
     *
     * @param index The index to be registered in-file.
     */
    void register(FileIndex index);

    /**
     * Retrieves the {@code FileIndex} from the underlying path. If a path doesn't have a {@code FileIndex} the result will be null.
     *
     * @param indexid The id of the index.
     * @return The result.
     */
    FileIndex getIndex(int indexid);

    /**
     * Retrieves an {@link org.priritra.fs.FileArchive} from a specified id inside an {@code FileIndex}.
     * Depending on the type of archive it would have extra validations compared to regular files.
     *
     * @param file       The archive's data output.
     * @param identifier The {@code FileIndex} identification number used to find this {@code FileArchive}.
     * @param id         The {@code FileArchive} identification number.
     * @throws IOException If the {@code FileArchive} is not available.
     */
    void readArchive(FileArchive file, int identifier, int id) throws IOException;

    /**
     * Writes the file archive's contents inside the cache's file system.
     * <p>
     * If the file already exists inside the {@code FileSystem}, data loss is inevitable and would be overwritten.
     * </p>
     *
     * @param archive
     * @throws IOException If an I/O error may or may not occur.
     */
    void writeArchive(FileArchive archive) throws IOException;

}
