/*
 * Runs the file system against a real cache in a temporary folder: one dat file shared by two idx
 * files that are registered as indices 0 and 1. put writes a file the way outside callers must: it
 * grows the idx file so the entry exists, reads the empty entry to get a container tagged with the
 * index and file, packs data into it and writes it. check reads the file back and compares it with
 * the same data. The tests cover several indices, ids written out of order, rewrites that grow and
 * shrink, chains broken by hand, and refusals.
 */
package org.priritra.fs.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.priritra.fs.FileIndex;
import org.priritra.fs.archives.FileContainer;
import org.priritra.fs.exception.InvalidArchiveException;
import org.priritra.fs.exception.InvalidIndexException;

class BasicFileSystemTest {

    @TempDir
    Path dir;

    private RandomAccessFile dat;
    private final RandomAccessFile[] idx = new RandomAccessFile[2];
    private final BasicFileSystem fs = new BasicFileSystem();

    @BeforeEach
    void open() throws IOException {
        dat = new RandomAccessFile(dir.resolve("main_file_cache.dat").toFile(), "rw");
        for (int i = 0; i < idx.length; i++) {
            idx[i] = new RandomAccessFile(dir.resolve("main_file_cache.idx" + i).toFile(), "rw");
            fs.register(new FileIndex(i, idx[i], dat));
        }
    }

    @AfterEach
    void close() throws IOException {
        dat.close();
        for (RandomAccessFile file : idx)
            file.close();
    }

    /**
     * The bytes depend on index, file and position, so blocks that belong to another file fail the
     * comparison; for example, index 1, file 0, byte 2 is 2 * 7 + 0 + 1 = 15.
     */
    private static byte[] data(int index, int file, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 7 + file * 31 + index);
        return data;
    }

    /** Writes a file as a caller outside the package does: through the entry read from the idx file. */
    private void put(int index, int file, int size) throws IOException {
        // Each entry takes 6 bytes, so file 5 needs 36 bytes; max keeps a longer idx file from
        // being cut when a lower id is written after a higher one.
        idx[index].setLength(Math.max(idx[index].length(), (file + 1) * 6L));
        FileContainer container = new FileContainer();
        fs.readArchive(container, index, file);
        container.pack(data(index, file, size));
        fs.writeArchive(container);
    }

    private void check(int index, int file, int size) throws IOException {
        FileContainer container = new FileContainer();
        fs.readArchive(container, index, file);
        // readArchive tags the container with its index and file, and toString shows them.
        assertEquals("Index " + index + ", File " + file, container.toString());
        assertArrayEquals(data(index, file, size), container.unpack());
    }

    @Test
    void writesAndReadsFilesOfTwoIndices() throws IOException {
        put(0, 0, 100);
        // 1200 bytes do not fit in one 520-byte block of the dat file, so this file takes a chain
        // of blocks.
        put(0, 1, 1200);
        put(1, 0, 600);
        put(0, 2, 600);
        check(0, 0, 100);
        check(0, 1, 1200);
        check(0, 2, 600);
        check(1, 0, 600);
        // The file count follows the length of each idx file: three 6-byte entries for index 0 and
        // one for index 1.
        assertEquals(3, fs.getIndex(0).getAmountFiles());
        assertEquals(1, fs.getIndex(1).getAmountFiles());
    }

    @Test
    void writesIdsOutOfOrder() throws IOException {
        // Writing 5 before 3 leaves entries 2 and 4 empty in between.
        int[] ids = { 1, 0, 5, 3 }, sizes = { 1200, 100, 700, 600 };
        for (int i = 0; i < ids.length; i++)
            put(0, ids[i], sizes[i]);
        for (int i = 0; i < ids.length; i++)
            check(0, ids[i], sizes[i]);
    }

    @Test
    void rewritesFilesThatGrowAndShrink() throws IOException {
        put(0, 0, 100);
        put(0, 1, 1200);
        // File 0 grows to 1500 bytes while file 1's blocks already follow its first block; file 1
        // then shrinks and grows again.
        put(0, 0, 1500);
        put(0, 1, 100);
        put(0, 2, 600);
        put(0, 1, 1100);
        check(0, 0, 1500);
        check(0, 1, 1100);
        check(0, 2, 600);
    }

    @Test
    void rewritesAStaleChainAroundBlocksOfOtherFiles() throws IOException {
        put(0, 0, 100);
        put(0, 1, 1200);
        put(0, 2, 100);
        FileContainer one = new FileContainer(), two = new FileContainer();
        fs.readArchive(one, 0, 1);
        fs.readArchive(two, 0, 2);
        // File 1's first block now leads to file 0's block, and file 2's entry names that block.
        byte[] block = new byte[3];
        // The second half of each 6-byte entry holds the file's first block, so offsets 3, 9 and
        // 15 are the block fields of files 0, 1 and 2.
        idx[0].seek(3);
        idx[0].readFully(block);
        idx[0].seek(9);
        // The block number times 520 gives the block's place in the dat file; byte 4 of its header
        // is where the next block is named.
        dat.seek((idx[0].readUnsignedByte() << 16 | idx[0].readUnsignedShort()) * 520L + 4);
        dat.write(block);
        idx[0].seek(15);
        idx[0].write(block);
        one.pack(data(0, 1, 1200));
        fs.writeArchive(one);
        two.pack(data(0, 2, 100));
        fs.writeArchive(two);
        // File 0 must come back whole, so neither rewrite may have written over its block.
        check(0, 0, 100);
        check(0, 1, 1200);
        check(0, 2, 100);
    }

    @Test
    void refusesBadIndicesAndEntries() throws IOException {
        FileContainer archive = new FileContainer();
        // The default system refuses index 255 and a negative index, while index 7 is in range but
        // unregistered and gives null.
        assertThrows(InvalidIndexException.class, () -> fs.register(new FileIndex(255, idx[0], dat)));
        assertThrows(InvalidIndexException.class, () -> fs.getIndex(-1));
        assertThrows(InvalidIndexException.class, () -> fs.readArchive(archive, 255, 0));
        assertNull(fs.getIndex(7));
        BasicFileSystem large = new BasicFileSystem(256);
        large.register(new FileIndex(255, idx[1], dat));
        // One empty entry lets index 255 be read through the larger system; writing the result
        // through the default one is then refused.
        idx[1].setLength(6);
        large.readArchive(archive, 255, 0);
        assertThrows(InvalidIndexException.class, () -> fs.writeArchive(archive));

        put(0, 0, 10);
        put(1, 0, 10);
        fs.readArchive(archive, 1, 0);
        // A container tagged with index 1 cannot be written through index 0.
        assertThrows(RuntimeException.class, () -> fs.getIndex(0).write(archive));
        // The array is kept so the last check can show that failed reads leave the container as it
        // was.
        byte[] read = archive.getArray();
        // Index 1 has only entry 0 here, so file 1 has no entry.
        assertThrows(InvalidArchiveException.class, () -> fs.readArchive(archive, 1, 1));
        idx[1].seek(0);
        byte[] entry = new byte[6];
        idx[1].readFully(entry);
        // The first readFully leaves the pointer at 6, so entry 0 is copied into entry 1, and file
        // 1 then points at file 0's blocks, which is still refused.
        idx[1].write(entry);
        assertThrows(InvalidArchiveException.class, () -> fs.readArchive(archive, 1, 1));
        assertEquals("Index 1, File 0", archive.toString());
        assertSame(read, archive.getArray());
    }

}
