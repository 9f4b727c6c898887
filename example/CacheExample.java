import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.priritra.fs.FileIndex;
import org.priritra.fs.archives.FileContainer;
import org.priritra.fs.impl.BasicFileSystem;

/**
 * Example: opens or creates the cache in a folder, writes each word given after the folder as a new
 * GZIP file of index 0, then prints every file of that index.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java CacheExample.java <folder> [word ...]");
            System.exit(1);
        }
        File folder = new File(args[0]);
        folder.mkdirs();
        try (RandomAccessFile dat = new RandomAccessFile(new File(folder, "main_file_cache.dat"), "rw");
             RandomAccessFile idx = new RandomAccessFile(new File(folder, "main_file_cache.idx0"), "rw")) {
            BasicFileSystem fs = new BasicFileSystem();
            fs.register(new FileIndex(0, idx, dat));
            FileIndex index = fs.getIndex(0);
            for (int i = 1; i < args.length; i++) {
                // A new file needs an entry in the idx file: reading that empty entry gives an
                // archive that carries the index and file ids.
                int id = (int) index.getAmountFiles();
                idx.setLength((id + 1) * 6L);
                FileContainer container = new FileContainer();
                fs.readArchive(container, 0, id);
                container.setCompression(FileContainer.GZIP);
                container.pack(args[i].getBytes(StandardCharsets.UTF_8));
                fs.writeArchive(container);
            }
            for (int id = 0; id < index.getAmountFiles(); id++) {
                FileContainer container = new FileContainer();
                fs.readArchive(container, 0, id);
                System.out.println(container + ": " + new String(container.unpack(), StandardCharsets.UTF_8));
            }
        }
    }

}
