/*
 * Reads the playIntegrity section of a server health JSON into a Config. attach() then adds either
 * an integrity token or an error code to an outgoing JSON body or form-field map. Tokens come from
 * a Client. A Failure becomes a 403 ApiException only in ENFORCE mode. In OBSERVE mode the request
 * goes on with integrityError set, and OFF adds nothing.
 */
package com.drarafen.mais.nativeapp;

import java.util.Map;

import org.json.JSONObject;

final class NativeIntegrity {
    static final String CONFIGURATION_MESSAGE =
            "Sunucu güvenlik ayarları alınamadı. Bağlantıyı yenileyip tekrar dene.";
    static final String BLOCKED_MESSAGE =
            "Güvenlik kontrolü tamamlanamadı. Google Play ve Play Protect’i güncelle; "
                    + "uygulamayı resmi Google Play bağlantısından yükleyip tekrar dene.";

    enum Mode { OFF, OBSERVE, ENFORCE }

    static final class Config {
        final Mode mode;
        final long cloudProjectNumber;
        final boolean valid;

        private Config(Mode mode, long cloudProjectNumber, boolean valid) {
            this.mode = mode;
            this.cloudProjectNumber = cloudProjectNumber;
            this.valid = valid;
        }

        static Config off() { return new Config(Mode.OFF, 0, true); }
        static Config unavailable() { return new Config(Mode.ENFORCE, 0, false); }

        /**
         * A null health object or a non-object playIntegrity gives an invalid ENFORCE config,
         * while a missing key means OFF. Any mode other than "off" or "observe", even empty,
         * parses as ENFORCE, but is valid only if it is exactly "enforce" and packageName matches.
         * The project number must be 1–19 digits with no leading zero: "0123" is rejected.
         * Nineteen nines pass the pattern but overflow parseLong, and the catch handles that.
         */
        static Config from(JSONObject health) {
            if (health == null) return unavailable();
            if (!health.has("playIntegrity")) return off();
            JSONObject value = health.optJSONObject("playIntegrity");
            if (value == null) return unavailable();
            String rawMode = value.optString("mode", "");
            if (rawMode.equals("off")) return off();
            Mode parsedMode = rawMode.equals("observe") ? Mode.OBSERVE : Mode.ENFORCE;
            try {
                String rawProjectNumber = value.getString("cloudProjectNumber");
                if (!rawProjectNumber.matches("[1-9][0-9]{0,18}")) {
                    return new Config(parsedMode, 0, false);
                }
                long projectNumber = Long.parseLong(rawProjectNumber);
                boolean valid = (rawMode.equals("observe") || rawMode.equals("enforce"))
                        && value.optString("packageName").equals("com.drarafen.mais.nativeapp");
                return new Config(parsedMode, projectNumber, valid);
            } catch (Exception e) {
                return new Config(parsedMode, 0, false);
            }
        }
    }

    interface Client {
        String token(Config config, String nonce) throws Failure;
        void warmUp(Config config);
    }

    /**
     * safeCode must be 1–64 uppercase letters, digits, underscores or hyphens. Anything else,
     * including null, becomes INTEGRITY_UNAVAILABLE, so only codes of that shape reach
     * integrityError.
     */
    static final class Failure extends Exception {
        final String safeCode;
        Failure(String safeCode) {
            super("Integrity check failed");
            this.safeCode = safeCode != null && safeCode.matches("[A-Z0-9_-]{1,64}")
                    ? safeCode : "INTEGRITY_UNAVAILABLE";
        }
    }

    /**
     * An invalid config fails before the client is called. A RuntimeException from the client
     * becomes INTEGRITY_UNAVAILABLE, while a Failure thrown by the client passes through
     * unchanged. A null, empty or over-65,536-character token is rejected.
     */
    private static String token(Config config, String nonce, Client client) throws Failure {
        if (!config.valid) throw new Failure("INTEGRITY_CONFIGURATION");
        final String token;
        try {
            token = client.token(config, nonce);
        } catch (RuntimeException e) {
            throw new Failure("INTEGRITY_UNAVAILABLE");
        }
        if (token == null || token.isEmpty() || token.length() > 65_536) {
            throw new Failure("INTEGRITY_INVALID_RESPONSE");
        }
        return token;
    }

    /**
     * In ENFORCE mode, an INTEGRITY_CONFIGURATION failure shows CONFIGURATION_MESSAGE and every
     * other code shows BLOCKED_MESSAGE.
     */
    static void attach(JSONObject body, Config config, String nonce, Client client) throws Exception {
        if (config.mode == Mode.OFF) return;
        try {
            body.put("integrityToken", token(config, nonce, client));
        } catch (Failure e) {
            if (config.mode == Mode.ENFORCE) {
                throw new MaisApi.ApiException(403, e.safeCode.equals("INTEGRITY_CONFIGURATION")
                        ? CONFIGURATION_MESSAGE : BLOCKED_MESSAGE);
            }
            body.put("integrityError", e.safeCode);
        }
    }

    /**
     * Applies the same rules as the JSON overload, for requests sent as multipart form fields.
     */
    static void attach(Map<String, String> fields, Config config, String nonce, Client client)
            throws Exception {
        if (config.mode == Mode.OFF) return;
        try {
            fields.put("integrityToken", token(config, nonce, client));
        } catch (Failure e) {
            if (config.mode == Mode.ENFORCE) {
                throw new MaisApi.ApiException(403, e.safeCode.equals("INTEGRITY_CONFIGURATION")
                        ? CONFIGURATION_MESSAGE : BLOCKED_MESSAGE);
            }
            fields.put("integrityError", e.safeCode);
        }
    }
}
