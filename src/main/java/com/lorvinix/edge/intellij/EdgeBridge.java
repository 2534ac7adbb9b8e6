/*
 * Receives JSON messages from the panel webview and acts on them: it proxies allowed HTTP calls to
 * the configured server, relays server-sent events, saves downloads to disk, and opens editor,
 * browser or settings views. onMessage parses each message and dispatches on its type field.
 * Network work runs on pooled threads and dialogs on the event thread, and each result goes back
 * through the post callback. Before any outgoing call, BAD and BAD_PATH reject separators and
 * traversal, and then a method and path allowlist must match. The streams map is shared between
 * pooled reader threads and stream-close/closeAll, which end a read by closing its body.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Dispatches messages posted by the panel webview (request, stream, stream-close,
 * download, open, open-web, settings, server) and posts replies back via the
 * {@code post} callback.
 *
 * <p>Panel-supplied paths are only forwarded when they match an allowlisted
 * endpoint.
 */
final class EdgeBridge {
  private static final Logger LOG = Logger.getInstance(EdgeBridge.class);

  private final Project project;
  /**
   * Sink for every reply, event and stream-error; it is called from pooled threads as well as the
   * thread delivering messages.
   */
  private final Consumer<JsonObject> post;
  /**
   * Runs for every message that parses as a JSON object, not just the first one, so it must
   * tolerate repeated calls.
   */
  private final Runnable onReady;
  // Open SSE bodies keyed by the panel-supplied stream id, so stream-close can end them.
  private final Map<String, InputStream> streams = new ConcurrentHashMap<>();

  EdgeBridge(Project project, Consumer<JsonObject> post, Runnable onReady) {
    this.project = project;
    this.post = post;
    this.onReady = onReady;
  }

  /**
   * Checked with an exact, case-sensitive set lookup, so "get" or "Get" is refused before any path
   * rule is consulted.
   */
  private static final Set<String> METHODS =
      Set.of("GET", "POST", "PUT", "DELETE", "PATCH");

  // Paths the panel may reach with any allowed method.
  private static final List<Pattern> PANEL_PATHS = List.of(
      Pattern.compile("^/api/(login|logout|signup|signup-policy|me|me/password|me/model|projects|repos/match|groups|namespaces|resources|resources/upload|runners|runners/events|clients|models|models/default|providers|provider-presets|users)$"),
      Pattern.compile("^/api/projects/[^/]+/policy$"),
      Pattern.compile("^/api/projects/[^/]+/(diff-impact|pr-checks|pr-gate)$"),
      Pattern.compile("^/api/projects/[^/]+/(pr-checks/\\d+|pr-gate/token)$"),
      Pattern.compile("^/api/projects/[^/]+/n2sf$"),
      Pattern.compile("^/api/projects/\\d+$"),
      Pattern.compile("^/api/groups/\\d+(/candidates)?$"),
      Pattern.compile("^/api/groups/\\d+/members/[A-Za-z0-9_@-][A-Za-z0-9._@-]*$"),
      Pattern.compile("^/api/namespaces/\\d+(/[A-Za-z0-9_-]+)*$"),
      Pattern.compile("^/api/resources/\\d+(/[a-z-]+)?$"),
      Pattern.compile("^/api/runs/\\d+(/(events|cancel))?$"),
      Pattern.compile("^/api/questions/\\d+/answer$"),
      Pattern.compile("^/api/runners/[A-Za-z0-9_-]+/mode$"),
      Pattern.compile("^/api/figure-readings/\\d+/confirm$"),
      Pattern.compile("^/api/figures/\\d+/image$"),
      Pattern.compile("^/api/doc-files/[^/]+/chunks$"),
      Pattern.compile("^/api/users/\\d+(/[a-z-]+)?$"),
      Pattern.compile("^/api/models/[^/]+(/[a-z-]+)?$"),
      Pattern.compile("^/api/providers/\\d+(/[a-z-]+)?$"),
      Pattern.compile("^/api/provider-models/[^/]+(/[a-z-]+)?$"));

  /**
   * Checks a raw path against PANEL_PATHS regardless of method. BAD runs on the whole string,
   * query included; BAD_PATH runs only on the part before the first '?'. For example,
   * "/api/projects/42?x=1" is trimmed to "/api/projects/42", which matches the numeric projects
   * rule. "/api/runs/5/../x" is refused because of "..".
   */
  static boolean panelPath(String p) {
    if (p == null || p.length() >= 4096 || BAD.matcher(p).find()) return false;
    // Limit 2 keeps any later '?' inside the query, and a path with no '?' comes back whole.
    String path = p.split("\\?", 2)[0];
    if (BAD_PATH.matcher(path).find()) return false; // encoded traversal never reaches the allowlist
    // matches() needs the whole path to fit, so a granted prefix followed by extra segments is
    // refused.
    for (Pattern re : PANEL_PATHS) if (re.matcher(path).matches()) return true;
    return false;
  }

