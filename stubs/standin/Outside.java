/*
 * Serves the two feed files from disk, keeps one Telegram bot per token in memory, and runs the
 * account-link consent page against Server.consents. A start link adds a random chat id and a
 * /start update to the bot of that name. After that, sendMessage and sendDocument accept the chat
 * and store what they receive in got. venues() rereads the venue feed whenever its modification
 * time changes and falls back to an empty list on any read or parse error.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Server.err;
import static standin.Server.now;
import static standin.Server.obj;
import static standin.Server.ok;

/**
 * Teil des Server-Stand-ins (siehe Server.java) für die Dienste außerhalb des App-Servers: der
 * Termin-Feed (/app/events.json) und der Lokal-Feed (/app/venues.json) aus eigenen Dateien neben
 * dieser (neuere Ausgabe als die in der App mitgelieferte, mit mehr Einträgen), die
 * Telegram-Bot-API (/telegram/bot&lt;Token&gt;/&lt;Methode&gt;) und die Einwilligungsseite der
 * Konto-Verknüpfung. /telegram/start/&lt;Botname&gt; steht für „Start“ im Chat mit dem Bot.
 */
final class Outside {
    static final String EVENTS = "stubs/standin/events.json", VENUES = "stubs/standin/venues.json";
    private static final Pattern BOT = Pattern.compile("/telegram/bot(\\d{3,12}:[A-Za-z0-9_-]{20,})/(\\w+)");
    private final Server s;
    private final Map<String, Bot> bots = new HashMap<>();
    private List<Object> venues = new ArrayList<>();
    private long venuesAt = -1;

    /** Ein Bot mit seinen Updates, Chats und dem, was er bekommen hat. */
    private static final class Bot {
        final String id, name;
        final List<Object> updates = new ArrayList<>(), got = new ArrayList<>();
        final Set<String> chats = new HashSet<>();
        Bot(String id) { this.id = id; name = "nahbar_" + id + "_bot"; }
    }

    Outside(Server s) { this.s = s; }

    /** Die Lokale aus der Feed-Datei, neu gelesen, wenn sie sich ändert. */
    List<Object> venues() {
        try {
            long at = Files.getLastModifiedTime(Path.of(VENUES)).toMillis();
            if (at != venuesAt) {
                venues = Server.list(Server.map(Json.parse(Files.readString(Path.of(VENUES)))).get("items"));
                venuesAt = at;
            }
        } catch (IOException | RuntimeException e) {
            venues = new ArrayList<>();
        }
        return venues;
    }

