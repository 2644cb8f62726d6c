/*
 * Asks the server at NetEngine.base() + "/app" whether a higher versionCode exists, and at most
 * once per process shows an update dialog with the names of both versions and up to 15 change
 * lines. check runs fetch on the Vault.IO pool and compares "vc" with the installed versionCode.
 * It then moves to the UI thread to show the dialog, whose positive button opens the APK URL in a
 * browser. The static shown flag is shared by all activities and stays set unless opening the
 * browser fails.
 */
package de.brivoto.nahbar;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Prueft gegen /app, ob eine neuere Version bereitsteht:
//   /app -> {"vc":<versionCode>,"vn":"<name>","changes":[...]}
// Die APK wird ueber den Browser geladen.
final class Updater {
  static final String DOWNLOAD = "https://downloads.example/download/app.apk";
  private static boolean shown = false;

  private Updater() {}

  /**
   * On failure this returns 0, so any server "vc" above 0 counts as newer.
   */
  static int myVersion(android.app.Activity a) {
    try {
      return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
    } catch (Exception e) { return 0; }
  }

  static String myVersionName(android.app.Activity a) {
    try {
      return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
    } catch (Exception e) { return "?"; }
  }

  // leise im Hintergrund; zeigt nur einen Dialog, wenn wirklich neuer
  static void check(android.app.Activity a) {
    if (shown) return;
    Vault.IO.execute(() -> {
      JSONObject j = fetch();
      if (j == null) return;
      // optInt gives 0 when "vc" is missing or not a number, and 0 never exceeds an installed
      // versionCode.
      if (j.optInt("vc") <= myVersion(a)) return;
      a.runOnUiThread(() -> {
        // Checked again because two checks can both get past the first test before either sets
        // shown, and the activity may have closed during the network wait.
        if (a.isFinishing() || shown) return;
        shown = true;
        dialog(a, j);
      });
    });
  }

  private static JSONObject fetch() {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection)
          new URL(NetEngine.base() + "/app").openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(15000);
      c.setRequestProperty("User-Agent", "Rangr-Android/" + Crashes.ver());
      if (c.getResponseCode() != 200) return null;
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0 && o.size() < 64000) o.write(buf, 0, n);
        return new JSONObject(o.toString("UTF-8"));
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private static void dialog(android.app.Activity a, JSONObject j) {
    StringBuilder m = new StringBuilder();
    m.append(L.t("Rangr ")).append(j.optString("vn"))
        .append(L.t(" ist da – du hast noch "))
        .append(myVersionName(a)).append(".\n");
    JSONArray changes = j.optJSONArray("changes");
    if (changes != null && changes.length() > 0) {
      m.append(L.t("\nNeu:\n"));
      // Only the first 15 changes are listed.
      for (int i = 0; i < changes.length() && i < 15; i++)
        m.append("•  ").append(changes.optString(i)).append('\n');
    }
    m.append(L.t(
        "\nBitte aktualisiere, damit Chats und neue Funktionen zuverlässig klappen. Deine Chats und Fotos bleiben erhalten."));
    m.append(L.t(
        "\n\nDie neue Version wird im Browser geladen. Danach die Datei antippen und die Installation bestätigen."));
    String updTitle = L.t("🚀 Update verfügbar");
    Hints.add(a, "update", updTitle, m.toString().trim(), "update");
    new AlertDialog.Builder(a)
        .setTitle(updTitle)
        .setMessage(m.toString())
        .setPositiveButton(L.t("Herunterladen"),
            (d, w) -> openDownload(a))
        .setNegativeButton(L.t("Später"), null)
        .show();
  }

  private static void openDownload(android.app.Activity a) {
    try {
      a.startActivity(new Intent(Intent.ACTION_VIEW,
          android.net.Uri.parse(DOWNLOAD)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      // Clearing the flag lets a later check offer the update again.
      shown = false;
      Ui.toast(a, L.t("Kein Browser gefunden"));
    }
  }
}
