// Replacement for DiffPatch's ArchiveFormat: only TAR, through commons-compress.
package io.codechicken.diffpatch.util.archiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public enum ArchiveFormat {
    TAR;

    public ArchiveWriter createWriter(OutputStream os) {
        return new ArchiveWriter(os);
    }

    public ArchiveReader createReader(InputStream is) throws IOException {
        return new ArchiveReader(is);
    }
}
