package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dateien senden und empfangen. <p>
 * Empfangene Dateien werden geprüft und nur gespeichert, nie geöffnet
 * oder ausgeführt.
 *
 * <h3>Prüfung</h3>
 * <ul>
 *   <li>lokal auf dem Handy: Typ, als Programm getarnte Dateien, Doppelendung,
 *       Steuerzeichen-Trick, Makros/Skripte in Office/PDF/HTML, Dateilisten
 *       von Zips, Inhalt ↔ Endung</li>
 *   <li>zusätzlich: Abgleich von SHA-256- und MD5-Hash mit einer Virenliste —
 *       nur die Hashes verlassen das Gerät, nie die Datei</li>
 *   <li>In jedem Dialog steht, dass das kein vollständiger Virenscanner ist.</li>
 * </ul>
 */
final class Files {

    /** Harte Obergrenze: 50 MB. */
    static final int MAX = 50 * 1024 * 1024;

    private Files() {}

    // Endungen ausführbarer Dateien —
    // unabhängig vom Inhalt gemeldet.
    private static final Set<String> BAD = set(
            "exe msi msp bat cmd com scr pif vbs vbe js jse mjs wsf wsh"
                    + " ps1 psm1 psd1 hta cpl jar apk xapk apks aab"
                    + " dmg pkg mpkg app deb rpm sh bash zsh run bin elf"
                    + " lnk reg iso img vhd vhdx msix msixbundle appx appxbundle appinstaller"
                    + " dll sys drv inf url desktop command scpt workflow action chm"
                    + " gadget xll application mde accde ipa ocx scf ws xbap msc ade adp mst sct");
    private static final Set<String> MACRO = set(
            "docm dotm xlsm xltm xlam pptm potm ppsm sldm");
    private static final Set<String> ARCH = set(
            "zip rar 7z tar gz tgz bz2 xz cab arj lzh");
    private static final Set<String> DOC = set(
            "pdf doc docx xls xlsx ppt pptx txt jpg jpeg png gif heic mp4 mov mp3 wav csv odt ods rtf zip");

    private static Set<String> set(String s) { return new HashSet<>(Arrays.asList(s.split(" "))); }

    // ─────────────────────────── Nachrichtenaufbau ───────────────────────────

