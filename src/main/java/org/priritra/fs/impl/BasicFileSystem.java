/*
 * Keeps file indices in a fixed-size array, one slot per index id, and sends archive reads and
 * writes to the index in the matching slot. register puts an index at its own id and replaces any
 * index already there. writeArchive takes the slot from the archive's index number, while
 * readArchive takes it as an argument. Both throw InvalidIndexException for an out-of-range or
 * empty slot, so register must come first.
 */
package org.priritra.fs.impl;

import java.io.IOException;

import org.priritra.fs.FileArchive;
import org.priritra.fs.FileIndex;
import org.priritra.fs.FileSystem;
import org.priritra.fs.exception.InvalidIndexException;

public class BasicFileSystem implements FileSystem {

	/**
	 * With this default size, ids 0 through 254 are accepted.
	 */
	private static final int DEFAULTMAX = 255;

	private final FileIndex[] indices;

	@Override
	public void register(FileIndex index) {
		if (index.getIndexId() < 0 || index.getIndexId() >= indices.length) {
			throw new InvalidIndexException("Unsupported index " + index);
		}
		this.indices[index.getIndexId()] = index;
	}


	@Override
	public FileIndex getIndex(int index) {
		if (index < 0 || index >= indices.length) {
			throw new InvalidIndexException(
					"No such index in file system " + index);
		}
		// An empty slot returns null here instead of throwing.
		return indices[index];
	}

	@Override
	public void writeArchive(FileArchive archive) throws IOException {
		if (archive.getIndex() < 0 || archive.getIndex() >= indices.length || indices[archive.getIndex()] == null) {
			throw new InvalidIndexException("No such index in file system "
					+ archive);
		}
		indices[archive.getIndex()].write(archive);
	}

	@Override
	public void readArchive(FileArchive archive, int index, int file) throws IOException {
		// Only the index number is checked here; the file number goes to the index unchanged.
		if (index < 0 || index >= indices.length || indices[index] == null) {
			throw new InvalidIndexException(
					"No such index in file system " + archive.getIndex());
		}
		indices[index].read(archive, file);
	}

	public BasicFileSystem() {
		this(DEFAULTMAX);
	}

	public BasicFileSystem(int size) {
		indices = new FileIndex[size];
	}
}
