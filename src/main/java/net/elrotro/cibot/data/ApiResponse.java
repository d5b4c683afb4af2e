/*
 * Wraps one message string as the JSON body of a 200 response.
 */
package net.elrotro.cibot.data;

import org.springframework.http.ResponseEntity;

public record ApiResponse(String message) {

    public static ResponseEntity<ApiResponse> ok(String message) {
        return ResponseEntity.ok(new ApiResponse(message));
    }
}
