/*
 * Moves an account from one device to another through a short one-time code. The sending device
 * builds a JSON package with build(): the key as a JWK, the profile, the photo, contacts, blocks,
 * stars, chat states and settings. seal() encrypts it with a key derived from the code, and the
 * package is uploaded under an id that is also derived from the code. open() reverses seal(), and
 * apply() installs a decoded package, wiping the local account only after a login with the
 * imported key succeeds. Links carry a kind letter plus the code in the URI fragment; fromUri()
 * parses them, and handle() sends 'g' links to the pairing screen on a fresh device and 's' links
 * to confirmSend() on an onboarded one. portable(), msgJson() and importMsgs() add message history
 * for the file export and its import.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Geräte-Übernahme: Neues Gerät bekommt altes Konto per Einmal-Code. Der Code verschlüsselt das Paket und dient als Backup-Key — wer ihn nicht hat, liest nichts.
final class Pair {
	static final String ALPHA = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	static final int LEN = 20;
	/**
	 * 10 × 60 × 1000 = 600000 ms.
	 */
	static final long VALID_MS = 10 * 60 * 1000;
	private Pair() {}
	private static final SecureRandom RNG = new SecureRandom();

	static String newCode() {
		StringBuilder s = new StringBuilder(LEN);
		// Each character is an index from nextInt(32), 0..31, drawn uniformly into ALPHA.
		for (int i = 0; i < LEN; i++) s.append(ALPHA.charAt(RNG.nextInt(ALPHA.length())));
		return s.toString();
	}

	// Großgeschrieben, Trennzeichen entfernt, feste Länge, nur gültige Zeichen.
	static String clean(String in) {
		// Returns null for null input, for a wrong length after stripping, or for any character
		// outside ALPHA, so callers can treat null as no valid code.
		if (in == null) return null;
		// Example: "abcd-efgh-jklm-npqr-stuv" becomes "ABCDEFGHJKLMNPQRSTUV". The length is
		// checked after stripping, so separators do not count.
		String s = in.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z]", "");
		if (s.length() != LEN) return null;
		for (int i = 0; i < s.length(); i++) if (ALPHA.indexOf(s.charAt(i)) < 0) return null;
		return s;
	}

	// Anzeige alle vier Zeichen gruppiert — leichter vorzulesen und abzutippen.
	static String pretty(String code) {
		StringBuilder s = new StringBuilder();
		// A 20-character code gives five groups, such as "ABCD EFGH JKLM NPQR STUV". A length not
		// divisible by 4 leaves a shorter last group through Math.min.
		for (int i = 0; i < code.length(); i += 4) {
			if (s.length() > 0) s.append(' ');
			s.append(code, i, Math.min(code.length(), i + 4));
		}
		return s.toString();
	}

	// Erstes Zeichen = Art: g = Konto übernehmen, s = Paket senden.
	static String link(char kind, String code) { return "https://app.example/k/#" + kind + code; }

	// Backup-ID und Schlüssel werden beide aus dem Code abgeleitet.
	static String id(String code) { return Crypto.hex(Arrays.copyOf(Crypto.sha256(("rangr-backup-id:" + code).getBytes(StandardCharsets.UTF_8)), 16)); }
	/**
	 * Uses a different prefix than id(), so the id sent with the upload and the sealing key come
	 * from different hash inputs of the same code.
	 */
	private static byte[] key(String code) { return Crypto.sha256(("rangr-backup-key:" + code).getBytes(StandardCharsets.UTF_8)); }

	static byte[] seal(String code, JSONObject pair) throws Exception {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// The plaintext starts with flag byte 1 (gzip) ahead of the gzip stream; open() reads this
		// flag after decrypting.
		z.write(1);
		try (GZIPOutputStream gz = new GZIPOutputStream(z)) { gz.write(pair.toString().getBytes(StandardCharsets.UTF_8)); }
		// Puts package version 1 in front of the encrypted part, where open() checks it before
		// decrypting. The empty byte array passed here must match the one open() passes.
		return Crypto.concat(new byte[] {1}, Crypto.seal(key(code), new byte[0], z.toByteArray()));
	}

	// Erstes Byte: Paketversion; im Klartext danach 1 = gzip, 0 = unkomprimiert.
	static JSONObject open(String code, byte[] data) throws Exception {
		// Rejects anything under 30 bytes, or with another version, before any decryption is
		// tried.
		if (data == null || data.length < 30 || data[0] != 1) throw new IOException("Paket unbekannt");
		// Decrypts from offset 1, skipping the version byte, with the same code-derived key and
		// empty array as seal().
		byte[] plain = Crypto.open(key(code), new byte[0], data, 1, data.length - 1);
		byte[] raw;
		switch (plain[0]) {
			case 1:
				try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(plain, 1, plain.length - 1))) {
					// Passes a cap of 64 × 1024 × 1024 = 67108864 bytes to Backup.readAll for the
					// decompressed JSON.
					raw = Backup.readAll(in, 64 * 1024 * 1024);
				}
				break;
			case 0:
				// Flag 0 takes the rest as uncompressed JSON; seal() itself always writes 1.
				raw = Arrays.copyOfRange(plain, 1, plain.length);
				break;
			default:
				throw new IOException("Paket unbekannt");
		}
		JSONObject pair = new JSONObject(new String(raw, StandardCharsets.UTF_8));
		// Only packages with kind "pair" and a jwk pass. portable() output has kind "backup" and
		// is rejected here.
		if (!"pair".equals(pair.optString("kind")) || !pair.has("jwk")) throw new IOException("Paket unbekannt");
		return pair;
	}

	// Link: <art><code> steht im Fragment, das nicht an den Server geschickt wird. Das eigene Schema mit Host k wird ebenfalls erkannt.
	static String fromUri(Uri uri) {
		if (uri == null) return null;
		// Accepts https links on that host with path /k or /k/, or the custom scheme with host k;
		// any other URI yields null.
		boolean ours = ("https".equals(uri.getScheme()) && "app.example".equals(uri.getHost()) && ("/k".equals(uri.getPath()) || "/k/".equals(uri.getPath()))) || ("strangr".equals(uri.getScheme()) && "k".equals(uri.getHost()));
		String frag = uri.getFragment();
		// At least two fragment characters are needed: one kind letter plus something for clean()
		// to check.
		if (!ours || frag == null || frag.length() < 2) return null;
		char kind = frag.charAt(0);
		String code = clean(frag.substring(1));
		// Example: the fragment "gABCD-EFGH-JKLM-NPQR-STUV" returns "gABCDEFGHJKLMNPQRSTUV". Kinds
		// other than g or s, or an invalid code, give null.
		return (kind == 'g' || kind == 's') && code != null ? "" + kind + code : null;
	}

	// Nach Bestätigung wird das Übernahme-Paket unter dem Code hochgeladen.
	static void confirmSend(Activity a, String code) {
		new AlertDialog.Builder(a).setTitle(L.t("Dieses Gerät zu deinem Konto hinzufügen?")).setMessage(L.t("Nur bestätigen, wenn du den Code gerade selbst auf deinem anderen Gerät angezeigt hast.") + "\n\n⚠️ " + L.t("Zeig den Code niemandem. Wer ihn scannt, hat dein Konto.")).setPositiveButton(L.t("Hinzufügen"), (d, w) -> {
			Ui.toast(a, L.t("Paket wird vorbereitet …"));
			// Building, sealing and uploading run on Vault.IO, off the UI thread; only the toast
			// goes back through runOnUiThread.
			Vault.IO.execute(() -> {
				NetEngine eng = NetEngine.get(a);
				boolean ok = false;
				// Success means putBackup returned 200. Any exception from build, seal or the
				// upload is swallowed and counts as failure.
				try { ok = eng.putBackup(id(code), seal(code, build(a))) == 200; } catch (Exception ignored) {}
				// good is an effectively final copy of ok, which the lambdas below need.
				boolean good = ok;
				a.runOnUiThread(() -> Ui.toast(a, good ? L.t("Gesendet. Auf dem anderen Gerät geht es gleich weiter.") : L.t("Hat nicht geklappt. Bitte noch mal versuchen.")));
				// On success, devicesChanged is posted to the main looper after 30000 ms. The
				// Handler is bound to the main looper because this code runs on the executor
				// thread.
				if (good) new Handler(Looper.getMainLooper()).postDelayed(eng::devicesChanged, 30000);
			});
		}).setNegativeButton(L.t("Abbrechen"), null).show();
	}

	/**
	 * Returns false only when the intent carries no valid link. Once a link is recognized it
	 * returns true, even when the link is refused with a toast.
	 */
	static boolean handle(Activity a, Intent i) {
		String code = fromUri(i == null ? null : i.getData());
		if (code == null) return false;
		i.setData(null); // einmal konsumiert
		boolean ready = Identity.get(a).onboarded();
		// A 'g' link takes over an account, which is allowed only on a device that is not yet
		// onboarded. It opens PairActivity in mode 1 with the code, minus its kind letter.
		if (code.charAt(0) == 'g') {
			if (ready) { Ui.toast(a, L.t("Auf diesem Gerät ist schon ein Konto eingerichtet. Ein Konto übernehmen geht nur auf einem neuen Gerät.")); return true; }
			a.startActivity(new Intent(a, PairActivity.class).putExtra("mode", 1).putExtra("code", code.substring(1)));
		} else {
			// An 's' link sends this account, so it needs an onboarded device; confirmSend asks
			// before uploading.
			if (!ready) { Ui.toast(a, L.t("Öffne den Link auf dem Gerät, auf dem du schon angemeldet bist.")); return true; }
			confirmSend(a, code.substring(1));
		}
		return true;
	}

	/**
	 * JWK coordinates use unpadded URL-safe Base64 on a single line.
	 */
	private static String base64Url(byte[] b) { return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
	private static byte[] fromBase64Url(String s) { return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

	/**
	 * Normalizes a big-endian number to exactly 32 bytes, the P-256 field size.
	 * BigInteger.toByteArray() of a value with its top bit set gives 33 bytes with a leading zero,
	 * and the last 32 are kept. A shorter value, such as 31 bytes, gets one zero byte prepended.
	 */
	private static byte[] fixed32(byte[] src) {
		if (src.length == 32) return src;
		byte[] out = new byte[32];
		if (src.length > 32) System.arraycopy(src, src.length - 32, out, 0, 32);
		else System.arraycopy(src, 0, out, 32 - src.length, src.length);
		return out;
	}

	// Profil eines Kontakts für das Paket (Name, Alter, Bio, Tags, Eigenschaften, Links, Status).
	private static JSONObject peerProfile(Peer p) throws Exception {
		// Starts from the peer's extra fields, then writes the known fields over them under short
		// keys; any other keys from ext stay in the result.
		JSONObject o = Extras.parse(p.ext);
		o.put("n", p.name == null ? "" : p.name);
		o.put("a", p.age);
		// The optional fields ad, x, s, g and c are written only when set.
		if (p.ageDec > 0) o.put("ad", p.ageDec);
		o.put("b", p.bio != null ? p.bio : "");
		o.put("t", new JSONArray(p.tagList()));
		if (p.traits != null && !p.traits.isEmpty()) o.put("x", Traits.parse(p.traits));
		if (p.links != null && !p.links.isEmpty()) o.put("s", Links.parse(p.links));
		JSONObject st = Status.parse(p.status);
		if (st != null) o.put("g", st);
		if (p.created > 0) o.put("c", p.created);
		return o;
	}

	/**
	 * 1020 × 1024 = 1044480 bytes, the limit for a sealed package checked in build().
	 */
	private static final int MAX_FILE = 1044480;

	// Das Paket selbst; ist es versiegelt zu groß, erst ohne Kontaktprofile, dann ohne Foto.
	static JSONObject build(Context c) throws Exception {
		// Size is measured by sealing with the fixed code "X" and comparing the byte length. The
		// first try includes contact profiles.
		JSONObject p = build(c, true);
		// The second step drops contact profiles; if the package is still too large, the next line
		// sets the photo to JSON null.
		if (seal("X", p).length > MAX_FILE) p = build(c, false);
		if (seal("X", p).length > MAX_FILE) p.put("photo", JSONObject.NULL);
		return p;
	}

	// Für den Datei-Export: das Paket ohne Einstellungen, dazu bis zu MAX_IMPORT Nachrichten.
	static final int MAX_IMPORT = 50000;

	static JSONObject portable(Context c) throws Exception {
		// Starts from the full package with profiles, then relabels it as "backup" and drops the
		// settings stored under "a".
		JSONObject p = build(c, true);
		p.put("kind", "backup");
		p.remove("a");
		JSONArray msgs = new JSONArray();
		// Messages that msgJson() maps to null are left out, so msgs can hold fewer than
		// MAX_IMPORT entries.
		for (Msg m : Store.get(c).histMsgs(MAX_IMPORT)) { JSONObject j = msgJson(m); if (j != null) msgs.put(j); }
		p.put("msgs", msgs);
		return p;
	}

	// Eine Nachricht fürs Backup (Text, Sticker, Aktion, Anfrage, Info); andere Arten ergeben null.
	static JSONObject msgJson(Msg m) throws Exception {
		// Kind numbers map to type names: 0 text, 7 sticker, 2 action, 9 req, 6 info. importMsgs()
		// rebuilds messages from these names.
		String type, body = m.text == null ? "" : m.text;
		switch (m.kind) {
			case 0:
				type = "text";
				break;
			case 7:
				type = "sticker";
				break;
			case 2:
				type = "action";
				break;
			case 9:
				type = "req";
				{
					// A request's text is stored as JSON and only its "m" field is exported; text
					// that fails to parse becomes empty.
					try { body = new JSONObject(body).optString("m", ""); } catch (Exception ex) { body = ""; }
				}
				break;
			case 6:
				type = "info";
				break;
			default:
				return null;
		}
		// Drops messages whose uid is not 16 lowercase hex digits, and messages with an empty body
		// except requests, which may have an empty note. importMsgs() applies the same checks.
		if (m.uid == null || !m.uid.matches("[0-9a-f]{16}") || (body.trim().isEmpty() && !"req".equals(type))) return null;
		// Bodies over 20000 characters are cut to 20000, the same limit importMsgs() enforces by
		// skipping.
		if (body.length() > 20000) body = body.substring(0, 20000);
		JSONObject j = new JSONObject().put("peer", m.peer).put("uid", m.uid).put("out", m.out).put("type", type).put("text", body).put("ts", m.ts).put("st", m.out ? "sent" : "recv");
		// Only the quoted text is exported; importMsgs() sets a zero reference in its place.
		if (m.replyRef != null && m.replyText != null) j.put("quote", m.replyText);
		if (m.isGroup()) {
			// The first character of a group peer key is stripped for gid; importMsgs() rebuilds
			// the key as "g" plus gid.
			j.put("gid", m.peer.substring(1));
			// The sender is kept only for incoming group messages.
			if (!m.out && m.sender != null) j.put("from", m.sender);
		}
		return j;
	}

	// Backup-Nachrichten in den Store übernehmen; Gruppennachrichten nur für bekannte Gruppen, Kontakte ohne Schlüssel werden danach angefragt.
	static int importMsgs(Context c, JSONArray msgs, int cap) {
		if (msgs == null) return 0;
		Store st = Store.get(c);
		String own = Identity.get(c).id;
		long now = System.currentTimeMillis();
		int n = 0;
		Set<String> strangers = new HashSet<>();
		// All inserts run in one transaction. Any exception rolls back every message and peer
		// added, resets the count to 0 and empties strangers.
		SQLiteDatabase db = st.getWritableDatabase();
		db.beginTransaction();
		try {
			// cap counts entries read, skipped ones included, not messages stored.
			for (int i = 0; i < msgs.length() && i < cap; i++) {
				JSONObject j = msgs.optJSONObject(i);
				if (j == null) continue;
				String peer = j.optString("peer", ""), uid = j.optString("uid", ""), type = j.optString("type", "text"), text = j.optString("text", "");
				String gid = j.optString("gid", "");
				// A valid gid overrides peer, so group messages go to "g" plus gid.
				if (gid.matches("[0-9a-f]{16}")) peer = "g" + gid;
				boolean grp = Group.isKey(peer);
				// Group messages need a group the store already knows. Direct messages need a
				// 16-hex peer other than this account's own id.
				if (grp ? st.groupOf(peer) == null : (!peer.matches("[0-9a-f]{16}") || peer.equals(own))) continue;
				if (!uid.matches("[0-9a-f]{16}") || text.length() > 20000 || (text.trim().isEmpty() && !"req".equals(type))) continue;
				long ts = j.optLong("ts", 0);
				ts = ts > 0 && ts <= now + 86400000L ? ts : now; // fehlende oder weit künftige Zeitstempel → jetzt
				// Together with the line above, any future timestamp ends at now. ts = now + 1 h
				// passes the one-day window and is clamped by min; ts = now + 2 days is replaced
				// by now. Past timestamps stay as they are.
				ts = Math.min(ts, now);
				boolean out = j.optBoolean("out");
				int st0 = out ? 1 : 3; // Status: 1 gesendet, 3 empfangen
				Msg m;
				if ("sticker".equals(type)) {
					// Stickers and actions are imported only when their text passes Stickers.valid
					// or Actions.valid.
					if (!Stickers.valid(text)) continue;
					m = Msg.sticker(peer, uid, out, text, ts, st0);
				} else if ("action".equals(type)) {
					if (!Actions.valid(text)) continue;
					m = Msg.action(peer, uid, out, text, ts, st0);
				} else if ("info".equals(type)) {
					// Info text is clipped through Profiles.clip with limit 2000.
					m = new Msg(peer, uid, out, Profiles.clip(text, 2000), ts, st0);
					m.kind = 6;
				} else if ("req".equals(type)) {
					// Requests are allowed only for direct chats. The note is trimmed, clipped
					// with 300 and wrapped as JSON with t "chatreq" and m, the form msgJson()
					// unwraps.
					if (grp) continue;
					m = new Msg(peer, uid, out, new JSONObject().put("t", "chatreq").put("m", Profiles.clip(text.trim(), 300)).toString(), ts, st0);
					m.kind = 9;
				} else if ("text".equals(type)) {
					m = new Msg(peer, uid, out, text, ts, st0);
					String q = j.optString("quote", "");
					// The quoted message is unknown, so replyRef is sixteen zeros. The author is
					// taken as the other side: the peer for an outgoing message and the own id for
					// an incoming one. The quote is clipped with limit 90.
					if (!q.isEmpty()) { m.replyRef = "0000000000000000"; m.replyAuthor = out ? peer : own; m.replyText = Profiles.clip(q, 90); }
				} else continue;
				if (grp && !out) {
					String from = j.optString("from", "");
					if (from.matches("[0-9a-f]{16}")) m.sender = from;
				}
				// Direct peers without a stored public key are collected for a key request after
				// the transaction.
				if (!grp && st.ensurePeer(peer).pub == null) strangers.add(peer);
				// Only inserts where addMsg does not return -1 are counted.
				if (st.addMsg(m) != -1) n++;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) { Log.w("Rangr", "Nachrichten nicht übernommen: " + e); n = 0; strangers.clear(); }
		finally { db.endTransaction(); }
		// want() runs only after the transaction has ended. On failure the set was emptied, so
		// nothing is requested.
		NetEngine eng = NetEngine.get(c); for (String id : strangers) eng.want(id);
		return n;
	}

	/**
	 * Builds the package with version 1, kind "pair" and the creation time; profiles decides
	 * whether contact profiles go in.
	 */
	private static JSONObject build(Context c, boolean profiles) throws Exception {
		Identity me = Identity.get(c);
		Store st = Store.get(c);
		JSONObject pair = new JSONObject().put("v", 1).put("kind", "pair").put("at", System.currentTimeMillis());
		// Schlüssel: komplettes P-256-JWK.
		ECPrivateKey priv = (ECPrivateKey) me.priv;
		// me.pub is handled as a 65-byte uncompressed point: byte 0 is the format marker, bytes
		// 1–32 are x and bytes 33–64 are y. keyFromJwk() rebuilds it with marker 4.
		pair.put("jwk", new JSONObject()
				.put("kty", "EC").put("crv", "P-256")
				.put("x", base64Url(Arrays.copyOfRange(me.pub, 1, 33)))
				.put("y", base64Url(Arrays.copyOfRange(me.pub, 33, 65)))
				.put("d", base64Url(fixed32(priv.getS().toByteArray()))));
		JSONObject prof = new JSONObject(new String(me.profileBytes(), StandardCharsets.UTF_8));
		prof.remove("k"); prof.remove("p"); // Schlüssel und Foto gehen separat
		pair.put("profile", prof);
		byte[] photo = me.photo();
		// A missing photo is written as JSON null, which apply() treats as no photo.
		pair.put("photo", photo == null ? JSONObject.NULL : Identity.b64(photo));
		JSONArray blocked = new JSONArray();
		JSONArray peers = new JSONArray();
		SharedPreferences likes = c.getSharedPreferences("likes", Context.MODE_PRIVATE);
		for (Peer p : st.peers()) {
			// The own id is skipped. Blocked ids are listed even for peers without a key, but only
			// peers with a key go into peers.
			if (p.id.equals(me.id)) continue;
			if (p.blocked) blocked.put(p.id);
			if (p.pub == null) continue;
			// rev is clamped to at least 0. like comes from the likes preferences under "l:" plus
			// the id, the same key apply() writes.
			peers.put(new JSONObject().put("id", p.id).put("k", Identity.b64(p.pub))
					.put("p", profiles && p.hasProfile() ? peerProfile(p) : JSONObject.NULL)
					.put("rev", Math.max(0, p.rev)).put("fav", p.fav).put("like", likes.getBoolean("l:" + p.id, false)));
		}
		pair.put("blocked", blocked).put("peers", peers);
		JSONArray stars = new JSONArray();
		for (String s : TermNotify.prefs(c).getStringSet("stars", new HashSet<>())) stars.put(s);
		pair.put("stars", stars);
		JSONArray chats = new JSONArray();
		// Only direct chats are recorded, with time, unread count and archive flag; group chats
		// are skipped.
		for (Msg m : st.lastMessages()) {
			if (m.isGroup()) continue;
			Peer p = st.peer(m.peer);
			JSONObject ch = new JSONObject().put("peer", m.peer).put("ts", m.ts).put("unread", p == null ? 0 : p.unread);
			if (st.archived(m.peer)) ch.put("arch", 1); // archiviert überlebt die Übernahme
			chats.put(ch);
		}
		pair.put("chats", chats);
		JSONObject a = new JSONObject(Backup.prefsJson(c.getSharedPreferences("identity", Context.MODE_PRIVATE)));
		a.remove("s:priv"); a.remove("s:priv_e"); a.remove("s:pub"); // Identität kommt als JWK
		pair.put("a", a);
		return pair;
	}

	// Schlüssel aus dem Paket vollständig prüfen, bevor irgendwas gelöscht wird — nur P-256-Schlüssel, die wirklich zusammen signieren/verifizieren.
	private static byte[][] keyFromJwk(JSONObject jwk) throws Exception {
		// Only EC keys on P-256 are accepted; getString throws if x, y or d is missing.
		if (!"EC".equals(jwk.optString("kty")) || !"P-256".equals(jwk.optString("crv"))) throw new GeneralSecurityException("Schlüssel unbekannt");
		byte[] x = fixed32(fromBase64Url(jwk.getString("x")));
		byte[] y = fixed32(fromBase64Url(jwk.getString("y")));
		byte[] d = fixed32(fromBase64Url(jwk.getString("d")));
		// The public key is built as 0x04, x, y: 65 bytes, the same layout build() reads from
		// me.pub.
		byte[] pub = Crypto.concat(new byte[] {4}, x, y);
		ECPublicKey pubKey = (ECPublicKey) Crypto.pub(pub);
		// The private scalar d is read as unsigned (signum 1) and bound to the curve parameters of
		// the parsed public key.
		PrivateKey privKey = KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, d), pubKey.getParams()));
		// Roundtrip: ein Signier-/Verifizier-Durchgang. Das ist der Test, ob das Paar wirklich zusammengehört.
		byte[] probe = Crypto.random(32);
		Signature sig = Signature.getInstance("SHA256withECDSA");
		sig.initSign(privKey); sig.update(probe); byte[] signature = sig.sign();
		sig.initVerify(pubKey); sig.update(probe);
		if (!sig.verify(signature)) throw new GeneralSecurityException("Schlüssel passt nicht");
		// getEncoded() gives the PKCS#8 form. Passing it through Crypto.priv here means a failure
		// there surfaces before apply() changes anything.
		byte[] enc = privKey.getEncoded();
		Crypto.priv(enc);
		return new byte[][] {enc, pub};
	}

	/**
	 * Installs a decoded package. The steps before stop() only check and log in, so a failure
	 * there leaves local data as it was. After stop(), the store, vault and identity are wiped and
	 * rebuilt from the package.
	 */
	static void apply(Context c, JSONObject pair, String oldBackup) throws Exception {
		byte[][] ky = keyFromJwk(pair.getJSONObject("jwk")); // [pkcs8, pub]
		String photoB64 = pair.optString("photo", "");
		byte[] photo;
		// A JSON null photo reads as the string "null" through optString; like an empty value, it
		// means no photo. Invalid Base64 also falls back to null.
		try { photo = photoB64.isEmpty() || "null".equals(photoB64) ? null : Identity.unb64(photoB64); }
		catch (IllegalArgumentException e) { photo = null; }
		// Erst mit dem übernommenen Schlüssel einloggen, bevor lokal etwas gelöscht wird.
		String bs = Crypto.hex(Crypto.random(8));
		Devices.bs(c);
		// probeLogin runs with the imported key before anything is wiped; if it throws, apply()
		// stops with the old account intact.
		String token = NetEngine.get(c).probeLogin(Crypto.priv(ky[0]), ky[1], bs);
		// The previous bs is read before the wipe so that keepLogin can receive it.
		String oldBs = c.getSharedPreferences("net", Context.MODE_PRIVATE).getString("bs", null);
		// Ab hier gibt es kein Zurück mehr.
		NetEngine.get(c).stop();
		NearbyService.stop(c);
		BleEngine.get(c).stop();
		Store.get(c).wipe();
		Vault.wipe(c);
		Identity.reset(c);
		NetEngine.keepLogin(c, bs, oldBs, token);
		// Einstellungen des alten Geräts übernehmen, ohne dessen Schlüsseldaten.
		SharedPreferences pr = c.getSharedPreferences("identity", Context.MODE_PRIVATE);
		JSONObject settings = pair.optJSONObject("a");
		// Settings are copied before the key entries are removed, so the passed package is not
		// changed. They are restored before the next line, so restoring cannot replace the key
		// entries written there.
		if (settings != null) { settings = new JSONObject(settings.toString()); settings.remove("s:priv"); settings.remove("s:priv_e"); settings.remove("s:pub"); Backup.prefsRestore(pr, settings.toString()); }
		// Stores the private key encrypted through Sec.enc as priv_e and removes any plain priv.
		// commit() writes synchronously, so the values are on disk before Identity.get below.
		pr.edit().putString("priv_e", Sec.enc(Identity.b64(ky[0]))).putString("pub", Identity.b64(ky[1])).remove("priv").commit();
		Identity me = Identity.get(c);
		// Without settings, the profile comes from the package, with p set to 1 or 0 depending on
		// whether there is a photo. With settings, only the photo and the onboarded flag are set
		// here.
		if (settings == null) {
			JSONObject prof = pair.optJSONObject("profile");
			if (prof == null) prof = new JSONObject(); else prof = new JSONObject(prof.toString());
			prof.put("p", photo != null ? 1 : 0);
			me.applyRemote(prof, photo);
		} else {
			me.setOwnPhoto(photo);
			pr.edit().putBoolean("onboarded", true).commit();
		}
		Store st = Store.get(c);
		Set<String> blocked = new HashSet<>();
		JSONArray blk = pair.optJSONArray("blocked");
		// Only ids of 16 lowercase hex digits are kept.
		if (blk != null) for (int i = 0; i < blk.length(); i++) if (blk.optString(i).matches("[0-9a-f]{16}")) blocked.add(blk.optString(i));
		SharedPreferences.Editor likes = c.getSharedPreferences("likes", Context.MODE_PRIVATE).edit();
		JSONArray peers = pair.optJSONArray("peers");
		if (peers != null) for (int i = 0; i < peers.length(); i++) {
			JSONObject o = peers.optJSONObject(i);
			if (o == null) continue;
			String id = o.optString("id", "");
			if (!id.matches("[0-9a-f]{16}") || id.equals(me.id)) continue;
			byte[] k = null;
			// A key is kept only if it parses and its node id in hex equals the listed id.
			// Otherwise k is null and the peer gets no key from the package.
			try { k = Identity.unb64(o.optString("k", "")); Crypto.pub(k); if (!Crypto.hex(Crypto.nodeId(k)).equals(id)) k = null; }
			catch (Exception ex) { k = null; }
			// Profil aus dem Paket nur mit einem Schlüssel übernehmen, der zur ID passt.
			JSONObject prof = o.optJSONObject("p");
			if (prof != null && k != null) {
				// Works on a copy with k set to the checked key, p set to 0 and r set to -1.
				// Failures of Profiles.apply are ignored, so one bad profile does not stop the
				// loop.
				prof = new JSONObject(prof.toString()); prof.put("k", Identity.b64(k)).put("p", 0).put("r", -1);
				try { Profiles.apply(c, id, prof, () -> null); } catch (Exception ignored) {}
			}
			Peer p = st.ensurePeer(id);
			// A key already in the store is never replaced.
			if (p.pub == null && k != null) { p.pub = k; st.saveProfile(p); }
			if (o.optBoolean("fav")) st.setFav(id, true);
			if (o.optBoolean("like")) likes.putBoolean("l:" + id, true);
		}
		// All likes are written in a single apply() after the loop.
		likes.apply();
		// Sperren nach den Kontakten setzen.
		for (String id : blocked) if (!id.equals(me.id)) st.setBlocked(id, true);
		// Only packages that contain msgs import history here; build() writes none.
		importMsgs(c, pair.optJSONArray("msgs"), MAX_IMPORT);
		JSONArray chats = pair.optJSONArray("chats");
		if (chats != null) for (int i = 0; i < chats.length(); i++) {
			JSONObject o = chats.optJSONObject(i);
			String peer = o == null ? "" : o.optString("peer", "");
			// Archive flags are restored only for 16-hex peers or group keys; other entries and
			// null items are skipped.
			if (o != null && o.optInt("arch", 0) != 0 && (peer.matches("[0-9a-f]{16}") || Group.isKey(peer))) st.setArchived(peer, true);
		}
		JSONArray stars = pair.optJSONArray("stars");
		if (stars != null) {
			Set<String> ss = new HashSet<>();
			// Keeps entries with exactly three fields separated by '|'. The -1 limit keeps empty
			// trailing fields, so "a||" counts as three. The set replaces the stored stars before
			// TermNotify.schedule runs.
			for (int i = 0; i < stars.length(); i++) if (stars.optString(i).split("\\|", -1).length == 3) ss.add(stars.optString(i));
			TermNotify.prefs(c).edit().putStringSet("stars", ss).apply();
			TermNotify.schedule(c);
		}
		Devices.setStateAt(c, System.currentTimeMillis());
		Devices.wantHistory(c);
		TourActivity.markSeen(c); // keine Tour übers fertige Konto
		NetEngine eng = NetEngine.get(c);
		try {
			// Relogin and deletion of the old backup come last. Their exceptions are ignored, so
			// apply() returns normally once the import above is done.
			eng.relogin();
			if (oldBackup != null) eng.delBackup(oldBackup);
		} catch (Exception e) {}
	}
}
