/*
 * Contract for an HTTP route: handle turns a NanoHTTPD session into a status, MIME type and text
 * body, and ok builds a 200 result.
 */
package de.fendator.theDashboard.web.http;

import fi.iki.elonen.NanoHTTPD;

public interface RouteHandler {
    HandlerResult handle(NanoHTTPD.IHTTPSession session) throws Exception;

    record HandlerResult(NanoHTTPD.Response.Status status, String mimeType, String body) {
        public static HandlerResult ok(String mime, String body) {
            return new HandlerResult(NanoHTTPD.Response.Status.OK, mime, body);
        }
    }
}