    Server.Res route(Server.Req r) throws IOException {
        if (r.method.equals("GET") && (r.path.equals("/app/events.json") || r.path.equals("/app/venues.json"))) {
            Path f = Path.of(r.path.endsWith("events.json") ? EVENTS : VENUES);
            return Files.exists(f) ? Server.tagged(r, Files.readAllBytes(f), "application/json; charset=utf-8") : err(404, "kein Feed");
        }
        Matcher m = Pattern.compile("/telegram/start/(\\w+)").matcher(r.path);
        if (m.matches()) {
            for (Bot b : bots.values()) {
                if (!b.name.equals(m.group(1))) continue;
                long chat = Long.parseLong(Server.rnd(4), 16) + 1;
                b.chats.add(String.valueOf(chat));
                b.updates.add(obj("update_id", b.updates.size() + 1, "message", obj("message_id", 1, "date", now() / 1000,
                        "chat", obj("id", chat, "type", "private"), "text", "/start")));
                return Server.raw(("Chat " + chat + " mit @" + b.name + " begonnen.\n").getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            }
            return err(404, "Bot unbekannt");
        }
        m = BOT.matcher(r.path);
        if (m.matches()) return bot(r, m.group(1), m.group(2));
        if (r.path.startsWith("/telegram/")) return tg(401, "Unauthorized");
        return null;
    }

    private static Server.Res tg(int code, String why) {
        Server.Res r = ok(obj("ok", false, "error_code", code, "description", why));
        return new Server.Res(code, r.body, r.type);
    }

    private Server.Res bot(Server.Req r, String token, String method) {
        // Any token of the right form creates a bot here, whereas the real Telegram Bot API
        // answers 401 for a token it does not know.
        Bot b = bots.computeIfAbsent(token, t -> new Bot(t.substring(0, t.indexOf(':'))));
        switch (method) {
            case "getMe":
                return ok(obj("ok", true, "result", obj("id", Long.parseLong(b.id), "is_bot", true, "first_name", "Backup", "username", b.name)));
            case "getUpdates":
                // Every stored update is returned on each call and the offset parameter is
                // ignored, whereas the real API drops updates confirmed by an offset.
                return ok(obj("ok", true, "result", b.updates));
            case "sendMessage": {
                // Parameters are read only from the query string, whereas the real API also takes
                // them from a form, multipart or JSON body.
                String chat = r.q.getOrDefault("chat_id", ""), text = r.q.getOrDefault("text", "");
                if (!b.chats.contains(chat)) return tg(400, "Bad Request: chat not found");
                if (text.isEmpty()) return tg(400, "Bad Request: message text is empty");
                b.got.add(obj("chat", chat, "text", text));
                return ok(obj("ok", true, "result", obj("message_id", b.got.size(), "chat", obj("id", Long.parseLong(chat)), "text", text)));
            }
            case "sendDocument": {
                Map<String, Object[]> f = multipart(r);
                String chat = f.containsKey("chat_id") ? new String((byte[]) f.get("chat_id")[1], StandardCharsets.UTF_8) : "";
                if (!b.chats.contains(chat)) return tg(400, "Bad Request: chat not found");
                Object[] doc = f.get("document");
                if (doc == null) return tg(400, "Bad Request: there is no document in the request");
                if (((byte[]) doc[1]).length > 50 << 20) return tg(413, "Request Entity Too Large");
                String caption = f.containsKey("caption") ? new String((byte[]) f.get("caption")[1], StandardCharsets.UTF_8) : "";
                b.got.add(obj("chat", chat, "caption", caption, "name", doc[0], "data", doc[1]));
                return ok(obj("ok", true, "result", obj("message_id", b.got.size(), "chat", obj("id", Long.parseLong(chat)),
                        "document", obj("file_name", doc[0], "file_size", ((byte[]) doc[1]).length))));
            }
            default:
                return tg(404, "Not Found");
        }
    }

    /** Felder eines multipart/form-data-Körpers: Name → {Dateiname, Bytes}. */
    private static Map<String, Object[]> multipart(Server.Req r) {
        Map<String, Object[]> out = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.h.getFirst("Content-Type")));
        if (!bm.find()) return out;
        String body = new String(r.body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1);
        for (String part : body.split(Pattern.quote(sep))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            Matcher n = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part.substring(0, end));
            if (!n.find()) continue;
            String data = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            out.put(n.group(1), new Object[]{n.group(3), data.getBytes(StandardCharsets.ISO_8859_1)});
        }
        return out;
    }

    /** Einwilligungsseite der Konto-Verknüpfung: Name und Adresse eintragen, zurück in die App. */
    Server.Res consent(Server.Req r) {
        String st = r.q.getOrDefault("s", ""), back = "strangr://google";
        Object[] c = s.consents.get(st);
        if (c == null || (long) c[1] < now()) return Server.redirect(back + "?err=expired");
        if (r.q.containsKey("cancel")) { s.consents.remove(st); return Server.redirect(back + "?err=cancel"); }
        String mail = r.q.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT), name = r.q.getOrDefault("name", "").trim();
        if (mail.isEmpty()) return Server.raw(("<!doctype html><meta charset=utf-8><title>Konto verknüpfen</title>"
                + "<h1>Konto verknüpfen</h1><form method=get><input type=hidden name=s value=" + st + ">"
                + "<p><label>Name <input name=name></label><p><label>E-Mail <input name=email></label>"
                + "<p><button>Verknüpfen</button> <a href=\"?s=" + st + "&cancel=1\">Abbrechen</a></form>")
                .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        s.consents.remove(st);
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}")) return Server.redirect(back + "?err=unverified");
        Server.User u = (Server.User) c[0];
        for (Server.User o : s.users.values()) if (o != u && !o.gone && mail.equals(o.google)) return Server.redirect(back + "?err=taken");
        u.google = mail;
        u.googleName = name.isEmpty() ? mail.substring(0, mail.indexOf('@')) : name;
        return Server.redirect(back);
    }
}
