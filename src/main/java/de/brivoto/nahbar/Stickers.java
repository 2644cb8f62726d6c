package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Sticker-Katalog: alle R.raw.st_*-Bilder. Die Sticker-ID, die in Nachrichten
 *  reist, ist der Ressourcenname ohne "st_", z. B. "baer_hey" oder "nt_1f308". */
final class Stickers {
    /** Pakete in Anzeigereihenfolge; die ID beginnt mit dem Paketnamen und "_". */
    static final String[] PACKS = {"baer", "blubb", "finn", "rex", "fl", "nt"};
    private static final String[] EMOJI = {"🐻", "🫧", "🐟", "🦖", "😀", "✨"};
    // ID -> R.raw-Wert, sortiert nach ID.
    private static final Map<String, Integer> ALL = new TreeMap<>();

    static {
        for (Field f : R.raw.class.getFields()) {
            if (!f.getName().startsWith("st_")) continue;
            try { ALL.put(f.getName().substring(3), f.getInt(null)); }
            catch (IllegalAccessException ignore) {}
        }
    }

    private Stickers() {}

    static boolean valid(String id) { return id != null && ALL.containsKey(id); }

    /** Alle IDs eines Pakets, für die Auswahl im Chat. */
    static List<String> pack(String pack) {
        List<String> out = new ArrayList<>();
        for (String id : ALL.keySet()) if (id.startsWith(pack + "_")) out.add(id);
        return out;
    }

    /** Alle IDs, Paket für Paket. */
    static List<String> all() {
        List<String> out = new ArrayList<>();
        for (String p : PACKS) out.addAll(pack(p));
        return out;
    }

    /** Das Bild eines Stickers, oder null für eine unbekannte ID. */
    static Bitmap bitmap(Context ctx, String id) {
        Integer res = valid(id) ? ALL.get(id) : null;
        return res == null ? null : BitmapFactory.decodeResource(ctx.getResources(), res);
    }

    /** Kurztext für Listen und Benachrichtigungen; unbekannte IDs und "?" gehen auch. */
    static String preview(String id) {
        return emoji(id) + " " + L.t("Sticker");
    }

    /** Emoji eines Stickers: bei "nt" aus den Codepunkten der ID, sonst das des Pakets. */
    static String emoji(String id) {
        if (!valid(id)) return "🖼️";
        if (id.startsWith("nt_")) {
            StringBuilder sb = new StringBuilder();
            for (String cp : id.substring(3).split("_")) sb.appendCodePoint(Integer.parseInt(cp, 16));
            return sb.toString();
        }
        for (int i = 0; i < PACKS.length; i++) if (id.startsWith(PACKS[i] + "_")) return EMOJI[i];
        return "🖼️";
    }
}
