/*
 * Talks to the GitHub REST API through one RestClient whose base url and JSON Accept header are
 * fixed at construction. Gists are created with the bot's own configured token. Pull request
 * comments are posted and edited with the API key the caller passes in. A new comment's id is
 * returned, and updateComment later takes that id to edit the same comment.
 */
package net.elrotro.cibot.service;

import com.fasterxml.jackson.databind.JsonNode;

import io.codechicken.diffpatch.util.archiver.ArchiveReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.elrotro.cibot.CIBotProperties;
import net.elrotro.cibot.util.Archive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
public class GitHubService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final CIBotProperties properties;
    private final RestClient client;

    public GitHubService(CIBotProperties properties, RestClient.Builder builder) {
        this.properties = properties;
        client = builder.baseUrl(properties.getGithubApiUrl())
                .defaultHeader(HttpHeaders.ACCEPT, "application/vnd.github+json")
                .build();
    }

    // A gist of the archive's entries with the bot's own token: its url, or null when there are no entries.
    @Nullable
    public String createGist(Archive archive, String desc) throws IOException {
        // LinkedHashMap keeps the gist files in the archive's entry order.
        Map<String, Map<String, String>> files = new LinkedHashMap<>();
        try (ArchiveReader reader = archive.open()) {
            for (String entry : reader.getEntries()) {
                // Gist file names can't hold a '/'.
                files.put(entry.replace('/', '_'), Map.of("content", new String(reader.getBytes(entry), StandardCharsets.UTF_8)));
            }
        }
        // An archive with no entries makes no request at all.
        if (files.isEmpty()) return null;

        LOGGER.info("Creating gist with {} files..", files.size());
        // The gist is created secret, with each file sent as an object holding its content.
        // retrieve() throws on an error status, so a failed request surfaces as an exception.
        JsonNode gist = client.post()
                .uri("/gists")
                .headers(h -> h.setBearerAuth(properties.getGithubToken()))
                .body(Map.of("description", desc, "public", false, "files", files))
                .retrieve()
                .body(JsonNode.class);
        // Returns the web page url from html_url rather than the API url.
        return gist.get("html_url").asText();
    }

    /**
     * Comments go through the issues endpoint, since GitHub treats a pull request's conversation
     * as an issue; prId is the pull request number.
     */
    public long addComment(long prId, String apiKey, String body) {
        JsonNode comment = client.post()
                .uri("/repos/{owner}/{repo}/issues/{prId}/comments", properties.getGithubOwner(), properties.getGithubRepo(), prId)
                .headers(h -> h.setBearerAuth(apiKey))
                .body(Map.of("body", body))
                .retrieve()
                .body(JsonNode.class);
        // This numeric id is what updateComment later needs.
        return comment.get("id").asLong();
    }

    /**
     * PATCH replaces the comment's whole body; the response body is discarded.
     */
    public void updateComment(long commentId, String apiKey, String body) {
        client.patch()
                .uri("/repos/{owner}/{repo}/issues/comments/{commentId}", properties.getGithubOwner(), properties.getGithubRepo(), commentId)
                .headers(h -> h.setBearerAuth(apiKey))
                .body(Map.of("body", body))
                .retrieve()
                .toBodilessEntity();
    }
}