  // Additional (method regex, path regex) grants beyond PANEL_PATHS.
  private static final String[][] PANEL_BY_METHOD = {
    {"^(GET)$", "^/api/audit/(model-calls(/summary)?|events)$"},
    {"^(GET)$", "^/api/admin/reads$"},
    {"^(GET)$", "^/api/admin/harness/(overview|events|export)$"},
    {"^(GET)$", "^/api/sandboxes$"},
    {"^(DELETE)$", "^/api/sandboxes/[A-Za-z0-9_-]+(/browser)?$"},
    {"^(GET|PUT|DELETE)$", "^/api/settings/websearch$"},
    {"^(GET|POST)$", "^/api/permission-rules$"},
    {"^(DELETE)$", "^/api/permission-rules/\\d+$"},
    {"^(GET)$", "^/api/(me|admin)/devices$"},
    {"^(POST)$", "^/api/me/devices/[A-Za-z0-9_-]+/(revoke|restore)$"},
    {"^(POST)$", "^/api/admin/devices/[A-Za-z0-9_@-][A-Za-z0-9._@-]*/[A-Za-z0-9_-]+/(revoke|restore)$"},
    {"^(GET|POST)$", "^/api/knowledge$"},
    {"^(POST)$", "^/api/knowledge/(import|bulk|bulk-zip)$"},
    {"^(GET|PUT|DELETE)$", "^/api/knowledge/\\d+$"},
    {"^(GET)$", "^/api/knowledge/\\d+/versions(/\\d+)?$"},
    {"^(POST)$", "^/api/knowledge/\\d+/revert$"},
    {"^(GET)$", "^/api/documents/\\d+(/diff|/versions/\\d+/chunks)?$"},
    {"^(POST)$", "^/api/documents/\\d+/versions/\\d+/restore$"},
    {"^(GET)$", "^/api/flow/(blocks|waits)$"},
    {"^(GET|POST)$", "^/api/flows$"},
    {"^(GET)$", "^/api/flows/templates$"},
    {"^(POST)$", "^/api/flows/import$"},
    {"^(GET|PUT)$", "^/api/flows/\\d+$"},
    {"^(PUT)$", "^/api/flows/\\d+/draft$"},
    {"^(POST)$", "^/api/flows/\\d+/(draft/(ops|undo|redo|layout)|code/check|publish|versions/\\d+/(pin|restore))$"},
    {"^(GET)$", "^/api/flows/\\d+/(draft/scene|check|export|versions(/\\d+(/scene)?)?)$"},
    {"^(GET|POST)$", "^/api/flows/\\d+/runs$"},
    {"^(GET)$", "^/api/flows/\\d+/pins$"},
    {"^(PUT|DELETE)$", "^/api/flows/\\d+/pins/[A-Za-z0-9_-]+$"},
    {"^(GET)$", "^/api/flow-runs/\\d+(/(log|var-changes))?$"},
    {"^(GET)$", "^/api/flow-runs/\\d+/files/\\d+$"},
    {"^(POST)$", "^/api/flow-runs/\\d+/cancel$"},
    {"^(POST)$", "^/api/flows/\\d+/uploads$"},
    {"^(GET)$", "^/api/flows/\\d+/uploads/\\d+$"},
    {"^(POST)$", "^/api/flow-waits/\\d+/answer$"},
    {"^(POST)$", "^/api/flow-waits/\\d+/upload$"},
    {"^(GET)$", "^/api/key-providers$"},
    {"^(GET|POST)$", "^/api/me/keys$"},
    {"^(POST)$", "^/api/me/keys/discover$"},
    {"^(PUT|DELETE)$", "^/api/me/keys/\\d+$"},
    {"^(POST)$", "^/api/me/keys/\\d+/test$"},
    {"^(GET)$", "^/api/me/accounts$"},
    {"^(PUT|DELETE)$", "^/api/me/accounts/\\d+$"},
    {"^(GET)$", "^/api/admin/personal-keys$"},
    {"^(DELETE)$", "^/api/admin/personal-keys/\\d+$"},
    {"^(GET|PUT)$", "^/api/groups/\\d+/models$"},
    {"^(PUT)$", "^/api/groups/\\d+/external$"},
    {"^(GET|POST)$", "^/api/projects/\\d+/share$"},
    {"^(GET)$", "^/api/groups/\\d+/share-requests$"},
    {"^(POST)$", "^/api/groups/\\d+/share-requests/\\d+$"},
    {"^(GET|POST)$", "^/api/projects/\\d+/repo-creds$"},
    {"^(PUT|DELETE)$", "^/api/projects/\\d+/repo-creds/\\d+$"},
    {"^(POST)$", "^/api/resources/\\d+/repos/register$"},
    {"^(DELETE)$", "^/api/documents/\\d+$"},
    {"^(POST)$", "^/api/documents/\\d+/(merge|reindex)$"},
    {"^(GET)$", "^/api/code-envs$"},
    {"^(POST)$", "^/api/code-envs/(install|upload)$"},
    {"^(PUT|DELETE)$", "^/api/code-envs/[A-Za-z0-9_@-][A-Za-z0-9._@-]*$"},
    {"^(PUT)$", "^/api/code-envs/builtins/[A-Za-z0-9._@-]+$"},
    {"^(GET)$", "^/api/workspaces$"},
    {"^(PUT)$", "^/api/workspaces/settings$"},
    {"^(DELETE)$", "^/api/workspaces/\\d+/[A-Za-z0-9_-]+$"},
    {"^(GET)$", "^/api/flows/callable$"},
    {"^(POST)$", "^/api/flows/draft-rules$"},
    {"^(GET|POST)$", "^/api/flow/connections$"},
    {"^(PUT|DELETE)$", "^/api/flow/connections/\\d+$"},
    {"^(POST)$", "^/api/flow/connections/\\d+/test$"},
    {"^(GET)$", "^/api/flow/connections/\\d+/routines$"},
    {"^(POST)$", "^/api/flow/connections/\\d+/check$"},
    {"^(GET)$", "^/api/flow/knowledge-stores$"},
    {"^(GET|POST)$", "^/api/knowledge-stores$"},
    {"^(PUT|DELETE)$", "^/api/knowledge-stores/\\d+$"},
    {"^(POST)$", "^/api/knowledge-stores/\\d+/check$"},
    {"^(GET)$", "^/api/admin/schedules$"},
    {"^(POST)$", "^/api/admin/schedules/\\d+/pause$"},
    {"^(GET)$", "^/api/scan/rulesets$"},
    {"^(GET)$", "^/api/admin/scan/exceptions$"},
    {"^(POST)$", "^/api/admin/scan/(exceptions/\\d+|rules)$"},
    {"^(DELETE)$", "^/api/admin/scan/rules/[A-Za-z0-9_@-][A-Za-z0-9._@-]*$"},
    {"^(PUT)$", "^/api/admin/scan/(config|projects/\\d+)$"},
  };

