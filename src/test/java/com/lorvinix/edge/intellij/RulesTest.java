/*
 * Exercises the static checks in EdgeBridge, EdgeUpdate and EdgeHttp that need no running host.
 * They cover which panel requests pass, how session keys are stripped from JSON, how JSON numbers
 * become ints, how version strings compare, and which server addresses and request URIs are
 * accepted. The settings-dependent tests write into the shared EdgeSettings instance, which the
 * after-each hook resets.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on that need no running host. */
class RulesTest {
    @AfterEach
    void resetSettings() {
        // Loads a fresh default Data after every test, so a server or insecureHttp=true set in one
        // test cannot change the outcome of another, whatever order they run in.
        EdgeSettings.get().loadState(new EdgeSettings.Data());
    }

    @Test
    void panelRequestGrantsListedPathsAndMethodsOnly() {
        assertTrue(EdgeBridge.panelRequest("GET", "/api/me"));
        assertTrue(EdgeBridge.panelRequest("PUT", "/api/runners/r-1/mode"));
        assertTrue(EdgeBridge.panelRequest("DELETE", "/api/permission-rules/7"));
        // The same path is granted for DELETE but not for GET, so a grant pairs a path with a
        // method rather than allowing every method on it.
        assertFalse(EdgeBridge.panelRequest("GET", "/api/permission-rules/7"), "method-bound rule");
        assertFalse(EdgeBridge.panelRequest("get", "/api/me"), "methods are case-sensitive");
        assertFalse(EdgeBridge.panelRequest("HEAD", "/api/me"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api/me/extra"), "a granted prefix is not enough");
        assertFalse(EdgeBridge.panelRequest("GET", "/api/admin/users"));
        // A null path gives false instead of throwing.
        assertFalse(EdgeBridge.panelRequest("GET", null));
    }

    @Test
    void panelRequestRefusesTraversalSeparatorsAndChecksOnlyThePathBeforeTheQuery() {
        // Dot segments are refused both literally and percent-encoded. Encoded slash and backslash
        // are refused in either hex case (%2F, %5c), as are an empty segment, a raw backslash, a
        // fragment and a space.
        assertFalse(EdgeBridge.panelRequest("GET", "/api/runs/5/../../admin/reads"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api/runs/5/%2e%2e/x"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api/projects/a%2Fb/policy"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api/projects/a%5cb/policy"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api//me"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api/me\\x"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api/me#x"));
        assertFalse(EdgeBridge.panelRequest("GET", "/api/me x"));
        assertTrue(EdgeBridge.panelRequest("GET", "/api/projects/42?x=%2F"), "encoded characters are allowed in the query");
        assertFalse(EdgeBridge.panelRequest("GET", "/api/projects/42?x=a b"), "whitespace is refused in the query too");
        // Every character here would be allowed, but the 4101-character path is still refused, so
        // the check also limits length.
        assertFalse(EdgeBridge.panelRequest("GET", "/api/" + "a".repeat(4096)));
    }

    @Test
    void scrubRemovesSessionKeysDownToDepthThree() {
        // Key names match regardless of case ("Token" goes), and the remaining keys are written
        // back compactly in their original order.
        assertEquals("{\"user\":\"kim\"}", EdgeBridge.scrub("{\"user\":\"kim\",\"Token\":\"t\",\"cookie\":\"c\"}"));
        // Compared as parsed JSON, so only structure counts. The object inside the array is
        // scrubbed too.
        assertEquals(JsonParser.parseString("{\"a\":[{\"x\":1}]}"), JsonParser.parseString(EdgeBridge.scrub("{\"a\":[{\"session\":\"s\",\"x\":1}]}")));
        String deep = "{\"a\":{\"b\":{\"c\":{\"d\":{\"token\":1}}}}}";
        // Here "token" sits in the fifth nested object, past the three levels that are scrubbed,
        // so the input comes back unchanged.
        assertEquals(deep, EdgeBridge.scrub(deep), "objects below depth 3 are left");
        // Only whole key names match. A name that merely contains "token" is kept.
        assertEquals("{\"access_token\":\"t\"}", EdgeBridge.scrub("{\"access_token\":\"t\"}"));
        // Text that is not JSON is returned as it is instead of raising an error.
        assertEquals("not json \"token\"", EdgeBridge.scrub("not json \"token\""));
    }

    @Test
    void intOfAcceptsWholeNumbersThatFitAnInt() {
        // A fractional part of zero still counts as a whole number, so 3.0 gives 3.
        assertEquals(3, EdgeBridge.intOf(JsonParser.parseString("3.0")));
        assertEquals(100, EdgeBridge.intOf(JsonParser.parseString("100")));
        assertNull(EdgeBridge.intOf(JsonParser.parseString("2.5")));
        // 1e10 is 10,000,000,000, above Integer.MAX_VALUE (2,147,483,647), so it gives null rather
        // than a wrapped value.
        assertNull(EdgeBridge.intOf(JsonParser.parseString("1e10")));
        // A JSON string holding digits is not converted.
        assertNull(EdgeBridge.intOf(JsonParser.parseString("\"7\"")));
        assertNull(EdgeBridge.intOf(null));
    }

    @Test
    void newerComparesNumericPartsAndRanksPreReleasesFirst() {
        // Parts are compared as numbers: 9 < 10, although "1.9.5" sorts after "1.10.0" as text.
        assertTrue(EdgeUpdate.newer("1.9.5", "1.10.0"));
        assertFalse(EdgeUpdate.newer("1.10.0", "1.9.5"));
        // The leading "v" is ignored, and 1.2.3-rc1 ranks below the release 1.2.3.
        assertTrue(EdgeUpdate.newer("1.2.3-rc1", "v1.2.3"));
        // Build metadata after "+" does not make a version newer.
        assertFalse(EdgeUpdate.newer("1.2.3", "1.2.3+build.5"));
        assertFalse(EdgeUpdate.newer("", "2.0.0"), "an unknown current version never offers an update");
        // A non-numeric part means no update is offered.
        assertFalse(EdgeUpdate.newer("1.0", "1.x"));
    }

    @Test
    void serverUrlAllowsHttpsLoopbackHttpAndHttpOnlyWhenAllowed() {
        assertNull(EdgeHttp.serverUrl(), "no server");
        // The trailing slash is dropped from the returned address.
        assertEquals("https://cerebro.example", server("https://cerebro.example/"));
        assertEquals("http://127.0.0.1:8080", server("http://127.0.0.1:8080"));
        assertEquals("http://localhost:1", server("http://localhost:1"));
        // Plain http to a host that is not loopback is refused until insecureHttp is set on the
        // next line; the flag then stays on for the rest of this test.
        assertNull(server("http://cerebro.example"));
        EdgeSettings.get().getState().insecureHttp = true;
        assertEquals("http://cerebro.example", server("http://cerebro.example"));
        // A path, user info or query is refused even with insecureHttp on.
        assertNull(server("https://cerebro.example/app"), "a path");
        assertNull(server("https://u:p@cerebro.example"), "user info");
        assertNull(server("https://cerebro.example?x=1"));
        assertNull(server("ftp://cerebro.example"));
        assertNull(server("not a url"));
    }

    @Test
    void checkedUriKeepsRequestsOnTheServersApi() {
        // The path and query are appended to the base unchanged.
        assertEquals("https://s.example/api/me?x=1", EdgeHttp.checkedUri("https://s.example", "/api/me?x=1").toString());
        // A missing server gives IllegalArgumentException, not a null-pointer error.
        assertThrows(IllegalArgumentException.class, () -> EdgeHttp.checkedUri(null, "/api/me"));
        assertThrows(IllegalArgumentException.class, () -> EdgeHttp.checkedUri("https://s.example", "/site/x"));
        assertThrows(IllegalArgumentException.class, () -> EdgeHttp.checkedUri("https://s.example", "/api/../admin"));
        // A path that does not start with "/" could turn into part of the host, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> EdgeHttp.checkedUri("https://s.example", "@evil.example/api/me"));
    }

    /**
     * Stores the typed text through setServer and reads back the normalised value, or null when it
     * is rejected.
     */
    private static String server(String typed) {
        EdgeSettings.get().setServer(typed);
        return EdgeHttp.serverUrl();
    }
}
