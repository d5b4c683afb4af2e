/*
 * Runs the whole application against an in-memory H2 database, driving both endpoints through
 * MockMvc while a mock server stands in for GitHub. Each test declares the exact GitHub calls it
 * expects; an unexpected call fails at once, and verify fails on any call that never came. Uploads
 * seed results for a base and a head commit, then the message post_update returns is checked for
 * the comparison text, while one test calls the diff service directly. All tests share one context
 * and database, so commit names must not repeat across tests.
 */
package net.elrotro.cibot;

import com.jayway.jsonpath.JsonPath;

import io.codechicken.diffpatch.util.archiver.ArchiveFormat;
import io.codechicken.diffpatch.util.archiver.ArchiveReader;
import io.codechicken.diffpatch.util.archiver.ArchiveWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.elrotro.cibot.entity.ArtifactVariant;
import net.elrotro.cibot.repo.ArtifactVariantRepo;
import net.elrotro.cibot.service.DiffService;
import net.elrotro.cibot.util.Archive;
import net.elrotro.cibot.util.TestCaseState;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.client.AutoConfigureMockRestServiceServer;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.http.HttpHeaders.AUTHORIZATION;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * These give the mock database plus the owner, repo and bot token that the GitHub request matchers
 * below check.
 */
@SpringBootTest(properties = { "spring.datasource.url=jdbc:h2:mem:cibot", "cibot.github-owner=owner", "cibot.github-repo=repo", "cibot.github-token=token" })
@AutoConfigureMockMvc
@AutoConfigureMockRestServiceServer
class CIBotApplicationTests {

    // Expected base of every GitHub request url.
    private static final String GITHUB = "https://api.github.com";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private MockRestServiceServer github;
    @Autowired
    private DiffService diffService;
    @Autowired
    private ArtifactVariantRepo variantRepo;

    @Test
    void postUpdateComparesExactAndFuzzyMatches() throws Exception {
        // "\\n" reaches the JSON as an escape, so the stored file text has real line breaks, which
        // gives the three-line hunk expected below.
        upload("base1", "com.example:lib:1.0", "'a/A':'RECOMPILE_FAILED','a/B':'PASSED','a/C':'DECOMPILE_FAILED','a/D':'PASSED'", "'a/A.java':'class A {\\n  int x;\\n}','a/A.semantic.diff':'x'");
        upload("head1", "com.example:lib:1.0", "'a/A':'PASSED','a/B':'ROUNDTRIP_FAILED','a/D':'PASSED','a/E':'RECOMPILE_FAILED'", "'a/A.java':'class A {\\n  int y;\\n}','a/A.semantic.diff':'y'");
        // This library changes notation between the commits, so it can only be paired fuzzily, and
        // the expected label drops the group: `other:1.0` -> `other:2.0`.
        upload("base1", "net.covers1624.j8libs.other:other:1.0", "'O':'PASSED'", "'O.java':'class O {}'");
        upload("head1", "org.other:other:2.0", "'O':'PASSED'", "'O.java':'class O { }'");
        // Only .java and .semantic.diff files are expected to get gists, each named after its path
        // with '/' as '_' plus .patch. The mock server matches requests in the order expectations
        // are declared.
        expectGist("a_A.java.patch", "@@ -1,3 +1,3 @@\n class A {\n-  int x;\n+  int y;\n }\n", "https://gist/java");
        expectGist("a_A.semantic.diff.patch", "-x\n+y", "https://gist/sem");
        expectGist("O.java.patch", "-class O {}\n+class O { }", "https://gist/other");

        // Tracing the counts: C is only in base (1 removed) and E only in head (1 new). A goes
        // from recompile failed to passed (improved) and B from passed to roundtrip failed
        // (regressed). Passed thus has 2 in head, A gained and B lost, and Recompile failed has E
        // gained and A lost.
        assertThat(postUpdate("base1", "head1", "-1")).contains(
                "1 new 1 removed",
                "Passed          : 2 (+1 -1) \uD83D\uDFE9 1 improved",
                "Roundtrip failed: 1 (+1 -0) \uD83D\uDFE5 1 regressed",
                "Recompile failed: 1 (+1 -1) 1 new",
                "Decompile failed: 0 (+0 -1) 1 removed",
                "[java](https://gist/java)/[sem](https://gist/sem)",
                "`other:1.0` -> `other:2.0`",
                "[java](https://gist/other)"
        );
        github.verify();
    }

