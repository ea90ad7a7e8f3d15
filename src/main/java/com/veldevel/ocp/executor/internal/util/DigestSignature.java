package com.veldevel.ocp.executor.internal.util;

import com.veldevel.ocp.common.auth.http.DigestAuthConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Builder;

/**
 * The signature of a request to a host agent: HMAC-SHA256 with the agent secret over the method,
 * path, content type, date and trace id, one per line.
 */
@Builder
public class DigestSignature {

    private final String method;

    private final String url;

    private final String contentType;

    private final String date;

    private final String traceId;

    private final DigestAuthConfig authConfig;

    /**
     * "Digest USERNAME:SIGNATURE", the signature in Base64.
     */
    public String getAuthorizationHeader() {
        // The verifier must rebuild exactly this text, so the field order and the newline
        // separator cannot change; a null field joins as the text "null".
        String content = String.join("\n", method, url, contentType, date, traceId);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Key and content are both taken as UTF-8 bytes, so both sides must encode the secret
            // the same way.
            mac.init(new SecretKeySpec(authConfig.getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return "Digest " + authConfig.getUsername() + ":" + Base64.getEncoder().encodeToString(signature);
        } catch (GeneralSecurityException e) {
            // Covers a missing HmacSHA256 algorithm or a rejected key, rethrown unchecked so
            // callers need not declare it.
            throw new IllegalStateException("Sign request failed", e);
        }
    }
}