  /** Method-aware grant: PANEL_PATHS for any allowed method, else the (method, path) rules. */
  static boolean panelRequest(String method, String path) {
    // The method check comes first, so even the any-method PANEL_PATHS grant needs one of the five
    // verbs.
    if (method == null || !METHODS.contains(method)) return false;
    // For example, DELETE "/api/permission-rules/7" fails here and is granted by its DELETE rule
    // below. GET on the same path matches no rule and returns false.
    if (panelPath(path)) return true;
    // These checks repeat because panelPath's false does not say whether the path was malformed or
    // just unlisted.
    if (path == null || path.length() >= 4096 || BAD.matcher(path).find()) return false;
    String p = path.split("\\?", 2)[0];
    if (BAD_PATH.matcher(p).find()) return false; // encoded traversal never reaches the allowlist
    for (String[] rule : PANEL_BY_METHOD)
      if (method.matches(rule[0]) && p.matches(rule[1])) return true;
    return false;
  }

  // One bad frame must never unwind into the caller.
  void onMessage(String msg) {
    // The catch covers Throwable, so even errors thrown while dispatching are logged with a fixed
    // message prefix instead of reaching the webview host.
    try { handle(msg); } catch (Throwable t) { LOG.info("\ud654\uba74\uc774 \ubcf4\ub0b8 \uba54\uc2dc\uc9c0\ub97c \ucc98\ub9ac\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4: " + t); }
  }

