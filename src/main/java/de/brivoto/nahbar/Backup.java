/*
 * Packs the account into one password-encrypted archive file and unpacks it again, with a small
 * key-store-protected secret store kept in the same preferences file. The archive is a chain of
 * named entries, each a UTF name, an 8-byte length and the bytes, ended by an empty name. SealOut
 * encrypts that chain in AES-GCM blocks under a PBKDF2 key, and OpenIn reverses it block by block.
 * write produces meta.json first, which peek and verify rely on. restore stages every entry in the
 * cache, checks the account, and only then stops the engines and replaces the database,
 * preferences, face picture, vault and albums.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verschlüsselte Sicherung: Schlüssel, Einstellungen der Identität, Verläufe,
 * Bekannte, Alben und auf Wunsch der Tresor.
 */
final class Backup {

	/**
	 * PBKDF2 iteration count for new archives; it is written into the header, so readers use the
	 * stored count instead of this constant.
	 */
	private static final int ITER = 150_000;
	/**
	 * Plaintext bytes per encrypted block, 1 << 20 = 1,048,576; OpenIn rejects any block header
	 * claiming more.
	 */
	private static final int BLOCK = 1 << 20;
	/**
	 * First four header bytes, checked by OpenIn before anything else is read.
	 */
	private static final byte[] MAGIC = "NBK1".getBytes(StandardCharsets.US_ASCII);

	static final String PREFS = "backup";
	private static final String KS_ALIAS = "nahbar-backup";

	private Backup() {}

	static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ── Geschütztes Geheimnis in den Einstellungen ──────────────────────────
	//
	// Werte werden mit einem Schlüssel aus dem Android-Schlüsselspeicher
	// verschlüsselt abgelegt, nicht im Klartext.

