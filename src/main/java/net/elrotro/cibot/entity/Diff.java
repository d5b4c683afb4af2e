/*
 * Records the outcome of diffing two archives as a JPA entity with a generated id, found by its
 * pair of file hashes. It keeps the gist url and the added, changed and removed file counts copied
 * from a diff summary.
 */
package net.elrotro.cibot.entity;

import io.codechicken.diffpatch.cli.DiffOperation;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import org.jetbrains.annotations.Nullable;

/**
 * The diff between two archives, by the hashes of their files.
 */
@Entity
public class Diff {

    @Id
    @GeneratedValue
    private Long id;

    private String leftHash;
    private String rightHash;

    // Null when there was nothing to diff.
    @Nullable
    private String gist;

    private int addedFiles;
    private int changedFiles;
    private int removedFiles;

    protected Diff() {
    }

    /**
     * The summary must not be null, since its three counts are read here.
     */
    public Diff(String leftHash, String rightHash, @Nullable String gist, DiffOperation.DiffSummary summary) {
        this.leftHash = leftHash;
        this.rightHash = rightHash;
        this.gist = gist;
        addedFiles = summary.addedFiles();
        changedFiles = summary.changedFiles();
        removedFiles = summary.removedFiles();
    }

    @Nullable
    public String getGist() {
        return gist;
    }
}
