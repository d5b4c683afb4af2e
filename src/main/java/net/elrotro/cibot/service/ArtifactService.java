/*
 * Stores uploaded results and turns stored files back into archives. An upload finds the variant
 * with the request's notation and commit, or makes a new one, then replaces its case and file maps
 * with the request's and saves it, so the latest upload for a pair wins. Export writes the
 * variant's files that pass the caller's predicate into an in-memory archive of the given format.
 */
package net.elrotro.cibot.service;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.data.UploadRequest;
import net.elrotro.cibot.entity.ArtifactVariant;
import net.elrotro.cibot.repo.ArtifactVariantRepo;
import net.elrotro.cibot.util.Archive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ArtifactService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ArtifactVariantRepo variantRepo;

    public ArtifactService(ArtifactVariantRepo variantRepo) {
        this.variantRepo = variantRepo;
    }

    public ResponseEntity<ApiResponse> upload(UploadRequest request) {
        LOGGER.info("Handling upload of {} for {}", request.notation(), request.commit());
        // A second upload for the same notation and commit replaces the first.
        ArtifactVariant variant = variantRepo.findByNotationAndCommit(request.notation(), request.commit());
        // Null means no variant exists for this notation and commit yet.
        if (variant == null) {
            variant = new ArtifactVariant(request.notation(), request.commit());
        }
        variant.setCases(request.cases());
        variant.setFiles(request.files());
        variantRepo.save(variant);
        // Cases and files must be non-null, since their sizes go into the message; for example 4
        // cases and 2 files of com.example:lib:1.0 give "Uploaded 4 cases and 2 files for
        // com.example:lib:1.0".
        return ApiResponse.ok("Uploaded " + request.cases().size() + " cases and " + request.files().size() + " files for " + request.notation());
    }

    // An archive of the variant's files whose paths pass the filter, in path order.
    public Archive exportVariant(ArtifactVariant variant, ArchiveFormat format, Predicate<String> filter) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The writer is closed before the bytes are taken, so the archive is complete when copied
        // out.
        try (ArchiveWriter writer = format.createWriter(bos)) {
            // Sorting by path means equal file maps always produce entries in the same order,
            // whatever order the stored map iterates in, which keeps hashes of equal exports
            // equal.
            for (Map.Entry<String, String> entry : new TreeMap<>(variant.getFiles()).entrySet()) {
                if (filter.test(entry.getKey())) {
                    // Text is stored as strings and written back as UTF-8 bytes.
                    writer.writeEntry(entry.getKey(), entry.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return new Archive(bos.toByteArray(), format);
    }
}
