/*
 * Hosts the bundled web UI in an off-screen JCEF browser and answers every request under ORIGIN
 * from classpath files under /web, while refusing popups, navigation elsewhere and resource loads
 * from other origins. reload builds index.html with a fresh nonce-based policy and a relay script,
 * stores it in indexHtml, then loads it. The page's messages travel through the JCEF query into
 * EdgeBridge, which calls markReady once the page listens. post holds messages in early until
 * ready is true; load events clear ready and markReady sets it. indexHtml and csp are written by
 * reload but read by resource handlers on CEF threads.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonObject;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBColor;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefJSQuery;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCallback;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

/**
 * 도구 창 안에 오프스크린 JCEF 브라우저를 두고 app.js를 그대로 실행한다.
 *
 * 브라우저의 자원 요청을 http://cerebro-edge.localhost/ 아래 번들 리소스로만 응답해서 로컬 JS/CSS로 격리하고,
 * 새 창·이 주소 밖 이동은 전부 막는다.
 */
final class EdgePanel implements Disposable {
  static final String ORIGIN = "http://cerebro-edge.localhost";
  private static final Logger LOG = Logger.getInstance(EdgePanel.class);
  /**
   * Keyed by the text after the last dot of the path, e.g. "/fonts/PretendardVariable.woff2" gives
   * "woff2" and so "font/woff2".
   */
  private static final Map<String, String> TYPES = Map.of(
      "js", "text/javascript; charset=utf-8",
      "css", "text/css; charset=utf-8",
      "svg", "image/svg+xml",
      "woff2", "font/woff2",
      "html", "text/html; charset=utf-8",
      "txt", "text/plain; charset=utf-8");
  // 번들에서 내주는 파일 경로.
  private static final String SERVED =
      "^/(app\\.js|app\\.css|logo\\.svg|icons\\.svg|fonts/PretendardVariable\\.woff2|fonts/Pretendard-LICENSE\\.txt)$";

  private final JBCefBrowser browser;
  private final JBCefJSQuery query;
  private final EdgeBridge bridge;
  /**
   * Bytes returned for "/index.html", whatever its query string; they are replaced on every
   * reload.
   */
  private volatile byte[] indexHtml;
  /**
   * Starts as deny-all and only takes a new value after buildHtml has validated the whole
   * document.
   */
  private volatile String csp = "default-src 'none'";
  private volatile boolean ready;
  private volatile boolean loading;
  /**
   * Set when a readiness signal arrives before the main frame finished loading, so onLoadEnd can
   * replay it.
   */
  private volatile boolean seenWhileLoading;
  private final AtomicInteger loads = new AtomicInteger();
  /**
   * Messages waiting for the page; post trims it to the newest 50.
   */
  private final ConcurrentLinkedQueue<JsonObject> early = new ConcurrentLinkedQueue<>();
  private final Project project;