    static String ext(String name) {
        Matcher m = Pattern.compile("\\.([a-zA-Z0-9]{1,12})$").matcher(name == null ? "" : name);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    /** Windows-sicherer Name: ohne Pfadtrennzeichen, ohne Steuerzeichen, vernünftige Länge. */
    static String safeName(String raw) {
        String s = (raw == null ? "" : raw).replaceAll("[\\u0000-\\u001f\\u007f\\\\/:*?\"<>|]", "_");
        if (s.length() > 120) s = s.substring(0, 120);
        return s.isEmpty() ? "datei" : s;
    }

    static String size(long n) {
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return (n / 1024) + " KB";
        return String.format(L.locale(), "%.1f MB", n / 1048576.0);
    }

    static String icon(String name) {
        String e = ext(name);
        if (BAD.contains(e)) return "⚙️";
        if (ARCH.contains(e)) return "🗜️";
        if (e.equals("pdf")) return "📕";
        if (e.matches("docx?|odt|rtf|pages|txt|md")) return "📝";
        if (e.matches("xlsx?|ods|csv|numbers")) return "📊";
        if (e.matches("pptx?|odp|key")) return "📽️";
        if (e.matches("jpe?g|png|gif|webp|heic|bmp|tiff?")) return "🖼️";
        if (e.matches("mp3|wav|m4a|ogg|flac|aac")) return "🎵";
        if (e.matches("mp4|mov|mkv|webm|avi")) return "🎬";
        if (e.matches("ics|vcf")) return "📇";
        return "📄";
    }

    static String meta(String name, String mime, long size) {
        return safeName(name) + "\n" + (mime == null ? "" : mime) + "\n" + size;
    }

    /** text = Metatext, media = Vault-Schlüssel */
    static String name(Msg m) { int i = m.text.indexOf('\n'); return i < 0 ? m.text : m.text.substring(0, i); }
    static String mime(Msg m) { String[] p = m.text.split("\n"); return p.length > 1 ? p[1] : ""; }
    static long bytes(Msg m) { String[] p = m.text.split("\n"); try { return p.length > 2 ? Long.parseLong(p[2]) : 0; } catch (NumberFormatException e) { return 0; } }

    /** Klartext des Proto-Frames: nameLen(1)|name|mimeLen(1)|mime|daten */
    static byte[] wire(Context c, Msg m) throws Exception {
        byte[] data = Vault.load(c, m.media);
        byte[] nm = Proto.clipUtf8(name(m), 120);
        byte[] mm = Proto.clipUtf8(mime(m).isEmpty() ? "application/octet-stream" : mime(m), 80);
        ByteBuffer b = ByteBuffer.allocate(1 + nm.length + 1 + mm.length + data.length);
        b.put((byte) nm.length).put(nm).put((byte) mm.length).put(mm).put(data);
        return b.array();
    }

    static Object[] parse(byte[] f, int off) { // → [name, mime, data]
        if (f.length < off + 3) return null;
        int l = f[off] & 255;
        if (off + 1 + l + 1 > f.length) return null;
        String name = safeName(new String(f, off + 1, l, StandardCharsets.UTF_8));
        int ml = f[off + 1 + l] & 255;
        int doff = off + 2 + l + ml;
        if (doff > f.length) return null;
        String mime = new String(f, off + 2 + l, ml, StandardCharsets.UTF_8);
        int dl = f.length - doff;
        if (dl <= 0 || dl > MAX) return null;
        return new Object[]{name, mime, Arrays.copyOfRange(f, doff, f.length)};
    }

    // ─────────────────────────── Prüfung (lokal) ───────────────────────────

    private static boolean has(byte[] d, int... sig) {
        if (d.length < sig.length) return false;
        for (int i = 0; i < sig.length; i++) if ((d[i] & 255) != sig[i]) return false;
        return true;
    }

    private static String latin(byte[] d, int off, int len) {
        return new String(d, off, len, StandardCharsets.ISO_8859_1);
    }

    static final class Result {
        int lvl; final List<String> why = new ArrayList<>(); int db;
        void bad(String s) { why.add("⛔ " + s); lvl = 2; }
        void warn(String s) { why.add("⚠️ " + s); lvl = Math.max(lvl, 1); }
    }

    /** Prüft Namen und Binärdaten auf dem Handy. Netz nur optional: Hash-Abgleich. */
    static Result scan(Context c, String name, byte[] d) {
        Result r = new Result();
        String ext = ext(name), lo = name.toLowerCase(Locale.ROOT);
        String[] parts = lo.split("\\.");

        // Richtungs-Unicode (RLO etc.) im Dateinamen.
        if (Pattern.compile("[\\u202a-\\u202e\\u2066-\\u2069]").matcher(name).find())
            r.bad(L.t("Der Dateiname enthält ein verstecktes Umkehrzeichen – ein typischer Trick, um Programme" +
                    " zu tarnen."));

        if (parts.length >= 3 && DOC.contains(parts[parts.length - 2]) && BAD.contains(ext))
            r.bad(L.t("Doppelte Endung (.{n}) – sieht aus wie ein Dokument, ist aber ein Programm.")
                    .replace("{n}", parts[parts.length - 2] + "." + ext));
        else if (BAD.contains(ext))
            r.bad(L.t("Programm oder Skript (.{n}) – richtet Schaden an, wenn man es öffnet und der Absender" +
                    " böse Absichten hat.").replace("{n}", ext));
        if (MACRO.contains(ext))
            r.bad(L.t("Office-Datei mit Makros (.{n}) – Makros sind der häufigste Weg für Schadsoftware.")
                    .replace("{n}", ext));

        // Nur Anfang (8 MB) und Ende (2 MB) für die Textsuche.
        int hu = Math.min(d.length, 8 * 1024 * 1024);
        String head = latin(d, 0, hu);
        String tail = d.length > hu ? head + latin(d, d.length - 2 * 1024 * 1024, 2 * 1024 * 1024) : head;

        if (has(d, 0x4D, 0x5A) && (head.substring(0, Math.min(head.length(), 1024)).contains("This program")
                || head.substring(0, Math.min(head.length(), 1024)).contains("PE\0\0"))) {
            if (!BAD.contains(ext)) r.bad(L.t("Enthält ein Windows-Programm, getarnt als .{n}.")
                    .replace("{n}", ext.isEmpty() ? "?" : ext));
        } else if (has(d, 0x7F, 0x45, 0x4C, 0x46)) r.bad(L.t("Enthält ein Linux-Programm."));
        else if (has(d, 0xCF, 0xFA, 0xED, 0xFE) || has(d, 0xCE, 0xFA, 0xED, 0xFE)
                || (has(d, 0xCA, 0xFE, 0xBA, 0xBE) && !ext.endsWith("class")))
            r.bad(L.t("Enthält ein Mac-Programm."));
        else if (has(d, 0x23, 0x21) && !BAD.contains(ext))
            r.bad(L.t("Enthält ein ausführbares Skript."));
        else if (has(d, 0x4C, 0x00, 0x00, 0x00, 0x01, 0x14, 0x02, 0x00))
            r.bad(L.t("Windows-Verknüpfung – kann beim Öffnen Befehle ausführen."));

        if (has(d, 0x50, 0x4B, 0x03, 0x04)) {
            List<String> zl = new ArrayList<>(); boolean enc = zip(d, zl);
            List<String> ll = new ArrayList<>(); for (String s : zl) ll.add(s.toLowerCase(Locale.ROOT));
            if ((ll.contains("classes.dex") || ll.contains("androidmanifest.xml")) && !ext.equals("apk"))
                r.bad(L.t("Das ist eine Android-App (getarnt)."));
            boolean bin = false; for (String n : ll) if (n.endsWith("vbaproject.bin")) bin = true;
            if (bin && !MACRO.contains(ext)) r.bad(L.t("Das Dokument enthält Makros."));
            List<String> bad = new ArrayList<>(); boolean nested = false;
            for (String n : zl) {
                String e = ext(n);
                if (BAD.contains(e) || MACRO.contains(e)) bad.add(n);
                if (ARCH.contains(e)) nested = true;
            }
            // In APKs (classes.dex) wird die Eintragsliste nicht gemeldet.
            if (!bad.isEmpty() && !ll.contains("classes.dex"))
                r.bad(L.t("Im Archiv steckt ein Programm oder Makro-Dokument: {n}")
                        .replace("{n}", String.join(", ", bad.subList(0, Math.min(3, bad.size())))));
            if (nested) r.warn(L.t("Im Archiv stecken weitere Archive – deren Inhalt lässt sich nicht prüfen."));
            if (enc) r.warn(L.t("Passwortgeschütztes Archiv – der Inhalt lässt sich nicht prüfen." +
                    " Ein beliebter Trick, um Viren an Scannern vorbeizuschleusen."));
        } else if (ARCH.contains(ext) || has(d, 0x52, 0x61, 0x72, 0x21) || has(d, 0x37, 0x7A, 0xBC, 0xAF))
            r.warn(L.t("Archiv, dessen Inhalt sich auf dem Handy nicht prüfen lässt."));

        if (has(d, 0xD0, 0xCF, 0x11, 0xE0)) {
            if (tail.contains("_VBA_PROJECT") || tail.contains("VBA\0") || tail.contains("Macros"))
                r.bad(L.t("Das Dokument enthält Makros."));
        }
        if (has(d, 0x25, 0x50, 0x44, 0x46)) {
            if (Pattern.compile("/Launch\\b").matcher(tail).find()) r.bad(L.t("PDF, das beim Öffnen ein Programm starten will."));
            else if (Pattern.compile("/JavaScript\\b|/JS\\b").matcher(tail).find()) r.warn(L.t("PDF mit eingebautem Skript."));
            if (Pattern.compile("/EmbeddedFile\\b").matcher(tail).find()) r.warn(L.t("PDF mit versteckten Anhängen."));
        }
        if (head.startsWith("{\\rtf") && (tail.contains("\\objdata") || tail.contains("\\objupdate")))
            r.bad(L.t("RTF-Dokument mit eingebettetem Objekt – oft für Angriffe genutzt."));

        String h300 = head.substring(0, Math.min(head.length(), 300));
        if ((ext.matches("html?|xhtml|svg|mht|mhtml|xml") || Pattern.compile("^\\s*<(!doctype html|html|svg)", Pattern.CASE_INSENSITIVE).matcher(h300).find())
                && Pattern.compile("<script|\\bon(load|error|click)\\s*=|javascript:", Pattern.CASE_INSENSITIVE).matcher(head).find())
            r.warn(L.t("Webseite oder Grafik mit Skript – nur öffnen, wenn du dem Absender vertraust."));

        int[] mag = null;
        switch (ext) {
            case "jpg": case "jpeg": mag = new int[]{0xFF, 0xD8}; break;
            case "png": mag = new int[]{0x89, 0x50, 0x4E, 0x47}; break;
            case "gif": mag = new int[]{0x47, 0x49, 0x46}; break;
            case "pdf": mag = new int[]{0x25, 0x50, 0x44, 0x46}; break;
            case "zip": case "docx": case "xlsx": case "pptx": mag = new int[]{0x50, 0x4B}; break;
        }
        if (mag != null && d.length > 8 && !has(d, mag))
            r.warn(L.t("Der Inhalt passt nicht zur Endung .{n}.").replace("{n}", ext));

        // Hash-Abgleich: nur ein Fingerabdruck geht raus, nie die Datei.
        try {
            String h = Crypto.hex(MessageDigest.getInstance("SHA-256").digest(d));
            String m5 = Crypto.hex(MessageDigest.getInstance("MD5").digest(d));
            JSONObject o = NetEngine.get(c).api("POST", "/scan",
                    new JSONObject().put("h", new JSONArray().put(h)).put("m", new JSONArray().put(m5)));
            r.db = o.optInt("n");
            JSONArray bad = o.optJSONArray("bad");
            if (bad != null) for (int i = 0; i < bad.length(); i++) {
                String s = bad.optString(i);
                if (s.equalsIgnoreCase(h) || s.equalsIgnoreCase(m5)) {
                    r.bad(L.t("Als Schadsoftware bekannt (Abgleich mit einer Virenliste)."));
                    break;
                }
            }
        } catch (Exception e) {
            r.why.add("ℹ️ " + L.t("Abgleich mit der Virenliste gerade nicht möglich (offline)."));
        }
        return r;
    }

    /** Listet die Zip-Einträge (für die Makro-/Skript-Prüfung) und meldet Verschlüsselung. */
    private static boolean zip(byte[] d, List<String> names) {
        boolean enc = false;
        for (int pos = Math.max(0, d.length - 4 * 1024 * 1024); pos < d.length - 46 && names.size() < 5000; pos++) {
            if (d[pos] == 0x50 && d[pos + 1] == 0x4B && d[pos + 2] == 0x01 && d[pos + 3] == 0x02) {
                int flags = (d[pos + 8] & 255) | ((d[pos + 9] & 255) << 8);
                int nlen = (d[pos + 28] & 255) | ((d[pos + 29] & 255) << 8);
                if ((flags & 1) != 0) enc = true;
                if (pos + 46 + nlen > d.length) break;
                names.add(new String(d, pos + 46, nlen, StandardCharsets.UTF_8));
                pos += 45 + nlen;
            }
        }
        return enc;
    }

    // ─────────────────────────── Senden / Öffnen ───────────────────────────

    private static String badge(Result r) {
        return (r.lvl == 2 ? "⛔ " + L.t("Gefährlich") : r.lvl == 1 ? "⚠️ " + L.t("Vorsicht") : "✅ " + L.t("Unauffällig"));
    }

    private static LinearLayout report(Activity act, String name, String meta, Result r) {
        LinearLayout col = Ui.column(act);
        int p = Ui.dp(act, 22);
        col.setPadding(p, Ui.dp(act, 4), p, 0);
        col.addView(Ui.text(act, meta, 13, Ui.TEXT3, Ui.REGULAR));
        col.addView(Ui.text(act, badge(r), 16,
                        r.lvl == 2 ? 0xFFF87171 : r.lvl == 1 ? 0xFFFBBF24 : 0xFF34D399, Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(act, 10), 0, 0));
        StringBuilder why = new StringBuilder();
        for (String w : r.why.isEmpty()
                ? Collections.singletonList("✅ " + L.t("Keine Auffälligkeiten gefunden.")) : r.why)
            why.append(why.length() > 0 ? "\n" : "").append(w);
        TextView t = Ui.text(act, why.toString(), 14, Ui.TEXT, Ui.REGULAR);
        t.setLineSpacing(0, 1.25f);
        col.addView(t, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 8), 0, 0));
        String checkNote = L.t("Geprüft auf deinem Handy: Dateityp, getarnte Programme, Makros, Skripte," +
                " Archiv-Inhalt.") + (r.db > 0
                ? " " + L.t("Dazu Abgleich mit {n} bekannten Schadprogrammen – dafür wird nur ein" +
                " Fingerabdruck (Hash) der Datei verschickt, nie die Datei selbst.").replace("{n}", String.format(L.locale(), "%,d", r.db)) : "");
        TextView hint = Ui.text(act, checkNote + " "
                        + L.t("Ein vollständiger Virenscanner ist das nicht – öffne Dateien nur von Leuten," +
                        " denen du vertraust."),
                12, Ui.TEXT3, Ui.REGULAR);
        hint.setLineSpacing(0, 1.2f);
        col.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 10), 0, 0));
        return col;
    }

    /** Bei gefährlichen Funden nur mit ausdrücklicher Bestätigung. */
    private static void withCheck(Activity act, AlertDialog d, LinearLayout col, Result r, String label) {
        if (r.lvl != 2) return;
        CheckBox cb = new CheckBox(act);
        cb.setText(label);
        cb.setTextColor(Ui.TEXT);
        col.addView(cb, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 8), 0, 0));
        d.setOnShowListener(x -> {
            Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setEnabled(false);
            cb.setOnCheckedChangeListener((b, on) -> ok.setEnabled(on));
        });
    }

    /** Liest eine Uri bis zur Obergrenze. */
    static byte[] read(Context c, Uri u) throws Exception {
        try (InputStream in = c.getContentResolver().openInputStream(u);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) { out.write(b, 0, n); if (out.size() > MAX) throw new IOException("zu groß"); }
            return out.toByteArray();
        }
    }

    static String displayName(Context c, Uri u) {
        try (Cursor cur = c.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst()) return cur.getString(0);
        } catch (Exception ignored) {}
        String p = u.getLastPathSegment();
        return p == null ? "datei" : p;
    }

    /** Datei wählen → prüfen → senden. */
    static void sendFlow(Activity act, String peer, Uri u) {
        Ui.toast(act, "🔍 " + L.t("Datei wird geprüft …"));
        Vault.IO.execute(() -> {
            long size = -1;
            try (Cursor cur = act.getContentResolver().query(u, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cur != null && cur.moveToFirst() && !cur.isNull(0)) size = cur.getLong(0);
            } catch (Exception ignored) {}
            try {
                if (size > MAX) {
                    act.runOnUiThread(() -> Ui.toast(act, L.t("Datei zu groß (höchstens 50 MB).")));
                    return;
                }
                final byte[] data = read(act, u);
                if (data.length == 0) { act.runOnUiThread(() -> Ui.toast(act, L.t("Die Datei ist leer."))); return; }
                final String name = safeName(displayName(act, u));
                final String mime = act.getContentResolver().getType(u);
                final Result r = scan(act, name, data);
                act.runOnUiThread(() -> {
                    if (act.isFinishing()) return;
                    LinearLayout col = report(act, name, size(data.length), r);
                    AlertDialog d = new AlertDialog.Builder(act)
                            .setTitle(icon(name) + " " + L.t("Datei senden") + ": " + name)
                            .setView(col)
                            .setPositiveButton(L.t("Senden"), (x, y) -> Vault.IO.execute(() -> {
                                try {
                                    String key = Vault.save(act, data);
                                    cache.put(key, r);
                                    BleEngine.get(act).sendFile(peer, key, meta(name, mime, data.length));
                                } catch (Exception e) { act.runOnUiThread(() -> Ui.toast(act, L.t("Hat nicht geklappt"))); }
                            }))
                            .setNegativeButton(L.t("Abbrechen"), null).create();
                    withCheck(act, d, col, r, L.t("Ich weiß, dass diese Datei gefährlich sein kann, und will sie trotzdem schicken."));
                    d.show();
                });
            } catch (Exception e) {
                act.runOnUiThread(() -> Ui.toast(act, L.t(e.getMessage() != null && e.getMessage().equals("zu groß")
                        ? "Datei zu groß (höchstens 50 MB)." : "Die Datei konnte nicht gelesen werden.")));
            }
        });
    }

    private static final Map<String, Result> cache = new ConcurrentHashMap<>();

    /** Empfangene Datei: prüfen und dem Nutzer zeigen — öffnen NIE automatisch. */
    static void open(Activity act, Msg m, String who, int saveRequest) {
        if (m.media == null) { Ui.toast(act, L.t("Datei nicht mehr vorhanden.")); return; }
        String name = name(m);
        Vault.IO.execute(() -> {
            Result r = cache.get(m.media);
            if (r == null) {
                try { r = scan(act, name, Vault.load(act, m.media)); cache.put(m.media, r); }
                catch (Exception e) { act.runOnUiThread(() -> Ui.toast(act, L.t("Datei nicht mehr vorhanden."))); return; }
            }
            final Result fr = r;
            act.runOnUiThread(() -> {
                if (act.isFinishing()) return;
                String meta = size(bytes(m)) + (m.out || who == null ? "" : " · " + L.t("von {n}").replace("{n}", who));
                LinearLayout col = report(act, name, meta, fr);
                col.addView(Ui.text(act, L.t("Die Datei wird nur gespeichert, nicht geöffnet."),
                        12, Ui.TEXT3, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 8), 0, 0));
                AlertDialog d = new AlertDialog.Builder(act)
                        .setTitle(icon(name) + " " + name)
                        .setView(col)
                        .setPositiveButton("⬇ " + L.t("Auf dem Gerät speichern"), (x, y) -> {
                            pendingSave = m.media;
                            act.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/octet-stream")
                                    .putExtra(Intent.EXTRA_TITLE, name), saveRequest);
                        })
                        .setNegativeButton(L.t("Schließen"), null).create();
                if (!m.out) withCheck(act, d, col, fr, L.t("Ich weiß, dass diese Datei gefährlich sein kann."));
                d.show();
            });
        });
    }

    static String pendingSave;

    static void saveTo(Activity act, Uri dest) {
        String key = pendingSave;
        pendingSave = null;
        if (key == null || dest == null) return;
        Vault.IO.execute(() -> {
            try (OutputStream out = act.getContentResolver().openOutputStream(dest)) {
                out.write(Vault.load(act, key));
                act.runOnUiThread(() -> Ui.toast(act, "✅ " + L.t("Gespeichert")));
            } catch (Exception e) {
                act.runOnUiThread(() -> Ui.toast(act, L.t("Hat nicht geklappt")));
            }
        });
    }
}
