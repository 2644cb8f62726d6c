/*
 * Wi-Fi credentials travel as chat messages whose text is a small JSON object with the keys t, s,
 * a, p and h, and this class builds, checks, stores and shows that JSON and converts it to and
 * from the WIFI: text used in Wi-Fi QR codes. Outgoing data goes from a dialog through json into a
 * pending message queued on BleEngine, while store checks every incoming or echoed text again with
 * parse before saving it. A set of hidden network names, kept encrypted in the "wifi" preferences,
 * filters the saved list that mine builds, and sending or storing a network takes its name out of
 * that set again. The dialogs and the share target Pick let the user send a saved or typed
 * network, reveal or copy a password, show a QR code, forward it or hand it to the system.
 */
package de.brivoto.nahbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WLAN-Zugangsdaten als Chatnachricht: senden, empfangen, anzeigen,
 * als QR zeigen, weitergeben und verbinden.
 */
final class WifiShare {
    private WifiShare() {
    }

    /**
     * Only a substring test, without parsing: it matches the compact form that JSONObject.toString
     * writes, with no spaces around the colon. A text that passes here can still be rejected by
     * parse.
     */
    static boolean isJson(String text) {
        return text != null && text.contains("\"t\":\"wifi\"");
    }

    private static String sec(String a) {
        // Case-sensitive: "SAE", "WEP" and "nopass" are kept as they are, and every other value,
        // including "", "wpa3" or "WPA2", becomes "WPA".
        return "SAE".equals(a) || "WEP".equals(a) || "nopass".equals(a) ? a : "WPA";
    }

