// Replacement for DiffPatch's ArchiveWriter: writes a TAR archive through commons-compress.
package io.codechicken.diffpatch.util.archiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class ArchiveWriter implements Closeable {

    private final TarArchiveOutputStream tar;

    public ArchiveWriter(OutputStream os) {
        tar = new TarArchiveOutputStream(os);
        // Paths longer than 100 characters.
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
    }

    public void writeEntry(String name, byte[] bytes) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    @Override
    public void close() throws IOException {
        tar.close();
    }
}
