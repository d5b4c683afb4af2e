/*
 * Stores, under a pull request's number, the id of the bot's comment on that pull request.
 */
package net.elrotro.cibot.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class PullRequest {

    // The pull request's number.
    @Id
    private long id;

    // -1 until a comment is posted.
    private long commentId = -1;

    protected PullRequest() {
    }

    public PullRequest(long id) {
        this.id = id;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }
}
