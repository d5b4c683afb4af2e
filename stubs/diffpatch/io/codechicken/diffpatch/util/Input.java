// Replacement for DiffPatch's Input: only what cibot calls.
package io.codechicken.diffpatch.util;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public interface Input {

    record MultiInput(ArchiveFormat format, byte[] bytes) implements Input {

        public static MultiInput archive(ArchiveFormat format, byte[] bytes) {
            return new MultiInput(format, bytes);
        }

        public ArchiveReader open() throws IOException {
            return format.createReader(new ByteArrayInputStream(bytes));
        }
    }
}
