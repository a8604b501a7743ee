package com.drarafen.mais.nativeapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared JSON helpers and the error type of the platform and MAİS API clients.
 */
final class MaisApi {
    private MaisApi() { }

    static final class ApiException extends Exception {
        final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Builds an object from alternating keys and values. A wrong pairing is a programming error,
     * so it throws an unchecked exception.
     */
    static JSONObject json(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) throw new IllegalArgumentException("Odd key/value count");
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < keyValuePairs.length; index += 2) object.put((String) keyValuePairs[index], keyValuePairs[index + 1]);
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return object;
    }
}
