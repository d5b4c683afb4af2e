/*
 * Holds an archive's bytes with its format, and can reopen it for reading any number of times. Its
 * hash depends only on entry names, order and contents.
 */
package net.elrotro.cibot.util;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public record Archive(byte[] bytes, ArchiveFormat format) {

    // Hashes the entries, not the raw bytes which hold times, so that equal files give equal hashes.
    public String hashFiles() throws IOException {
        Hasher hasher = Hashing.sha256().newHasher();
        try (ArchiveReader reader = open()) {
            for (String entry : reader.getEntries()) {
                byte[] contents = reader.getBytes(entry);
                // Framing each entry as name, zero byte, length and contents keeps boundaries
                // fixed: name "ab" with contents "c" hashes differently from name "a" with
                // contents "bc".
                hasher.putString(entry, StandardCharsets.UTF_8).putByte((byte) 0).putInt(contents.length).putBytes(contents);
            }
        }
        // Lowercase hex of the SHA-256 digest.
        return hasher.hash().toString();
    }

    /**
     * Each call reads from a fresh stream over the same bytes, and the caller must close the
     * reader.
     */
    public ArchiveReader open() throws IOException {
        return format.createReader(new ByteArrayInputStream(bytes));
    }
}
