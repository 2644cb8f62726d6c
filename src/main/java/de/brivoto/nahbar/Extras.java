/*
 * Checks and reads profile-extension JSON. clean builds a new object that keeps only fields that
 * pass its checks. The readers re-parse the stored string on every call and treat null, empty or
 * malformed text as an empty object. Days are ints of the form year × 10000 + month × 100 + day,
 * shared by today, addDays, validDay and fmtDay. maybeNotifyBirthday adds a per-peer once-a-day
 * guard kept in SharedPreferences.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profil-Erweiterungen (Geburtstag, Fragen, Reise-Status u. a.), als JSON
 * im Feld ext des Profils.
 *
 * Ext JSON: {"bd":YYYYMMDD,
 *            "q":[{"k":"sun","a":"…"}],
 *            "tr":{"c":"…","f":YYYYMMDD,"t":YYYYMMDD}}
 */
final class Extras {
	private Extras() {}

	static final int MAX_PROMPTS = 3;
	static final int MAX_ANSWER = 150;

	// Schlüssel → Fragetext
	static final String[][] PROMPTS = {
			{"sun",   L.t("Mein perfekter Sonntag …")},
			{"laugh", L.t("Ich lache am meisten über …")},
			{"date",  L.t("Ein gutes erstes Treffen ist …")},
			{"know",  L.t("Das solltest du über mich wissen …")},
			{"plus",  L.t("Pluspunkte gibt’s bei mir für …")},
			{"song",  L.t("Mein Lied gerade …")},
			{"trip",  L.t("Als Nächstes reise ich nach …")},
			{"food",  L.t("Ich koche am liebsten …")},
			{"quirk", L.t("Meine seltsamste Angewohnheit …")},
			{"wknd",  L.t("Am Wochenende findest du mich …")},
			{"proud", L.t("Darauf bin ich stolz …")},
			{"nope",  L.t("Absolut nicht mein Ding …")},
			{"green", L.t("Ich suche jemanden, der …")},
			{"talk",  L.t("Darüber kann ich stundenlang reden …")},
	};

	static String prompt(String key) {
		// Linear search that returns null for unknown keys; clean and prompts use this to drop
		// such entries.
		for (String[] p : PROMPTS) if (p[0].equals(key)) return p[1];
		return null;
	}

