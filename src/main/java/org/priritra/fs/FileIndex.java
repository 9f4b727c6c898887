package org.priritra.fs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.priritra.fs.exception.InvalidArchiveException;
import org.priritra.util.BufferUtils;

/**
 * Represents a sub-index of a {@link FileSystem}. This index can or not hold one or multiple files (i.e. models, maps,
 * items, etc.).
 * <p>
 * This instance is compatible with the official cache system for RuneScape (i.e. {@link #read(FileArchive, int)}
 * and {@link #write(FileArchive)} use the {@code main_file_cache.dat} and {@code idx*} file formats).
 * </p>
 * The use for {@code FileArchive} is to transport a file's contents whether it is inside a {@code FileIndex} or not.
 *
 * @see FileSystem
 * @see FileArchive
 */
public final class FileIndex {

    /**
     * The block size for each size (can and should not be changed). The header is ignored.
     */
    private static final int DATABLOCKSIZE = 520;

    /**
     * The header size, once again this cannot be changed
     */
    private static final int HEADERSIZE = 8;

    /**
     * The index block size.
     */
    private static final int INDEXBLOCKSIZE = 6;

    /**
     * This {@code FileIndex}'s id.
     */
    private int indexid;

    /**
     * The transitional flag.
     */
    private boolean transflag;

    /**
     * The idx*.
     */
    private RandomAccessFile indexfile;

    /**
     * The main_file_cache.dat.
     */
    private RandomAccessFile datafile;

    /**
     * Retrieves the actual file based on it's identification number.
     * <p>
     * The {@code FileArchive} instance is <i>not</i> completely filled and needs to be unpacked from an
     * {@code FileContainer} if required.
     * </p>
     *
     * @param archive The file output.
     * @param id      The file's id.
     * @throws IOException If an I/O error may or may not occur.
     */
    public void read(FileArchive archive, int id) throws IOException {
        // The current data block number and the file size in bytes both come from the six-byte
        // index entry.
        int block = 0, size = 0;
        synchronized (indexfile) {
            // Each file has a six-byte entry at id * 6 in the idx file, holding a three-byte size
            // and then a three-byte first block. For example, id 10 starts at byte 60.
            indexfile.seek(id * INDEXBLOCKSIZE);
            FileChannel ic = indexfile.getChannel();
            ByteBuffer entry = ByteBuffer.allocate(INDEXBLOCKSIZE);
            // A channel read may return fewer bytes than asked, so this loops until all six bytes
            // are in. End of file means the id lies past the end of the index.
            for (int read = 0; read < INDEXBLOCKSIZE; ) {
                int tempRead = ic.read(entry);
                if (tempRead < 0)
                    throw new InvalidArchiveException("EOF " + archive);
                read += tempRead;
            }
            entry.flip();
            size = BufferUtils.getTri(entry);
            block = BufferUtils.getTri(entry);
        }
        byte[] contents = new byte[size];
        synchronized (datafile) {
            FileChannel dc = datafile.getChannel();
            ByteBuffer scrap = ByteBuffer.allocate(DATABLOCKSIZE);
            int written = 0, chunkid = 0;
            // Each 520-byte block holds an 8-byte header and up to 512 data bytes. A 1200-byte
            // file spans three chained blocks carrying 512, 512 and 176 bytes.
            while (written < size) {
                scrap.clear();
                datafile.seek(block * DATABLOCKSIZE);
                int tocopy = (size - written) > (DATABLOCKSIZE - HEADERSIZE) ? (DATABLOCKSIZE - HEADERSIZE) : size - written;
                // The buffer is sized to exactly the bytes needed, so reading the shorter last
                // block stops at its end.
                scrap = ByteBuffer.allocate(tocopy + HEADERSIZE);
                int read = 0;
                while (read < (tocopy + HEADERSIZE)) {
                    int tempRead = dc.read(scrap);
                    if (tempRead < 0)
                        throw new InvalidArchiveException("Exception while reading " + archive);
                    read += tempRead;
                }
                scrap.flip();
                // Header layout: file id (2 bytes), chunk number (2), next block (3), index byte
                // (1).
                int validfid = scrap.getShort() & 0xffff;
                int validcid = scrap.getShort() & 0xffff;
                // The next block number walks the chain.
                block = BufferUtils.getTri(scrap);
                int validiid = scrap.get() & 0xff;
                // The stored index byte may be indexid or indexid + 1. transflag records which
                // form was found, and write uses it for the header byte it writes.
                transflag = (validiid - 1 == indexid);
                boolean indexinvalid = transflag ? (validiid - 1 != indexid) : (validiid != indexid);
                // Every block must name this file, the expected chunk sequence and this index;
                // otherwise the read stops with InvalidArchiveException.
                if (indexinvalid || validcid != chunkid || validfid != id)
                    throw new InvalidArchiveException("Invalid check variable Index=" + (transflag ? (validiid - 1 == indexid) : validiid == indexid) + ", Chunk=" + (validcid == chunkid) + ", " +
                            "File=" + (validfid == id));
                scrap.get(contents, written, tocopy);
                written += tocopy;
                chunkid++;
            }
        }
        // The location and contents are assigned only after every block is read, so a failed read
        // leaves the archive unchanged.
        archive.setFile(id);
        archive.setIndex(indexid);
        archive.setArray(contents);
    }