    /**
     * Builds a fresh object from only the five known keys, so any extra fields in a message are
     * dropped. It returns null for text that is not JSON, a type other than wifi, an empty name, a
     * name over 64 characters or a password over 128.
     */
    static JSONObject parse(String text) {
        try {
            JSONObject o = new JSONObject(text);
            if (!"wifi".equals(o.optString("t"))) {
                return null;
            }
            String s = o.optString("s", "");
            String p = o.optString("p", "");
            if (s.isEmpty() || s.length() > 64 || p.length() > 128) {
                return null;
            }
            // A missing "a" reads as "" and so becomes "WPA". The hidden flag accepts 1 or true
            // and is always stored as 0 or 1.
            return new JSONObject().put("t", "wifi").put("s", s)
                    .put("a", sec(o.optString("a"))).put("p", p)
                    .put("h", o.optInt("h") == 1 || o.optBoolean("h") ? 1 : 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The nopass test uses the raw argument before sec normalizes it, and for nopass any password
     * given is replaced by "". The checked JSONException is rethrown unchecked, so callers need no
     * try block.
     */
    static String json(String ssid, String sec, String pass, boolean hidden) {
        try {
            return new JSONObject().put("t", "wifi").put("s", ssid).put("a", sec(sec))
                    .put("p", "nopass".equals(sec) ? "" : pass).put("h", hidden ? 1 : 0).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Zerlegt den WLAN-QR-Text "WIFI:T:WPA;S:Netzname;P:Passwort;H:true;;" in
     * {ssid, sec, pass, hidden}; null, wenn kein Netzname darin steht.
     */
    static Object[] parseUri(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uri.trim();
        int i = -1;
        // Finds the first "WIFI:" in any letter case, anywhere in the text, so leading words
        // before it are skipped. The loop ends as soon as i is set.
        for (int k = 0; i < 0 && k + 5 <= u.length(); k++) {
            if (u.regionMatches(true, k, "WIFI:", 0, 5)) {
                i = k;
            }
        }
        if (i < 0) {
            return null;
        }
        String body = u.substring(i + 5);
        StringBuilder cur = new StringBuilder();
        List<String> parts = new ArrayList<>();
        // Splits on unescaped semicolons; a backslash makes the next character literal, and a lone
        // backslash at the very end is kept. Two semicolons in a row end the scan and anything
        // after them is ignored. Example: "S:My\;Net;P:pw;;" gives the parts "S:My;Net" and
        // "P:pw".
        for (int k = 0; k < body.length(); k++) {
            char c = body.charAt(k);
            if (c == '\\' && k + 1 < body.length()) {
                cur.append(body.charAt(++k));
            } else if (c == ';') {
                parts.add(cur.toString());
                cur.setLength(0);
                if (k + 1 < body.length() && body.charAt(k + 1) == ';') {
                    break;
                }
            } else {
                cur.append(c);
            }
        }
        // A last field without a closing semicolon still counts.
        if (cur.length() > 0) {
            parts.add(cur.toString());
        }
        String s = null;
        String a = null;
        String p = "";
        boolean h = false;
        // Each part is split at its first colon, so "P:a:b" gives the value "a:b". Parts with no
        // key before the colon are skipped, and a repeated key keeps its last value.
        for (String part : parts) {
            int c = part.indexOf(':');
            if (c <= 0) {
                continue;
            }
            String key = part.substring(0, c).toUpperCase(Locale.ROOT);
            String v = part.substring(c + 1);
            if (key.equals("S")) {
                s = v;
            } else if (key.equals("T")) {
                a = v;
            } else if (key.equals("P")) {
                p = v;
            } else if (key.equals("H")) {
                // Only "true" in any letter case, or "1", mark the network as hidden.
                h = v.equalsIgnoreCase("true") || v.equals("1");
            }
        }
        if (s == null || s.isEmpty()) {
            return null;
        }
        // Without a T field, an empty password means nopass and any password means WPA. "WPA3"
        // maps to SAE, and unknown labels such as "WPA2" fall back to WPA.
        String sec;
        if (a == null || a.isEmpty()) {
            sec = p.isEmpty() ? "nopass" : "WPA";
        } else if (a.equalsIgnoreCase("nopass")) {
            sec = "nopass";
        } else if (a.equalsIgnoreCase("WEP")) {
            sec = "WEP";
        } else if (a.equalsIgnoreCase("SAE") || a.equalsIgnoreCase("WPA3")) {
            sec = "SAE";
        } else {
            sec = "WPA";
        }
        // Callers read the result by index and cast it: name, security, password, then a Boolean
        // hidden flag.
        return new Object[]{s, sec, p, h};
    }

    /**
     * The backslash is escaped first, so the backslashes added for the other characters are not
     * doubled again. Example: "a;b" becomes "a\;b".
     */
    private static String esc(String v) {
        return v.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace(":", "\\:").replace("\"", "\\\"");
    }

    /**
     * Baut den WLAN-QR-Text, umgekehrt zu parseUri, mit denselben
     * Trenn- und Fluchtzeichen.
     */
    static String toUri(JSONObject o) {
        // Leaves out T and P for nopass; parseUri reads a missing T with an empty password as
        // nopass, so the round trip holds. Example: name Home, SAE, password x, not hidden gives
        // "WIFI:T:SAE;S:Home;P:x;;". The type is written unescaped, and the values parse produces
        // contain no special characters.
        String a = o.optString("a");
        StringBuilder sb = new StringBuilder("WIFI:");
        if (!"nopass".equals(a)) {
            sb.append("T:").append(a).append(';');
        }
        sb.append("S:").append(esc(o.optString("s"))).append(';');
        if (!"nopass".equals(a)) {
            sb.append("P:").append(esc(o.optString("p"))).append(';');
        }
        if (o.optInt("h") == 1) {
            sb.append("H:true;");
        }
        // This extra semicolon closes the last field's ";" into the ";;" ending.
        return sb.append(';').toString();
    }

    /**
     * Marking the kind lets the chat draw the message with card instead of as plain text.
     */
    static Msg msg(String peer, String id, boolean out, String json, long ts, int st) {
        Msg m = new Msg(peer, id, out, json, ts, st);
        m.kind = Msg.KIND_WIFI;
        return m;
    }

    static void send(Context c, String peer, String ssid, String sec, String pass, boolean hidden) {
        // The id is 8 random bytes in hex, so 16 characters long, and the message starts in the
        // PENDING state.
        BleEngine.get(c).queue(msg(peer, Crypto.hex(Crypto.random(8)), true,
                json(ssid, sec, pass, hidden), System.currentTimeMillis(), Msg.PENDING));
        // Sending a network the user had hidden brings it back into the saved list.
        unhide(c, ssid);
        Bus.post();
    }

    static void store(Context ctx, String peer, String id, String text, boolean out, long ts) {
        // The normalized JSON is saved, not the raw text, so later readers see only the five known
        // keys.
        JSONObject j = parse(text);
        if (j == null) {
            return;
        }
        Store s = Store.get(ctx);
        Msg m = msg(peer, id, out, j.toString(), ts, out ? Msg.SENT : Msg.RECEIVED);
        // A negative result from addMsg ends here, before unhiding, counting or notifying.
        if (s.addMsg(m) < 0) {
            return;
        }
        unhide(ctx, j.optString("s"));
        if (!out) {
            Peer p = s.peer(peer);
            // The unread counter only grows when that chat is not the one open, and a notification
            // is only shown for a known peer.
            int unread = peer.equals(ChatActivity.openPeer) ? 0 : s.addUnread(peer);
            if (p != null) {
                Notif.message(ctx, p, m.preview(), unread);
            }
        }
        Bus.post();
    }

    static String name(Msg m) {
        JSONObject j = parse(m.text);
        return j == null ? "?" : j.optString("s");
    }

    /**
     * Because of operator order, an invalid message makes the whole second part just "?". The
     * password is always shown as eight dots, whatever its length. The header is bold and the rest
     * is drawn at 0.88 of the text size.
     */
    static CharSequence card(Msg msg) {
        JSONObject j = parse(msg.text);
        String k = "📶  " + L.t("WLAN");
        String s = j == null ? "?" : j.optString("s") + "\n"
                + ("nopass".equals(j.optString("a"))
                ? L.t("Ohne Passwort") : L.t("Passwort") + ": ••••••••")
                + "\n" + L.t("Tippen für Passwort, QR und Verbinden");
        SpannableString ss = new SpannableString(k + "\n" + s);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, k.length(), 0);
        ss.setSpan(new RelativeSizeSpan(0.88f), k.length(), ss.length(), 0);
        return ss;
    }

    // Vom Nutzer ausgeblendete Netznamen, verschlüsselt in den Einstellungen abgelegt.

    private static Set<String> hidden(Context ctx) {
        // Any failure while decrypting or parsing gives an empty set, so a damaged entry shows
        // every network again instead of crashing. Each call returns a new, mutable set that
        // callers change and write back through setHidden.
        Set<String> s = new java.util.HashSet<>();
        try {
            String t = Sec.dec(ctx.getSharedPreferences("wifi", Context.MODE_PRIVATE)
                    .getString("hide", null));
            if (t != null && !t.isEmpty()) {
                JSONArray a = new JSONArray(t);
                for (int i = 0; i < a.length(); i++) {
                    s.add(a.optString(i));
                }
            }
        } catch (Exception ignore) {
        }
        return s;
    }

    private static void setHidden(Context ctx, Set<String> s) {
        // Rewrites the whole set as an encrypted JSON array; apply saves it asynchronously.
        JSONArray a = new JSONArray();
        for (String x : s) {
            a.put(x);
        }
        ctx.getSharedPreferences("wifi", Context.MODE_PRIVATE).edit()
                .putString("hide", Sec.enc(a.toString())).apply();
    }

    /** Geteilte und empfangene WLANs aus den Chats, je Netzname nur einmal,
     * ohne ausgeblendete, höchstens 50. */
    static List<JSONObject> mine(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        // Seeding seen with the hidden names makes those names fail add and get skipped. The same
        // add also removes repeats, so for each name only the first message from wifiMsgs counts.
        // After 50 entries the loop keeps running but adds nothing more.
        Set<String> seen = hidden(ctx);
        for (Msg m : Store.get(ctx).wifiMsgs()) {
            JSONObject j = parse(m.text);
            if (j != null && seen.add(j.optString("s")) && out.size() < 50) {
                out.add(j);
            }
        }
        return out;
    }

    private static void unhide(Context ctx, String ssid) {
        Set<String> s = hidden(ctx);
        // The preferences are written only when the name was actually in the set.
        if (s.remove(ssid)) {
            setHidden(ctx, s);
        }
    }

    private static void forget(Context ctx, String ssid) {
        // Only hides the name from the list; the chat messages stay in the store.
        Set<String> s = hidden(ctx);
        s.add(ssid);
        setHidden(ctx, s);
    }

    /** Ein gespeichertes WLAN an einen Chat senden. */
    static void send(Context ctx, String peer, JSONObject o) {
        // Goes through the string overload, so the data is normalized again by json and the name
        // is unhidden.
        send(ctx, peer, o.optString("s"), o.optString("a"), o.optString("p"),
                o.optInt("h") == 1);
    }

    /** Einzelchats mit bekanntem Schlüssel, nicht blockiert, höchstens 40:
     * {IDs, Anzeigenamen}. */
    static List<String>[] chats(Context ctx) {
        // Skips group keys, repeated peers, unknown peers, peers without a public key and blocked
        // peers, and stops at 40 chats. The two lists line up, so index i in both refers to the
        // same chat.
        Store s = Store.get(ctx);
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Msg m : s.lastMessages()) {
            if (Group.isKey(m.peer) || ids.contains(m.peer)) {
                continue;
            }
            Peer p = s.peer(m.peer);
            if (p == null || p.pub == null || p.blocked) {
                continue;
            }
            ids.add(m.peer);
            names.add(p.displayName());
            if (ids.size() >= 40) {
                break;
            }
        }
        return new List[]{ids, names};
    }

    static void forward(Activity a, JSONObject o) {
        List<String>[] cl = chats(a);
        // With no suitable chat, only a toast is shown; choosing a name sends the network to that
        // chat at once.
        if (cl[0].isEmpty()) {
            Ui.toast(a, L.t("Noch keine Chats"));
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle("📶 " + L.t("WLAN teilen mit …"))
                .setItems(cl[1].toArray(new String[0]),
                        (d, i) -> {
                            send(a, cl[0].get(i), o);
                            Ui.toast(a, "📶 " + L.t("Gesendet"));
                        })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** Der Netzname, mit dem das Gerät gerade verbunden ist; leer ohne
     * ACCESS_FINE_LOCATION oder wenn er nicht bekannt ist. */
    private static String currentSsid(Context ctx) {
        String s = "";
        try {
            // Without the location permission the name is not read at all, and any
            // RuntimeException also gives "".
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return s;
            }
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String r = wm != null && wm.getConnectionInfo() != null
                    ? wm.getConnectionInfo().getSSID() : null;
            if (r != null && !r.equals("<unknown ssid>") && !r.equals(WifiManager.UNKNOWN_SSID)) {
                // The platform returns a UTF-8 name in double quotes, which are removed here:
                // "\"Home\"" becomes Home.
                s = r.length() >= 2 && r.startsWith("\"") && r.endsWith("\"")
                        ? r.substring(1, r.length() - 1) : r;
            }
        } catch (RuntimeException ignore) {
        }
        return s;
    }

    /** WLAN teilen: gespeicherte WLANs mit einem Tipp senden oder ein neues
     * eintippen bzw. als WIFI:-Text einfügen. */
    static void sendDialog(Activity a, String peer, String prefill) {
        // Group chats get no dialog; Wi-Fi data is only shared with single chats.
        if (Group.isKey(peer)) {
            return;
        }
        LinearLayout pad = Ui.column(a);
        int p = Ui.dp(a, 20);
        pad.setPadding(p, Ui.dp(a, 8), p, 0);
        pad.addView(Ui.text(a, L.t("Jeder, dem du das schickst, kann dieses WLAN nutzen und das Passwort weitergeben."),
                13, Ui.TEXT2, Ui.REGULAR));

        // A one-element array lets click handlers that are built before the dialog exists dismiss
        // it later, hence the null checks.
        final AlertDialog[] dlg = new AlertDialog[1];

        // Gespeicherte WLANs als Ein-Tippen-Liste.
        List<JSONObject> mine = mine(a);
        if (!mine.isEmpty()) {
            // Das gerade verbundene Netz nach oben.
            String current = currentSsid(a);
            // Moves the connected network to the top. After taking element i out and putting it at
            // 0, the earlier elements shift up by one, so index i then holds one already checked.
            // Names in mine are unique and never empty, so an empty current name matches nothing.
            for (int i = 1; i < mine.size(); i++) {
                if (mine.get(i).optString("s").equals(current)) {
                    mine.add(0, mine.remove(i));
                }
            }
            pad.addView(Ui.text(a, L.t("Meine WLANs") + " · "
                            + L.t("Mit einem Tipp senden, ohne etwas einzutippen."),
                    13, Ui.TEXT, Ui.MEDIUM),
                    Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 10), 0, Ui.dp(a, 2)));
            for (JSONObject o : mine) {
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView go = Ui.text(a, "📶  " + o.optString("s")
                                + (o.optString("s").equals(current) ? "  ✓" : ""),
                        15, Ui.PETROL_LIGHT, Ui.MEDIUM);
                go.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
                // A tap on a saved network sends it straight away and closes the dialog.
                go.setOnClickListener(vv -> {
                    if (dlg[0] != null) {
                        dlg[0].dismiss();
                    }
                    send(a, peer, o);
                    Ui.toast(a, "📶 " + L.t("Gesendet"));
                });
                row.addView(go, new LinearLayout.LayoutParams(0, -2, 1f));
                // Daneben ein Knopf, der das WLAN aus der Liste ausblendet.
                TextView x = Ui.text(a, "✕", 15, Ui.TEXT3, Ui.REGULAR);
                x.setPadding(Ui.dp(a, 14), Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 10));
                x.setContentDescription(L.t("Entfernen"));
                // The cross hides the name for good through forget but only hides this row; the
                // dialog stays open.
                x.setOnClickListener(vv -> {
                    forget(a, o.optString("s"));
                    row.setVisibility(View.GONE);
                    Ui.toast(a, L.t("Entfernt"));
                });
                row.addView(x);
                pad.addView(row);
            }
            pad.addView(Ui.text(a, L.t("Neues WLAN"), 13, Ui.TEXT,
                            Ui.MEDIUM),
                    Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 10), 0, 0));
        }

