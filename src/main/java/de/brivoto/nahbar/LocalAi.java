/*
 * Runs translation and speech-to-text commands in a hidden WebView page and detects a text's
 * language with the device's TextClassifier. tr() and stt() register a callback under a fresh id,
 * then post to the main thread, which builds the WebView on first use and either evaluates the
 * JavaScript call at once or queues it until the page reports ready through the AI bridge. The
 * page answers through Bridge, whose prog, done and fail look up callbacks by id and deliver them
 * on the main thread. Every resource the page loads goes through Client, which serves bundled
 * assets, proxies model files, and downloads speech files only after checking them against a fixed
 * digest list.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.view.textclassifier.TextLanguage;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Übersetzen und Spracherkennung direkt auf dem Gerät, in einem versteckten
 * WebView. Der WebView bekommt alles ausschließlich von
 * https://appassets.androidplatform.net über shouldInterceptRequest(), das
 * die eingebauten Assets liefert bzw. Modelle vom Server nachlädt. Jede
 * andere Anfrage des WebViews wird verworfen.
 */
final class LocalAi {

    /** Sprachen, für die es ein Modell gibt. */
    static final String[] LANGS = {
        "af","ar","az","be","bg","bn","bs","ca","cs","da","de","el","en","es","et",
        "eu","fa","fi","fr","gl","gu","he","hi","hr","hu","id","is","it","ja","kn",
        "ko","lt","lv","ml","mr","ms","mt","nb","nl","nn","pl","pt","ro","ru","sk",
        "sl","sq","sr","sv","ta","te","th","tl","tr","ug","uk","ur","vi","zh-Hans","zh-Hant"
    };

    /**
     * User-Agent sent by model() only; fetchChecked sets its own.
     */
    private static final String MODEL_UA = "Rangr-Android";

    /** Obergrenze je Sprachdatei; wer mehr schickt, wird abgebrochen. */
    private static final long STT_MAX = 200L * 1024 * 1024; // 200 MiB

    /** Jede Datei mit ihrer SHA-256-Prüfsumme: was nicht auf der Liste steht,
        wird nicht geladen. */
    private static final Map<String, String> STT_SHA256 = new HashMap<>();
    static {
        // Keys are paths relative to /_m/stt/, exactly the string stt() receives, and values are
        // compared with the hex of the downloaded file's SHA-256.
        STT_SHA256.put("lib/ort-wasm-simd-threaded.jsep.mjs",    "08fb86ec433c78bfb032c5d84a68b8e8e5a8d81268fa39e24314179a5767a5b9");
        STT_SHA256.put("lib/ort-wasm-simd-threaded.jsep.wasm",   "c46655e8a94afc45338d4cb2b840475f88e5012d524509916e505079c00bfa39");
        STT_SHA256.put("lib/transformers.min.js",                "aa5002b70e789798da263f5f99c62bd3e8fcd0c119258a493c40c180648365fa");
        STT_SHA256.put("whisper-base/config.json",                    "f4d0608f7d918166da7edb3e188de5ef1bfe70d9802e785d271fd88111e9cf4b");
        STT_SHA256.put("whisper-base/generation_config.json",         "61070cf8de25b1e9256e8e102ded49d8d24a8369ed36ef84fdf21549e68125a0");
        STT_SHA256.put("whisper-base/onnx/decoder_model_merged_quantized.onnx", "fa3ef9902734ce5ae6f9ef2bdb2ba9a6c4b5785b09f4f420ce036573dc9d090b");
        STT_SHA256.put("whisper-base/onnx/encoder_model_quantized.onnx",        "5862993336bf33acd23736071aae2b32261d3b1b2f37780194460d4ef974dd46");
        STT_SHA256.put("whisper-base/preprocessor_config.json",       "a6a76d28c93edb273669eb9e0b0636a2bddbb1272c3261e47b7ca6dfdbac1b8d");
        STT_SHA256.put("whisper-base/tokenizer.json",                 "27fc476bfe7f17299480be2273fc0608e4d5a99aba2ab5dec5374b4482d1a566");
        STT_SHA256.put("whisper-base/tokenizer_config.json",          "2e036e4dbacfdeb7242c7d4ec4149f4a16e86026048f94d1637e3a8ee9c6a573");
    }

