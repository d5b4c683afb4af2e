// Replacement for DiffPatch's Output: only what cibot calls.
package io.codechicken.diffpatch.util;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveWriter;

import java.io.OutputStream;

public interface Output {

    record MultiOutput(ArchiveFormat format, OutputStream stream) implements Output {

        public static MultiOutput archive(ArchiveFormat format, OutputStream stream) {
            return new MultiOutput(format, stream);
        }

        public ArchiveWriter open() {
            return format.createWriter(stream);
        }
    }
}
