package de.brivoto.nahbar;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/** Wandelt eine gespeicherte Nachricht in ein fertiges Paket. */
final class Outbox {
    private Outbox() {
    }

    static byte[] packet(Context ctx, Identity me, byte[] sessionKey, String devId, Msg m) throws Exception {
        return packet(ctx, me, sessionKey, devId, m, false);
    }

    /**
     * @param pad Inhalt vor dem Versiegeln mit Pad.wrap einpacken (äußere Art 25)
     */
    static byte[] packet(Context ctx, Identity me, byte[] sessionKey, String devId, Msg m, boolean pad)
            throws Exception {
        return build(ctx, me, sessionKey, devId, m, pad);
    }

    /** Packt einen vorbereiteten Klartext – mit oder ohne Pad rundherum. */
    private static byte[] seal(Identity me, byte[] sessionKey, String devId, String id, byte kind,
                               byte[] plain, boolean pad)
            throws Exception {
        // With pad the outer kind is always 25 and the real kind travels inside Pad.wrap.
        if (!pad) return Proto.packet(me.pub, sessionKey, devId, id, kind, plain);
        // Mit Pad: äußere Art 25, die eigentliche Art steckt in Pad.wrap.
        return Proto.packet(me.pub, sessionKey, devId, id, (byte) 25, Pad.wrap(kind, plain));
    }

    private static byte[] build(Context ctx, Identity me, byte[] sessionKey, String devId, Msg m, boolean pad) throws Exception {
        byte kind;
        byte[] payload;
        switch (m.kind) {
            case 1 -> {
                // Foto
                kind = Proto.KIND_IMAGE;
                payload = Vault.load(ctx, m.media);
            }
            case 2 -> {
                kind = Proto.KIND_ACTION;
                payload = m.text.getBytes(StandardCharsets.UTF_8);
            }
            case 3 -> {
                // Video
                kind = Proto.KIND_VIDEO;
                byte[] thumb = Vault.loadVideoThumb(ctx, m.media);
                byte[] vid = Vault.load(ctx, m.media);
                // Länge des Vorschaubilds, Vorschaubild, Dauer, Video
                ByteBuffer b = ByteBuffer.allocate(4 + thumb.length + 4 + vid.length);
                b.putInt(thumb.length).put(thumb)
                        .putInt(Videos.parseDuration(m.text))
                        .put(vid);
                payload = b.array();
            }
            case 4, 5, 8, 9, 12 -> {
                // Text als Art 7, ohne weitere Köpfe
                return seal(me, sessionKey, devId, m.uid, Proto.KIND_GCTL, m.text.getBytes(StandardCharsets.UTF_8), pad);
            }
            case 7 -> {
                kind = Proto.KIND_STICKER;
                payload = m.text.getBytes(StandardCharsets.UTF_8);
            }
            case 10 -> {
                // Sprachnachricht: Dauer, dann Audio
                kind = Proto.KIND_AUDIO;
                byte[] audio = Vault.load(ctx, m.media);
                ByteBuffer b = ByteBuffer.allocate(4 + audio.length);
                b.putInt(Voice.parse(m.text)).put(audio);
                payload = b.array();
            }
            case 11 -> {
                // Datei
                kind = Proto.KIND_FILE;
                payload = Files.wire(ctx, m);
            }
            default -> {
                // Antwort: Bezug und Autor (zusammen 16 Bytes), Länge und Antworttext (bis 90 Bytes), dann Text
                if (m.replyRef != null) {
                    kind = Proto.KIND_REPLY;
                    byte[] rt = Proto.clipUtf8(m.replyText == null ? "" : m.replyText, 90);
                    byte[] txt = m.text.getBytes(StandardCharsets.UTF_8);
                    ByteBuffer b = ByteBuffer.allocate(16 + 1 + rt.length + txt.length);
                    b.put(Crypto.unhex(m.replyRef)).put(Crypto.unhex(m.replyAuthor))
                            .put((byte) rt.length).put(rt).put(txt);
                    payload = b.array();
                } else {
                    kind = Proto.KIND_TEXT;
                    payload = m.text.getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        // Fotos und Videos mit Flags oder Ablaufzeit: Flags, Ablaufzeit und ursprüngliche Art voran.
        if ((m.kind == 1 || m.kind == 3) && (m.flags != 0 || m.ttl > 0)) {
            byte rawKind = kind;
            kind = Proto.KIND_SECRET;
            ByteBuffer b = ByteBuffer.allocate(1 + 4 + 1 + payload.length);
            b.put((byte) m.flags).putInt(m.ttl).put(rawKind).put(payload);
            payload = b.array();
        }
        // Einzelchats: Sendezeit und eigene Zeitzone mitschicken, wenn der Empfänger eine Zeitzone angibt.
        if (!m.isGroup()) {
            Peer recipient = Store.get(ctx).peer(devId);
            byte[] zone = TimeZone.getDefault().getID().getBytes(StandardCharsets.UTF_8);
            if (recipient != null && Extras.zone(recipient.ext) != null
                    && Extras.validZone(new String(zone, StandardCharsets.UTF_8))) {
                ByteBuffer b = ByteBuffer.allocate(8 + 1 + zone.length + 1 + payload.length);
                b.putLong(m.ts).put((byte) zone.length).put(zone)
                        .put(kind).put(payload);
                payload = b.array();
                kind = Proto.KIND_TIMED;
            }
        }
        // Groups never get the time-zone wrap. The peer key after its first character must unhex
        // to exactly 8 bytes to fit the buffer.
        if (m.isGroup()) {
            // Gruppen: Gruppenkennung (ohne erstes Zeichen) und Art voran, außen Art 6
            ByteBuffer b = ByteBuffer.allocate(8 + 1 + payload.length);
            b.put(Crypto.unhex(m.peer.substring(1))).put(kind).put(payload);
            return seal(me, sessionKey, devId, m.uid, Proto.KIND_GROUP, b.array(), pad);
        }
        return seal(me, sessionKey, devId, m.uid, kind, payload, pad);
    }

}
