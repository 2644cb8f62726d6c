/*
 * Normalises and validates profile link fields, finds links in message text, and puts every link
 * open behind a risk dialog. Message text goes through find, which yields at most ten trimmed
 * ranges. decorate and worst then score each range with risk, which combines LinkRisk.check with
 * Phish.listed and raises a list hit to level 3. A tap goes from openFromText to open, which takes
 * the local verdict first, then either the cached list answer or a Phish.lookup on Vault.IO. The
 * result comes back through runOnUiThread before dialog builds the view. The dialog's open button
 * passes the URL to view, which refuses anything but http or https.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Link helpers shared by profiles and peer links. */
final class Links {
    // Instagram handle and absolute https URL.
    private static final Pattern IG = Pattern.compile("[A-Za-z0-9._]{1,30}");
    private static final Pattern WEB = Pattern.compile("https://[^\\s<>\"']+\\.[^\\s<>\"']+");
    // Links anywhere in a message: a URL with a scheme or www prefix, or a
    // bare host under a known domain ending.
    private static final Pattern LINK = Pattern.compile(
            "(?i)\\b(" +
            "(?:https?://|www\\.)[^\\s<>\"']+" +
            "|" +
            "[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|de|net|org|io|me|ly|link|xyz|top|site|online|app|" +
            "info|biz|ru|cn|tk|gg|to|co|tv|cc|club|shop|live|vip|at|ch|eu|uk|nl|fr|it|es|pl|be|" +
            "contact|zip|mov|click|gq|ml|cf|ga|work|rest|cam|lol|country)\\b" +
            "(?:/[^\\s<>\"']*)?" +
            ")");

    /**
     * Static helpers only; no instances.
     */
    private Links() {}

    /**
     * Null, empty or malformed JSON all yield an empty object, so callers never get null or an
     * exception.
     */
    static JSONObject parse(String s) {
        try { return (s == null || s.isEmpty()) ? new JSONObject() : new JSONObject(s); }
        catch (JSONException e) { return new JSONObject(); }
    }

    /** "@Handle" / "instagram.com/handle" / URL -> handle. */
    static String normIg(String in) {
        String s = (in == null ? "" : in.trim())
                .replaceFirst("(?i)^(https?://)?(www\\.)?instagram\\.com/", "")
                .replaceFirst("^@", "");
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Adds https:// when a scheme is missing and upgrades http:// to https://. */
    static String normWeb(String in) {
        String s = in == null ? "" : in.trim();
        if (s.isEmpty()) return s;
        if (s.regionMatches(true, 0, "http://", 0, 7)) s = "https://" + s.substring(7);
        else if (!s.regionMatches(true, 0, "https://", 0, 8)) s = "https://" + s;
        return s;
    }

    /**
     * The whole string must be 1 to 30 letters, digits, dots or underscores, so the "" that normIg
     * returns for null never passes.
     */
    static boolean validIg(String s) { return IG.matcher(s).matches(); }
    static boolean validWeb(String s) { return s.length() <= 120 && WEB.matcher(s).matches(); }

    /** Keep only valid, normalised fields. */
    static JSONObject clean(JSONObject l) {
        // A fresh object holding at most the keys "i" and "w". Other keys are dropped, and invalid
        // values are left out rather than kept raw. Null input gives an empty object.
        JSONObject o = new JSONObject();
        if (l == null) return o;
        try {
            String ig = normIg(l.optString("i", ""));
            if (validIg(ig)) o.put("i", ig);
            String web = l.optString("w", "").trim();
            if (validWeb(web)) o.put("w", web);
        } catch (JSONException ignore) {}
        return o;
    }

    /**
     * The handle is appended unchecked, with a trailing slash.
     */
    static String igUrl(String handle) { return "https://www.instagram.com/" + handle + "/"; }

    /** Short display form of a URL. */
    static String pretty(String url) {
        String s = url.replaceFirst("(?i)^https://", "").replaceFirst("(?i)^www\\.", "");
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.length() > 40) s = s.substring(0, 39) + "\u2026";
        return s;
    }

