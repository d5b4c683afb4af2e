package net.elrotro.cibot.util;

/**
 * The state of a test case, worst first: a higher ordinal is an improvement.
 */
public enum TestCaseState {
    /**
     * Order ranks the states, worst first. States are stored by name, so renaming a constant
     * breaks saved rows.
     */
    DECOMPILE_FAILED("Decompile failed"),
    RECOMPILE_FAILED("Recompile failed"),
    ROUNDTRIP_FAILED("Roundtrip failed"),
    PASSED("Passed");

    public static final int NUM_STATES = values().length;

    public final String humanName;

    TestCaseState(String humanName) {
        this.humanName = humanName;
    }
}
