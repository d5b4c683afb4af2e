// Replacement for DiffPatch's CliOperation: only what cibot calls.
package io.codechicken.diffpatch.cli;

import org.jetbrains.annotations.Nullable;

public abstract class CliOperation<S> {

    public abstract Result<S> operate();

    public static class Result<S> {

        public final int exit;
        // Null when the operation failed.
        @Nullable
        public final S summary;

        public Result(int exit, @Nullable S summary) {
            this.exit = exit;
            this.summary = summary;
        }
    }
}
