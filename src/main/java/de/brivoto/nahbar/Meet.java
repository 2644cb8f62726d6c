/*
 * Two peer actions. flow posts to /meet/<peer> in the background, and show reacts to the returned
 * state: waiting, missing location, or ok with places shown as dialog rows that each send a map
 * link to the peer. beacon hashes both ids in sorted order, so both sides derive the same two
 * colours, and flashes them full screen. Both actions may send the peer a hint over BleEngine,
 * rate-limited by once() in the "meet" preferences under keys prefixed "mt:" or "bc:".
 */
package de.brivoto.nahbar;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Treffpunkt in der Mitte (POST /meet/<id>) und Leuchtzeichen.
final class Meet {
  private Meet() {}

  /**
   * Builds a link with a marker and a map view centred on lat/lon at zoom z, using Java's default
   * double-to-string form.
   */
  private static String osm(double lat, double lon, int z) {
    return "https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lon
        + "#map=" + z + "/" + lat + "/" + lon;
  }

  private static String nameOf(Activity a, String id) {
    // A peer that the store does not know shows as "?".
    Peer p = Store.get(a).peer(id);
    return p == null ? "?" : p.displayName();
  }

  /** true höchstens einmal je Schlüssel innerhalb von everyMs; merkt sich dann den Zeitpunkt. */
  private static boolean once(Activity a, String key, long everyMs) {
    SharedPreferences sp = a.getSharedPreferences("meet", Activity.MODE_PRIVATE);
    // A missing key reads 0, so the first call passes. The time is stored only when returning
    // true, so the window counts from the last accepted call. Example: with a 15-minute window and
    // 5 minutes since then, the result is false and nothing changes.
    long last = sp.getLong(key, 0);
    if (System.currentTimeMillis() - last < everyMs) return false;
    sp.edit().putLong(key, System.currentTimeMillis()).apply();
    return true;
  }

  /** Fragt den Treffpunkt an; ein angetipptes Lokal wird als Chat-Nachricht geschickt. */
  static void flow(final Activity a, final String peerId) {
    // The request runs through Friends.bg. The JSON result goes to show, and a failure becomes a
    // toast carrying the exception message.
    Friends.bg(a, () -> NetEngine.get(a).api("POST", "/meet/" + peerId, null),
        r -> show(a, peerId, r),
        e -> Ui.toast(a, L.t("Hat nicht geklappt") + ": " + e.getMessage()));
  }

  private static void show(Activity a, String peerId, JSONObject r) {
    // optString gives "" for a missing state, so unknown or missing states reach the final check
    // and return silently.
    String state = r.optString("state");
    if (state.equals("wait")) {
      if (once(a, "mt:" + peerId, 15 * 60_000))
        BleEngine.get(a).send(peerId, "📍 " + L.t("Lass uns einen Treffpunkt in der Mitte suchen! Tippe in Rangr auf ⋯ → „Treffpunkt in der Mitte“. Keiner sieht dabei den genauen Standort des anderen."));
      Ui.toast(a, L.t("Gefragt – sobald {n} auch tippt, seht ihr beide den Vorschlag.").replace("{n}", nameOf(a, peerId)));
      return;
    }
    if (state.equals("noloc")) {
      // The "me" flag picks which of the two location hints is shown.
      Ui.toast(a, r.optBoolean("me")
          ? L.t("Dein Gegenüber hat gerade keinen Standort freigegeben.")
          : L.t("Öffne kurz „In der Nähe“, damit Rangr deinen ungefähren Standort kennt."));
      return;
    }
    if (!state.equals("ok")) return;

    double lat = r.optDouble("lat"), lon = r.optDouble("lon");
    JSONArray places = r.optJSONArray("places");
    List<String> labels = new ArrayList<>();
    List<JSONObject> items = new ArrayList<>();
    // The null check also guards the loop. Labels and items grow together, so row i below maps to
    // items.get(i).
    for (int i = 0; places != null && i < places.length(); i++) {
      JSONObject p = places.optJSONObject(i);
      String k = p.optString("k");
      // Unknown or missing kinds fall back to the pin emoji.
      String em = k.equals("cafe") ? "☕" : k.equals("bar") ? "🍸"
          : k.equals("pub") ? "🍺" : k.equals("restaurant") ? "🍽"
          : k.equals("ice_cream") ? "🍦" : k.equals("biergarten") ? "🍻" : "📍";
      // Example: kind "cafe", name "Ecke" and distance 120 give "☕  Ecke  · 120 m".
      labels.add(em + "  " + p.optString("n") + "  · " + p.optInt("d") + " m");
      items.add(p);
    }
    String msg = L.t("Ungefähr in der Mitte zwischen euch")
        + (r.has("d") && !r.isNull("d") ? " – " + L.t("für dich ca. {n} km").replace("{n}", r.optString("d").replace('.', ',')) : "") + ".\n"
        + L.t(labels.isEmpty() ? "Gerade keine Lokale gefunden – schau auf der Karte."
                                    : "Tippe auf ein Lokal, um es vorzuschlagen.")
        + "\n" + L.t("Lokale aus OpenStreetMap. Euer Treffpunkt ist auf etwa 500 m gerundet.");

    // A one-element array lets the row click handlers reach a dialog that is created only after
    // the rows. It is set before the user can tap a row.
    final AlertDialog[] dlg = new AlertDialog[1];
    LinearLayout col = Ui.column(a);
    col.setPadding(Ui.dp(a, 22), Ui.dp(a, 4), Ui.dp(a, 22), 0);
    TextView intro = Ui.text(a, msg, 13, Ui.TEXT2, Ui.REGULAR);
    intro.setLineSpacing(0, 1.2f);
    col.addView(intro);
    for (int i = 0; i < labels.size(); i++) {
      JSONObject p = items.get(i);
      TextView row = Ui.text(a, labels.get(i), 15, Ui.TEXT, Ui.MEDIUM);
      row.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
      row.setBackground(Ui.ripple(null));
      row.setOnClickListener(v -> {
        dlg[0].dismiss();
        BleEngine.get(a).send(peerId, "📍 " + L.t("Wie wär’s hier?") + " "
            + p.optString("n") + "\n" + osm(p.optDouble("lat"), p.optDouble("lon"), 17));
      });
      col.addView(row);
    }
    ScrollView sv = new ScrollView(a);
    sv.addView(col);
    dlg[0] = new AlertDialog.Builder(a)
        .setTitle("📍 " + L.t("Treffpunkt in der Mitte"))
        .setView(sv)
        .setNeutralButton(L.t("Auf der Karte"), (dd, w) -> Links.open(a, osm(lat, lon, 16)))
        .setNegativeButton(L.t("Schließen"), null)
        .show();
  }

