package de.brivoto.nahbar;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Hosts a game addon in a sandboxed WebView on https://&lt;id&gt;.addon.invalid/, served from the
 * addon's own files. There is no JS bridge: the addon talks to the host over a MessagePort that
 * the host hands in; navigation is blocked, file and content access are off, permission requests
 * are denied and every served file gets a strict CSP.
 */
public class AddonView extends Activity {

    /**
     * Intent extra key that carries the session id; without it, or with an unknown session, the
     * screen closes at once.
     */
    static final String EXTRA_S = "s";

    /**
     * Served under the addon's host but built into the app. It is checked before the addon's
     * files, so an addon file at this path is never served.
     */
    private static final String GUARD_PATH = "__rangr/guard.js";

    /** Runs before the addon's scripts: hides the WebRTC constructors and navigator.mediaDevices. */
    private static final String GUARD =
            "(function(){for(var k of ['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel',"
                    + "'RTCSessionDescription','RTCIceCandidate']){try{Object.defineProperty(window,k,"
                    + "{value:undefined,writable:false,configurable:false});}catch(e){}}"
                    + "try{if(navigator.mediaDevices)Object.defineProperty(navigator,'mediaDevices',"
                    + "{value:undefined,configurable:false});}catch(e){}})();";

    /** Content-Security-Policy sent with every served file. */
    private static final String CSP = "default-src 'self'; script-src 'self'; style-src 'self' "
            + "'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src "
            + "'none'; media-src 'self' data:; frame-src 'none'; worker-src 'none'; form-action "
            + "'none'; base-uri 'none'";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String sessionId;
    private JSONObject session;
    private String peer;
    private AddonCheck.Addon addon;
    private String host;
    private WebView webView;
    private WebMessagePort port;
    // last transport link the game was told about; set at init and re-checked every 5 s
    private String lastWeg = "";

    // peer messages → addon, forwarded as {k:"msg"} on the main thread
    private final Games.Sink sink = data -> handler.post(() -> post(json("k", "msg", "d", data)));
    // polls the transport link and tells the addon when it changes
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            String now = Games.link(AddonView.this, peer);
            if (!now.equals(lastWeg)) {
                lastWeg = now;
                post(json("k", "weg", "w", now));
            }
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // keep the game out of screenshots and screen recordings
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        sessionId = getIntent().getStringExtra(EXTRA_S);
        session = sessionId == null ? null : Games.session(this, sessionId);
        if (session == null) {
            finish();
            return;
        }
        peer = session.optString("p");

        try {
            addon = Addons.load(this, session.optString("a"));
        } catch (AddonCheck.Bad b) {
            Ui.toast(this, Addons.why(b.code));
            finish();
            return;
        }
        // Only addons of type "spiel" are hosted here; any other type closes the screen.
        if (!"spiel".equals(addon.typ)) {
            finish();
            return;
        }
        // each addon gets its own origin
        host = addon.id + ".addon.invalid";

