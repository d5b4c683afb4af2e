// Replacement for DiffPatch's DiffOperation: only what cibot calls, diffing with java-diff-utils.
package io.codechicken.diffpatch.cli;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import io.codechicken.diffpatch.util.Input;
import io.codechicken.diffpatch.util.Output;
import io.codechicken.diffpatch.util.archiver.ArchiveReader;
import io.codechicken.diffpatch.util.archiver.ArchiveWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiffOperation extends CliOperation<DiffOperation.DiffSummary> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final int CONTEXT = 3;

    private final Input.MultiInput baseInput;
    private final Input.MultiInput changedInput;
    private final Output.MultiOutput patchesOutput;

    private DiffOperation(Input.MultiInput baseInput, Input.MultiInput changedInput, Output.MultiOutput patchesOutput) {
        this.baseInput = baseInput;
        this.changedInput = changedInput;
        this.patchesOutput = patchesOutput;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Result<DiffSummary> operate() {
        int added = 0;
        int changed = 0;
        int removed = 0;
        try (ArchiveReader baseReader = baseInput.open();
             ArchiveReader changedReader = changedInput.open();
             ArchiveWriter writer = patchesOutput.open()) {
            Set<String> paths = new TreeSet<>(baseReader.getEntries());
            paths.addAll(changedReader.getEntries());
            for (String path : paths) {
                boolean inBase = baseReader.getEntries().contains(path);
                boolean inChanged = changedReader.getEntries().contains(path);
                // A file on one side only is diffed against nothing.
                List<String> baseLines = inBase ? baseReader.readLines(path) : List.of();
                List<String> changedLines = inChanged ? changedReader.readLines(path) : List.of();
                if (baseLines.equals(changedLines)) continue;

                if (!inBase) {
                    added++;
                } else if (!inChanged) {
                    removed++;
                } else {
                    changed++;
                }
                List<String> patch = UnifiedDiffUtils.generateUnifiedDiff("a/" + path, "b/" + path, baseLines, DiffUtils.diff(baseLines, changedLines), CONTEXT);
                writer.writeEntry(path + ".patch", (String.join("\n", patch) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to diff.", ex);
            return new Result<>(-1, null);
        }
        return new Result<>(0, new DiffSummary(added, changed, removed));
    }

    public record DiffSummary(int addedFiles, int changedFiles, int removedFiles) { }

    public static class Builder {

        private Input.MultiInput baseInput;
        private Input.MultiInput changedInput;
        private Output.MultiOutput patchesOutput;

        public Builder baseInput(Input.MultiInput baseInput) {
            this.baseInput = baseInput;
            return this;
        }

        public Builder changedInput(Input.MultiInput changedInput) {
            this.changedInput = changedInput;
            return this;
        }

        public Builder patchesOutput(Output.MultiOutput patchesOutput) {
            this.patchesOutput = patchesOutput;
            return this;
        }

        public DiffOperation build() {
            return new DiffOperation(baseInput, changedInput, patchesOutput);
        }
    }
}