  private void handle(String msg) {
    // Messages longer than 64 Mi chars are dropped without any reply.
    if (msg == null || msg.length() > 64 * 1024 * 1024) return;
    JsonObject m;
    // Input that is not JSON, or is JSON but not an object, throws here and is dropped silently,
    // so onReady does not run.
    try { m = JsonParser.parseString(msg).getAsJsonObject(); }
    catch (Exception e) { return; }
    // This runs before the type check, so an object without a type still counts as a sign of life.
    onReady.run(); // a parsed message reached us → webview is ready
    String type = str(m, "type");
    if (type == null) return;
    // request and stream move to pooled threads because they block on the network. stream-close
    // and server finish on the receiving thread. settings is queued onto the event thread.
    switch (type) {
      case "request" -> ApplicationManager.getApplication()
          .executeOnPooledThread(() -> guard(() -> onRequest(m)));
      case "stream" -> ApplicationManager.getApplication()
          .executeOnPooledThread(() -> guard(() -> onStream(m)));
      // Closing the registered body here makes the blocked read in onStream fail, which ends that
      // pooled thread.
      case "stream-close" -> closeStream(str(m, "id"));
      // onDownload only validates and schedules on the receiving thread, so it returns at once.
      case "download" -> guard(() -> onDownload(m)); // save dialog on the EDT, fetch on a pooled thread
      case "open" -> {
        String path = str(m, "path");
        // A missing line defaults to 1. A line that is present but not a whole int gives null, and
        // the message is dropped.
        Integer line = m.has("line") ? intOf(m.get("line")) : Integer.valueOf(1);
        if (path == null || line == null) return;
        ApplicationManager.getApplication()
            .executeOnPooledThread(() -> guard(() -> EdgeProject.get(project).openInEditor(path, line)));
      }
      case "open-web" -> {
        // Navigate only to the configured server's app under a restricted hash route — never a raw URL.
        String route = str(m, "path");
        // With no configured server, or a route outside WEB_HASH, nothing opens and no reply is
        // sent.
        String base = EdgeHttp.serverUrl();
        if (route != null && base != null && WEB_HASH.matcher(route).matches())
          guard(() -> BrowserUtil.browse(base + "/" + route));
      }
      case "server" -> {
        JsonObject out = new JsonObject();
        String server = EdgeHttp.serverUrl();
        // An unset server is reported as an empty string rather than omitted.
        out.addProperty("server", server == null ? "" : server);
        reply(m, out);
      }
      case "settings" ->
          ApplicationManager.getApplication().invokeLater(() ->
              ShowSettingsUtil.getInstance().showSettingsDialog(project, EdgeConfigurable.class));
      default -> { /* unknown message types are ignored */ }
    }
  }

  /** Runs a handler and logs instead of throwing, since pooled-thread handlers have no caller to catch. */
  private static void guard(Runnable r) {
    // Only the log message differs from onMessage; the Throwable is swallowed the same way.
    try { r.run(); } catch (Throwable t) { LOG.info("\ud654\uba74 \uba54\uc2dc\uc9c0 \ucc98\ub9ac \uc911 \uc624\ub958: " + t); }
  }

  // Normalize a panel-supplied integer: accept only a numeric, whole value that
  // fits an int; return null for strings, absent values, fractions and overflow.
  static Integer intOf(JsonElement el) {
    // Example traces: 3.0 strips to 3 with scale 0 and returns 3. 2.5 has scale 1 and returns
    // null. 100 strips to 1E+2 with scale -2 and returns 100. 1e10 makes intValueExact throw, so
    // the result is null. The string "7" is not a number primitive and returns null.
    if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return null;
    try {
      BigDecimal bd = el.getAsBigDecimal();
      if (bd.stripTrailingZeros().scale() > 0) return null; // fraction → not integer
      return bd.intValueExact();
    } catch (Exception e) { return null; }
  }