  /**
   * Standard HSL to RGB conversion, with h in degrees [0, 360) and s, l in [0, 1]. Example: h 0, s
   * 1 and l 0.5 give c 1, x 0 and m 0, so the result is pure red (255, 0, 0).
   */
  private static int hsl(float h, float s, float l) {
    float c = (1 - Math.abs(2 * l - 1)) * s;
    float x = c * (1 - Math.abs((h / 60) % 2 - 1));
    float m = l - c / 2;
    float r, g, b;
    if (h < 60) { r = c; g = x; b = 0; }
    else if (h < 120) { r = x; g = c; b = 0; }
    else if (h < 180) { r = 0; g = c; b = x; }
    else if (h < 240) { r = 0; g = x; b = c; }
    else if (h < 300) { r = x; g = 0; b = c; }
    else { r = c; g = 0; b = x; }
    return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
  }

  /** Vollbild: Farbwechsel zwischen zwei Tönen, aus beiden IDs abgeleitet –
   *  beim Gegenüber erscheinen dieselben zwei Farben. */
  static void beacon(final Activity a, final String peerId) {
    String[] ids = {Identity.get(a).id, peerId};
    // Sorting makes the hash input the same whichever of the two devices runs it.
    Arrays.sort(ids);
    float hue = 180f;
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(
          ("rangr-beacon:" + ids[0] + "|" + ids[1]).getBytes(StandardCharsets.UTF_8));
      // The first digest byte maps 0..255 onto 0..360 degrees. If hashing throws, the hue stays at
      // 180.
      hue = (d[0] & 0xFF) / 255f * 360f;
    } catch (Exception ignored) {}
    final int c1 = hsl((int) hue % 360, 0.95f, 0.55f);
    // The second colour sits 150 degrees further around the wheel. For example, hue 300 gives 450
    // % 360 = 90.
    final int c2 = hsl((int) (hue + 150) % 360, 0.95f, 0.55f);

    final Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    FrameLayout root = new FrameLayout(a);
    final View bg = new View(a);
    root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
    // ofArgb interpolates between the two colours. 700 ms per direction with REVERSE gives a 1.4 s
    // back-and-forth cycle.
    final ValueAnimator anim = ValueAnimator.ofArgb(c1, c2);
    anim.setDuration(700);
    anim.setRepeatMode(ValueAnimator.REVERSE);
    anim.setRepeatCount(ValueAnimator.INFINITE);
    anim.addUpdateListener(vu -> bg.setBackgroundColor((Integer) vu.getAnimatedValue()));
    anim.start();

    LinearLayout card = Ui.column(a);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(Ui.dp(a, 18), Ui.dp(a, 14), Ui.dp(a, 18), Ui.dp(a, 14));
    card.setBackground(Ui.rounded(0xAA000000, Ui.dp(a, 18)));
    card.addView(Ui.text(a, "🔦 " + L.t("Finde mich"), 18, 0xFFFFFFFF, Ui.BOLD));
    TextView info = Ui.text(a, L.t("Halte das Handy hoch. {n} sieht genau diese Farben.").replace("{n}", nameOf(a, peerId)),
        14, 0xFFFFFFFF, Ui.REGULAR);
    info.setGravity(Gravity.CENTER);
    card.addView(info, Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(a, 4), 0, Ui.dp(a, 10)));
    TextView close = Ui.button(a, L.t("Fertig"), 0);
    close.setOnClickListener(v -> d.dismiss());
    card.addView(close);
    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    fl.setMargins(Ui.dp(a, 20), 0, Ui.dp(a, 20), Ui.dp(a, 60));
    root.addView(card, fl);

    d.setContentView(root);
    Window w = d.getWindow();
    if (w != null) {
      w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      WindowManager.LayoutParams wlp = w.getAttributes();
      // A brightness of 1f sets full brightness for this window only.
      wlp.screenBrightness = 1f;
      w.setAttributes(wlp);
    }
    // Cancelling on dismiss stops the infinite animator from going on updating the background
    // view.
    d.setOnDismissListener(dd -> anim.cancel());
    d.show();

    // The hint is sent after the dialog shows, at most once per peer in any 10 minutes.
    if (once(a, "bc:" + peerId, 10 * 60_000))
      BleEngine.get(a).send(peerId, "🔦 " + L.t("Ich leuchte gerade, damit du mich findest – öffne in Rangr ⋯ → „Leuchtzeichen“, dann zeigt dein Handy dieselben Farben."));
  }
}
