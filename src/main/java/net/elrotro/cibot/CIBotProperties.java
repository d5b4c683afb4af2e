/*
 * Holds the bot's settings, bound by Spring from properties prefixed cibot, such as
 * cibot.github-owner as the tests set them. The GitHub client reads the API url once, when it is
 * built, and reads the owner, repo and bot token on each request.
 */
package net.elrotro.cibot;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("cibot")
public class CIBotProperties {

    /**
     * Owner and repository name fill the comment endpoint paths.
     */
    private String githubOwner;
    private String githubRepo;
    // The bot's own token, used for gists.
    private String githubToken;
    /**
     * Read only when the GitHub client is built, so changing it afterwards does not move requests.
     */
    private String githubApiUrl;

    public String getGithubOwner() {
        return githubOwner;
    }

    public void setGithubOwner(String githubOwner) {
        this.githubOwner = githubOwner;
    }

    public String getGithubRepo() {
        return githubRepo;
    }

    public void setGithubRepo(String githubRepo) {
        this.githubRepo = githubRepo;
    }

    public String getGithubToken() {
        return githubToken;
    }

    public void setGithubToken(String githubToken) {
        this.githubToken = githubToken;
    }

    public String getGithubApiUrl() {
        return githubApiUrl;
    }

    public void setGithubApiUrl(String githubApiUrl) {
        this.githubApiUrl = githubApiUrl;
    }
}
