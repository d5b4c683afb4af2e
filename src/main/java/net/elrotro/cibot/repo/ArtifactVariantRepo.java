/*
 * Spring Data derives both queries from the method names: all variants at a commit, or the one
 * with a given notation and commit, null if none.
 */
package net.elrotro.cibot.repo;

import java.util.List;

import net.elrotro.cibot.entity.ArtifactVariant;

import org.jetbrains.annotations.Nullable;
import org.springframework.data.repository.CrudRepository;

public interface ArtifactVariantRepo extends CrudRepository<ArtifactVariant, Long> {

    List<ArtifactVariant> findAllByCommit(String commit);

    @Nullable
    ArtifactVariant findByNotationAndCommit(String notation, String commit);
}
