// Stand-in for JCEF's native response (the browser behind org.cef is not here): status, MIME type, headers.
// The members nothing calls only say so.
package org.cef.network;

import org.cef.handler.CefLoadHandler.ErrorCode;

import java.util.Map;
import java.util.TreeMap;

public final class StubCefResponse extends CefResponse {
    private int status;
    private String mimeType;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    @Override public int getStatus() { return status; }
    @Override public void setStatus(int s) { status = s; }
    @Override public String getMimeType() { return mimeType; }
    @Override public void setMimeType(String m) { mimeType = m; }
    @Override public String getHeaderByName(String n) { return headers.get(n); }
    @Override public void setHeaderByName(String n, String v, boolean overwrite) {
        if (overwrite || !headers.containsKey(n)) headers.put(n, v);
    }
    @Override public boolean isReadOnly() { return false; }
    @Override public void dispose() {}
    /**
     * The error and status-text accessors and setHeaderMap throw here, unlike JCEF's native
     * response, which stores them.
     */
    @Override public ErrorCode getError() { throw StubCefRequest.no(); }
    @Override public void setError(ErrorCode e) { throw StubCefRequest.no(); }
    @Override public String getStatusText() { throw StubCefRequest.no(); }
    @Override public void setStatusText(String t) { throw StubCefRequest.no(); }
    @Override public void getHeaderMap(Map<String, String> m) { m.putAll(headers); }
    @Override public void setHeaderMap(Map<String, String> m) { throw StubCefRequest.no(); }
}
