/*
 * Looks up a stored diff by its left and right hashes, giving null when none matches.
 */
package net.elrotro.cibot.repo;

import net.elrotro.cibot.entity.Diff;

import org.jetbrains.annotations.Nullable;
import org.springframework.data.repository.CrudRepository;

public interface DiffRepo extends CrudRepository<Diff, Long> {

    @Nullable
    Diff findByLeftHashAndRightHash(String leftHash, String rightHash);
}