	/** Heute als YYYYMMDD. */
	static int today() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Calendar months start at 0, hence the +1; month 3, day 7 contributes 307.
		return c.get(java.util.Calendar.YEAR) * 10000
				+ (c.get(java.util.Calendar.MONTH) + 1) * 100
				+ c.get(java.util.Calendar.DAY_OF_MONTH);
	}

	static int dayOf(java.util.Calendar c) {
		return c.get(java.util.Calendar.YEAR) * 10000
				+ (c.get(java.util.Calendar.MONTH) + 1) * 100
				+ c.get(java.util.Calendar.DAY_OF_MONTH);
	}

	/** Tag (YYYYMMDD) um n Tage verschieben. */
	static int addDays(int day, int n) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Setting the time to 12:00 keeps a shift from landing on a neighbouring date when a day
		// is 23 or 25 hours long.
		c.set(day / 10000, (day / 100) % 100 - 1, day % 100, 12, 0, 0);
		c.add(java.util.Calendar.DAY_OF_MONTH, n);
		return dayOf(c);
	}

	static boolean validDay(int d) {
		int y = d / 10000, m = (d / 100) % 100, t = d % 100;
		// Each part is checked only against its own range.
		return y >= 2024 && y <= 2100 && m >= 1 && m <= 12 && t >= 1 && t <= 31;
	}

	static String fmtDay(int d) {
		// Day 7 of month 3 gives "07.03.".
		return String.format(java.util.Locale.ROOT, "%02d.%02d.", d % 100, (d / 100) % 100);
	}

	/** Ist heute Geburtstag (Datum endet auf MM-dd)? Der 29.2. zählt in Nicht-Schaltjahren am 28.2. */
	static boolean birthdayToday(String date) {
		// Expects a 10-character date ending in MM-dd, which is matched with endsWith below.
		if (date == null || date.length() != 10) return false;
		java.util.Calendar c = java.util.Calendar.getInstance();
		String md = String.format(java.util.Locale.ROOT, "%02d-%02d",
				c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH));
		// An actual maximum of 365 days means a non-leap year, so a 29 February birthday is
		// celebrated on 28 February.
		return date.endsWith(md) || (date.endsWith("02-29") && md.equals("02-28")
				&& c.getActualMaximum(java.util.Calendar.DAY_OF_YEAR) == 365);
	}

	/** Bereinigt eingehende Erweiterungen (ungültige Werte ganz raus). */
	static String clean(JSONObject in) {
		try {
			JSONObject out = new JSONObject();
			// bd is kept only if it is valid and equals yesterday, today or tomorrow; any other
			// value is dropped.
			int bd = in.optInt("bd", 0);
			// Geburtstag nur gestern bis morgen akzeptieren
			if (validDay(bd) && (bd == today() || bd == addDays(today(), -1) || bd == addDays(today(), 1)))
				out.put("bd", bd);
			JSONArray q = in.optJSONArray("q");
			if (q != null) {
				JSONArray ok = new JSONArray();
				java.util.Set<String> seen = new java.util.LinkedHashSet<>();
				// Stops after three accepted entries; rejected entries do not count towards that
				// limit.
				for (int i = 0; i < q.length() && ok.length() < MAX_PROMPTS; i++) {
					JSONObject o = q.optJSONObject(i);
					if (o == null) continue;
					String k = o.optString("k", "");
					// Runs of whitespace, including line breaks, collapse into single spaces.
					String a = o.optString("a", "").replaceAll("\\s+", " ").trim();
					// seen.add returns false for a repeated key, so the first answer to each
					// question wins.
					if (prompt(k) != null && !a.isEmpty() && seen.add(k))
						ok.put(new JSONObject().put("k", k)
								.put("a", a.length() > MAX_ANSWER ? a.substring(0, MAX_ANSWER) : a));
				}
				if (ok.length() > 0) out.put("q", ok);
			}
			JSONObject tr = in.optJSONObject("tr");
			if (tr != null) {
				String c = tr.optString("c", "").replaceAll("\\s+", " ").trim();
				// A trip is kept only if the city has 1 to 40 characters, both days are valid, f ≤
				// t and the trip has not ended.
				int f = tr.optInt("f", 0), t = tr.optInt("t", 0);
				if (!c.isEmpty() && c.length() <= 40 && validDay(f) && validDay(t)
						&& f <= t && t >= today())
					out.put("tr", new JSONObject().put("c", c).put("f", f).put("t", t));
			}
			// Kept only when the value is exactly 1, and stored as true.
			if (in.optInt("mr", 0) == 1) out.put("mr", true);
			String z = in.optString("z", "");
			if (validZone(z)) out.put("z", z); // Zeitzone
			if (in.optInt("pd", 0) == 1) out.put("pd", 1);
			JSONObject mood = Mood.clean(in.optJSONObject("mo"));
			if (mood != null) out.put("mo", mood);
			org.json.JSONArray pgal = MorePhotos.clean(in.optJSONArray("ps"));
			if (pgal.length() > 0) out.put("ps", pgal);
			org.json.JSONArray al = Album.clean(in.optJSONArray("al"));
			if (al.length() > 0) out.put("al", al);
			// Returns "" both when nothing survived and after any exception.
			return out.length() == 0 ? "" : out.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Zeitzone akzeptiert, bloß Buchstaben-Zahlen-Pfade. */
	static boolean validZone(String z) {
		// Allows 1 to 40 characters from letters, digits, _, +, / and -.
		return z != null && z.matches("[A-Za-z0-9_+/-]{1,40}");
	}

	static String zone(String ext) {
		String z = parse(ext).optString("z", "");
		return validZone(z) ? z : null;
	}

	static boolean padded(String ext) { return parse(ext).optInt("pd", 0) == 1; }

	static JSONObject parse(String ext) {
		try { return ext == null || ext.isEmpty() ? new JSONObject() : new JSONObject(ext); }
		catch (Exception e) { return new JSONObject(); }
	}

	static boolean hasBirthday(String ext) {
		int bd = parse(ext).optInt("bd", 0);
		// Only an exact match with today counts here, unlike the one-day window that clean
		// accepts.
		return bd != 0 && bd == today();
	}

	/** Fragen → Zeilen „Frage / Antwort". */
	static List<String[]> prompts(String ext) {
		List<String[]> out = new ArrayList<>();
		JSONArray q = parse(ext).optJSONArray("q");
		if (q == null) return out;
		for (int i = 0; i < q.length(); i++) {
			JSONObject o = q.optJSONObject(i);
			if (o == null) continue;
			String p = prompt(o.optString("k"));
			if (p != null) out.add(new String[]{p, o.optString("a")});
		}
		return out;
	}

	/** Reise-Status («Kommt nach …» bzw. «Gerade in …») oder null. */
	static String travel(String ext) {
		JSONObject tr = parse(ext).optJSONObject("tr");
		if (tr == null) return null;
		int f = tr.optInt("f"), t = tr.optInt("t");
		int now = today();
		// f after today means the trip is upcoming; otherwise it is currently under way.
		if (t < now) return null; // vorbei → still
		String c = tr.optString("c");
		return f > now ? L.t("✈️ Kommt nach ") + c + " · " + fmtDay(f) + "–" + fmtDay(t)
				: L.t("✈️ Gerade in ") + c + L.t(" · bis ") + fmtDay(t);
	}

	/** Gemeinsame Interessen (beide haben's hinterlegt). */
	static List<String> common(String mine, String theirs) {
		List<String> out = new ArrayList<>();
		if (mine == null || theirs == null || mine.isEmpty() || theirs.isEmpty()) return out;
		java.util.Set<String> set = new java.util.LinkedHashSet<>();
		// Matching ignores case under German rules, but the output keeps their spelling once each;
		// for example, "Jazz" against "jazz, Wandern" gives ["jazz"].
		for (String s : mine.split(",")) if (!s.trim().isEmpty()) set.add(s.trim().toLowerCase(java.util.Locale.GERMAN));
		for (String s : theirs.split(",")) {
			String t = s.trim();
			if (!t.isEmpty() && set.contains(t.toLowerCase(java.util.Locale.GERMAN)) && !out.contains(t))
				out.add(t);
		}
		return out;
	}

	// … Geburtstags-Nachricht ………………………………………………………………………………………………………………………… //

	/** Höchstens einmal am Tag eine Geburtstags-Benachrichtigung für Favoriten und Chat-Kontakte. */
	static void maybeNotifyBirthday(Context c, Peer p) {
		if (!hasBirthday(p.ext) || p.blocked) return;
		Store db = Store.get(c);
		// nur bei Favoriten oder bestehendem Chat
		if (!p.fav && !db.hasIncoming(p.id) && !db.hasOutgoing(p.id)) return;
		// Key is the peer id and the value is the day of the last notification.
		SharedPreferences pr = c.getSharedPreferences("bdays", Context.MODE_PRIVATE);
		int now = today();
		if (pr.getInt(p.id, 0) == now) return; // nur einmal pro Tag
		// The day is recorded before notifying, so a failed notification is not retried the same
		// day.
		pr.edit().putInt(p.id, now).apply();
		android.content.Intent intent = new android.content.Intent(c, ChatActivity.class)
				.putExtra("id", p.id);
		Notif.info(c, "bd" + p.id, "🎂 " + p.displayName() + L.t(" hat heute Geburtstag"),
				L.t("Gratulier doch – ") + p.displayName() + L.t(" freut sich bestimmt!"), intent, p.bitmap());
	}
}