  EdgePanel(Project project) {
    this.project = project;
    // Native creation is deferred so that the handlers below are attached before createImmediately
    // runs.
    browser = JBCefBrowser.createBuilder().setOffScreenRendering(true).setCreateImmediately(false).build();
    query = JBCefJSQuery.create(browser);
    bridge = new EdgeBridge(project, this::post, this::markReady);
    query.addHandler(text -> { // 페이지가 보낸 메시지를 브리지로 넘긴다.
      bridge.onMessage(text);
      return null;
    });
    browser.getJBCefClient().addRequestHandler(new Requests(), browser.getCefBrowser());
    browser.getJBCefClient().addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
      @Override
      public boolean onBeforePopup(CefBrowser b, CefFrame f, String url, String name) {
        return true; // 팝업은 모두 막는다.
      }
    }, browser.getCefBrowser());
    browser.getJBCefClient().addLoadHandler(new CefLoadHandlerAdapter() {
      @Override
      public void onLoadStart(CefBrowser b, CefFrame frame, CefRequest.TransitionType t) {
        // A new main document has no listener yet, so clearing ready makes post queue until the
        // page signals again.
        if (frame != null && frame.isMain()) { loading = true; ready = false; } // 새 문서는 아직 리스너가 없다.
      }

      @Override
      public void onLoadEnd(CefBrowser b, CefFrame frame, int status) {
        // String.valueOf turns a null URL into "null", which fails the prefix test and also
        // triggers a reload of index.html.
        if (frame != null && frame.isMain() && !String.valueOf(frame.getURL()).startsWith(ORIGIN + "/")) {
          // 자체 origin이 아닌 문서면 화면을 다시 띄운다.
          LOG.info("Cerebro Edge 도구 창: 자체 주소가 아닌 문서를 띄우지 않고 화면을 다시 띄웁니다");
          b.loadURL(ORIGIN + "/index.html");
        } else if (frame != null && frame.isMain()) {
          loading = false;
          if (seenWhileLoading) { seenWhileLoading = false; markReady(); } // 로딩 중에 온 준비 신호를 지금 처리한다.
        }
      }
    }, browser.getCefBrowser());
    // As children of this panel, the browser and the query are disposed together with it.
    Disposer.register(this, browser);
    Disposer.register(this, query);
    // 테마가 바뀌면 페이지에 알린다.
    ApplicationManager.getApplication().getMessageBus().connect(this)
        .subscribe(LafManagerListener.TOPIC, ignored -> post(theme()));
    // Creation must come after the handlers are registered and before the first loadURL.
    browser.createImmediately();
    reload();
  }

  JComponent component() {
    return browser.getComponent();
  }

  /** 화면 파일을 다시 읽어 불러온다. */
  void reload() {
    // Cleared before the new document loads so that messages posted meanwhile are queued rather
    // than sent to the old page.
    ready = false;
    String html = buildHtml();
    // A null result means the template failed validation or could not be read; csp is left
    // unchanged in that case.
    if (html == null) {
      // 화면을 만들지 못했다 — 고정된 안내 문서를 보여주고 알린다.
      indexHtml = ("<!doctype html><html lang=\"ko\"><head><meta charset=\"utf-8\">"
          + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'\"></head><body>"
          + "<p>화면 파일 형식이 올바르지 않아 표시하지 않았습니다. 플러그인을 다시 설치하십시오.</p>"
          + "</body></html>").getBytes(StandardCharsets.UTF_8);
      EdgeProject.notifyApp("Cerebro Edge: 화면 파일 형식이 올바르지 않아 도구 창을 표시하지 않았습니다. 플러그인을 다시 설치하십시오.",
          true);
    } else {
      indexHtml = html.getBytes(StandardCharsets.UTF_8);
    }
    // The counter makes each URL unique: the first call loads "?n=1", the next "?n=2".
    browser.loadURL(ORIGIN + "/index.html?n=" + loads.incrementAndGet()); // 매번 다른 주소로 — 캐시를 피한다.
  }

  /** 메시지를 페이지로 보낸다 (준비 전엔 쌓아두고, 준비되면 순서대로 보낸다). */
  void post(JsonObject message) {
    // If markReady sets ready after this check, the second check below catches it and sends the
    // oldest queued message instead, so order is kept.
    if (!ready) {
      early.add(message);
      // With 51 entries the oldest one is dropped.
      while (early.size() > 50) {
        early.poll(); // 오래된 것부터 버려 50개까지만 둔다.
      }
      // 그사이 준비가 끝났으면 가장 오래된 메시지를 지금 보낸다.
      if (!ready) {
        return;
      }
      message = early.poll();
      if (message == null) {
        return;
      }
    }
    // JS 실행만 보내고 결과는 받지 않는다.
    browser.getCefBrowser().executeJavaScript(
        "window.postMessage(" + message + ", '*');", ORIGIN + "/index.html", 0);
  }

  private void markReady() {
    // Repeated signals after the first are ignored until a load start clears ready.
    if (ready) {
      return;
    }
    // 문서가 아직 읽히는 중이면 onLoadEnd 뒤에 다시 처리한다.
    if (loading) {
      seenWhileLoading = true;
      return;
    }
    // ready is set before draining, so each post call below sends immediately instead of queueing
    // again.
    ready = true;
    JsonObject message;
    while ((message = early.poll()) != null) {
      post(message);
    }
    // The current theme always follows the queued messages.
    post(theme());
    // 런너가 이미 있으면 페이지에 알린다.
    EdgeProject service = project.isDisposed()
        ? null : project.getServiceIfCreated(EdgeProject.class);
    // getServiceIfCreated does not create the service; if none exists yet, no place message is
    // sent.
    String runner = service == null ? null : service.runner().runnerId();
    if (runner != null) {
      JsonObject place = new JsonObject();
      place.addProperty("type", "place");
      place.addProperty("runner", runner);
      post(place);
    }
  }

  private static JsonObject theme() {
    JsonObject message = new JsonObject();
    message.addProperty("type", "theme");
    message.addProperty("dark", !JBColor.isBright());
    return message;
  }

  private static String readResource(String path) {
    // Returns null both when the resource is missing and when reading fails.
    try (InputStream in = EdgePanel.class.getResourceAsStream("/web/" + path)) {
      return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * index.html에 CSP, nonce, 메시지 중계 스크립트를 넣고 자원 주소를 자체 출처로 바꾼다.
   * 원본 형식이 예상과 다르면 null을 돌려주고 정책은 바꾸지 않는다.
   */
  private String buildHtml() {
    String html = readResource("index.html");
    if (html == null) return null;
    // 18 random bytes encode to 24 Base64 characters without padding.
    byte[] random = new byte[18];
    new SecureRandom().nextBytes(random);
    String nonce = Base64.getEncoder().encodeToString(random);
    String policy = "default-src 'none'; script-src 'nonce-" + nonce + "'; "
        + "style-src " + ORIGIN + "; "
        + "img-src " + ORIGIN + " blob: data:; "
        + "font-src " + ORIGIN + "; "
        + "connect-src " + ORIGIN + "/icons.svg; base-uri 'none'; form-action 'none'; "
        + "frame-src 'none'; frame-ancestors 'none'; object-src 'none'";
    // JCEF가 만든 호출 코드에서 함수 이름을 뽑아, 그 함수가 생길 때까지 메시지를 쌓아두는 중계기를 만든다.
    String invoke = query.inject("t");
    String func = invoke.replaceAll("(?s)^\\s*(window\\.[A-Za-z0-9_]+)\\(.*$", "$1");
    if (!func.matches("window\\.[A-Za-z0-9_]+")) func = "window.edgeHostPost";
    // The relay defines window.edgeHostPost, which buffers text and retries flushing every 50 ms
    // until the query function exists.
    String relay = "<script nonce=\"" + nonce + "\">(function () { var q = []; "
        + "var ready = function () { return typeof " + func + " === 'function'; }; "
        + "var flush = function () { while (q.length && ready()) { var t = q.shift(); " + invoke + " } if (q.length) setTimeout(flush, 50); }; "
        + "window.edgeHostPost = function (text) { q.push(String(text)); flush(); }; })();</script>";
    // 각 자리는 원본에 정확히 한 번 있어야 한다.
    String withLang = once(html, "<html lang=\"ko\">",
        "<html lang=\"ko\" data-assets=\"" + ORIGIN + "/\">");
    // once returns null when its marker is missing or occurs twice, and that null carries through
    // every later step.
    String withPolicy = once(withLang, "<meta charset=\"utf-8\">",
        "<meta charset=\"utf-8\">\n<meta http-equiv=\"Content-Security-Policy\" content=\"" + policy + "\">");
    String withIcon = withPolicy == null ? null : withPolicy.replaceAll(
        "<link rel=\"icon\"[^>]*>\\n?", ""); // favicon 링크는 떼어 둔다.
    String safe = once(withIcon, "href=\"/app.css\"", "href=\"" + ORIGIN + "/app.css\"");
    // Unlike once, replace rewrites every occurrence and does not require the marker to be
    // present.
    safe = safe == null ? null : safe.replace("src=\"/logo.svg\"", "src=\"" + ORIGIN + "/logo.svg\"");
    // 아이콘 참조는 문서 안 조각으로 바꾼다.
    safe = safe == null ? null : safe.replace("href=\"/icons.svg#", "href=\"#");
    // The relay is inserted ahead of app.js so that it is defined before app.js runs.
    safe = once(safe, "<script src=\"/app.js\"></script>", relay + "\n"
        + "<script nonce=\"" + nonce + "\" src=\"" + ORIGIN + "/app.js\"></script>");
    if (safe == null) return null;
    // 모든 스크립트가 nonce를 달고 정확히 둘이며, 정책이 문서에 들어갔는지 확인한다.
    Matcher inTag = Pattern.compile("<script\\b[^>]*>").matcher(safe);
    int scripts = 0;
    while (inTag.find()) {
      if (!inTag.group().contains("nonce=\"" + nonce + "\"")) return null;
      scripts++;
    }
    if (scripts != 2 || !safe.contains("content=\"" + policy + "\"")) return null;
    // The policy is stored only here, after every check has passed, so the header always matches
    // the served document.
    this.csp = policy;
    return safe;
  }

  private static String once(String html, String marker, String replacement) {
    if (html == null) return null;
    int first = html.indexOf(marker);
    // The second search starts at first + 1, so overlapping repeats also count: marker "aa" in
    // "aaa" gives null.
    return first < 0 || html.indexOf(marker, first + 1) >= 0 ? null
        : html.substring(0, first) + replacement + html.substring(first + marker.length());
  }

  @Override
  public void dispose() {
    // The browser and the query need no explicit call here because they are registered with
    // Disposer.
    bridge.closeAll();
  }

  private static final CefResourceRequestHandler BLOCK = new CefResourceRequestHandlerAdapter() {
    @Override
    public boolean onBeforeResourceLoad(CefBrowser b, CefFrame f, CefRequest r) {
      // Returning true cancels the request.
      return true; // 요청을 내보내지 않는다.
    }
  };

  private final class Requests extends CefRequestHandlerAdapter {
    @Override
    public boolean onBeforeBrowse(CefBrowser b, CefFrame f, CefRequest r, boolean user, boolean redirect) {
      // Returning true cancels the navigation; the trailing slash in the prefix also rejects hosts
      // that merely begin with the origin text.
      return !r.getURL().startsWith(ORIGIN + "/"); // 자체 주소 밖으로의 이동은 막는다.
    }

    @Override
    public CefResourceRequestHandler getResourceRequestHandler(CefBrowser b, CefFrame f, CefRequest r,
                                                               boolean nav, boolean download, String initiator, BoolRef block) {
      if (!r.getURL().startsWith(ORIGIN + "/")) {
        return BLOCK; // 번들 밖 출처 요청은 차단한다.
      }
      // 자체 주소의 요청은 번들 리소스로 답한다.
      return new CefResourceRequestHandlerAdapter() {
        @Override
        public CefResourceHandler getResourceHandler(CefBrowser b2, CefFrame f2, CefRequest req) {
          // Each request gets its own Local, so data and pos are never shared between responses.
          return new Local(req.getURL());
        }
      };
    }
  }

  private final class Local extends CefResourceHandlerAdapter {
    private final String url;
    private byte[] data;
    private String type;
    /**
     * Read offset into data, advanced by readResponse.
     */
    private int pos;

    Local(String url) {
      this.url = url;
    }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
      String path;
      try {
        path = new URI(url).getPath();
      } catch (Exception error) {
        // An unparsable URL yields an empty path, which matches nothing and ends as a 404.
        path = "";
      }
      // Only the path is compared, so the "?n=" cache-busting parameter is ignored.
      if (path.equals("/index.html")) {
        data = indexHtml;
        type = TYPES.get("html");
      } else if (path.matches(SERVED)) {
        try (InputStream in = EdgePanel.class.getResourceAsStream("/web" + path)) {
          data = in == null ? null : in.readAllBytes();
        } catch (Exception error) {
          LOG.warn("화면 파일을 읽지 못했습니다: " + path, error);
        }
        // For "/app.css" the extension is "css".
        type = TYPES.getOrDefault(path.substring(path.lastIndexOf('.') + 1),
            "application/octet-stream");
      }
      // Headers are ready at once, since data was loaded synchronously above.
      callback.Continue();
      return true;
    }

    @Override
    public void getResponseHeaders(CefResponse response, IntRef length, StringRef redirect) {
      if (data == null) {
        // This covers unlisted paths, missing resources and resources that failed to load.
        response.setStatus(404); // 목록에 없거나 읽지 못한 파일.
        length.set(0);
        return;
      }
      response.setStatus(200);
      // The MIME type is stored without parameters, e.g. "text/css", while the full value goes
      // into Content-Type.
      response.setMimeType(type.split(";")[0]);
      response.setHeaderByName("Content-Type", type, true);
      response.setHeaderByName("Cache-Control", "no-store", true);
      response.setHeaderByName("Content-Security-Policy",
          "text/html; charset=utf-8".equals(type) ? csp : "default-src 'none'", true); // 문서에는 만든 정책을, 나머지에는 모두 막는 정책을 건다.
      response.setHeaderByName("X-Content-Type-Options", "nosniff", true);
      length.set(data.length);
    }

    @Override
    public boolean readResponse(byte[] out, int size, IntRef read, CefCallback callback) {
      // Returning false with zero bytes read marks the end of the body.
      if (data == null || pos >= data.length) {
        read.set(0);
        return false;
      }
      // For 10000 bytes and a size of 4096, successive calls copy 4096, 4096 and 1808 bytes, and
      // the fourth call ends the body.
      int n = Math.min(size, data.length - pos);
      System.arraycopy(data, pos, out, 0, n);
      pos += n;
      read.set(n);
      return true;
    }
  }
}
