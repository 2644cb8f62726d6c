package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Event-Erinnerungen: Zusagen werden lokal mit ihren Zeiten vermerkt,
 * kurz vor Beginn gibt es eine Erinnerung, abgelaufene werden ausgeräumt.
 */
final class Events {
	private Events() {}

	static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("events", Context.MODE_PRIVATE);
	}

	/** Festhalten/streichen, was ich zusage – mit Zeiten für den Tick. */
	static void remember(Context c, JSONObject ev, boolean going) {
		try {
			// Maps event id to {t: title, s: start, e: end, n: reminder sent}.
			org.json.JSONObject m = new org.json.JSONObject(prefs(c).getString("going", "{}"));
			if (going) m.put(ev.getString("id"), new org.json.JSONObject()
					.put("t", ev.optString("title")).put("s", ev.optLong("start"))
					.put("e", ev.optLong("end")));
			else m.remove(ev.optString("id"));
			prefs(c).edit().putString("going", m.toString()).apply();
		} catch (Exception ignored) { /* defekte Daten ignorieren */ }
	}

	/** Erinnert kurz vor Beginn und räumt abgelaufene Zusagen aus. */
	static void tick(Context c) {
		try {
			long now = System.currentTimeMillis();
			org.json.JSONObject m = new org.json.JSONObject(prefs(c).getString("going", "{}"));
			boolean changed = false;
			for (java.util.Iterator<String> it = m.keys(); it.hasNext();) {
				String id = it.next();
				org.json.JSONObject e = m.getJSONObject(id);
				// Entries with no end read as 0 and are dropped on the next tick. Expired entries
				// never get a reminder.
				if (e.optLong("e") < now) { it.remove(); changed = true; continue; }
				// ab 15 Min. vorher – nur ein einziges Mal
				if (now >= e.optLong("s") - 15 * 60_000L && !e.optBoolean("n")) {
					e.put("n", true);
					changed = true;
					Notif.info(c, "ev" + id, "🎉 " + e.optString("t")
							+ L.t(" – jetzt geht’s los"),
							L.t("Im Event-Raum schreibst du mit allen, die mit Rangr gerade in Bluetooth-Reichweite sind. Viel Spaß!"),
							new android.content.Intent(c, RoomActivity.class), null);
				}
			}
			// Preferences are rewritten only when something changed.
			if (changed) prefs(c).edit().putString("going", m.toString()).apply();
		} catch (Exception ignored) { /* defekte Daten ignorieren */ }
	}

	/** Titel eines Events, das läuft (ab 15 Min. vor Beginn bis Ende), sonst null. */
	static String running(Context c) {
		try {
			long now = System.currentTimeMillis();
			org.json.JSONObject m = new org.json.JSONObject(prefs(c).getString("going", "{}"));
			for (java.util.Iterator<String> it = m.keys(); it.hasNext();) {
				org.json.JSONObject e = m.getJSONObject(it.next());
				// Uses the same window as the reminder in tick(), from 15 minutes before start up
				// to end.
				if (now >= e.optLong("s") - 15 * 60_000L && now < e.optLong("e"))
					return e.optString("t");
			}
		} catch (Exception ignored) { /* defekte Daten ignorieren */ }
		return null;
	}

	/** Anzeige-Zeit eines Termins. */
	static String when(long s, long e) {
		java.text.SimpleDateFormat d = new java.text.SimpleDateFormat("EE dd.MM.", L.locale());
		java.text.SimpleDateFormat t = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.GERMAN);
		String b = d.format(new java.util.Date(s)) + " · " + t.format(new java.util.Date(s));
		// Example: 19:00 to 23:00 on one day shows only the end time. Across midnight, the end
		// date is shown as well.
		boolean sameDay = e - s < 86_400_000L && d.format(new java.util.Date(s))
				.equals(d.format(new java.util.Date(e)));
		return b + "–" + (sameDay ? t.format(new java.util.Date(e))
				: d.format(new java.util.Date(e)) + " " + t.format(new java.util.Date(e)));
	}
}