    /**
     * Maps the reason codes found in LinkRisk results, and "listed" from listed(), to display text
     * via L.t. Unknown codes are returned unchanged.
     */
    static String reason(String code) {
        switch (code) {
            case "short": return L.t("Kurzlink: Das echte Ziel ist unbekannt.");
            case "ip": return L.t("Statt eines Namens steht eine IP-Adresse im Link.");
            case "creds": return L.t("Vor dem @ steht eine falsche Adresse. Geöffnet wird die Seite dahinter.");
            case "puny": return L.t("Die Adresse enthält ungewöhnliche Schriftzeichen, die wie normale Buchstaben aussehen können.");
            case "mixed": return L.t("Die Adresse mischt verschiedene Schriften, z. B. kyrillische und lateinische Buchstaben.");
            case "badhost": return L.t("Im Namen der Seite stehen kodierte oder unsichtbare Zeichen. Solche Links öffnet Rangr nie.");
            case "brand": return L.t("Der Link enthält den Namen einer bekannten Marke, führt aber nicht zu deren echter Seite.");
            case "words": return L.t("Die Adresse enthält Wörter wie Login, Konto oder Passwort.");
            case "tld": return L.t("Die Endung der Adresse wird oft für Betrug genutzt.");
            case "http": return L.t("Die Verbindung ist nicht verschlüsselt (http).");
            case "scheme": return L.t("Das ist keine Webseite. Solche Links öffnet Rangr nie.");
            case "nohost": return L.t("Die Adresse ist unvollständig.");
            case "listed": return L.t("Gesperrt: als Betrugsseite gemeldet");
            case "deep": return L.t("Die Adresse ist ungewöhnlich lang oder verschachtelt.");
            case "lookalike": return L.t("Die Adresse sieht einer bekannten Marke zum Verwechseln ähnlich.");
            default: return code;
        }
    }

    /** "example.com" without a scheme still opens as https. */
    static String withScheme(String url) {
        String u = url == null ? "" : url.trim();
        // Keep an explicit scheme, but "host:port" only looks like one and
        // still gets the https default.
        if (u.matches("(?is)^[a-z][a-z0-9+.-]*:.*") && !u.matches("(?is)^[^/:]+\\.[^/:]+:\\d+.*")) return u;
        return "https://" + u;
    }

    /** Every link in {@code text} as {start, end} ranges, in order, at most 10.
     *  Trailing sentence punctuation is not part of the URL. */
    static List<int[]> find(String text) {
        // Null text yields an empty list.
        List<int[]> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = LINK.matcher(text);
        // Ten ranges end the loop. Skipped short matches do not count toward the ten.
        while (m.find() && out.size() < 10) {
            int s = m.start(1), e = m.end(1);
            while (e > s && ".,;:!?)]}\"'“”»".indexOf(text.charAt(e - 1)) >= 0) e--;
            // Too short to be a real link.
            if (e - s < 4) continue;
            out.add(new int[]{s, e});
        }
        return out;
    }

    /** Highest risk level among the links in {@code text}. */
    static int worst(String text) {
        // 0 when there are no links, including for null text. A null context is passed, so
        // Phish.init is not triggered from here.
        int worst = 0;
        for (int[] r : find(text)) worst = Math.max(worst,
                risk(null, text.substring(r[0], r[1])).level);
        return worst;
    }

