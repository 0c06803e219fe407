/*
 * Validates and builds the app's outbound URLs. trustedWeb accepts only https links, on the
 * default port or 443, with no user info, to one of two exact hosts. watch turns a slug into a
 * watch-page URL. stream appends a stream key to an RTMP server URL. Each method returns false or
 * null instead of throwing.
 */
package com.telrevex.live;

import java.net.URI;

final class Links {
    static boolean trustedWeb(String raw) {
        try {
            URI u = new URI(raw);
            boolean port = u.getPort() == -1 || u.getPort() == 443;
            String host = u.getHost();
            return "https".equals(u.getScheme())
                    && u.getRawUserInfo() == null
                    && port
                    && ("streamhub.example".equals(host) || "live.streamhub.example".equals(host));
        } catch (Exception e) {
            return false;
        }
    }

    static String watch(String slug) {
        // The slug must be 2 to 64 lowercase letters, digits or hyphens, and cannot start with a
        // hyphen; "a" yields null and "abc-1" yields the livestream URL ending in abc-1.
        return slug != null && slug.matches("[a-z0-9][a-z0-9-]{1,63}")
                ? "https://streamhub.example/livestream/" + slug
                : null;
    }

    /**
     * A null or malformed server, or a null token, throws inside the try and returns null.
     */
    static String stream(String server, String token) {
        try {
            URI u = new URI(server);
            boolean port = u.getPort() == 1935 || u.getPort() == -1;
            if (!"rtmp".equals(u.getScheme())
                    || !"live.streamhub.example".equals(u.getHost())
                    || !port
                    || !"/live".equals(u.getPath())
                    || u.getUserInfo() != null
                    || u.getQuery() != null
                    || u.getFragment() != null
                    || token.isEmpty()
                    || !token.matches("[a-zA-Z0-9_-]+")) {
                return null;
            }
            // The path must be exactly /live, so appending "/" and a key such as abc_1 yields a
            // URL ending in /live/abc_1.
            return server + "/" + token;
        } catch (Exception e) {
            return null;
        }
    }
}