	private static SecretKey ksKey() throws Exception {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		if (ks.containsAlias(KS_ALIAS)) {
			return ((KeyStore.SecretKeyEntry) ks.getEntry(KS_ALIAS, null)).getSecretKey();
		}
		KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
				"AndroidKeyStore");
		gen.init(new KeyGenParameterSpec.Builder(KS_ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256).build());
		return gen.generateKey();
	}

	/** Leerer Wert löscht. */
	static void putSecret(Context c, String key, String value) {
		SharedPreferences.Editor e = prefs(c).edit();
		if (value == null || value.isEmpty()) { e.remove(key).apply(); return; }
		try {
			Cipher cip = Cipher.getInstance("AES/GCM/NoPadding");
			cip.init(Cipher.ENCRYPT_MODE, ksKey());
			byte[] ct = cip.doFinal(value.getBytes(StandardCharsets.UTF_8));
			e.putString(key, Base64.encodeToString(
					Crypto.concat(cip.getIV(), ct), Base64.NO_WRAP)).apply();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Splits the stored value as putSecret wrote it: bytes 0 to 11 are the IV and the rest is
	 * decrypted with its tag. A missing key returns null.
	 */
	static String getSecret(Context c, String key) {
		String s64 = prefs(c).getString(key, null);
		if (s64 == null) return null;
		try {
			byte[] all = Base64.decode(s64, Base64.NO_WRAP);
			Cipher cip = Cipher.getInstance("AES/GCM/NoPadding");
			cip.init(Cipher.DECRYPT_MODE, ksKey(),
					new GCMParameterSpec(128, all, 0, 12));
			return new String(cip.doFinal(all, 12, all.length - 12),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Schlüssel fehlt oder Wert beschädigt: der Wert gilt als verloren.
			return null;
		}
	}

	/** Liest das Passwort der Sicherung. */
	static String password(Context c) {
		return getSecret(c, "pw");
	}

	static boolean withMedia(Context c) {
		// Defaults to true when the flag was never stored.
		return prefs(c).getBoolean("media", true);
	}

	/** PBKDF2: das Passwort wird langsam, Sicherungen knacken nicht im Vorbeigehen. */
	private static SecretKey derive(String password, byte[] salt, int iter) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iter, 256);
		byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(spec).getEncoded();
		return new SecretKeySpec(k, "AES");
	}

	/** Kopf fest gebunden: Block nie mit einem anderen tauschen, den EOF kappen. */
	private static byte[] aad(long seq, boolean last) {
		ByteBuffer a = ByteBuffer.allocate(4 + 8 + 1);
		a.put("nbk1".getBytes(StandardCharsets.US_ASCII));
		a.putLong(seq);
		a.put((byte) (last ? 1 : 0));
		return a.array();
	}

	/** Verschlüsselt den Strom blockweise mit AES-GCM. */
	private static final class SealOut extends OutputStream {
		private final OutputStream out;
		private final SecretKey key;
		private final SecureRandom rnd = new SecureRandom();
		private final byte[] buf = new byte[BLOCK];
		private int n;
		private long seq;

		SealOut(OutputStream out, String password) throws Exception {
			this.out = out;
			byte[] salt = new byte[16];
			rnd.nextBytes(salt);
			key = derive(password, salt, ITER);
			out.write(MAGIC);
			out.write(salt);
			out.write(ByteBuffer.allocate(4).putInt(ITER).array());
		}

		@Override public void write(int b) throws IOException {
			// A full buffer is flushed only when another byte arrives. Data ending exactly on a
			// block boundary therefore leaves its final block for close, which marks it last.
			if (n == BLOCK) block(false);
			buf[n++] = (byte) b;
		}

		@Override public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (n == BLOCK) block(false);
				int k = Math.min(len, BLOCK - n);
				System.arraycopy(b, off, buf, n, k);
				n += k;
				off += k;
				len -= k;
			}
		}

		/**
		 * Each block gets a fresh random IV and the next sequence number. n is reset only after
		 * all three writes succeed.
		 */
		private void block(boolean last) throws IOException {
			try {
				byte[] iv = new byte[12];
				rnd.nextBytes(iv);
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
				c.updateAAD(aad(seq++, last));
				byte[] ct = c.doFinal(buf, 0, n);
				out.write(ByteBuffer.allocate(5).putInt(n).put((byte) (last ? 1 : 0)).array());
				out.write(iv);
				out.write(ct);
				n = 0;
			} catch (IOException io) {
				throw io;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		/**
		 * Must run exactly once. Without it no last block is written, and the reader reports the
		 * file as incomplete.
		 */
		@Override public void close() throws IOException {
			block(true);
			out.close();
		}
	}

	/** Entschlüsselung schlägt fehl: falsches Passwort oder beschädigte Datei. */
	static final class WrongPassword extends IOException {
		WrongPassword() { super(L.t("Passwort falsch oder Datei beschädigt")); }
	}

	/** Der Strom, der aufgeht. Ein falsches Passwort fällt schon beim ersten Block auf. */
	private static final class OpenIn extends InputStream {
		private final DataInputStream in;
		private final SecretKey key;
		private byte[] buf = new byte[0];
		private int pos;
		private long seq;
		private boolean done;

		OpenIn(InputStream raw, String password) throws Exception {
			in = new DataInputStream(raw);
			byte[] magic = new byte[4];
			in.readFully(magic);
			if (!Arrays.equals(magic, MAGIC)) throw new IOException("Keine Strangr-Sicherung");
			byte[] salt = new byte[16];
			in.readFully(salt);
			int iter = in.readInt();
			// Bounds the stored count so a damaged header cannot make key derivation trivially
			// weak or run practically forever.
			if (iter < 10_000 || iter > 5_000_000) throw new IOException("Datei beschädigt");
			key = derive(password, salt, iter);
		}

		/**
		 * Reads len plus 16 ciphertext bytes to include the GCM tag. Any decryption failure,
		 * whether from a wrong key or altered bytes, becomes WrongPassword, so the two cases
		 * cannot be told apart.
		 */
		private boolean fill() throws IOException {
			if (done) return false;
			int len = in.readInt();
			boolean last = in.readByte() == 1;
			if (len < 0 || len > BLOCK) throw new IOException("Datei beschädigt");
			byte[] iv = new byte[12];
			in.readFully(iv);
			byte[] ct = new byte[len + 16];
			in.readFully(ct);
			try {
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
				c.updateAAD(aad(seq++, last));
				buf = c.doFinal(ct);
			} catch (Exception e) {
				throw new WrongPassword();
			}
			pos = 0;
			done = last;
			return true;
		}

		@Override public int read() throws IOException {
			while (pos >= buf.length) if (!fill()) return -1;
			return buf[pos++] & 0xff;
		}

		@Override public int read(byte[] b, int off, int len) throws IOException {
			while (pos >= buf.length) if (!fill()) return -1;
			int k = Math.min(len, buf.length - pos);
			System.arraycopy(buf, pos, b, off, k);
			pos += k;
			return k;
		}
	}

	// ── Schreiben ───────────────────────────────────────────────────────────

	interface Progress { void on(String phase); }

	/**
	 * The try-with-resources close flushes the 64 KiB buffer into SealOut, whose close writes the
	 * last block and closes raw. An exception inside the block still closes the stream, leaving a
	 * complete-looking but partial archive. Callers should treat the file as invalid when write
	 * throws.
	 */
	static void write(Context c, OutputStream raw, String password, boolean media,
			Progress progress) throws Exception {
		Store store = Store.get(c);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new SealOut(raw, password), 64 << 10))) {

			JSONObject meta = new JSONObject()
					.put("v", 1)
					.put("app", appVersion(c))
					.put("ts", System.currentTimeMillis())
					.put("id", Identity.get(c).id)
					.put("media", media);
			// Must stay the first entry, because peek and verify read meta.json first and reject
			// anything else.
			entry(out, "meta.json", meta.toString().getBytes(StandardCharsets.UTF_8));

			// Der Schlüssel: statt der gerätegebundenen Fassung der private
			// Schlüssel selbst; die Sicherung ist ohnehin verschlüsselt.
			JSONObject ident = new JSONObject(
					prefsJson(c.getSharedPreferences("identity", Context.MODE_PRIVATE)));
			// Keys carry the type prefix from prefsJson. The device-bound "s:priv_e" is dropped
			// and the plain encoded private key is stored as the string "s:priv", which restore
			// requires.
			ident.remove("s:priv_e");
			ident.put("s:priv", Identity.b64(Identity.get(c).priv.getEncoded()));
			entry(out, "identity.json", ident.toString().getBytes(StandardCharsets.UTF_8));
			File face = new File(c.getFilesDir(), "me.jpg");
			if (face.exists()) entry(out, "me.jpg", readFile(face));

			if (progress != null) progress.on(L.t("Chats …"));
			entry(out, "nahbar.db", store.snapshot());

			entry(out, "rangr.json", Pair.portable(c).toString().getBytes(StandardCharsets.UTF_8));

			if (progress != null) progress.on(L.t("Alben") + " …");
			entry(out, "albums.json", Album.exportBackup(c));

			if (media) {
				List<Store.VaultItem> items = store.vaultItems();
				int done = 0;
				for (Store.VaultItem item : items) {
					done++;
					if (progress != null)
						progress.on(L.t("Tresor ") + done + "/" + items.size() + " …");
					try {
						// Video thumbnails are stored beside their video with ".vid" replaced by
						// ".vth", so "a.vid" also produces "media/a.vth".
						entry(out, "media/" + item.file, Vault.load(c, item.file));
						if (Vault.isVideo(item.file)) {
							entry(out, "media/" + item.file.replace(".vid", ".vth"),
									Vault.loadVideoThumb(c, item.file));
						}
					} catch (FileNotFoundException ignored) {
						// Fehlende Datei im Tresor: überspringen, der Rest wird gesichert.
					}
				}
			}

			// An empty name is the end marker. verify and restore treat a stream without it as
			// incomplete.
			out.writeUTF("");  // Ende des Archivs
		}
	}

	private static void entry(DataOutputStream out, String name, byte[] data) throws IOException {
		// writeUTF limits a name to 65,535 encoded bytes. The length is always written as 8 bytes,
		// although readers cap it.
		out.writeUTF(name);
		out.writeLong(data.length);
		out.write(data);
	}

	private static byte[] readFile(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return readAll(in, Integer.MAX_VALUE);
		}
	}

	/**
	 * Reads until read returns zero or less and throws as soon as the total exceeds max. readFile
	 * passes Integer.MAX_VALUE, so only the array size limits it.
	 */
	static byte[] readAll(InputStream in, int max) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] chunk = new byte[65536];
		int n;
		while ((n = in.read(chunk)) > 0) {
			b.write(chunk, 0, n);
			if (b.size() > max) throw new IOException("zu groß");
		}
		return b.toByteArray();
	}

	// ── SharedPreferences ⇄ JSON ────────────────────────────────────────────
	//
	// Der Typ steht als Vorsilbe vor dem Schlüssel (i, l, b, f, s).

	static String prefsJson(SharedPreferences sp) throws Exception {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			Object v = e.getValue();
			String t = v instanceof Integer ? "i"
					: v instanceof Long ? "l"
					: v instanceof Boolean ? "b"
					: v instanceof Float ? "f" : "s";
			o.put(t + ":" + e.getKey(), String.valueOf(v));
		}
		return o.toString();
	}

	/**
	 * Clears the target first, so keys absent from the JSON disappear. substring(2) strips the
	 * letter and colon, and the first character picks the parser. For example, "l:ts":"5" becomes
	 * putLong("ts", 5). An unknown letter falls back to a string. commit writes synchronously
	 * before returning.
	 */
	static void prefsRestore(SharedPreferences sp, String json) throws Exception {
		JSONObject o = new JSONObject(json);
		SharedPreferences.Editor e = sp.edit().clear();
		for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
			String k = keys.next();
			String v = o.getString(k);
			String key = k.substring(2);
			switch (k.charAt(0)) {
				case 'i': e.putInt(key, Integer.parseInt(v)); break;
				case 'l': e.putLong(key, Long.parseLong(v)); break;
				case 'b': e.putBoolean(key, Boolean.parseBoolean(v)); break;
				case 'f': e.putFloat(key, Float.parseFloat(v)); break;
				default:  e.putString(key, v);
			}
		}
		e.commit();
	}

	// ── Lesen ───────────────────────────────────────────────────────────────

	/** Nur die meta.json nehmen — für die Vorschau vor dem Wiederherstellen. */
	static JSONObject peek(InputStream raw, String password) throws Exception {
		// Decrypts only as far as the first entry, at most 65,536 bytes, so a wrong password or
		// wrong file fails quickly without reading the whole archive.
		try (DataInputStream in = new DataInputStream(new OpenIn(raw, password))) {
			String name = in.readUTF();
			long len = in.readLong();
			if (!"meta.json".equals(name) || len > (1 << 16)) throw new IOException("Datei beschädigt");
			byte[] data = new byte[(int) len];
			in.readFully(data);
			return new JSONObject(new String(data, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Durchreichen und mitzählen, aber nichts behalten. Eine schiefe Datei muss
	 * auffallen, bevor das aktuelle Konto auch nur angetastet ist.
	 */
	static JSONObject verify(InputStream raw, String password) throws Exception {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new OpenIn(raw, password), 64 << 10))) {
			JSONObject meta = null;
			byte[] scratch = new byte[65536];
			while (true) {
				String name;
				try { name = in.readUTF(); }
				catch (EOFException e) { throw new IOException("Sicherung unvollständig"); }
				// Erst das Ende des Archivs beweist, dass alles ankam.
				if (name.isEmpty()) {
					if (meta == null) throw new IOException("Datei beschädigt");
					break;
				}
				long len = in.readLong();
				if (len < 0) throw new IOException("Datei beschädigt");
				if (meta == null) {
					if (!"meta.json".equals(name) || len > (1 << 16)) throw new IOException("Datei beschädigt");
					byte[] data = new byte[(int) len];
					in.readFully(data);
					meta = new JSONObject(new String(data, StandardCharsets.UTF_8));
				} else {
					// Nichts aufheben; nur bis zum letzten Byte durchlesen, damit
					// jeder Block geprüft wird.
					while (len > 0) {
						int n = in.read(scratch, 0, (int) Math.min(scratch.length, len));
						if (n < 0) throw new IOException("Sicherung unvollständig");
						len -= n;
					}
				}
			}
			return meta;
		} catch (EOFException e) {
			throw new IOException("Sicherung unvollständig");
		}
	}

	/** Spielt ein. Greift in den laufenden Betrieb ein. */
	static void restore(Context c, InputStream raw, String password, Progress progress)
			throws Exception {
		// Erst alles auspacken, dann anfassen: bricht der Strom, bleibt das
		// laufende Konto unversehrt.
		File stage = new File(c.getCacheDir(), "restore");
		// Clears anything left in the stage directory before unpacking.
		deleteTree(stage);
		stage.mkdirs();
		String identityJson = null;
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(new OpenIn(raw, password), 64 << 10))) {
			int media = 0;
			while (true) {
				String name;
				try { name = in.readUTF(); } catch (EOFException e) {
					throw new IOException("Sicherung unvollständig");
				}
				if (name.isEmpty()) break;  // Ende des Archivs
				long len = in.readLong();
				// Grobe Grenze je Eintrag — sonst füllt eine gefälschte Datei den
				// Speicher. Die Datenbank ist unbegrenzt, die Alben größer begrenzt.
				if (len < 0 || len > (51L << 20) && !name.equals("nahbar.db")
						&& !(name.equals("albums.json") && len < (120L << 20)))
					throw new IOException("Datei beschädigt");
				// Rejects names that could point outside the stage directory. The slash
				// replacement below then flattens the rest, so "media/a.vid" is staged as
				// "media_a.vid".
				if (name.contains("..") || name.startsWith("/")) throw new IOException("Datei beschädigt");
				// identity.json is kept in memory, not staged. It is capped at 51 MiB by the check
				// above, so the int cast holds.
				if (name.equals("identity.json")) {
					byte[] data = new byte[(int) len];
					in.readFully(data);
					identityJson = new String(data, StandardCharsets.UTF_8);
					continue;
				}
				if (name.startsWith("media/")) {
					media++;
					if (progress != null && (media % 5) == 0)
						progress.on(L.t("Lese Tresor ") + media + " …");
				}
				File out = new File(stage, name.replace('/', '_'));
				try (OutputStream o = new FileOutputStream(out)) {
					byte[] buf = new byte[65536];
					while (len > 0) {
						int n = in.read(buf, 0, (int) Math.min(buf.length, len));
						if (n < 0) throw new IOException("Sicherung unvollständig");
						o.write(buf, 0, n);
						len -= n;
					}
				}
			}
		}

		// Sicherung ohne Alben: die aktuellen Alben werden behalten.
		if (!new File(stage, "albums.json").exists()) {
			try (OutputStream o = new FileOutputStream(new File(stage, "albums.json"))) {
				o.write(Album.exportBackup(c));
			} catch (Exception ignored) {
				new File(stage, "albums.json").delete();
			}
		}

		// Ohne identity.json: nur die portable Fassung aus rangr.json einspielen.
		if (identityJson == null) {
			File rangrFile = new File(stage, "rangr.json");
			if (!rangrFile.exists()) {
				deleteTree(stage);
				throw new IOException("Kein Schlüssel in der Sicherung");
			}
			JSONObject portable = new JSONObject(
					new String(readFile(rangrFile), StandardCharsets.UTF_8));
			if (!portable.has("jwk")) {
				deleteTree(stage);
				throw new IOException("Kein Schlüssel in der Sicherung");
			}
			if (progress != null) progress.on(L.t("Stelle wieder her …"));
			try {
				Pair.apply(c, portable, null);
				restoreAlbums(c, stage);
			} finally {
				deleteTree(stage);  // auch bei Fehlschlag
			}
			return;
		}

		// Erst das Konto prüfen, dann abbauen.
		String nonce = Crypto.hex(Crypto.random(8));
		Devices.bs(c);
		JSONObject ident = new JSONObject(identityJson);
		String priv64 = ident.optString("s:priv", "");
		String pub64 = ident.optString("s:pub", "");
		if (priv64.isEmpty() || pub64.isEmpty()) throw new IOException("Kein Schlüssel in der Sicherung");
		// A missing "b:online" counts as online. Only the stored string "false" skips the login
		// check.
		boolean wasOnline = !"false".equals(ident.optString("b:online", "true"));
		String rtTok = null;
		if (wasOnline) {
			if (progress != null) progress.on(L.t("Prüfe Konto …"));
			try {
				// When the check runs, the account is probed with the archived key pair before
				// anything local is touched. The returned token is handed to keepLogin later; it
				// stays null for an offline account.
				rtTok = NetEngine.get(c).probeLogin(
						Crypto.priv(Identity.unb64(priv64)), Identity.unb64(pub64), nonce);
			} catch (NetEngine.AccountGone g) {
				// Konto gibt es nicht mehr: nichts anfassen.
				deleteTree(stage);
				throw g;
			}
		}

		if (progress != null) progress.on(L.t("Stelle wieder her …"));
		// The engines are stopped before the store and vault are wiped and the database file is
		// replaced.
		NearbyService.stop(c);
		BleEngine.get(c).stop();
		NetEngine.get(c).stop();

		// Ab hier wird der laufende Zustand ersetzt.
		Store old = Store.get(c);
		old.wipe();
		Vault.wipe(c);
		// Closing every store comes before deleting the SQLite WAL, SHM and journal files.
		// Otherwise leftover sidecar files of the old database would be applied to the copied one.
		Store.closeAll(c);

		File db = c.getDatabasePath("nahbar.db");
		new File(db.getPath() + "-wal").delete();
		new File(db.getPath() + "-shm").delete();
		new File(db.getPath() + "-journal").delete();
		File restoredDb = new File(stage, "nahbar.db");
		// Without a database entry, the wiped database stays as it is.
		if (restoredDb.exists()) copy(restoredDb, db);

		// Netz-Einstellungen leeren, nur "bs" und die neue Anmeldung behalten.
		SharedPreferences net = c.getSharedPreferences("net", Context.MODE_PRIVATE);
		// Only the "bs" value survives the clear. keepLogin then records it together with the
		// nonce and the token from the probe.
		String rtBs = net.getString("bs", null);
		net.edit().clear().commit();
		NetEngine.keepLogin(c, nonce, rtBs, rtTok);
		prefsRestore(c.getSharedPreferences("identity", Context.MODE_PRIVATE), identityJson);
		File face = new File(stage, "me.jpg");
		File faceOut = new File(c.getFilesDir(), "me.jpg");
		// The old picture is removed first so it does not outlive an archive that has no face
		// picture.
		faceOut.delete();
		if (face.exists()) copy(face, faceOut);

		// Tresor: jede Datei neu verschlüsselt ablegen.
		File[] staged = stage.listFiles();
		int sealed = 0;
		// Staged vault files are recognised by the "media_" prefix, which is stripped again, so
		// "media_a.vid" is restored as "a.vid". Progress is reported every fifth file.
		if (staged != null) for (File f : staged) if (f.getName().startsWith("media_")) {
			if (progress != null) {
			sealed++;
			if ((sealed % 5) == 0) progress.on(L.t("Verschlüssele Tresor ") + sealed + " …");
			}
			Vault.restoreFile(c, f.getName().substring("media_".length()), readFile(f));
			f.delete();  // nicht im Staging liegen lassen
		}

		restoreAlbums(c, stage);

		deleteTree(stage);
		// These calls run only after all vault files and albums are restored and the stage is
		// deleted.
		Store.get(c).dropMissingVault(c);
		Store.get(c).encryptLegacy();
		Devices.wantHistory(c);
	}

	/**
	 * Returns silently when albums.json is missing or is not a JSON array, so a bad albums entry
	 * never aborts an otherwise finished restore.
	 */
	private static void restoreAlbums(Context c, File stage) {
		File albums = new File(stage, "albums.json");
		if (!albums.exists()) return;
		JSONArray arr;
		try { arr = new JSONArray(new String(readFile(albums), StandardCharsets.UTF_8)); }
		catch (Exception e) { return; }
		Album.restore(c, arr);
	}

	/**
	 * Creates the target's parent directories and overwrites any existing file.
	 */
	private static void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(from);
			 OutputStream o = new FileOutputStream(to)) {
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) > 0) o.write(b, 0, n);
		}
	}

	/**
	 * listFiles returns null for a plain file or a missing path, so this deletes a single file, a
	 * whole tree, or nothing.
	 */
	private static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) deleteTree(k);
		f.delete();
	}

	/**
	 * Falls back to "?" when the package info cannot be read. The value only ends up in meta.json.
	 */
	static String appVersion(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "?";
		}
	}

	// ── Datei ablegen / finden ──────────────────────────────────────────────

	static String fileName() {
		// Builds the name from year, month, day, hour and minute in the device's time zone, so two
		// archives made in the same minute get the same name.
		return BackupRunner.PREFIX + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.GERMANY)
				.format(new Date()) + ".nbk";
	}
}