    /** Tap on a link in a message. One link goes straight to the checked
     *  dialog, several get a small chooser first. */
    static void openFromText(Activity activity, String text, String peerId) {
        // Substrings come from the same text the ranges were found in, so offsets always line up.
        List<int[]> all = find(text);
        if (all.isEmpty()) return;
        if (all.size() == 1) {
            open(activity, text.substring(all.get(0)[0], all.get(0)[1]), peerId);
            return;
        }
        String[] urls = new String[all.size()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = text.substring(all.get(i)[0], all.get(i)[1]);
        // Chooser items are the raw matches. The picked one goes through the same checked open
        // with the peer id.
        new AlertDialog.Builder(activity)
                .setTitle(L.t("Link öffnen?"))
                .setItems(urls, (d, which) -> open(activity, urls[which], peerId))
                .show();
    }

    /** {@code text} with its links underlined and coloured, plus a visible
     *  warning when one of them looks dangerous. The tap itself is handled by
     *  {@link #openFromText}. */
    static CharSequence decorate(CharSequence body, String text, int accent) {
        // Ranges are found in text but applied to body, so body must carry text at the same
        // offsets. A range past body's end is skipped rather than throwing.
        List<int[]> ranges = find(text);
        if (ranges.isEmpty()) return body;
        SpannableStringBuilder ssb = new SpannableStringBuilder(body);
        boolean suspicious = false;
        for (int[] r : ranges) {
            if (r[1] > ssb.length()) continue;
            ssb.setSpan(new UnderlineSpan(), r[0], r[1], 0);
            ssb.setSpan(new ForegroundColorSpan(accent), r[0], r[1], 0);
            // Level 2 or higher marks the message. However many links are suspicious, a single
            // warning is appended.
            if (risk(null, text.substring(r[0], r[1])).level >= 2) suspicious = true;
        }
        if (suspicious) {
            // Start offset of the appended warning, so its three spans cover only the warning and
            // not the message.
            int tag = ssb.length();
            ssb.append("\n⚠️ ").append(L.t("Möglicher Betrugslink"));
            ssb.setSpan(new ForegroundColorSpan(0xFFF87171), tag, ssb.length(), 0);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), tag, ssb.length(), 0);
            ssb.setSpan(new RelativeSizeSpan(0.85f), tag, ssb.length(), 0);
        }
        return ssb;
    }

    /** Local verdict, raised to blocked when the phishing list has the host. */
    static LinkRisk.Result risk(android.content.Context ctx, String url) {
        // A local level of 3 is already blocked, so the list is consulted only below that.
        // Phish.init runs only when a context is given. A hit replaces the whole result through
        // listed().
        LinkRisk.Result r = LinkRisk.check(url);
        if (r.level < 3) {
            if (ctx != null) Phish.init(ctx);
            if (Phish.listed(r.host, r.domain)) r = listed(r);
        }
        return r;
    }

    /**
     * A new level-3 result with the single reason "listed". The local reasons are dropped, while
     * domain, host and url are kept.
     */
    private static LinkRisk.Result listed(LinkRisk.Result r) {
        List<String> reasons = new ArrayList<>();
        reasons.add("listed");
        return new LinkRisk.Result(3, r.domain, r.host, reasons, r.url);
    }

    /** Open after a safety check. */
    static void open(Activity activity, String url) {
        // Without a peer id the dialog never offers reporting or blocking a sender.
        open(activity, url, null);
    }

    /** Same, but the peer it came from is known, so a profile that shared a
     *  listed link can be reported. */
    static void open(Activity activity, String url, String peerId) {
        // Blocked, hostless or IP links skip the list entirely and pass phish as FALSE, so the
        // "list unreachable" note cannot appear for them.
        String target = withScheme(url);
        LinkRisk.Result r = LinkRisk.check(target);
        if (r.level >= 3 || r.host.isEmpty() || LinkRisk.isIp(r.host)) {
            dialog(activity, target, r, Boolean.FALSE, peerId);
            return;
        }
        Phish.init(activity);
        // Three states: TRUE listed, FALSE not listed, null unknown, which triggers the lookup
        // below.
        Boolean cached = Phish.cached(r.host, r.domain);
        if (cached != null) {
            dialog(activity, target, cached ? listed(r) : r, cached, peerId);
            return;
        }
        // Shown while the lookup runs. Cancel dismisses it, and the callback then finds it not
        // showing and drops the result, so nothing opens.
        AlertDialog probe = new AlertDialog.Builder(activity)
                .setMessage(L.t("Link wird geprüft …"))
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
        // The lookup runs on Vault.IO, and all view work returns through runOnUiThread. A
        // finishing activity also discards the result.
        Vault.IO.execute(() -> {
            Boolean hit = Phish.lookup(activity, r.host, r.domain);
            activity.runOnUiThread(() -> {
                if (!probe.isShowing() || activity.isFinishing()) return;
                probe.dismiss();
                // No answer from the lookup: show the local result.
                dialog(activity, target, Boolean.TRUE.equals(hit) ? listed(r) : r, hit, peerId);
            });
        });
    }

    /** Blocks the peer and clears its notifications. */
    static void block(Activity activity, String id) {
        // The blocked flag is written to Store first. The calls after it announce the change and
        // clear this peer's notifications.
        Store.get(activity).setBlocked(id, true);
        NetEngine.get(activity).blocksChanged();
        Devices.stateChanged(activity);
        Notif.cancel(activity, id);
        Bus.post();
    }

    /**
     * phish is TRUE for a list hit, FALSE when checked clean or skipped, and null when the lookup
     * gave no answer. Level decides which sections and buttons appear: 3 never gets an open
     * button, 2 needs the checkbox, and 0 or 1 opens directly.
     */
    private static void dialog(Activity activity, String url, LinkRisk.Result r, Boolean phish, String peerId) {
        int pad = Ui.dp(activity, 22);
        LinearLayout body = Ui.column(activity);
        body.setPadding(pad, Ui.dp(activity, 8), pad, 0);

        // The big domain line is left out for blocked links. An empty domain falls back to the
        // host.
        if (r.level < 3) {
            body.addView(Ui.text(activity, L.t("Du öffnest:"), 14, Ui.TEXT2,
                    Ui.REGULAR));
            TextView dom = Ui.text(activity, r.domain.isEmpty() ? r.host : r.domain, 24,
                    r.level >= 2 ? 0xFFF87171 : Ui.TEXT, Ui.BOLD);
            body.addView(dom, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 2), 0, 0));
        }
        // Prefers the checked URL. Over 160 chars it keeps 159 plus an ellipsis.
        String shown = r.url.isEmpty() ? url : r.url;
        if (shown.length() > 160) shown = shown.substring(0, 159) + "\u2026";
        body.addView(Ui.text(activity, shown, 12, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 4), 0, 0));

        // Heading by level: 3 blocked, 2 possible scam, 1 caution, in red for 2 and up and amber
        // for 1. The length check avoids a leading newline before the first bullet.
        if (r.level > 0) {
            String head = r.level == 3 ? "⛔ " + L.t("Gesperrt")
                    : r.level == 2
                    ? "⚠️ " + L.t("Möglicher Betrugslink")
                    : "⚠️ " + L.t("Vorsicht");
            body.addView(Ui.text(activity, head, 15, r.level >= 2 ? 0xFFF87171 : 0xFFFBBF24,
                    Ui.BOLD), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 12), 0, 0));
            StringBuilder sb = new StringBuilder();
            for (String code : r.reasons)
                sb.append(sb.length() > 0 ? "\n" : "").append("• ").append(reason(code));
            TextView reasons = Ui.text(activity, sb.toString(), 14, Ui.TEXT, Ui.REGULAR);
            reasons.setLineSpacing(0, 1.15f);
            body.addView(reasons, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 4), 0, 0));
        }
        // Read from the reasons rather than the level, because level 3 can also come from the
        // local check alone.
        boolean isListed = r.reasons.contains("listed");
        // The sender of the link, when known and not a group or ourselves.
        Peer shared = peerId == null || Group.isKey(peerId)
                || peerId.equals(Identity.get(activity).id) ? null : Store.get(activity).peer(peerId);
        // shared is null with no peer, a group key or our own id, so those are never flagged.
        // Phish.flag runs each time such a dialog is built.
        if (isListed && shared != null) {
            // A peer that shared a listed link gets flagged and named here.
            Phish.flag(activity, peerId);
            // The {n} placeholder is replaced with the peer's title after the text is fetched.
            TextView note = Ui.text(activity,
                    "⚠️ " + L.t("Dieser Link steht auf einer Liste bekannter Betrugsseiten. {n} ist möglicherweise ein Betrugsprofil.")
                            .replace("{n}", shared.title()),
                    14, 0xFFF87171, Ui.MEDIUM);
            note.setLineSpacing(0, 1.15f);
            body.addView(note, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 10), 0, 0));
        }
        // Offline is not confirmation: absence of a hit only means absence.
        if (phish == null && r.level < 3) {
            // Only the lookup path can pass null, so this shows just when the list could not be
            // asked.
            body.addView(Ui.text(activity, L.t("Sperrliste gerade nicht erreichbar"),
                            12.5f, 0xFFFBBF24, Ui.REGULAR),
                    Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 10), 0, 0));
        }
        TextView hint = Ui.text(activity, L.t(
                "Rangr prüft Links nur auf deinem Gerät. Gib nie Passwörter, Codes oder deinen Sicherungscode auf fremden Seiten ein."),
                12.5f, Ui.TEXT2, Ui.REGULAR);
        hint.setLineSpacing(0, 1.15f);
        body.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 12), 0, 0));
        // A listed link gets the wrong-block hint. Otherwise a report option appears only for a
        // real, non-IP host while online.
        if (isListed) {
            // Tells the user where to report a wrong block.
            body.addView(Ui.text(activity, L.t("Falsch gesperrt? Melde es uns unter Ich › App und Konto › Problem oder Profil melden."),
                    12.5f, Ui.TEXT3, Ui.REGULAR),
                    Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 8), 0, 0));
        } else if (!r.host.isEmpty() && !LinkRisk.isIp(r.host) && Identity.get(activity).online()) {
            // Reporting a host is only offered while online.
            TextView report = Ui.text(activity, "🚩 " + L.t("Als Betrug melden"),
                    14, 0xFFF87171, Ui.MEDIUM);
            report.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 2));
            // Disabling and dimming to half alpha on the first tap keeps one dialog to one report.
            report.setOnClickListener(v -> {
                report.setEnabled(false);
                report.setAlpha(0.5f);
                Phish.report(activity, r.host);
            });
            body.addView(report);
        }
        // Suspicious links need an explicit confirmation before opening.
        CheckBox confirm = null;
        // Only level 2 gets the gate. Level 1 opens with one tap.
        if (r.level == 2) {
            confirm = new CheckBox(activity);
            confirm.setText(L.t("Ich weiß, was ich tue"));
            confirm.setTextColor(Ui.TEXT);
            body.addView(confirm, Ui.margins(Ui.lp(-2, -2), Ui.dp(activity, -6),
                    Ui.dp(activity, 8), 0, 0));
        }

        // The column can outgrow the screen with long reasons, so it scrolls.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(L.t("Link öffnen?"))
                .setView(scroll)
                .setNeutralButton(L.t("Kopieren"), (d, w) -> {
                    // Copies url, the scheme-completed target, not r.url. A missing clipboard
                    // service is skipped, but the toast still shows.
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Link", url));
                    Ui.toast(activity, L.t("Kopiert"));
                })
                .setNegativeButton(L.t("Abbrechen"), null);
        // Level 3 without a listed link from a known sender keeps only Copy and Cancel. With one,
        // the positive button reports and blocks, and the negative button is replaced by
        // block-only.
        if (r.level >= 3) {
            // A blocked link never opens; for a known sender the buttons
            // report and/or block them instead.
            if (isListed && shared != null) {
                final String spammerId = shared.id;
                final String what = r.domain.isEmpty() ? r.host : r.domain;
                // The report goes out on Vault.IO. Any exception just leaves ok false. The block
                // then always happens on the UI thread, and only the toast text differs.
                b.setPositiveButton(L.t("Melden und blockieren"), (d, w) -> Vault.IO.execute(() -> {
                    boolean ok = false;
                    try {
                        NetEngine.get(activity).report(spammerId, L.t("Spam / Werbung"),
                                L.t("Gesperrter Betrugslink") + ": " + what, null);
                        ok = true;
                    } catch (Exception ignore) {}
                    final boolean done = ok;
                    activity.runOnUiThread(() -> {
                        block(activity, spammerId);
                        Ui.toast(activity, L.t(done
                                ? "Danke! Wir prüfen die Meldung."
                                : "Blockiert"));
                    });
                }));
                b.setNegativeButton(L.t("Nur blockieren"), (d, w) -> {
                    block(activity, spammerId);
                    Ui.toast(activity, L.t("Blockiert"));
                });
            }
        } else {
            // Opens r.url from the checker, which view re-checks for http or https.
            b.setPositiveButton(L.t(r.level == 2 ? "Trotzdem öffnen" : "Öffnen"),
                    (d, w) -> view(activity, r.url));
        }
        // Buttons exist only after show(), so the gate is wired afterwards. Only level 2 creates
        // the checkbox, and that level always sets a positive button.
        AlertDialog dlg = b.show();
        // The open button stays disabled until the box is ticked.
        if (confirm != null) {
            Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setEnabled(false);
            final CheckBox gate = confirm;
            gate.setOnCheckedChangeListener((v, on) -> ok.setEnabled(on));
        }
    }

    /** Opens an http(s) URL in another app; anything else is refused. */
    static boolean view(Activity activity, String url) {
        String u = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("https://") && !u.startsWith("http://")) {
            Ui.toast(activity, L.t("Gesperrt"));
            return false;
        }
        try {
            // true only when startActivity did not throw. With no handling app installed, the user
            // sees a toast and gets false.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
            return true;
        } catch (ActivityNotFoundException e) {
            Ui.toast(activity, L.t("Keine App zum Öffnen gefunden"));
            return false;
        }
    }
}