    /**
     * Requests whose host is not exactly this are answered with deny().
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String ORIGIN = "https://" + HOST;

    /** Server, von dem Modelle und Sprachdateien nachgeladen werden. */
    private static final String MODEL_SRC = "https://models.example";

    /**
     * Created lazily by ensure() on the main thread and never released.
     */
    private static WebView webView;
    /** Befehle, die ankamen, bevor die Seite fertig war. */
    private static final List<Runnable> queue = new ArrayList<>();
    /**
     * Read and written only inside handler posts, so only on the main thread; false until the page
     * calls AI.ready().
     */
    private static boolean ready;
    /**
     * Incremented under the cbs lock, so the first id is 1 and ids never repeat within a process.
     */
    private static int seq;
    /**
     * Pending callbacks by id: prog reads an entry and leaves it, finish removes it, so done fires
     * at most once per id.
     */
    private static final Map<Integer, Cb> cbs = new HashMap<>();
    /**
     * Main-thread handler that every callback and every WebView call goes through.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * prog may fire any number of times before the single done.
     */
    interface Cb {
        void prog(long loaded, long total);
        void done(boolean ok, Object value, String err);
    }

    private LocalAi() {}

    /** Der Name der Sprache in der Sprache der App, großgeschrieben;
        ohne Namen der Code selbst. */
    static String name(String code) {
        // Chinesisch trägt die Schrift im Tag (zh-Hans/zh-Hant).
        Locale loc = code.startsWith("zh") ? Locale.forLanguageTag(code)
                : new Locale(code);
        // When the display name comes back empty, the raw code is returned; otherwise only the
        // first character is upper-cased.
        String n = loc.getDisplayName(L.locale());
        if (n.isEmpty()) return code;
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** Die Sprache der App. */
    static String myLang() { return L.code(); }

    /** Erkennt die Sprache über den TextClassifier des Geräts; null, wenn
        unsicher oder es kein Modell dafür gibt. */
    static String detect(Context ctx, String text) {
        // TextClassifier.detectLanguage and TextLanguage need API 29, so older devices get null.
        if (Build.VERSION.SDK_INT < 29) return null;
        // Fewer than two non-blank characters give no detection.
        if (text == null || text.trim().length() < 2) return null;
        try {
            TextClassificationManager cls =
                    ctx.getSystemService(TextClassificationManager.class);
            TextClassifier clf = cls.getTextClassifier();
            TextLanguage lang = clf.detectLanguage(
                    new TextLanguage.Request.Builder(text).build());
            // Only the top hypothesis counts, and it must score at least 0.5.
            if (lang.getLocaleHypothesisCount() == 0) return null;
            if (lang.getConfidenceScore(lang.getLocale(0)) < 0.5f) return null;
            // Lower-cased so the contains checks below match regardless of case, e.g. "zh-Hant-TW"
            // becomes "zh-hant-tw".
            String tag = lang.getLocale(0).toLanguageTag().toLowerCase(Locale.ROOT);
            // Chinesisch kommt in zwei Schriften, und welches Modell passt,
            // hängt an der Schrift.
            String base;
            // "zh-hant", "zh-tw" or "zh-hk" map to zh-Hant; any other Chinese tag, e.g. "zh-cn",
            // maps to zh-Hans. Other tags keep their first part, so "pt-br" becomes "pt".
            if (tag.startsWith("zh"))
                base = tag.contains("hant") || tag.contains("tw")
                        || tag.contains("hk") ? "zh-Hant" : "zh-Hans";
            else
                base = tag.split("-")[0];
            // Norwegisch ohne Angabe gilt als Bokmål.
            if (base.equals("no")) base = "nb";
            // Only codes in LANGS come back, so a detected language without a model yields null.
            for (String l : LANGS) if (l.equals(base)) return base;
            return null;
        } catch (Exception e) { return null; }
    }

    /** Baut die versteckte Seite einmal auf. */
    private static void ensure(Context app) {
        // Runs only on the main thread via run(), so the null check alone keeps the WebView
        // single.
        if (webView != null) return;

        // Uses the application context so the WebView holds no Activity.
        webView = new WebView(app.getApplicationContext());
        WebSettings w = webView.getSettings();
        // JavaScript is needed because commands arrive via evaluateJavascript and the page answers
        // through window.AI.
        w.setJavaScriptEnabled(true);
        w.setDomStorageEnabled(true);
        // Hier braucht es nur das eigene Asset-Paket – deshalb alles andere ab.
        w.setAllowFileAccess(false);
        w.setAllowContentAccess(false);
        w.setAllowFileAccessFromFileURLs(false);
        w.setAllowUniversalAccessFromFileURLs(false);
        w.setJavaScriptCanOpenWindowsAutomatically(false);
        w.setSupportMultipleWindows(false);
        w.setGeolocationEnabled(false);
        w.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new Client(app.getApplicationContext()));
        // Exposes Bridge to the page as window.AI; queued commands wait for its ready() call.
        webView.addJavascriptInterface(new Bridge(), "AI");
        // Loaded through shouldInterceptRequest like every other request, so it comes from the
        // bundled assets.
        webView.loadUrl(ORIGIN + "/app/ai.html");
    }

