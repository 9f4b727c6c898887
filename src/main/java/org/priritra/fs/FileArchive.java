package org.priritra.fs;

/**
 * Represents a file inside of a {@link FileIndex}. This file can be of any type (models, maps, etc.), but the data is identical.
 * @see FileSystem.
 * @see FileIndex.
 */
public class FileArchive {

    /**
     * The archive's index.
     */
    private int index = -1;

    /**
     * The archive's file.
     */
    private int file = -1;

    /**
     * The file contents.
     */
    private byte[] array = null;

    /**
     * Assigns the file's index.
     *
     * @param index The index of this archive.
     */
     void setIndex(int index) {
        // Package-private, so only classes in org.priritra.fs can set the location; FileIndex.read
        // sets it after a successful read.
        this.index = index;
    }

    /**
     * Gets the file's index.
     *
     * @return A number representing the file's index. If the archive is yet to be saved in a file system, the result is -1.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Assigns the file's id.
     *
     * @param file The id of this archive file.
     */
     void setFile(int file) {
        this.file = file;
    }

    /**
     * Gets the file's id.
     *
     * @return A number representing the file's id. If the archive is yet to be saved in a file system, the result is -1.
     */
    public int getFile() {
        return file;
    }

    /**
     * Sets the file's raw contents.
     *
     * @param array The file's raw contents.
     */
     protected final void setArray(byte[] array) {
        // Stores the caller's array itself without copying it, so later changes to that array show
        // through here.
        this.array = array;
    }

    /**
     * The file's raw contents.
     *
     * @return The result.
     */
    public final byte[] getArray() {
        return array;
    }

    @Override
    public String toString() {
        // Negative ids, including the initial -1, print as "null", so an archive that has not been
        // read from an index prints "Index null, File null".
        return "Index " + (getIndex() < 0 ? "null" : getIndex()) + ", File " + (getFile() < 0 ? "null" : getFile());
    }

}