    /**
     * Writes the file archive's contents inside the cache's file system.
     * <p>
     * In order to proceed with this operation, the file archive needs to be valid's (i.e. supported by the {@code FileSystem}.
     * An invalid archive would cause this function to throw a {@code RuntimeException}.
     * <p>
     * If the file already exists inside the {@code FileSystem}, data loss is inevitable and would be overwritten.
     * </p>
     *
     * @param archive
     * @throws IOException If an I/O error may or may not occur.
     */
    public void write(FileArchive archive) throws IOException {
        // The archive must already carry this index's id; a fresh archive still holding -1 is
        // rejected.
        if (archive.getIndex() != indexid)
            throw new RuntimeException("Invalid operation " + archive);
        byte[] toWrite = archive.getArray();
        boolean reallocateblocks = true;
        int nextblock = 0;
        synchronized (indexfile) {
            indexfile.seek(archive.getFile() * INDEXBLOCKSIZE);
            FileChannel ic = indexfile.getChannel();
            ByteBuffer entry = ByteBuffer.allocate(INDEXBLOCKSIZE);
            for (int read = 0; read < INDEXBLOCKSIZE; ) {
                int tempRead = ic.read(entry);
                // An entry past the end of the idx file means a new file, so no old blocks are
                // reused and data goes at the end of the data file.
                if (tempRead < 0) {
                    reallocateblocks = false;
                    break;
                } else
                    read += tempRead;
            }
            // An entry of size 0 (an idx file extended to hold it, or the gap below a higher id)
            // has no blocks to reuse either, so that file goes at the end as well.
            entry.rewind();
            if (BufferUtils.getTri(entry) == 0)
                reallocateblocks = false;
            // The first block comes from the existing entry (bytes 3 to 5); otherwise it is the
            // first block past the data file's end, with a partial block rounded up. For example,
            // a length of 1041 gives (1041 + 519) / 520 = 3.
            nextblock = reallocateblocks ? (BufferUtils.getTri(entry)) :
                    (int) ((datafile.length() + (DATABLOCKSIZE - 1L)) / DATABLOCKSIZE);
            // Block 0 is never handed out, as in the data loop below.
            if (!reallocateblocks && nextblock == 0)
                nextblock = 1;
            entry.rewind();
            // The entry is rewritten with the new size and first block before any data is written.
            BufferUtils.putTri(entry, toWrite.length);
            BufferUtils.putTri(entry, nextblock);
            entry.flip();
            indexfile.seek(archive.getFile() * INDEXBLOCKSIZE);
            ic.write(entry);
        }
        synchronized (datafile) {
            FileChannel dc = datafile.getChannel();
            ByteBuffer scrap = ByteBuffer.allocate(DATABLOCKSIZE);
            int written = 0, chunkid = 0, currentblock = 0;
            while (written < toWrite.length) {
                scrap.clear();
                int previousblock = currentblock;
                currentblock = nextblock;
                // While the old chain still matches, its blocks are reused; reading the current
                // block's header gives the next block of the old chain.
                if (reallocateblocks) {
                    datafile.seek(currentblock * DATABLOCKSIZE);
                    for (int read = 0; read < INDEXBLOCKSIZE; ) {
                        int tempRead = dc.read(scrap);
                        if (tempRead < 0) {
                            reallocateblocks = false;
                            break;
                        }
                        read += tempRead;
                    }
                    scrap.rewind();
                }
                // A header that names another file, chunk or index ends reuse, so this block is left
                // alone: this chunk and all later ones are appended at the end, and the pointer that
                // led here (the index entry for the first chunk, else the previous block's header)
                // is moved to it. A next pointer of 0 ends the old chain: this block is still
                // written here, and later blocks are appended at the end.
                if (reallocateblocks) {
                    int validfid = scrap.getShort() & 0xffff;
                    int validcid = scrap.getShort() & 0xffff;
                    nextblock = BufferUtils.getTri(scrap);
                    int validiid = scrap.get() & 0xff;
                    boolean indexinvalid = transflag ? (validiid - 1 != indexid) : (validiid != indexid);
                    if (indexinvalid || validcid != chunkid || validfid != archive.getFile()) {
                        currentblock = (int) ((datafile.length() + (DATABLOCKSIZE - 1L)) / DATABLOCKSIZE);
                        ByteBuffer pointer = ByteBuffer.allocate(3);
                        BufferUtils.putTri(pointer, currentblock);
                        pointer.flip();
                        if (chunkid == 0)
                            indexfile.getChannel().write(pointer, archive.getFile() * (long) INDEXBLOCKSIZE + 3);
                        else
                            dc.write(pointer, previousblock * (long) DATABLOCKSIZE + 4);
                        reallocateblocks = false;
                    } else if (nextblock == 0)
                        reallocateblocks = false;
                }
                if (!reallocateblocks) {
                    // Block 0 is never handed out, because a next pointer of 0 marks the last
                    // chunk. The block being written may itself be the end of the file, so the
                    // next block moves one further.
                    nextblock = (int) ((datafile.length() + (DATABLOCKSIZE - 1L)) / DATABLOCKSIZE);
                    if (nextblock <= 0)
                        nextblock = 1;
                    if (nextblock == currentblock)
                        nextblock++;
                }
                int tocopy = (toWrite.length - written) > (DATABLOCKSIZE - HEADERSIZE) ? (DATABLOCKSIZE - HEADERSIZE) : (toWrite.length - written);
                // The last chunk always gets a next pointer of 0.
                if ((toWrite.length - written) <= (DATABLOCKSIZE - HEADERSIZE))
                    nextblock = 0;
                datafile.seek(currentblock * DATABLOCKSIZE);
                // The header is written from the start of the buffer, over whatever was read into
                // it.
                scrap.rewind();
                scrap.putShort((short) archive.getFile());
                scrap.putShort((short) chunkid);
                BufferUtils.putTri(scrap, nextblock);
                scrap.put((byte) (transflag ? (indexid + 1) : indexid));
                scrap.put(toWrite, written, tocopy);
                scrap.flip();
                dc.write(scrap);
                written += tocopy;
                chunkid++;
            }
        }
    }

    /**
     * Gets the index's identification number.
     *
     * @return The ID.
     */
    public int getIndexId() {
        return indexid;
    }

    /**
     * Retrieves the amount of files inside the current index.
     *
     * @return File count.
     */
    public long getAmountFiles() throws IOException {
        return indexfile.length() / INDEXBLOCKSIZE;
    }

    @Override
    public String toString() {
        return "FileIndex " + getIndexId();
    }

    /**
     * Creates a new instance of <code>Index</code>.
     *
     * @param indexid The index id of this {@code FileIndex}.
     * @param fileidx The adequate {@code idx*} file of this {@code FileIndex}.
     * @param filedat The {@code main_file_cache.dat} file.
     */
    public FileIndex(int indexid, RandomAccessFile fileidx, RandomAccessFile filedat) {
        this.indexid = indexid;
        this.indexfile = fileidx;
        this.datafile = filedat;
    }

}
