package de.fendator.theDashboard.web.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only. The class cannot be instantiated.
 */
public final class RequestUtils {
    private RequestUtils() {}

    /**
     * Reads exactly Content-Length bytes as UTF-8, since the connection is kept alive and the
     * stream does not end. Without the header the body is empty.
     */
    public static String readBody(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        if (length == null) return "";
        return new String(session.getInputStream().readNBytes(Integer.parseInt(length.trim())), StandardCharsets.UTF_8);
    }

    /**
     * Looks in a JSON object body first, then in the query string, then in a url-encoded form body.
     * Returns null when none holds the field.
     */
    public static String extractField(String body, NanoHTTPD.IHTTPSession session, String field) {
        try {
            String value = new JSONObject(body).optString(field, null);
            if (value != null) return value;
        } catch (JSONException notJson) {
            // A plain-text or form body: the parameters below.
        }
        List<String> values = session.getParameters().get(field);
        if (values != null && !values.isEmpty()) return values.get(0);
        String type = session.getHeaders().get("content-type");
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) return null;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).equals(field)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
