package net.elrotro.cibot.data;

import java.util.Map;

import net.elrotro.cibot.util.TestCaseState;

// One library's test results at a commit: each case's state and each file's text, by path.
public record UploadRequest(String commit, String notation, Map<String, TestCaseState> cases, Map<String, String> files) { }
