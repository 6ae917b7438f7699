package com.renritor.lm.api;

/**
 * License management error: a license that cannot be read, stored or validated, or a refusal of
 * the licence server.
 */
public class LMException extends Exception {

    public LMException(String message) {
        super(message);
    }

    public LMException(String message, Throwable cause) {
        super(message, cause);
    }
}