    @Test
    void postUpdateCommentsOnceThenUpdatesWithoutNewGists() throws Exception {
        upload("base2", "com.example:pr:1.0", "'P':'PASSED'", "'P.java':'a'");
        upload("head2", "com.example:pr:1.0", "'P':'PASSED'", "'P.java':'b'");
        expectGist("P.java.patch", "-a\n+b", "https://gist/pr");
        // Comments carry the caller's apiKey, unlike gists, which carry the bot token.
        github.expect(requestTo(GITHUB + "/repos/owner/repo/issues/7/comments")).andExpect(method(POST))
                .andExpect(header(AUTHORIZATION, "Bearer key"))
                .andExpect(jsonPath("$.body", containsString("[java](https://gist/pr)")))
                .andRespond(withSuccess("{\"id\":42}", APPLICATION_JSON));
        github.expect(requestTo(GITHUB + "/repos/owner/repo/issues/comments/42")).andExpect(method(PATCH))
                .andExpect(header(AUTHORIZATION, "Bearer key"))
                .andRespond(withSuccess());

        postUpdate("base2", "head2", "7");
        postUpdate("base2", "head2", "7");
        github.verify();
    }

    @Test
    void postUpdateLeavesOutUnmatchedAndShowsNoMinecraftFuzzyDiffs() throws Exception {
        // head3's only library has no counterpart at base3 and no files, so it is left out and the
        // message says there is nothing to compare.
        upload("head3", "org.lonely:lonely:1.0", "'L':'PASSED'", "");
        assertThat(postUpdate("base3", "head3", "-1")).contains("No files exist for comparison :(").doesNotContain("lonely");

        // Minecraft client versions are paired and labelled mc_client, but no gist is expected for
        // them, so any gist request would fail.
        upload("base4", "net.minecraft:client:1.19", "'M':'RECOMPILE_FAILED'", "'M.java':'a'");
        upload("head4", "net.minecraft:client:1.20", "'M':'PASSED'", "'M.java':'b'");
        assertThat(postUpdate("base4", "head4", "-1")).contains("`mc_client:1.19` -> `mc_client:1.20`").doesNotContain("[java]");
        github.verify();
    }

    @Test
    void uploadReplacesTheSameNotationAndCommit() throws Exception {
        // The same notation and commit uploaded twice must leave one row holding the second
        // upload's cases.
        upload("c5", "com.example:again:1.0", "'X':'DECOMPILE_FAILED'", "");
        upload("c5", "com.example:again:1.0", "'X':'PASSED'", "");
        assertThat(variantRepo.findAllByCommit("c5")).singleElement()
                .extracting(ArtifactVariant::getCases).isEqualTo(Map.of("X", TestCaseState.PASSED));
    }

    @Test
    void makeUnifiedDiffJoinsAboveFiftyPatches() throws IOException {
        // At 50 patches the very same object comes back. At 51 they are joined into one
        // joined.patch entry with 51 lines, one per patch.
        Archive fifty = patches(50);
        assertThat(diffService.makeUnifiedDiff(fifty)).isSameAs(fifty);
        try (ArchiveReader reader = diffService.makeUnifiedDiff(patches(51)).open()) {
            assertThat(reader.getEntries()).containsExactly("joined.patch");
            assertThat(reader.readLines("joined.patch")).hasSize(51).contains("patch 0", "patch 50");
        }
    }

    // Builds a TAR of count one-line entries named 0.patch upward.
    private static Archive patches(int count) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ArchiveWriter writer = ArchiveFormat.TAR.createWriter(bos)) {
            for (int i = 0; i < count; i++) {
                writer.writeEntry(i + ".patch", ("patch " + i).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Archive(bos.toByteArray(), ArchiveFormat.TAR);
    }

    // Matches a gist request carrying the bot token whose named file's content contains the diff
    // text, and answers with the given page url. Only a substring is checked, so diff headers may
    // differ.
    private void expectGist(String file, String diff, String url) {
        github.expect(requestTo(GITHUB + "/gists")).andExpect(header(AUTHORIZATION, "Bearer token"))
                .andExpect(jsonPath("$.files['" + file + "'].content", containsString(diff)))
                .andRespond(withSuccess("{\"html_url\":\"" + url + "\"}", APPLICATION_JSON));
    }

    // Cases and files are JSON members written with ' for ".
    private void upload(String commit, String notation, String cases, String files) throws Exception {
        // Cases and files are spliced inside braces, so an empty string gives an empty map.
        String body = "{'commit':'" + commit + "','notation':'" + notation + "','cases':{" + cases + "},'files':{" + files + "}}";
        mvc.perform(post("/api/upload").contentType(APPLICATION_JSON).content(body.replace('\'', '"'))).andExpect(status().isOk());
    }

    private String postUpdate(String base, String head, String prId) throws Exception {
        String response = mvc.perform(post("/api/post_update").param("baseCommit", base).param("headCommit", head).param("prId", prId).param("apiKey", "key"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Returns only the message field of the JSON response.
        return JsonPath.read(response, "$.message");
    }
}
