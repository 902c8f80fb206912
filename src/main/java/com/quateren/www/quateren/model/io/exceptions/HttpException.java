/*
 * Carries an HTTP error status as an IOException, so it can be thrown and caught wherever an
 * IOException is.
 */
package com.quateren.www.quateren.model.io.exceptions;

import java.io.IOException;

/**
 * A server answered with an error status.
 */
public class HttpException extends IOException {

    public static class Response {
        public final int code;

        public Response(int code) {
            this.code = code;
        }
    }

    private final Response response;

    public HttpException(int code) {
        // The message is, for example, "HTTP 404".
        super("HTTP " + code);
        response = new Response(code);
    }

    public Response getResponse() {
        return response;
    }
}
