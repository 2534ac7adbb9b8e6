// Stand-in for JCEF's native request (the browser behind org.cef is not here): a URL and a method.
// The members nothing calls only say so.
package org.cef.network;

import java.util.Map;

public final class StubCefRequest extends CefRequest {
    private final String url;
    private final String method;

    public StubCefRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    @Override public String getURL() { return url; }
    @Override public String getMethod() { return method; }
    /**
     * Fixed at true, whereas a native request can be writable in some handlers.
     */
    @Override public boolean isReadOnly() { return true; }
    @Override public void dispose() {}
    /**
     * From here on each member throws UnsupportedOperationException, where JCEF's native request
     * returns or stores the value.
     */
    @Override public long getIdentifier() { throw no(); }
    @Override public void setURL(String u) { throw no(); }
    @Override public void setMethod(String m) { throw no(); }
    @Override public void setReferrer(String u, ReferrerPolicy p) { throw no(); }
    @Override public String getReferrerURL() { throw no(); }
    @Override public ReferrerPolicy getReferrerPolicy() { throw no(); }
    @Override public CefPostData getPostData() { throw no(); }
    @Override public void setPostData(CefPostData d) { throw no(); }
    @Override public String getHeaderByName(String n) { throw no(); }
    @Override public void setHeaderByName(String n, String v, boolean o) { throw no(); }
    @Override public void getHeaderMap(Map<String, String> m) { throw no(); }
    @Override public void setHeaderMap(Map<String, String> m) { throw no(); }
    @Override public void set(String u, String m, CefPostData d, Map<String, String> h) { throw no(); }
    @Override public int getFlags() { throw no(); }
    @Override public void setFlags(int f) { throw no(); }
    @Override public String getFirstPartyForCookies() { throw no(); }
    @Override public void setFirstPartyForCookies(String u) { throw no(); }
    @Override public ResourceType getResourceType() { throw no(); }
    @Override public TransitionType getTransitionType() { throw no(); }

    static UnsupportedOperationException no() { return new UnsupportedOperationException("not in the stand-in"); }
}
