package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Tresor fuer Bilder und Videos. Ein Android-Keystore-Schluessel verschluesselt
// jede Datei mit AES-GCM. Kein Schluessel mehr = kein Bild mehr.
final class Vault {
  private static final String ALIAS = "nahbar-tresor";
  /** Herkunft eines Tresor-Eintrags: aus einem Chat oder importiert. */
  static final int ORIGIN_CHAT = 0;
  static final int ORIGIN_IMPORT = 1;
  /**
   * 25 MiB, or 26,214,400 bytes.
   */
  static final int MAX_IMPORT = 25 * 1024 * 1024;
  private static File dir;

  // entschluesselte Vorschau-Bilder, max. 24 MB Bitmap-Bytes
  private static final LruCache<String, Bitmap> THUMBS =
      new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Measuring in bitmap bytes makes the 24 MB limit real. A 256x256 ARGB_8888 thumb costs
        // 262,144 bytes, so about 96 of them fit.
        @Override protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };
  // begrenzter Arbeits-Pool fuer Hintergrundarbeit wie Entschluesseln/Speichern
  static final java.util.concurrent.ExecutorService IO =
      java.util.concurrent.Executors.newFixedThreadPool(2);

  private Vault() {}

  private static synchronized File dir(Context c) {
    if (dir == null) {
      dir = new File(c.getApplicationContext().getFilesDir(), "tresor");
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Synchronized so the two IO threads cannot both find the alias missing and create separate
   * keys. After wipe, a new key is made and older files no longer decrypt.
   */
  private static synchronized SecretKey key() throws GeneralSecurityException, IOException {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS)) {
      return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
    }
    final KeyGenerator g = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build());
    return g.generateKey();
  }

  /** Speichert Daten verschluesselt; gibt den Dateinamen zurueck. */
  static String save(Context c, byte[] plain) throws Exception {
    // zufaelliger Dateiname
    return save(c, plain, Crypto.hex(Crypto.random(12)) + ".bin");
  }

  static void restoreFile(Context c, String name, byte[] plain)
      throws Exception {
    // nur gueltige Tresor-Dateinamen, kein Pfad-Trick
    if (!name.matches("[0-9a-f]{24}\\.(bin|vid|vth)")) return;
    save(c, plain, name);
  }

  private static String save(Context c, byte[] plain, String name) throws Exception {
    Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher makes a fresh one on each call. It must be stored with the
    // file because load needs it.
    ci.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = ci.getIV();
    byte[] enc = ci.doFinal(plain);
    File f = new File(dir(c), name);
    // atomar schreiben (tmp + rename), damit keine abgeschnittene Datei liegen bleibt
    File tmp = new File(dir(c), name + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      // write(int) stores only the low 8 bits, so the IV must stay under 256 bytes to match what
      // load reads back.
      out.write(iv.length);
      out.write(iv);
      out.write(enc);
    }
    if (!tmp.renameTo(f)) throw new java.io.IOException("Speichern fehlgeschlagen");
    return name;
  }

  /** liegt diese Datei als Video im Tresor? */
  static boolean isVideo(String name) {
    return name != null && name.endsWith(".vid");
  }
  private static String thumbName(String video) {
    return video.substring(0, video.length() - 4) + ".vth";
  }

  /** Video: voll und Vorschaubild getrennt verschluesselt, danach im Store
   *  registriert. */
  static String addVideo(Context c, byte[] plain, byte[] thumb, String peer,
      boolean out, int origin) throws Exception {
    String stem = Crypto.hex(Crypto.random(12));
    // Vorschau zuerst: steht das .vid, muss auch das Bild bereitliegen.
    save(c, thumb, stem + ".vth");
    String name = save(c, plain, stem + ".vid");
    // Registration comes after both files are written. A failed save throws first, so no store
    // entry points at a missing file.
    Store.get(c).addVault(name, System.currentTimeMillis(), peer, out, origin);
    return name;
  }

  static byte[] loadVideoThumb(Context c, String name) throws Exception {
    return load(c, thumbName(name));
  }

  /** Groesse einer Tresor-Datei auf dem Speicher (verschluesselt). */
  static long size(Context c, String name) {
    // A missing file reports 0, the same as a null name.
    return name == null ? 0 : new File(dir(c), name).length();
  }

  /** speichert Video und Vorschaubild verschluesselt, ohne Eintrag im Store */
  static String saveVideo(Context c, byte[] plain, byte[] thumb) throws Exception {
    String stem = Crypto.hex(Crypto.random(12));
    save(c, thumb, stem + ".vth");
    return save(c, plain, stem + ".vid");
  }

  /** verschluesselt bytes und registriert den Dateinamen im Tresor */
  static String add(Context c, byte[] plain, String peer, boolean out,
      int origin) throws Exception {
    String name = save(c, plain);
    Store.get(c).addVault(name, System.currentTimeMillis(), peer, out, origin);
    return name;
  }

  /** laedt und entschluesselt eine Tresor-Datei */
  static byte[] load(Context c, String name) throws Exception {
    File f = new File(dir(c), name);
    byte[] all;
    try (InputStream in = new FileInputStream(f)) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream((int) f.length());
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      all = bo.toByteArray();
    }
    int il = all[0] & 0xff;
    Cipher cj = Cipher.getInstance("AES/GCM/NoPadding");
    // File layout is [IV length byte][IV][ciphertext + 128-bit tag]. With a 12-byte IV and a
    // 1000-byte plaintext, the file is 1 + 12 + 1016 = 1029 bytes.
    cj.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, java.util.Arrays.copyOfRange(all, 1, 1 + il)));
    return cj.doFinal(all, 1 + il, all.length - 1 - il);
  }

  static boolean exists(Context c, String name) {
    return name != null && new File(dir(c), name).exists();
  }

  /** entfernt die verschluesselte Datei und bei Videos auch das Vorschaubild */
  static void deleteFile(String name) {
    // This uses the cached directory, so files are removed only if dir(c) has run since the last
    // forget().
    File d = dir;
    if (d != null && name != null) {
      new File(d, name).delete();
      if (isVideo(name)) {
        new File(d, thumbName(name)).delete();
      }
    }
    for (String k : THUMBS.snapshot().keySet()) if (k.startsWith(name + "@")) THUMBS.remove(k); // gecachte Bitmaps aller Groessen mitloeschen
  }

  /** kleines Vorschaubild: entschluesselt + dekodiert einmal, danach cached */
  static Bitmap thumb(Context c, String name, int sizePx) {
    // The size is part of the key, so each requested size is decoded and cached separately.
    String key = name + "@" + sizePx;
    Bitmap hit = THUMBS.get(key);
    if (hit != null) return hit;
    try {
      byte[] b = load(c, isVideo(name) ? thumbName(name) : name);
      Bitmap t = decode(b, sizePx);
      if (t != null) THUMBS.put(key, t);
      return t;
    } catch (Exception e) {
      return null;
    }
  }

  /** gecachtes Vorschaubild (null = noch nicht geladen) */
  static Bitmap cachedThumb(String name, int sizePx) {
    return THUMBS.get(name + "@" + sizePx);
  }

  /** dekodiert nur so weit, dass die laengere Seite >= targetPx bleibt
   *  (inSampleSize-Stufen) */
  static Bitmap decode(byte[] jpg, int targetPx) {
    BitmapFactory.Options bo = new BitmapFactory.Options();
    bo.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(jpg, 0, jpg.length, bo);
    int s = 1;
    while (Math.max(bo.outWidth, bo.outHeight) / (s * 2) >= targetPx) s *= 2;
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inSampleSize = s;
    return BitmapFactory.decodeByteArray(jpg, 0, jpg.length, opt);
  }

  /** entschluesselte Vorschaubilder aus dem Cache werfen und den
   *  Verzeichnis-Cache leeren. Dateien + Schluessel bleiben. */
  static synchronized void forget() {
    // The next dir(c) call rebuilds the path from the given context.
    dir = null;
    THUMBS.evictAll();
  }

  /** loescht alle Tresor-Dateien UND den Schluessel */
  static void wipe(Context c) {
    File[] fs = dir(c).listFiles();
    if (fs != null) for (File f : fs) f.delete();
    THUMBS.evictAll(); // entschluesselte Vorschaubilder aus dem Cache werfen
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      ks.deleteEntry(ALIAS);
    } catch (Exception ignored) {}
  }
}
