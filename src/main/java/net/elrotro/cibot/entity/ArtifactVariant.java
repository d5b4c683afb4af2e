/*
 * Stores one uploaded result set as a JPA entity: a generated id, the notation and commit that
 * identify it, and two eagerly loaded maps holding case states and file texts. Uploads find or
 * create one by notation and commit and replace both maps. Exports read the file map to build
 * archives.
 */
package net.elrotro.cibot.entity;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.util.Map;

import net.elrotro.cibot.util.TestCaseState;

/**
 * The test results of one library, by maven notation, at one commit.
 */
@Entity
public class ArtifactVariant {

    @Id
    @GeneratedValue
    private Long id;

    private String notation;
    private String commit;

    // Eager, as comparisons read it outside a transaction.
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    private Map<String, TestCaseState> cases;

    // Path to text.
    @Lob
    @ElementCollection(fetch = FetchType.EAGER)
    private Map<String, String> files;

    /**
     * JPA uses this when loading rows; application code uses the other constructor.
     */
    protected ArtifactVariant() {
    }

    /**
     * Both maps stay null until set; upload sets both before saving.
     */
    public ArtifactVariant(String notation, String commit) {
        this.notation = notation;
        this.commit = commit;
    }

    public String getNotation() {
        return notation;
    }

    public Map<String, TestCaseState> getCases() {
        return cases;
    }

    public void setCases(Map<String, TestCaseState> cases) {
        this.cases = cases;
    }

    public Map<String, String> getFiles() {
        return files;
    }

    public void setFiles(Map<String, String> files) {
        this.files = files;
    }
}
