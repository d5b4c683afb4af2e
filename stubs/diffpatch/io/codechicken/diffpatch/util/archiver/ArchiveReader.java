// Replacement for DiffPatch's ArchiveReader: reads a whole TAR archive through commons-compress.
package io.codechicken.diffpatch.util.archiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class ArchiveReader implements Closeable {

    // Entry name to contents, in archive order.
    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    public ArchiveReader(InputStream is) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(is)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                entries.put(entry.getName(), tar.readAllBytes());
            }
        }
    }

    public Set<String> getEntries() {
        return entries.keySet();
    }

    public byte[] getBytes(String entry) {
        return entries.get(entry);
    }

    public List<String> readLines(String entry) {
        return new String(entries.get(entry), StandardCharsets.UTF_8).lines().toList();
    }

    @Override
    public void close() {
    }
}
