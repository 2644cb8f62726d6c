/*
 * Message record for direct and group chats. The constructor fixes peer, uid, direction, text,
 * timestamp and state, and the static factories set kind and media afterwards. Helper methods
 * derive one-time and secret status from flags, ttl and gone, check group membership by the peer
 * key, and decide whether the message can be quoted. preview builds the list text per kind and
 * delegates to Actions, Stickers, Groups, Files, WifiShare and IbGame.
 */
package de.brivoto.nahbar;

/** Eine Nachricht. */
final class Msg {
    /**
     * The meaning of text depends on kind: a caption for media, JSON for actions and group
     * messages, and the sticker string for stickers.
     */
    static final int KIND_TEXT = 0, KIND_IMAGE = 1, KIND_ACTION = 2, KIND_VIDEO = 3,
            KIND_GINVITE = 4, KIND_GCTL = 5, KIND_SYSTEM = 6, KIND_STICKER = 7,
            KIND_SWAP = 8, KIND_CHATREQ = 9, KIND_AUDIO = 10, KIND_FILE = 11,
            KIND_WIFI = 12;

    /**
     * Delivery states held in the state field.
     */
    static final int PENDING = 0, SENT = 1, FAILED = 2, RECEIVED = 3;

    long rowId;         // DB-ID
    final String peer;
    final String uid;
    final boolean out;
    final String text;
    /**
     * Defaults to text; the factories overwrite it.
     */
    int kind = KIND_TEXT; // KIND_*
    String media;       // Medien-Referenz (Bild, Video, Audio, Datei)
    final long ts;
    int state;
    int flags;          // Bit 0 = Einmal-Ansicht
    long expires;
    int ttl;            // Selbstzerstörungs-Dauer
    int gone;
    boolean rv;
    String replyRef, replyAuthor, replyText; // Antwort-Bezug (Ref, Autor, Vorschau), jeweils optional
    String sender;      // Absender (nur Gruppen)
    String tz;

    Msg(String peer, String uid, boolean out, String text, long ts, int state) {
        this.peer = peer;
        this.uid = uid;
        this.out = out;
        this.text = text;
        this.ts = ts;
        this.state = state;
    }

    /**
     * Tests bit 0 of flags only, whereas secret() treats any set bit as secret.
     */
    boolean once() { return (flags & 1) != 0; }

    /** Einmal- oder Selbstzerstörungs-Nachricht? */
    boolean secret() { return flags != 0 || ttl > 0 || gone != 0; }

    /** Foto-Nachricht. */
    static Msg image(String peer, String uid, boolean out, String image, long ts, int state) {
        // Photo messages carry an empty text, which preview never shows.
        Msg m = new Msg(peer, uid, out, "", ts, state);
        m.kind = KIND_IMAGE;
        m.media = image;
        return m;
    }

    /** Medien-Nachricht: {@code media} = Dateiname, {@code text} = Beschriftung. */
    static Msg media(int kind, String peer, String uid, boolean out, String file,
                     String caption, long ts, int state) {
        // A null caption becomes "", so preview can call text.isEmpty() without a null check.
        Msg m = new Msg(peer, uid, out, caption == null ? "" : caption, ts, state);
        m.kind = kind;
        m.media = file;
        return m;
    }

    static Msg action(String peer, String uid, boolean out, String json, long ts, int state) {
        Msg m = new Msg(peer, uid, out, json, ts, state);
        m.kind = KIND_ACTION;
        return m;
    }

    static Msg sticker(String peer, String uid, boolean out, String sticker, long ts, int state) {
        Msg m = new Msg(peer, uid, out, sticker, ts, state);
        m.kind = KIND_STICKER;
        return m;
    }

    /** Gruppen-Einladung (KIND_GINVITE) oder Gruppen-Steuerbefehl (KIND_GCTL). */
    static Msg ctl(String peer, String uid, boolean out, String json, long ts, int state, boolean ginvite) {
        Msg m = new Msg(peer, uid, out, json, ts, state);
        m.kind = ginvite ? KIND_GINVITE : KIND_GCTL;
        return m;
    }

    /** Gruppen-Chat? */
    boolean isGroup() { return Group.isKey(peer); }

    /** True, wenn diese Nachricht als Antwort-Ziel taugt (Text / Medien / Aktion). */
    boolean quotable() {
        // Photo swaps, chat requests, group invites and controls, system messages and WiFi shares
        // cannot be replied to.
        return kind == KIND_TEXT || kind == KIND_IMAGE || kind == KIND_VIDEO
                || kind == KIND_ACTION || kind == KIND_STICKER
                || kind == KIND_AUDIO || kind == KIND_FILE;
    }

    /** Kurztext, wie die Nachricht in Listen erscheinen soll. */
    String preview() {
        // Kinds without a case, such as text, system and unknown values, fall to default, which
        // checks cheaply for U+2063 before asking IbGame.
        switch (kind) {
            case KIND_IMAGE:
                // A one-time photo takes precedence over self-destruct, which takes precedence
                // over a plain photo.
                return L.t(once() ? "🔥 Einmal-Foto" : ttl > 0 ? "⏱ Foto" : "📷 Foto");
            case KIND_VIDEO:
                // A one-time video hides its caption, while other videos append it after " · ".
                return once() ? L.t("🔥 Einmal-Video")
                        : L.t(ttl > 0 ? "⏱ Video" : "🎬 Video")
                                + (text.isEmpty() ? "" : " · " + text);
            case KIND_SWAP: return L.t("🔄 Fototausch");
            case KIND_CHATREQ: return L.t("💬 Chat-Anfrage");
            case KIND_ACTION: return Actions.preview(text, out);
            case KIND_STICKER: return Stickers.preview(text);
            case KIND_GINVITE: return L.t("📨 Einladung zur Gruppe „") + Groups.inviteName(text) + "“";
            // Group control messages show no preview text.
            case KIND_GCTL: return "";
            case KIND_AUDIO:
                return L.t("🎤 Sprachnachricht")
                        + (text.isEmpty() ? "" : " · " + text);
            case KIND_FILE:
                return Files.icon(Files.name(this)) + " " + Files.name(this);
            case KIND_WIFI:
                return "📶 " + L.t("WLAN") + " „" + WifiShare.name(this) + "“";
            default:
                // Mini-Spiel-Nachricht (enthält U+2063): eigene Vorschau
                // statt des rohen, halb unsichtbaren Protokolls.
                if (text.indexOf('\u2063') >= 0 && IbGame.is(this))
                    return IbGame.preview(this);
                return text;
        }
    }
}