        pad.addView(Ui.text(a, L.t("Android gibt gespeicherte WLAN-Passwörter nicht heraus. Tippe das Passwort ein oder füge den Text aus dem WLAN-QR-Code ein (WIFI:…), er wird automatisch zerlegt.")
                        + " " + L.t("Rangr merkt sich jedes geteilte und empfangene WLAN, beim nächsten Mal reicht ein Tipp."),
                12, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 6), 0, Ui.dp(a, 6)));

        EditText ssid = Ui.field(a, L.t("Netzname (SSID)"), 64);
        // Prefilled with the connected network's name, or left empty when that is unknown.
        ssid.setText(currentSsid(a));
        pad.addView(ssid);
        EditText pass = Ui.field(a, L.t("Passwort"), 512);
        // The password is shown as plain text, without keyboard suggestions.
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pad.addView(pass, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 8), 0, 0));

        CheckBox hidden = new CheckBox(a);
        hidden.setText(L.t("Verstecktes Netz"));
        hidden.setTextColor(Ui.TEXT2);
        pad.addView(hidden);

        // Held in a one-element array so the watcher can change it; it stays WPA unless a WIFI:
        // text was parsed.
        final String[] sec = {"WPA"};
        // Wird WIFI:-Text in Netzname oder Passwort eingefügt, wird er zerlegt
        // und auf die Felder verteilt.
        android.text.TextWatcher autofill = new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int b, int c) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Every edit parses the whole field again, and a WIFI: text overwrites all the
                // fields. The setText calls fire this watcher again, but plain values normally
                // contain no WIFI: marker, so those calls stop at the null check.
                Object[] r = parseUri(s.toString());
                if (r == null) {
                    return;
                }
                ssid.setText((String) r[0]);
                sec[0] = (String) r[1];
                pass.setText((String) r[2]);
                hidden.setChecked((Boolean) r[3]);
                Ui.toast(a, L.t("WLAN-Daten übernommen"));
            }
        };

        // The prefill is applied before the watchers are attached, so it shows no toast and does
        // not parse twice.
        if (prefill != null) {
            Object[] r = parseUri(prefill);
            if (r != null) {
                ssid.setText((String) r[0]);
                sec[0] = (String) r[1];
                pass.setText((String) r[2]);
                hidden.setChecked((Boolean) r[3]);
            }
        }
        ssid.addTextChangedListener(autofill);
        pass.addTextChangedListener(autofill);

        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.addView(pad);
        dlg[0] = new AlertDialog.Builder(a)
                .setTitle("📶 " + L.t("WLAN teilen"))
                .setView(scroll)
                .setPositiveButton(L.t("Senden"), null)
                .setNegativeButton(L.t("Abbrechen"), null).show();
        // The click handler is set after show so that an empty name keeps the dialog open; the
        // builder's own positive button would always close it.
        dlg[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String s = ssid.getText().toString().trim();
            String pw = pass.getText().toString();
            if (s.isEmpty()) {
                Ui.toast(a, L.t("Bitte den Netznamen eingeben"));
                return;
            }
            // An empty password always means nopass, and a typed password after a parsed nopass
            // becomes WPA. Example: pasting "WIFI:S:Cafe;;" sets nopass, and then typing a
            // password sends WPA.
            String sc = pw.isEmpty() ? "nopass" : ("nopass".equals(sec[0]) ? "WPA" : sec[0]);
            send(a, peer, s, sc, pw, hidden.isChecked());
            dlg[0].dismiss();
        });
    }

    /** Ein WLAN öffnen: Netznamen sehen, Passwort zeigen, kopieren,
     * als QR zeigen, weitergeben oder verbinden. */
    static void open(Activity a, Msg m) {
        JSONObject j = parse(m.text);
        if (j == null) {
            return;
        }
        boolean open = "nopass".equals(j.optString("a"));
        LinearLayout pad = Ui.column(a);
        int p = Ui.dp(a, 20);
        pad.setPadding(p, Ui.dp(a, 8), p, 0);
        pad.addView(Ui.text(a, j.optString("s"), 17, Ui.TEXT, Ui.BOLD));
        String sec = j.optString("a");
        // SAE is labelled WPA3 and WPA is labelled WPA/WPA2.
        pad.addView(Ui.text(a, (open ? L.t("Ohne Passwort")
                        : sec.equals("SAE") ? "WPA3" : sec.equals("WEP") ? "WEP" : "WPA/WPA2")
                        + (j.optInt("h") == 1 ? " · " + L.t("Verstecktes Netz") : ""),
                13, Ui.TEXT3, Ui.REGULAR));
        if (!open) {
            TextView pw = Ui.text(a, "••••••••  (" + L.t("antippen zum Zeigen") + ")",
                    15, Ui.TEXT, Ui.REGULAR);
            pw.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 4));
            pw.setTextIsSelectable(false);
            // The password stays masked until the row is tapped, and the text cannot be selected.
            pw.setOnClickListener(v -> pw.setText(j.optString("p")));
            pad.addView(pw);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("📶 " + L.t("WLAN")).setView(pad);
        // Labels and actions are parallel lists, so the same index pairs a label with its action.
        // Connect is only offered from API 29 on and not for WEP, the same cases connect handles.
        List<String> act = new ArrayList<>();
        List<Runnable> run = new ArrayList<>();
        if (!open) {
            act.add(L.t("Passwort kopieren"));
            run.add(() -> copy(a, j.optString("p")));
        }
        act.add(L.t("QR zeigen")); run.add(() -> showQr(a, j));
        act.add("↪ " + L.t("Weitergeben")); run.add(() -> forward(a, j));
        if (android.os.Build.VERSION.SDK_INT >= 29 && !"WEP".equals(sec)) {
            act.add(L.t("Verbinden")); run.add(() -> connect(a, j));
        }
        LinearLayout btns = Ui.column(a);
        btns.setPadding(0, Ui.dp(a, 10), 0, 0);
        AlertDialog[] dlg = new AlertDialog[1];
        for (int i = 0; i < act.size(); i++) {
            Runnable r = run.get(i);
            TextView bt = Ui.text(a, act.get(i), 15, Ui.PETROL_LIGHT, Ui.MEDIUM);
            bt.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
            // Each action closes this dialog before it runs; r is captured separately on each
            // pass.
            bt.setOnClickListener(v -> {
                if (dlg[0] != null) {
                    dlg[0].dismiss();
                }
                r.run();
            });
            btns.addView(bt);
        }
        pad.addView(btns);
        // dlg is filled before any button can be tapped, since the buttons only take taps after
        // show.
        dlg[0] = b.setNegativeButton(L.t("Schließen"), null).show();
    }

    private static void copy(Activity a, String pw) {
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = ClipData.newPlainText(L.t("Passwort"), pw);
            PersistableBundle pb = new PersistableBundle();
            // Marks the clip as sensitive, so newer system versions hide its content in the
            // clipboard preview. A RuntimeException from the clipboard shows a failure toast
            // instead.
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            cd.getDescription().setExtras(pb);
            cm.setPrimaryClip(cd);
            Ui.toast(a, L.t("Kopiert"));
        } catch (RuntimeException e) {
            Ui.toast(a, L.t("Fehlgeschlagen"));
        }
    }

    /** Das WLAN als Standard-WLAN-QR anzeigen, zum Scannen mit einem anderen Gerät. */
    private static void showQr(Activity a, JSONObject o) {
        try {
            int size = Ui.dp(a, 240);
            LinearLayout pad = Ui.column(a);
            pad.setGravity(Gravity.CENTER_HORIZONTAL);
            pad.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 4));
            ImageView iv = new ImageView(a);
            // The QR code holds the toUri text; the white rounded background and the padding keep
            // a light border around the code.
            iv.setImageBitmap(QR.encode(toUri(o)).bitmap(size));
            iv.setBackground(Ui.rounded(0xFFFFFFFF, Ui.dp(a, 16)));
            iv.setClipToOutline(true);
            iv.setPadding(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6));
            pad.addView(iv, new LinearLayout.LayoutParams(size, size));
            pad.addView(Ui.text(a, o.optString("s"), 16, Ui.TEXT, Ui.BOLD),
                    Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(a, 10), 0, 0));
            pad.addView(Ui.text(a, L.t("Mit der Kamera eines anderen Geräts scannen."),
                    13, Ui.TEXT3, Ui.REGULAR));
            new AlertDialog.Builder(a).setView(pad)
                    .setPositiveButton(L.t("Schließen"), null).show();
        } catch (RuntimeException e) {
            Ui.toast(a, L.t("Fehlgeschlagen"));
        }
    }

    private static void connect(Activity a, JSONObject o) {
        // Below API 29 nothing happens. Of the four values parse produces, only WEP ends before
        // building, and nopass sets no passphrase, so it becomes an open network.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            return;
        }
        try {
            WifiNetworkSuggestion.Builder b = new WifiNetworkSuggestion.Builder()
                    .setSsid(o.optString("s"));
            String sec = o.optString("a");
            if ("SAE".equals(sec)) {
                b.setWpa3Passphrase(o.optString("p"));
            } else if ("WPA".equals(sec)) {
                b.setWpa2Passphrase(o.optString("p"));
            } else if (!"nopass".equals(sec)) {
                return; // WEP gibt Android nicht her
            }
            if (o.optInt("h") == 1) {
                b.setIsHiddenSsid(true);
            }
            List<WifiNetworkSuggestion> l = new ArrayList<>();
            l.add(b.build());
            // From API 30 the system's add-networks screen receives the list and the user confirms
            // there; l was created as an ArrayList, so the cast holds.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                a.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_ADD_NETWORKS)
                        .putParcelableArrayListExtra(android.provider.Settings.EXTRA_WIFI_NETWORK_LIST,
                                (ArrayList<WifiNetworkSuggestion>) l));
                return;
            }
            WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager gives -1 and so the failure toast; a duplicate suggestion
            // counts as success.
            int st = wm == null ? -1 : wm.addNetworkSuggestions(l);
            Ui.toast(a, st == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
                            || st == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE
                            ? L.t("Vorgeschlagen: Android verbindet sich, sobald das WLAN in Reichweite ist (Mitteilung von Android bestätigen).")
                            : L.t("Fehlgeschlagen"));
        } catch (RuntimeException e) {
            Ui.toast(a, L.t("Fehlgeschlagen"));
        }
    }

    /** Teilen-Ziel: nimmt WIFI:-Text an, lässt einen Chat wählen und öffnet
     * ihn mit den WLAN-Daten. */
    public static final class Pick extends Activity {
        @Override
        protected void onCreate(Bundle s) {
            // Without a WIFI: text that has a network name, or before onboarding, the activity
            // only shows a toast and finishes. The chosen chat is opened with the extras "id" and
            // "wifi", the latter holding the raw shared text. Choosing a chat or cancelling the
            // list always finishes the activity.
            super.onCreate(s);
            Intent in = getIntent();
            CharSequence ct = in == null ? null : in.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String prefill = ct == null ? null : ct.toString();
            if (parseUri(prefill) == null || !Identity.get(this).onboarded()) {
                Ui.toast(this, L.t("Rangr nimmt hier nur WLAN-Zugangsdaten an (Text WIFI:…)."));
                finish();
                return;
            }
            List<String>[] cl = chats(this);
            List<String> ids = cl[0];
            List<String> names = cl[1];
            if (ids.isEmpty()) {
                Ui.toast(this, L.t("Noch keine Chats"));
                finish();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("📶 " + L.t("WLAN teilen mit …"))
                    .setItems(names.toArray(new String[0]),
                            (d, i) -> {
                                startActivity(new Intent(this, ChatActivity.class)
                                        .putExtra("id", ids.get(i)).putExtra("wifi", prefill));
                                finish();
                            })
                    .setOnCancelListener(d -> finish()).show();
        }
    }
}
