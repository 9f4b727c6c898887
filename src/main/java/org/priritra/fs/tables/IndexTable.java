/*
 * Reads an index table header from a container's unpacked bytes: a protocol byte from 5 to
 * LATEST_PROTOCOL, an int skipped above protocol 5, a flags byte and an unsigned 16-bit entry
 * count. The constructor parses once and the getters return the stored values.
 */
package org.priritra.fs.tables;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.priritra.fs.archives.FileContainer;

public final class IndexTable {

	public static int LATEST_PROTOCOL = 7;

    // Table header properties

	private int protocol;
    private int amountEntries;

    private void initialize(byte[] src) {
        ByteBuffer buffer = ByteBuffer.wrap(src);

        protocol = buffer.get();
        if (protocol < 5 || protocol > LATEST_PROTOCOL) {
            throw new RuntimeException("Unknown JS5 protocol version : " + protocol);
        }
        if (protocol > 5) {
            // Protocols above 5 carry an extra int that is skipped
            buffer.getInt();
        }
        int flags = buffer.get();
        boolean isNamed = (flags & 1) != 0;
        boolean isHashed = (flags & 2) != 0;

        // Get entries

        amountEntries = buffer.getShort() & 0xffff;

    }
    
    public int getProtocol() {
    	return protocol;
    }

	public int getAmountEntries() {
		return amountEntries;
	}
	
	//Constructors
	
	public IndexTable(FileContainer fileSource) throws IOException {
		 initialize(fileSource.unpack());
	}

}
