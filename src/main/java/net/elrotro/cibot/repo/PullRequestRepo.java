package net.elrotro.cibot.repo;

import net.elrotro.cibot.entity.PullRequest;

import org.jetbrains.annotations.Nullable;
import org.springframework.data.repository.Repository;

// Not a CrudRepository: its findById would give an Optional.
public interface PullRequestRepo extends Repository<PullRequest, Long> {

    @Nullable
    PullRequest findById(long id);

    /**
     * Inserts or updates by number, as the id is assigned.
     */
    PullRequest save(PullRequest pr);
}
