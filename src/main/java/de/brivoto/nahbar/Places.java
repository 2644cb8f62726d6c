/*
 * Builds the dialogs for places with QR check-in: listing your own places, creating one, opening
 * one from a pasted link, showing a printable QR sticker, and the check-in page. Every server call
 * goes through Friends.bg, which takes a background supplier plus success and failure callbacks,
 * and the dialogs chain into one another: list leads to create, paste, qr and view, create leads
 * to qr, and view loads data that it then passes to show. The place id is the shared key
 * throughout, since url builds the link that the code and the NFC write carry, and ID extracts the
 * id back out of such a link.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Orte mit QR-Check-in (#p=<id>) – serverseitig zeitlich begrenzt. */
final class Places {
    private Places() {}

    /**
     * The id must be exactly 16 lowercase hex characters, either after "#p=" or at the start of
     * the text, and must be followed by a word boundary, so "#p=0123456789abcdef" matches while
     * uppercase hex or a 17th hex digit does not.
     */
    private static final java.util.regex.Pattern ID =
            java.util.regex.Pattern.compile("(?:#p=|^)([0-9a-f]{16})\\b");

    /**
     * Produces the "#p=" form that ID's first branch matches, so url(id) always yields id again
     * through ID.
     */
    static String url(String id) { return "https://places-app.example/app/#p=" + id; }

