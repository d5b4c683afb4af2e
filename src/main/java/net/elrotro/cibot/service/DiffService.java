/*
 * Produces a diff of two archives, publishes it as a GitHub gist, and caches the result by a hash
 * of each side's files. getDiff looks in DiffRepo for a stored Diff with the same left and right
 * hashes. Only on a miss does it run the diff operation, pass the patches through makeUnifiedDiff,
 * create the gist and save the new Diff.
 */
package net.elrotro.cibot.service;

import io.codechicken.diffpatch.cli.CliOperation;
import io.codechicken.diffpatch.cli.DiffOperation;
import io.codechicken.diffpatch.util.Input;
import io.codechicken.diffpatch.util.Output;
import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveReader;
import io.codechicken.diffpatch.util.archiver.ArchiveWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import net.elrotro.cibot.entity.Diff;
import net.elrotro.cibot.repo.DiffRepo;
import net.elrotro.cibot.util.Archive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class DiffService {

    private static final Logger LOGGER = LogManager.getLogger();
    // Archives with more entries than this are joined into a single patch file.
    private static final int UNIFIED_DIFF_THRESHOLD = 50;

    public final ArtifactService artifactService;
    public final GitHubService gitHubService;
    public final DiffRepo diffRepo;

    public DiffService(ArtifactService artifactService, GitHubService gitHubService, DiffRepo diffRepo) {
        this.artifactService = artifactService;
        this.gitHubService = gitHubService;
        this.diffRepo = diffRepo;
    }

    /**
     * Repeated calls with identical archive contents return the stored Diff without regenerating
     * the diff or uploading another gist.
     */
    public Diff getDiff(Archive left, Archive right, String desc) throws IOException {
        LOGGER.info("Generating diff..");
        String leftHash = left.hashFiles();
        String rightHash = right.hashFiles();

        Diff diff = diffRepo.findByLeftHashAndRightHash(leftHash, rightHash);
        if (diff != null) {
            LOGGER.info(" Diff already exists!");
            return diff;
        }

        // The patches output is collected in memory as a TAR archive.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DiffOperation diffOp = DiffOperation
                .builder()
                .baseInput(Input.MultiInput.archive(left.format(), left.bytes()))
                .changedInput(Input.MultiInput.archive(right.format(), right.bytes()))
                .patchesOutput(Output.MultiOutput.archive(ArchiveFormat.TAR, bos))
                .build();

        CliOperation.Result<DiffOperation.DiffSummary> result = diffOp.operate();
        DiffOperation.DiffSummary summary = result.summary;
        // A null summary signals failure. The exit code goes into the exception, and nothing is
        // cached or uploaded.
        if (summary == null) {
            throw new IllegalStateException("Diff operation did not succeed. Exit: " + result.exit);
        }

        Archive unifiedDiff = makeUnifiedDiff(new Archive(bos.toByteArray(), ArchiveFormat.TAR));
        String gist = gitHubService.createGist(unifiedDiff, desc);

        diff = new Diff(leftHash, rightHash, gist, summary);
        diffRepo.save(diff);
        return diff;
    }

    /**
     * Archives at or under the threshold are returned unchanged. Larger ones are rewritten as a
     * single-entry TAR whose "joined.patch" holds every entry's lines in reader order.
     */
    public Archive makeUnifiedDiff(Archive archive) throws IOException {
        try (ArchiveReader reader = archive.open()) {
            if (reader.getEntries().size() <= UNIFIED_DIFF_THRESHOLD) return archive;

            ByteArrayOutputStream unifiedBOS = new ByteArrayOutputStream();
            // Auto-flush makes each println push its text into unifiedBOS, so the bytes are
            // complete when they are read below.
            PrintWriter pw = new PrintWriter(unifiedBOS, true);
            for (String entry : reader.getEntries()) {
                reader.readLines(entry).forEach(pw::println);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The writer is closed before bos is read, so the TAR is finished first.
            try (ArchiveWriter writer = ArchiveFormat.TAR.createWriter(bos)) {
                writer.writeEntry("joined.patch", unifiedBOS.toByteArray());
            }

            return new Archive(bos.toByteArray(), ArchiveFormat.TAR);
        }
    }

}