  private static String str(JsonObject o, String key) {
    // Only JSON string primitives are returned. Numbers, booleans, objects and arrays all give
    // null, as a missing key does.
    JsonElement e = o.get(key);
    return (e != null && !e.isJsonNull() && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
        ? e.getAsString() : null;
  }

  private void reply(JsonObject req, JsonObject payload) {
    // Stamp type+id after the caller's fields so the reply always matches the request.
    payload.addProperty("type", "response");
    payload.add("id", req.get("id"));
    post.accept(payload);
  }

  private void onRequest(JsonObject req) {
    JsonObject out = new JsonObject();
    // Without a whole-number id no reply is sent at all, because the panel could not match one.
    if (intOf(req.get("id")) == null) return; // id must be a whole number
    String method = str(req, "method");
    String path = str(req, "path");
    String base = EdgeHttp.serverUrl();
    // A missing server is reported in an error field, with no status, and also raises an IDE
    // notification.
    if (base == null) {
      out.addProperty("error",
          "\uc11c\ubc84 \uc8fc\uc18c\uac00 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uac70\ub098 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \uc124\uc815 > \ub3c4\uad6c > "
            + "Cerebro Edge \uc5d0\uc11c \uc11c\ubc84 \uc8fc\uc18c\ub97c \uc785\ub825\ud55c \ub4a4 \uc774 \ucc3d\uc744 \ub2e4\uc2dc \uc5ec\uc2ed\uc2dc\uc624.");
      EdgeProject.get(project).notifyNoServer();
      reply(req, out);
      return;
    }
    // Only a JSON boolean true enables binary; the string "true" or the number 1 leave it false.
    boolean binary = req.has("binary") && req.get("binary").isJsonPrimitive()
        && req.get("binary").getAsJsonPrimitive().isBoolean() && req.get("binary").getAsBoolean();
    // Binary replies are only granted for GET on the figure image path.
    if (!panelRequest(method, path) || (binary && !("GET".equals(method) && FIGURE_PATH.matcher(path).matches()))) {
      out.addProperty("status", 400);
      out.addProperty("text", "{\"error\":\"\ud50c\ub7ec\uadf8\uc778\uc774 \ubc1b\uc9c0 \uc54a\ub294 \uc694\uccad\uc785\ub2c8\ub2e4\"}");
      reply(req, out);
      return;
    }
    try {
      byte[] body = null;
      String contentType = null;
      // A form array takes precedence, and body is ignored when both are present.
      if (req.has("form") && req.get("form").isJsonArray()) {
        // Proxy a renderer FormData as real multipart with a random boundary.
        String boundary = "----edge" + Long.toHexString(new SecureRandom().nextLong());
        body = multipart(req.getAsJsonArray("form"), boundary);
        contentType = "multipart/form-data; boundary=" + boundary;
      } else if (req.has("body") && !req.get("body").isJsonNull()) {
        // Any non-null JSON value is re-serialized, so a string body is sent as a quoted JSON
        // string.
        body = req.get("body").toString().getBytes(StandardCharsets.UTF_8);
        contentType = "application/json";
      }
      // A JSON login carries a locally minted device proof; failing to mint it blocks the login.
      EdgeRunner.Proof devProof = null;
      // The device proof applies only to POST on exactly "/api/login" with no query, whose body is
      // an object carrying a primitive login_id. Other login shapes go through unchanged.
      if ("POST".equals(method) && "/api/login".equals(path) && req.has("body")
          && req.get("body").isJsonObject() && req.getAsJsonObject("body").has("login_id")
          && req.getAsJsonObject("body").get("login_id").isJsonPrimitive()) {
        // A copy is edited so the incoming message object stays untouched.
        JsonObject loginBody = req.getAsJsonObject("body").deepCopy();
        loginBody.remove("device"); // any panel-supplied device is dropped
        try {
          devProof = EdgeRunner.deviceProof(base, loginBody.get("login_id").getAsString());
        } catch (Exception e) {
          JsonObject gateErr = new JsonObject();
          // If minting the proof fails, the login is never sent; the panel gets status 503 with
          // the message, or a fixed text, wrapped as a JSON error.
          gateErr.addProperty("error", EdgeHttp.txt(e.getMessage() == null ? "\ub2e8\ub9d0 \ub4f1\ub85d \ud655\uc778\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4." : e.getMessage(), 400));
          out.addProperty("status", 503);
          out.addProperty("text", gateErr.toString());
          reply(req, out);
          return;
        }
        // When the proof has no device element, the login goes out without any device field.
        if (devProof.device() != null) loginBody.add("device", devProof.device());
        body = loginBody.toString().getBytes(StandardCharsets.UTF_8);
      }
      EdgeHttp.Resp r = EdgeHttp.request(method, path, body, contentType, base,
          binary ? "*/*" : null, null, true, EdgeHttp.LIMIT);
      // Login: keep the session cookie on this side; the webview only sees the scrubbed body.
      if ("/api/login".equals(path) && r.status() == 200) {
        String sc = EdgeHttp.sessionCookie(r.headers());
        // If the configured server changed while the login was in flight, the cookie is discarded
        // because it belongs to the old base.
        if (sc != null && base.equals(EdgeHttp.serverUrl())) {
          String user = "";
          String device = null;
          boolean deviceKnown = false;
          try {
            JsonObject resp = JsonParser.parseString(r.text()).getAsJsonObject();
            // If user is missing or not a string, this throws before device is read. The session
            // is still stored with user "" and deviceKnown false.
            user = resp.get("user").getAsString();
            deviceKnown = resp.has("device");
            // A device key with a JSON null value still counts as known, with device left null.
            if (deviceKnown && !resp.get("device").isJsonNull()) device = resp.get("device").getAsString();
          } catch (Exception ignored) { /* unexpected body → user "" */ }
          EdgeHttp.setSession(new EdgeHttp.Session(base, sc, user, device, deviceKnown));
          // Update checking runs on its own pooled thread so the login reply is not delayed.
          ApplicationManager.getApplication().executeOnPooledThread(
              () -> EdgeUpdate.check(null, false));
          // Tell the user when the login went through without a device key.
          if (devProof != null && "no_key".equals(devProof.reason()))
            EdgeProject.notify(project,
                devProof.note() != null && !devProof.note().isEmpty() ? devProof.note() : "\ub2e8\ub9d0 \ub4f1\ub85d \uc5c6\uc774 \ub85c\uadf8\uc778\ud588\uc2b5\ub2c8\ub2e4.",
                false);
          // Runs only on the branch that stored the session.
          EdgeProject.get(project).afterLogin();
        }
      }
      // The session is cleared on any logout reply, whatever its status.
      if ("/api/logout".equals(path)) EdgeHttp.clearSession("\ub85c\uadf8\uc544\uc6c3\ud588\uc2b5\ub2c8\ub2e4");
      // A 401 on the login path is excluded, so a wrong password does not drop an existing
      // session.
      if (r.status() == 401 && !"/api/login".equals(path))
        EdgeHttp.clearSession("\ub85c\uadf8\uc778 \uc138\uc158\uc774 \uc885\ub8cc\ub418\uc5b4 \ub85c\uceec \uc5f0\uacb0\uc744 \ud574\uc81c\ud588\uc2b5\ub2c8\ub2e4. "
          + "\ub3c4\uad6c \ucc3d\uc5d0\uc11c \ub2e4\uc2dc \ub85c\uadf8\uc778\ud558\uc2ed\uc2dc\uc624.");
      out.addProperty("status", r.status());
      if (binary) {
        // Forward bytes only for image/* content; otherwise an empty reply.
        String ct = r.headers().firstValue("content-type").orElse("");
        // The header comparison is case-insensitive, so "Image/PNG" counts as an image.
        boolean isImg = ct.toLowerCase(Locale.ROOT).startsWith("image/");
        out.addProperty("base64",
            (r.status() == 200 && isImg) ? Base64.getEncoder().encodeToString(r.body()) : "");
        out.addProperty("contentType", isImg ? ct : "");
      } else {
        // Non-binary replies always go through scrub, so session keys in the JSON never reach the
        // panel.
        out.addProperty("text", scrub(r.text()));
      }
    } catch (IllegalArgumentException e) {
      // Malformed request — reported as an HTTP 400.
      out.addProperty("status", 400);
      // Double quotes in the message are replaced with single quotes before it is embedded in the
      // JSON text. Invalid base64 in a form part ends up here.
      out.addProperty("text", "{\"error\":\"" + EdgeHttp.txt(e.getMessage(), 200).replace("\"", "'") + "\"}");
    } catch (Exception e) {
      // Other failures report an error field with no status, so the panel can tell transport
      // failure from an HTTP reply.
      out.addProperty("error", EdgeHttp.txt(e.getMessage() == null ? e.toString() : e.getMessage(), 300));
    }
    // Every path past the id and allowlist checks reaches exactly one reply.
    reply(req, out);
  }

  /**
   * Return {@code text} with any cookie / session / set-cookie / token keys removed
   * from its JSON (up to depth 3). Non-JSON text is returned unchanged.
   */
  static String scrub(String text) {
    // A cheap check that skips parsing unless the lowercased text contains one of the quoted key
    // names. A match only as a string value still triggers a parse, and Gson then re-serializes
    // the text.
    if (!text.toLowerCase(Locale.ROOT).matches("(?s).*\"(cookie|session|set-cookie|token)\".*")) return text;
    try {
      JsonElement e = JsonParser.parseString(text);
      clean(e, 0);
      return e.toString();
    } catch (Exception e) {
      return text;
    }
  }

  private static void clean(JsonElement e, int depth) {
    // The root is depth 0, so keys are removed down to depth 3. In {"a":{"b":{"c":{"token":1}}}}
    // the token sits in an object at depth 4, which is not visited, so it stays.
    if (e == null || depth > 3) return;
    if (e.isJsonObject()) {
      JsonObject o = e.getAsJsonObject();
      // Iterating over a copy lets keys be removed from o without disturbing the loop.
      for (String k : Set.copyOf(o.keySet())) {
        // The match is over the whole key and ignores case, so "Token" is removed but
        // "access_token" stays.
        if (k.matches("(?i)cookie|session|set-cookie|token")) { o.remove(k); continue; }
        clean(o.get(k), depth + 1);
      }
    } else if (e.isJsonArray()) {
      for (JsonElement v : e.getAsJsonArray()) clean(v, depth + 1);
    }
  }

  /**
   * Serialize a renderer FormData part list into a multipart/form-data body
   * (name + optional filename/content-type). {@code name}/{@code file} come from
   * the panel and are sanitized against CRLF header injection.
   */
  private static byte[] multipart(JsonArray parts, String boundary) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (JsonElement el : parts) {
      JsonObject p = el.getAsJsonObject();
      // Quotes, CR and LF are stripped so the name cannot close the header value or start a new
      // header line.
      String name = str(p, "name") == null ? "" : str(p, "name").replaceAll("[\"\\r\\n]", "");
      // A part with value is a text field and one with base64 is a file; a part with neither is
      // skipped without output.
      if (p.has("value")) {
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        out.writeBytes(str(p, "value").getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
      } else if (p.has("base64")) {
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
            + (str(p, "file") == null ? "file" : str(p, "file").replaceAll("[\"\\r\\n]", "")) + "\"\r\nContent-Type: "
            + (str(p, "type") != null && str(p, "type").matches("^[\\w.+-]+/[\\w.+-]+$")
                ? str(p, "type") : "application/octet-stream") + "\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        // Invalid base64 throws IllegalArgumentException, which onRequest reports as status 400.
        out.writeBytes(Base64.getDecoder().decode(str(p, "base64")));
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
      }
    }
    // The closing delimiter is written even for an empty part list, giving a body with no parts.
    out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * The id reaches the streams map and outgoing events, so it is limited to 1–64 word characters
   * and '-'.
   */
  private static final Pattern STREAM_ID = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
  // SSE endpoints the panel may attach to.
  private static final Pattern STREAM_PATH =
      Pattern.compile("^/api/(runs|flow-runs)/\\d+/stream$");
  // Paths a panel may hand to a native save: raw file / export routes, with an
  // optional plain query tail, or /api/clients/<name> for a release asset.
  private static final Pattern DOWNLOAD_PATH =
      Pattern.compile("^(?:"
          + "/api/(?:namespaces/\\d+/(?:files/\\d+|exports/[a-z-]+(?:/\\d+)?|home/zip|scan/report)"
          + "|knowledge(?:/\\d+)?/export"
          + "|audit/model-calls/export"
          + "|admin/harness/export"
          + "|flow-runs/\\d+/(?:outputs/[A-Za-z0-9_-]+|files/\\d+))"
          + "(?:\\?[A-Za-z0-9._~%=&+-]*)?"
          + "|/api/clients/[A-Za-z0-9_-][A-Za-z0-9._-]*"
          + ")$");

  /** Consume a server SSE stream and post each event up to the webview. */
  private void onStream(JsonObject m) {
    // The panel sends no id as its own reply; a rejected id or path is dropped without a reply,
    // while a failed start gets a stream-error.
    String id = str(m, "id");
    String path = str(m, "path");
    if (id == null || !STREAM_ID.matcher(id).matches()) return;
    if (path == null || !STREAM_PATH.matcher(path).matches()) return;
    try {
      // A placeholder is registered while connecting, so a stream-close in that time removes it.
      streams.put(id, InputStream.nullInputStream());
      HttpResponse<InputStream> resp = EdgeHttp.stream(path);
      // A non-200 status drops the placeholder, and stream-error is sent here directly.
      if (resp.statusCode() != 200) { resp.body().close(); streams.remove(id); streamError(id); return; }
      // The body replaces the placeholder before reading starts, so stream-close can end this read
      // from another thread; a stream closed while connecting has its body closed unread.
      if (streams.replace(id, resp.body()) == null) { resp.body().close(); return; }
      // Closing the registered body from closeStream makes reads on this buffered wrapper fail,
      // which lands in the catch below.
      try (InputStream in = new BufferedInputStream(resp.body())) {
      String line;
      String event = "message";
      StringBuilder data = new StringBuilder();
      // Bounded line read (1 MB per line).
      while ((line = EdgeHttp.readLine(in, 1 << 20)) != null) {
        // A blank line ends an event. Events with no data lines are not posted, and the event name
        // resets to "message" either way.
        if (line.isEmpty()) {
          if (data.length() > 0) {
            JsonObject evt = new JsonObject();
            evt.addProperty("type", "event");
            evt.addProperty("id", id);
            evt.addProperty("event", event);
            evt.addProperty("data", data.toString());
            post.accept(evt);
          }
          event = "message";
          data.setLength(0);
        } else if (line.startsWith("event:")) {
          // Everything after "event:" is trimmed and used as the name of the next event.
          event = line.substring(6).trim();
        } else if (line.startsWith("data:")) {
          if (data.length() > 0) data.append('\n');
          // Only one leading space is dropped, and several data lines are joined with '\n'. For
          // example, "data: a" then "data: b" posts "a\nb".
          data.append(line.substring(5).replaceFirst("^ ", ""));
          // Per-frame ceiling: stop rather than grow one event past 8 MB chars.
          if (data.length() > 8 << 20) break;
        }
      }
      }
    } catch (Exception e) {
      // cancelled or upstream error — fall through and clean up
    }
    // Only report a drop if it wasn't a deliberate stream-close (which removed the entry already).
    if (streams.remove(id) != null) streamError(id);
  }

  /**
   * Sent for a non-200 start and for any end that was not a stream-close, including an ordinary
   * end of stream.
   */
  private void streamError(String id) {
    JsonObject err = new JsonObject();
    err.addProperty("type", "stream-error");
    err.addProperty("id", id);
    post.accept(err);
  }

  /**
   * Safe to repeat for the same id: the second call finds nothing to remove.
   */
  private void closeStream(String id) {
    if (id == null) return;
    InputStream in = streams.remove(id);
    if (in != null) try { in.close(); } catch (Exception ignored) {}
  }

  void closeAll() {
    // The keys are copied first because closeStream removes entries during the loop.
    for (String id : Set.copyOf(streams.keySet())) closeStream(id);
  }

  /**
   * Download a server file to disk: ask the user where to save it with a native
   * dialog, then fetch it on a pooled thread and write it out. The bytes are never
   * sent to the renderer. Cancelling the dialog is a silent no-op.
   */
  private void onDownload(JsonObject m) {
    // An unlisted path or an unset server returns silently, so the panel gets no reply for a
    // refused download.
    String path = str(m, "path");
    if (path == null || !DOWNLOAD_PATH.matcher(path).matches()) return;
    String base = EdgeHttp.serverUrl();
    if (base == null) return;
    // Reduce the panel-supplied filename to a sanitized basename, cut as text after the last '/'
    // so a name the OS would refuse as a path is still sanitized.
    String rawName = (str(m, "name") == null ? "file" : str(m, "name"))
        .replace('\\', '/').replaceAll("/+$", "");
    String fileName = rawName.substring(rawName.lastIndexOf('/') + 1).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    // Backslashes become '/' before the base name is taken, so "..\docs\report.txt" becomes
    // "report.txt". An empty result or a dot-leading name such as ".env" becomes "file".
    if (fileName.isEmpty() || fileName.startsWith(".")) fileName = "file";
    // The name is cut to 200 chars.
    if (fileName.length() > 200) fileName = fileName.substring(0, 200);
    final String suggestedName = fileName;
    // The save dialog must run on the event thread, and base was captured earlier so the fetch
    // uses the server this message was checked against.
    ApplicationManager.getApplication().invokeLater(() -> {
      // With no project base path the dialog opens without a starting directory.
      VirtualFile baseDir = project.getBasePath() == null ? null
        : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
      VirtualFileWrapper wrapper = FileChooserFactory.getInstance()
        .createSaveFileDialog(new FileSaverDescriptor("Cerebro Edge", "\ub9cc\ub4e0 \ud30c\uc77c\uc744 \uc800\uc7a5\ud569\ub2c8\ub2e4"), project)
        .save(baseDir, suggestedName);
      if (wrapper == null) return; // user cancelled
      Path target = wrapper.getFile().toPath();
      // The fetch and write run on a pooled thread so the event thread is not blocked by the
      // network.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          EdgeHttp.Resp r = EdgeHttp.request("GET", path, null, null, base, "*/*", null, true, EdgeHttp.LIMIT);
          // A non-200 status is turned into an exception so it takes the same failure notification
          // as network errors.
          if (r.status() != 200) throw new IllegalStateException("\uc11c\ubc84\uac00 " + r.status() + " \ub85c \ub2f5\ud588\uc2b5\ub2c8\ub2e4");
          // Files.write with no options creates the file or truncates an existing one.
          Files.write(target, r.body());
          EdgeProject.notify(project, "\uc800\uc7a5\ud588\uc2b5\ub2c8\ub2e4: " + target, false);
        } catch (Exception e) {
          EdgeProject.notify(project, "\ub2e4\uc6b4\ub85c\ub4dc\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4: " + EdgeHttp.txt(e.getMessage(), 300), true);
        }
      });
    });
  }

  // Bounded hash-route whitelist for the open-web message: "#/" followed by
  // letters/digits and / _ . % = & - only, no scheme or backslash.
  private static final Pattern WEB_HASH = Pattern.compile("^#/[A-Za-z0-9/_.%=&-]{0,510}$");
  // The only path granted a binary (image) reply.
  private static final Pattern FIGURE_PATH = Pattern.compile("^/api/figures/\\d+/image$");

  // Reject whitespace, separators, control characters, backslashes and '#';
  // BAD_PATH rejects '..', '//' and percent-encoded '.', '/' and '\'.
  private static final Pattern BAD = Pattern.compile("[\\s\\p{Z}\\p{Cc}\\\\#]");
  /**
   * Case-insensitive, so "%2E" and "%2e" are both caught. It is applied only to the part before
   * '?', so encoded characters in a query are allowed.
   */
  private static final Pattern BAD_PATH = Pattern.compile("\\.\\.|//|%2e|%2f|%5c", Pattern.CASE_INSENSITIVE);
}