    /**
     * Common content column for every dialog here, with 22 dp at the sides, 4 dp at the top and no
     * bottom padding.
     */
    private static LinearLayout box(Activity ctx) {
        LinearLayout pad = Ui.column(ctx);
        pad.setPadding(Ui.dp(ctx, 22), Ui.dp(ctx, 4), Ui.dp(ctx, 22), 0);
        return pad;
    }
    private static TextView small(Activity ctx, String s) {
        TextView t = Ui.text(ctx, s, 13, Ui.TEXT2, Ui.REGULAR);
        t.setLineSpacing(0, 1.2f);
        return t;
    }
    /**
     * Full width (-1), wrap-content height (-2) and only a top margin of the given dp.
     */
    private static LinearLayout.LayoutParams top(Activity ctx, int dp) {
        return Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(ctx, dp), 0, 0);
    }

    /** Meine Orte: anlegen, ansehen, QR/NFC ausgeben. */
    static void list(Activity ctx) {
        // The GET runs in the background; on success one row per place is built, and any failure
        // only shows a connection toast.
        Friends.bg(ctx, () -> NetEngine.get(ctx).api("GET", "/places", null), places -> {
            LinearLayout body = box(ctx);
            body.addView(small(ctx, L.t("Für Bar, Party oder Stammtisch: Leg einen Ort an und häng den QR-Code aus. Wer ihn scannt und eincheckt, sieht zwei Stunden lang alle, die gerade auch da sind – ganz ohne Bluetooth.")));
            // The row click handlers need the list dialog, but it exists only once show() at the
            // end returns; the one-element array is filled then, before any click can happen.
            AlertDialog[] dlgRef = new AlertDialog[1];
            org.json.JSONArray items = places.optJSONArray("items");
            // A missing "items" array leaves only the intro text in the list.
            for (int i = 0; items != null && i < items.length(); i++) {
                org.json.JSONObject pl = items.optJSONObject(i);
                String id = pl.optString("id"), n = pl.optString("n");
                LinearLayout row = Ui.row(ctx);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout info = Ui.column(ctx);
                info.addView(Ui.text(ctx, n, 15, Ui.TEXT, Ui.BOLD));
                info.addView(Ui.text(ctx,
                        L.t("{n} gerade da").replace("{n}", String.valueOf(pl.optInt("here"))), 12,
                        Ui.TEXT3, Ui.REGULAR));
                row.addView(info, Ui.lp(0, -2, 1));
                TextView go = Ui.chip(ctx, L.t("Öffnen"), false);
                // The list is dismissed first so that the place page replaces it.
                go.setOnClickListener(v -> { dlgRef[0].dismiss(); view(ctx, id); });
                TextView qrc = Ui.chip(ctx, "QR", false);
                qrc.setOnClickListener(v -> qr(ctx, id, n));
                TextView del = Ui.chip(ctx, "✕", false);
                // After the user confirms, a successful DELETE closes this list and calls list
                // again to reload it from the server, while a failure only shows a toast and
                // leaves the list unchanged.
                del.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                        .setMessage(L.t("Ort „{n}“ löschen? Der QR-Code funktioniert danach nicht mehr.").replace("{n}", n))
                        .setPositiveButton(L.t("Löschen"), (d, w) -> Friends.bg(ctx,
                                () -> NetEngine.get(ctx).api("DELETE", "/place/" + id, null),
                                x -> { dlgRef[0].dismiss(); list(ctx); },
                                e -> Ui.toast(ctx, L.t("Hat nicht geklappt"))))
                        .setNegativeButton(L.t("Abbrechen"), null).show());
                row.addView(go);
                row.addView(qrc, Ui.margins(Ui.lp(-2, -2), Ui.dp(ctx, 6), 0, 0, 0));
                row.addView(del, Ui.margins(Ui.lp(-2, -2), Ui.dp(ctx, 6), 0, 0, 0));
                body.addView(row, top(ctx, 10));
            }
            ScrollView scroll = new ScrollView(ctx);
            scroll.addView(body);
            // Positive creates a place, neutral opens the paste dialog and negative just closes.
            dlgRef[0] = new AlertDialog.Builder(ctx)
                    .setTitle("📍 " + L.t("Orte mit QR-Check-in"))
                    .setView(scroll)
                    .setPositiveButton("＋ " + L.t("Ort anlegen"), (d, w) -> create(ctx))
                    .setNeutralButton(L.t("Link einfügen"), (d, w) -> paste(ctx))
                    .setNegativeButton(L.t("Schließen"), null).show();
        }, e -> Ui.toast(ctx, L.t("Keine Verbindung zum Server.")));
    }

    /**
     * On success the server's returned "id" and "n" go straight into qr, so a newly created place
     * is first shown as its sticker.
     */
    private static void create(Activity ctx) {
        LinearLayout body = box(ctx);
        body.addView(small(ctx, L.t("Name (z. B. „Bar Lila“ oder „Sommerfest 2026“)")));
        EditText name = Ui.field(ctx, "", 40);
        body.addView(name, top(ctx, 8));
        new AlertDialog.Builder(ctx).setTitle("📍 " + L.t("Ort anlegen")).setView(body)
                .setPositiveButton(L.t("Anlegen"), (d, w) -> {
                    String nm = name.getText().toString().trim();
                    // Names shorter than two characters after trimming are rejected here, before
                    // any request is sent.
                    if (nm.length() < 2) { Ui.toast(ctx, L.t("Bitte einen Namen eingeben.")); return; }
                    Friends.bg(ctx, () -> NetEngine.get(ctx).api("POST", "/places",
                                    new JSONObject().put("n", nm)),
                            pl -> qr(ctx, pl.optString("id"), pl.optString("n")),
                            e -> Ui.toast(ctx, L.t("Hat nicht geklappt") + ": " + e.getMessage()));
                }).setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** Ort per eingefügtem Link öffnen (Zwischenablage wird vorausgefüllt). */
    private static void paste(Activity ctx) {
        LinearLayout body = box(ctx);
        body.addView(small(ctx, L.t("Füge den Link des Orts ein (range.contact/app/#p=…).")));
        EditText url = Ui.field(ctx, "https://places-app.example/app/#p=…", 200);
        // Any exception while reading the clipboard, including a null manager, is swallowed and
        // leaves the field at its default text.
        android.content.ClipboardManager cm = ctx.getSystemService(android.content.ClipboardManager.class);
        try {
            android.content.ClipData cd = cm.getPrimaryClip();
            // The field is prefilled only when the first clipboard item contains a recognisable
            // id, so unrelated clipboard text is never copied in.
            if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null
                    && ID.matcher(cd.getItemAt(0).getText()).find())
                url.setText(cd.getItemAt(0).getText());
        } catch (Exception ignored) {}
        body.addView(url, top(ctx, 8));
        new AlertDialog.Builder(ctx).setTitle("📍 " + L.t("Ort öffnen")).setView(body)
                .setPositiveButton(L.t("Öffnen"), (d, w) -> {
                    // Only the first match is used, so either a full link or a bare id works; with
                    // no match the "does not exist" toast appears without contacting the server.
                    java.util.regex.Matcher m = ID.matcher(url.getText().toString().trim());
                    if (m.find()) view(ctx, m.group(1));
                    else Ui.toast(ctx, L.t("Diesen Ort gibt es nicht (mehr)."));
                }).setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** Großer QR-Aufkleber zum Ausdrucken. */
    static void qr(Activity ctx, String id, String name) {
        LinearLayout body = box(ctx);
        body.addView(small(ctx, L.t("Häng diesen Code gut sichtbar auf. Wer ihn mit der Handykamera scannt, kann hier einchecken.")));
        ImageView iv = new ImageView(ctx);
        // One size in pixels serves both as the bitmap size and as the square layout size, so the
        // image is not scaled.
        int px = Ui.dp(ctx, 240);
        iv.setImageBitmap(QR.encode(url(id)).bitmap(px));
        iv.setBackgroundColor(0xFFFFFFFF);
        iv.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Ui.dp(ctx, 12);
        body.addView(iv, lp);
        // The link is also printed as text beneath the image.
        body.addView(Ui.text(ctx, url(id), 12, Ui.TEXT3, Ui.REGULAR), top(ctx, 8));
        // optionaler NFC-Aufkleber (iPhone/Android ohne App)
        if (android.nfc.NfcAdapter.getDefaultAdapter(ctx) != null) {
            // The button exists only when getDefaultAdapter returns an adapter, and it writes the
            // same url(id) as the code shows.
            TextView nfc = Ui.button(ctx, "📲 " + L.t("Auf NFC-Aufkleber schreiben"), 1);
            nfc.setOnClickListener(v -> Bump.nfcWrite(ctx, url(id)));
            body.addView(nfc, top(ctx, 10));
            body.addView(small(ctx, L.t("Ein NFC-Aufkleber (z. B. NTAG213) neben dem QR-Code: iPhones und Android-Handys öffnen den Ort, wenn man sie kurz dranhält – ganz ohne App.")), top(ctx, 6));
        }
        // Share sends the name, a prompt and the link as plain text through a chooser, the neutral
        // button copies the link, and the negative button opens the check-in page.
        new AlertDialog.Builder(ctx).setTitle("📍 " + name).setView(body)
                .setPositiveButton(L.t("Teilen"), (d, w) -> ctx.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                                "📍 " + name + " – " + L.t("Wer ist gerade hier?") + " " + url(id)), null)))
                .setNeutralButton(L.t("Link kopieren"), (d, w) -> {
                    ctx.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(
                            android.content.ClipData.newPlainText("Rangr", url(id)));
                    Ui.toast(ctx, L.t("Kopiert"));
                })
                .setNegativeButton(L.t("Öffnen"), (d, w) -> view(ctx, id)).show();
    }

    /** Check-in-Seite: wer ist gerade da, Eincheck-Schalter. */
    static void view(Activity ctx, String id) {
        // After fetching the place, each entry in "items" is reduced to its id plus a locally
        // resolved name and stored as "_names" in the same JSON, so show needs no further lookups.
        Friends.bg(ctx, () -> {
            org.json.JSONObject info = NetEngine.get(ctx).api("GET", "/place/" + id, null);
            org.json.JSONArray items = info.optJSONArray("items");
            org.json.JSONArray ns = new org.json.JSONArray();
            for (int i = 0; items != null && i < items.length(); i++) {
                String pid = items.optJSONObject(i).optString("id");
                Peer p = Store.get(ctx).peer(pid);
                // Only peers stored as blocked are dropped; ids that Store does not know (null)
                // are still listed.
                if (p != null && p.blocked) continue;            // blockierte: gar nicht zeigen
                ns.put(new org.json.JSONObject().put("id", pid).put("n", Friends.nameOf(ctx, pid)));
            }
            info.put("_names", ns);
            return info;
        }, info -> show(ctx, id, info), e -> Ui.toast(ctx,
                L.t(e instanceof NetEngine.ApiError && ((NetEngine.ApiError) e).code == 404
                        ? "Diesen Ort gibt es nicht (mehr)." : "Keine Verbindung zum Server.")));
    }

    private static void show(Activity ctx, String id, org.json.JSONObject info) {
        LinearLayout body = box(ctx);
        long until = info.optLong("until"), now = System.currentTimeMillis();
        // The check-in state comes from "until" alone: a value at or before the current time,
        // including a missing one (0), means checked out.
        boolean out = until <= now;
        AlertDialog[] dlgRef = new AlertDialog[1];
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setTitle("📍 " + info.optString("n"));
        if (out) {
            body.addView(small(ctx, L.t("Check hier ein und sieh zwei Stunden lang, wer gerade auch hier ist. Die anderen Eingecheckten sehen dich dann auch – selbst wenn du sonst unsichtbar bist.")));
            body.addView(Ui.text(ctx,
                    L.t("{n} gerade eingecheckt").replace("{n}", String.valueOf(info.optInt("count"))), 13, Ui.TEXT3, Ui.REGULAR), top(ctx, 8));
            // After a successful check-in, view reloads the page so it reappears in the checked-in
            // state.
            b.setPositiveButton("✅ " + L.t("Hier einchecken"), (d, w) -> Friends.bg(ctx,
                    () -> NetEngine.get(ctx).api("POST", "/place/" + id, new JSONObject().put("on", true)),
                    x -> view(ctx, id),
                    e -> Ui.toast(ctx, L.t("Hat nicht geklappt") + ": " + e.getMessage())));
        } else {
            // The remaining minutes are rounded with a floor of 1. For example, 90,000 ms gives
            // 1.5, which rounds to 2 minutes, while 20,000 ms rounds to 0 and is shown as 1.
            body.addView(Ui.text(ctx, "✅ " + L.t("Eingecheckt – noch {n} Min.").replace("{n}",
                    String.valueOf(Math.max(1, Math.round((until - now) / 60000.0)))), 14, 0xFF34D399, Ui.MEDIUM));
            org.json.JSONArray ns = info.optJSONArray("_names");
            // A missing or empty "_names" shows a hint that nobody else has checked in yet.
            if (ns == null || ns.length() == 0)
                body.addView(small(ctx, L.t("Noch niemand außer dir hier. Sobald jemand eincheckt, taucht er hier auf.")),
                        top(ctx, 10));
            for (int i = 0; ns != null && i < ns.length(); i++) {
                JSONObject p = ns.optJSONObject(i);
                TextView row = Ui.text(ctx, "👤  " + p.optString("n"), 16, Ui.PETROL_LIGHT, Ui.MEDIUM);
                row.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
                String pid = p.optString("id");
                // This dialog is closed before the profile opens.
                row.setOnClickListener(v -> { dlgRef[0].dismiss(); Friends.openProfile(ctx, pid); });
                body.addView(row);
            }
            b.setPositiveButton(L.t("Aktualisieren"), (d, w) -> view(ctx, id));
            // Checking out only shows a toast. The page is not reloaded and errors are shown as a toast.
            b.setNeutralButton(L.t("Auschecken"), (d, w) -> Friends.bg(ctx,
                    () -> NetEngine.get(ctx).api("POST", "/place/" + id, new JSONObject().put("on", false)),
                    x -> Ui.toast(ctx, L.t("Ausgecheckt")),
                    e -> Ui.toast(ctx, L.t("Hat nicht geklappt") + ": " + e.getMessage())));
        }
        // Only when "own" is 1 does the negative button reopen the sticker; otherwise it just
        // closes.
        if (info.optInt("own") == 1)
            b.setNegativeButton("QR", (d, w) -> qr(ctx, id, info.optString("n")));
        else
            b.setNegativeButton(L.t("Schließen"), null);
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(body);
        // Storing the shown dialog here is what lets the name rows dismiss it.
        dlgRef[0] = b.setView(scroll).show();
    }
}