    // ---------- Ausliefern ------------------------------

    /** Liefert nur Assets, Modelle und Sprachdateien unter HOST; alles andere
        bekommt ein 403. */
    static final class Client extends WebViewClient {
        private final Context app;
        Client(Context app) { this.app = app; }

        /**
         * WebView calls this off the UI thread, so the blocking downloads in stt() and model() do
         * not stall the main thread.
         */
        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Anything that is not https on HOST, including a null URL, gets 403.
            if (u == null || !"https".equals(u.getScheme())
                    || !HOST.equals(u.getHost()))
                return deny();

            // Pfade mit ".." und alles außer GET werden abgelehnt.
            String path = u.getPath() == null ? "" : u.getPath();
            if (path.contains("..") || !"GET".equalsIgnoreCase(req.getMethod()))
                return deny();

            // A fresh header map per request, because stt() and model() add Content-Length to it.
            Map<String, String> hdr = new HashMap<>();
            hdr.put("Cache-Control", "no-store");
            // "/_m/stt/" is 8 characters, so "/_m/stt/lib/transformers.min.js" yields
            // "lib/transformers.min.js".
            if (path.startsWith("/_m/stt/"))
                return stt(path.substring(8), hdr);
            // The whole path is appended to MODEL_SRC unchanged.
            if (path.startsWith("/app/tr/m/")) return model(path, hdr);
            if (!path.startsWith("/app/")) return deny();
            try {
                // Asset paths have no leading slash: "/app/ai.html" opens "app/ai.html".
                InputStream in = app.getAssets().open(path.substring(1));
                return new WebResourceResponse(mime(path), "utf-8", 200, "OK", hdr, in);
            } catch (Exception nichtDa) {
                return new WebResourceResponse("text/plain", "utf-8", 404,
                        "Not Found", hdr, new ByteArrayInputStream(new byte[0]));
            }
        }