        webView = new WebView(this);
        webView.setBackgroundColor(0xFF0F1115);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(false);
        ws.setDatabaseEnabled(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setSafeBrowsingEnabled(false);           // no third-party lookups
        ws.setGeolocationEnabled(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        ws.setSupportMultipleWindows(false);
        ws.setMediaPlaybackRequiresUserGesture(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSaveFormData(false);
        ws.setTextZoom(100);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();                     // no camera, no microphone
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Every request goes through serve(), so nothing is fetched from the network.
                return serve(r);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return true;                        // all navigation is blocked
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Connects once, and only after the addon's own page has loaded. Later reloads
                // keep the first port and get no new channel.
                if (port == null && url != null && url.startsWith("https://" + host + "/")) {
                    connect();
                }
            }
            // the renderer died: drop the WebView and close the screen
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                if (webView != null) {
                    // getParent() may be null once the view is detached; the resulting exception
                    // is swallowed.
                    try {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    } catch (RuntimeException ignored) {
                    }
                    webView.destroy();
                    webView = null;
                }
                // Clearing the port turns post() into a no-op for any message still queued.
                port = null;
                finish();
                return true;
            }
        });
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0F1115);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Ui.edgeToEdge(this, root);
        setContentView(root);
        webView.loadUrl("https://" + host + "/" + addon.einstieg);
    }

    /** Serves only GET requests to the addon's own https host; everything else gets a 403. */
    private WebResourceResponse serve(WebResourceRequest r) {
        Map<String, String> hdr = new HashMap<>();
        hdr.put("Cache-Control", "no-store");
        Uri u = r.getUrl();
        if (u == null || !"https".equals(u.getScheme()) || !host.equals(u.getHost())
                || !"GET".equalsIgnoreCase(r.getMethod())) {
            return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", hdr,
                    new ByteArrayInputStream(new byte[0]));
        }
        // Strips the leading slash so the path matches the keys of addon.files, GUARD_PATH and
        // einstieg, e.g. "/js/a.js" becomes "js/a.js".
        String path = u.getPath() == null ? "" : u.getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // the guard script comes from the app, not from the addon's files
        if (path.equals(GUARD_PATH)) {
            hdr.put("Content-Security-Policy", CSP);
            hdr.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse("text/javascript", "utf-8", 200, "OK", hdr,
                    new ByteArrayInputStream(GUARD.getBytes(StandardCharsets.UTF_8)));
        }
        byte[] body = addon.files.get(path);
        if (body == null) {
            // unknown path
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", hdr,
                    new ByteArrayInputStream(new byte[0]));
        }
        // Only the entry page gets the guard script. Other HTML files are served as stored.
        if (path.equals(addon.einstieg)) {
            body = withGuard(body);
        }
        // A file that exists but whose path okPath rejects is still answered with 404.
        if (!AddonCheck.okPath(path)) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", hdr,
                    new ByteArrayInputStream(new byte[0]));
        }
        hdr.put("Content-Security-Policy", CSP);
        hdr.put("X-Content-Type-Options", "nosniff");
        hdr.put("Referrer-Policy", "no-referrer");
        return new WebResourceResponse(mime(path), "utf-8", 200, "OK", hdr,
                new ByteArrayInputStream(body));
    }

    /** Inserts the guard script before all other markup, after a leading doctype if there is one. */
    private static byte[] withGuard(byte[] html) {
        String s = new String(html, StandardCharsets.UTF_8);
        String tag = "<script src=\"/" + GUARD_PATH + "\"></script>";
        Matcher m = Pattern.compile("\\A\\uFEFF?\\s*<!doctype[^>]*>", Pattern.CASE_INSENSITIVE).matcher(s);
        // The tag goes right after a leading doctype. For example, "<!DOCTYPE html><html>…" becomes
        // "<!DOCTYPE html><script …><html>…", and a page with no doctype gets the tag prepended.
        String out = m.find() ? s.substring(0, m.end()) + tag + s.substring(m.end()) : tag + s;
        return out.getBytes(StandardCharsets.UTF_8);
    }

    private static String mime(String p) {
        // Takes the text after the last dot; with no dot the whole path is used. Matching is
        // case-sensitive, so "a.PNG" falls to text/plain.
        switch (p.substring(p.lastIndexOf('.') + 1)) {
            case "html": return "text/html";
            case "js": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "woff2": return "font/woff2";
            case "wasm": return "application/wasm";
            default: return "text/plain";
        }
    }

    private void connect() {
        // ports[0] stays with the host; ports[1] is transferred to the page inside the init
        // message.
        WebMessagePort[] ports = webView.createWebMessageChannel();
        port = ports[0];
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort p, WebMessage msg) {
                onGame(msg == null ? null : msg.getData());
            }
        });
        Identity me = Identity.get(this);
        JSONObject init = new JSONObject();
        try {
            init.put("k", "init")
                    .put("rolle", session.optString("rolle"))
                    .put("sitzung", sessionId)
                    .put("seed", session.optString("seed", sessionId))
                    .put("sprache", L.code())
                    .put("weg", lastWeg = Games.link(this, peer))
                    .put("ich", new JSONObject().put("name", me.name()))
                    .put("gegner", new JSONObject().put("name", Games.peerName(this, peer)))
                    .put("store", Addons.kv(this, addon.id));
        } catch (Exception ignored) {
        }
        // the init message carries the page's end of the channel
        webView.postWebMessage(new WebMessage(init.toString(), new WebMessagePort[]{ports[1]}),
                Uri.parse("https://" + host));
        // Peer messages reach the addon only after the channel exists.
        Games.attach(this, sessionId, sink);
        // The first poll runs 5 s after connect; tick then reschedules itself.
        handler.postDelayed(tick, 5000);
    }

    private void post(JSONObject e) {
        // Reads the field once, so a concurrent reset cannot null it between the check and the
        // send.
        WebMessagePort p = port;
        if (p != null) {
            try {
                p.postMessage(new WebMessage(e.toString()));
            } catch (Exception ignored) {
            }
        }
    }

    private static JSONObject json(String k1, Object v1, String k2, Object v2) {
        try {
            return new JSONObject().put(k1, v1).put(k2, v2);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** addon → host: the fixed vocabulary, everything else dropped. */
    private void onGame(String data) {
        // Messages over 70,000 chars, or non-JSON ones, are dropped without any reply, not even
        // "sent".
        if (data == null || data.length() > 70_000) {
            return;
        }
        JSONObject j;
        try {
            j = new JSONObject(data);
        } catch (Exception e) {
            return;
        }
        switch (j.optString("k")) {
            case "send": {
                JSONObject d = j.optJSONObject("d");
                // A missing or non-object "d" reports ok=false without calling send.
                boolean ok = d != null && Games.send(this, sessionId, d);
                // tell the addon whether its message went out
                try {
                    // Without an "id" the reply carries id 0.
                    post(new JSONObject().put("k", "sent").put("id", j.optInt("id")).put("ok", ok));
                } catch (Exception ignored) {
                }
                break;
            }
            case "merken": {
                // stores a value in the addon's own key-value store
                String key = j.optString("key");
                // An empty or absent key is ignored. An absent "v" is passed as null.
                if (!key.isEmpty()) {
                    Addons.kvPut(this, addon.id, key, j.opt("v"));
                }
                break;
            }
            case "status":
                // the addon reports whose turn it is and whether the game is over
                Games.status(this, sessionId, j.optBoolean("dran"),
                        j.has("fertig") ? j.optBoolean("fertig") : null, j.optInt("r", -1));
                break;
            case "ende":
                // the addon reports the game's result
                Games.ended(this, sessionId, j.optJSONObject("e"));
                break;
            case "vib": {
                // short vibration, clamped to 5..200 ms
                int ms = Math.max(5, Math.min(200, j.optInt("ms", 20)));
                Vibrator v = getSystemService(Vibrator.class);
                if (v != null) {
                    try {
                        v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case "zu":
                finish();
                break;
            default:
                break;
        }
    }

    /** A different session recreates the activity; the same session leaves it as it is. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String s = intent.getStringExtra(EXTRA_S);
        // An intent without the extra is ignored.
        if (s != null && !s.equals(sessionId)) {
            setIntent(intent);
            recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches the sink after a pause, but only once connect() has run, since connect()
        // does the first attach.
        if (port != null && sessionId != null) {
            Games.attach(this, sessionId, sink);
        }
        if (sessionId != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .cancel("rg" + sessionId, 7);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick and any queued sink posts, so nothing touches the WebView after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        if (sessionId != null) {
            Games.detach(sessionId, sink);
        }
        WebMessagePort p = port;
        if (p != null) {
            try {
                p.close();
            } catch (Exception ignored) {
            }
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
