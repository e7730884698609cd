package com.pelmebex.badgermap.domain;

/**
 * An API error body, {"errors": [{"error": "..."}, ...]}. errors is null when the key is absent.
 */
public class ErrorResponse {
    public Error[] errors;

    public Error[] getErrors() {
        return errors;
    }

    public static class Error {
        public String error;

        public String getError() {
            return error;
        }
    }
}