        @Override public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest req) {
            // Returning true cancels every navigation, so the page never leaves ai.html.
            return true; // jede Weiterleitung, jeder Link, ins Leere
        }

        private static final String STT = MODEL_SRC + "/_m/stt/";

        /**
         * Holt eine Datei der Spracherkennung vom Server, prüft sie und gibt
         * sie dem WebView. Sie liegt unter einem Zufallsnamen und wird nach
         * dem Lesen wieder gelöscht.
         */
         private WebResourceResponse stt(String name, Map<String, String> hdr) {
            // Exact key lookup; any name not listed never causes a download.
            String sha = STT_SHA256.get(name);
            if (sha == null) // nicht auf der Liste: 404
                return new WebResourceResponse("text/plain", "utf-8", 404,
                        "Not Found", hdr, new ByteArrayInputStream(new byte[0]));
                        
            File dir = new File(app.getCacheDir(), "stt");
                        
            // The random suffix keeps two concurrent requests for the same file from sharing one
            // temp file.
            final File tmp = new File(dir,
                        sha + "-" + Crypto.hex(Crypto.random(4)));
                
            // Aufräumen: Reste älter als eine Stunde löschen
                File[] old = dir.listFiles();
                // Removes files more than 3,600,000 ms old, including ones whose stream was never
                // closed; listFiles is null while the directory does not exist yet.
                for (int i = 0; old != null && i < old.length; i++)
                    if (System.currentTimeMillis() - old[i].lastModified()
                            > 3600 * 1000L) old[i].delete();
            
                try {
                    // Blocks until the full file is downloaded and verified, so no unchecked byte
                    // reaches the page.
                    fetchChecked(name, sha, tmp);
                    hdr.put("Content-Length",
                            String.valueOf(tmp.length()));
                    // A null encoding suits binary content such as .wasm and .onnx.
                    return new WebResourceResponse(mime(name), null, 200, "OK",
                            hdr, new FileInputStream(tmp) {
                        // Deleting on close means each verified copy serves one read only.
                        @Override public void close() throws IOException {
                            super.close();
                            tmp.delete(); // WebView liest bis zum Schluss: dann weg
                        }
                    });
                } catch (Exception err) {
                    // Also clears a target left behind if anything after the rename failed.
                    tmp.delete();
                    return new WebResourceResponse("text/plain", "utf-8", 502,
                        "Bad Gateway", hdr, new ByteArrayInputStream(new byte[0]));
                }
        }

        /** Lädt in eine .tmp-Datei, prüft Größe und Prüfsumme und legt sie
            erst dann unter target ab. Bei jedem Fehler wird abgebrochen. */
        private void fetchChecked(String name, String sha, File target)
            throws Exception {
            target.getParentFile().mkdirs();
            // Bytes go to a ".tmp" sibling first, so target only ever holds a file whose size and
            // digest passed.
            File part = new File(target.getPath() + ".tmp");
            HttpURLConnection c = (HttpURLConnection) new URL(STT + name)
                    .openConnection();
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                // A redirect is not followed, so its 3xx status fails the check below.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "Rangr");
                if (c.getResponseCode() != 200)
                    throw new IOException("HTTP " + c.getResponseCode());
                final MessageDigest dig = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream();
                        OutputStream out = new FileOutputStream(part)) {
                    // Reads in 64 KiB chunks, hashing and writing each one.
                    byte[] buf = new byte[65536];
                    int n;
                    long took = 0;
                    while ((n = in.read(buf)) > 0) {
                        took += n;
                        // Checked before writing, so the download stops as soon as the running
                        // total passes 209,715,200 bytes.
                        if (took > STT_MAX)
                            throw new IOException("zu groß");
                        dig.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                }
                // Compared only after the whole stream was read, since the digest covers every
                // byte.
                if (!Crypto.hex(dig.digest()).equals(sha))
                    throw new IOException("Prüfsumme passt nicht: " + name);
                // Unter dem richtigen Namen erst, wenn alles steht.
                if (!part.renameTo(target))
                    throw new IOException("nicht gespeichert");
            } finally {
                // After a successful rename part no longer exists, so this delete only removes
                // failed downloads.
                c.disconnect();
                part.delete();
            }
        }

        /**
         * Streams the server's body straight to the WebView; unlike stt() nothing is written to
         * disk, and the connection stays open while the page reads.
         */
        private WebResourceResponse model(String path, Map<String, String> hdr) {
            try {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(MODEL_SRC + path).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                c.setInstanceFollowRedirects(false); // Weiterleitungen nicht folgen
                c.setRequestProperty("User-Agent", MODEL_UA);
                // Any status other than 200, including a redirect, is passed on as 404.
                if (c.getResponseCode() != 200) {
                    c.disconnect();
                    return new WebResourceResponse("text/plain", "utf-8", 404,
                            "Not Found", hdr, new ByteArrayInputStream(new byte[0]));
                }
                // A length of -1 means unknown, and then no Content-Length header is sent.
                long len = c.getContentLengthLong();
                if (len >= 0) hdr.put("Content-Length", String.valueOf(len));
                return new WebResourceResponse(mime(path), null, 200, "OK",
                        hdr, c.getInputStream());
            } catch (Exception uns) {
                // Connection or I/O errors while opening surface as 502.
                return new WebResourceResponse("text/plain", "utf-8", 502,
                        "Bad Gateway", hdr, new ByteArrayInputStream(new byte[0]));
            }
        }
    }

    /**
     * Gets its own empty header map, so denied responses carry no Cache-Control.
     */
    private static WebResourceResponse deny() {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Chosen by suffix only: ".mjs" gives text/javascript, and ".onnx" falls through to
     * application/octet-stream.
     */
    private static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "text/javascript";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    // ---------- Befehle ------------------------------

    /** Schickt einen Befehl an die Seite. Bis sie bereit ist, liegt er in
        der Warteschlange. */
    static void tr(Context ctx, String cmd, JSONObject args, Cb cb) {
        // Registered before posting, so finish() can still reach the callback if building the
        // message fails.
        final int id = reg(cb);
        run(ctx, () -> {
            try {
                // Rebuilt from its text so adding "cmd" leaves the caller's object untouched; a
                // "cmd" key in args is overwritten.
                JSONObject msg = args == null ? new JSONObject()
                        : new JSONObject(args.toString());
                msg.put("cmd", cmd);
                // JSONObject.quote turns the message into a JavaScript string literal, so the page
                // receives the id and the JSON text.
                webView.evaluateJavascript(
                        "tr(" + id + "," + JSONObject.quote(msg.toString()) + ")", null);
            } catch (Exception e) { finish(id, false, null, e.getMessage()); }
        });
    }

    /**
     * Schickt die Aufnahme Base64-kodiert an die Seite. Base64 enthält kein
     * Anführungszeichen, darum steht es ohne Quoting zwischen '…'.
     */
    static void stt(Context ctx, byte[] audio, String lang, Cb cb) {
        final int id = reg(cb);
        // NO_WRAP keeps line breaks out, which would otherwise end the single-quoted literal.
        final String b64 = Base64.encodeToString(audio, Base64.NO_WRAP);
        run(ctx, () -> webView.evaluateJavascript(
                "stt(" + id + ",'" + b64 + "',"
                        + JSONObject.quote(lang == null ? "" : lang) + ")", null));
    }

    /** Führt work aus, sobald die Seite bereit ist. */
    private static void run(Context app, Runnable work) {
        // Posting to the main thread keeps ensure(), ready and queue confined to it, as WebView
        // calls require.
        handler.post(() -> {
            ensure(app);
            if (ready) work.run(); else queue.add(work);
        });
    }

    private static int reg(Cb cb) {
        // Locked because Bridge methods read cbs from the JavaScript bridge thread.
        synchronized (cbs) { int id = ++seq; cbs.put(id, cb); return id; }
    }

    private static void finish(int id, boolean ok, Object value, String err) {
        Cb cb;
        // Removed under the lock, so a second finish for the same id finds nothing and calls
        // nothing.
        synchronized (cbs) { cb = cbs.remove(id); }
        if (cb != null) handler.post(() -> cb.done(ok, value, err));
    }

    /** Rückrufe der Seite (window.AI). */
    static final class Bridge {
        /**
         * Called from the bridge thread; the flag and queue are changed only in the post to the
         * main thread.
         */
        @JavascriptInterface public void ready() {
            handler.post(() -> {
                ready = true;
                // Runs queued commands in the order they were posted.
                for (Runnable r : queue) r.run();
                queue.clear();
            });
        }
        @JavascriptInterface
        public void prog(int id, double loaded, double total) {
            Cb cb;
            synchronized (cbs) { cb = cbs.get(id); }
            if (cb != null)
                handler.post(() -> cb.prog((long) loaded, (long) total));
        }
        @JavascriptInterface
        public void done(int id, boolean ok, String json) {
            // On failure the json argument carries the error text.
            if (!ok) { finish(id, false, null, json); return; }
            Object val;
            // nextValue yields a JSONObject, array, number, boolean or string, e.g. "42" becomes
            // the number 42; text it can't parse is passed on unchanged.
            try { val = new JSONTokener(json).nextValue(); }
            catch (Exception e) { val = json; }
            finish(id, true, val, null);
        }
        @JavascriptInterface
        public void fail(String cmd, String err) {
            // Die Seite ist ausgefallen: alle offenen Aufrufe scheitern.
            List<Integer> ids;
            // Snapshot taken under the lock, then finished outside it, because finish() takes the
            // same lock.
            synchronized (cbs) { ids = new ArrayList<>(cbs.keySet()); }
            for (int id : ids) finish(id, false, null, err);
        }
    }

    // ---------- Größen ------------------------------

    /** Bytes als ganze MB, z. B. "57 MB". */
    static String mb(long bytes) {
        // 60,000,000 bytes ÷ 1,048,576 ≈ 57.2, printed as "57 MB".
        return String.format(L.locale(), "%.0f MB", bytes / 1048576.0);
    }

}
