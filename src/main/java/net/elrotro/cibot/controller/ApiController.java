/*
 * Exposes the bot's two HTTP endpoints under /api and hands each request straight to a service,
 * returning that service's response unchanged. Upload takes a JSON body with one library's results
 * at a commit. post_update takes request parameters naming the base and head commits, an optional
 * pull request number and an optional API key.
 */
package net.elrotro.cibot.controller;

import java.io.IOException;

import net.elrotro.cibot.data.ApiResponse;
import net.elrotro.cibot.data.UploadRequest;
import net.elrotro.cibot.service.ArtifactService;
import net.elrotro.cibot.service.BuildService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ApiController {

    private final ArtifactService artifactService;
    private final BuildService buildService;

    public ApiController(ArtifactService artifactService, BuildService buildService) {
        this.artifactService = artifactService;
        this.buildService = buildService;
    }

    @PostMapping("/upload")
    public ResponseEntity<ApiResponse> upload(@RequestBody UploadRequest request) {
        return artifactService.upload(request);
    }

    @PostMapping("/post_update")
    public ResponseEntity<ApiResponse> postUpdate(@RequestParam String baseCommit, @RequestParam String headCommit, @RequestParam(defaultValue = "-1") long prId, @RequestParam(required = false) String apiKey) throws IOException {
        return buildService.postUpdate(baseCommit, headCommit, prId, apiKey);
    }
}
