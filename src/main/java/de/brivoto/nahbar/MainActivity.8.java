package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** Hauptbildschirm mit Umgebung und Chats. */
public class MainActivity extends Activity implements Bus.L {
    private BleEngine eng;
    private int nearView;
    private Store store;

    /** Graut einen Eintrag aus; ein Klick zeigt dann nur einen Hinweis zur verborgenen IP. */
    private void greyDirect(View tile, boolean grey) {
        tile.setAlpha(grey ? 0.45f : 1f);
        ((LinearLayout) tile).getChildAt(1).setEnabled(!grey);
        // When the tile is not greyed the listener is cleared, so a previously set hint toast does
        // not remain.
        tile.setOnClickListener(grey
                ? v -> Ui.toast(this, L.t("Bei verborgener IP nicht möglich"))
                : null);
    }

    private View divider() {
        View v = new View(this);
        v.setBackgroundColor(Ui.LINE);
        v.setLayoutParams(Ui.margins(Ui.lp(-1, 1), 0, dp(8), 0, dp(4)));
        return v;
    }

    // ---------- Tresor ----------

    /** Tresor öffnen – ohne App-Sperre zuerst anbieten, eine PIN einzurichten. */
    private void openVault() {
        // Without an app lock the user is first offered setting up a PIN; the return keeps the
        // vault from opening behind the dialog.
        if (!Lock.enabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(L.t("Tresor mit PIN schützen?"))
                    .setMessage(L.t("Die Bilder im Tresor sind verschlüsselt. Damit niemand sie in der App ansehen kann, ")
                            + L.t("der dein entsperrtes Handy in der Hand hat, richte am besten eine App-Sperre ein."))
                    .setPositiveButton(L.t("PIN einrichten"),
                            (d, w) -> startActivityForResult(
                                    new Intent(this, LockActivity.class).putExtra("setup", true), 5))
                    .setNegativeButton(L.t("Trotzdem öffnen"),
                            (d, w) -> startActivity(new Intent(this, VaultActivity.class)))
                    .show();
            return;
        }
        startActivity(new Intent(this, VaultActivity.class));
    }

    // ---------- Blockierungen ----------

    /** Blockierte Kontakte anzeigen und einzeln aufheben. */
    private void showBlocked() {
        // The list is captured once so the clicked index w refers to the same entry as names.
        final List<Peer> blocked = store.blocked();
        if (blocked.isEmpty()) {
            Ui.toast(this, L.t("Du hast niemanden blockiert"));
            return;
        }
        String[] names = new String[blocked.size()];
        for (int i = 0; i < names.length; i++) names[i] = blocked.get(i).displayName();
        new AlertDialog.Builder(this)
                .setTitle(L.t("Blockierung aufheben?"))
                .setItems(names, (d, w) -> {
                    store.setBlocked(blocked.get(w).id, false);
                    // After unblocking, the network engine, linked devices, the own entry and bus
                    // listeners are all notified so every view picks up the change.
                    NetEngine.get(this).blocksChanged();
                    Devices.stateChanged(this);
                    Ui.toast(this, names[w] + L.t(" ist nicht mehr blockiert"));
                    refreshMe();
                    Bus.post();
                })
                .setNegativeButton(L.t("Schließen"), null)
                .show();
    }

    // ---------- Abmelden / Konto löschen ----------

    private void leaveDialog() {
        final String[] labels = {
                "📴 " + L.t("Nur dieses Gerät abmelden"),
                "🗑 " + L.t("Konto überall löschen"),
        };
        new AlertDialog.Builder(this).setTitle(L.t("Abmelden oder löschen"))
                .setItems(labels, (d, w) -> {
                    // Index 0 is the logout entry, every other index means deletion, so the order
                    // of labels must stay as it is.
                    if (w == 0) confirmLogoutDevice(); else confirmDeleteAccount();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    private void confirmLogoutDevice() {
        // The wording depends on whether other devices are still signed in, because only then can
        // the account be restored without the backup file.
        boolean hasOtherDevices = !Devices.siblings(this).isEmpty();
        String reg = hasOtherDevices
                ? L.t("Rangr wird auf diesem Gerät sofort unlesbar gemacht und gelöscht. Dein Konto läuft auf deinen anderen Geräten weiter.")
                  + " " + L.t("Zurück kommst du, indem du dieses Gerät mit einem deiner angemeldeten Geräte koppelst oder deine Sicherungsdatei einliest.")
                : L.t("Rangr wird auf diesem Gerät sofort unlesbar gemacht und gelöscht. Dein Konto bleibt bestehen. Zurück kommst du nur mit deiner Sicherungsdatei und deinem Sicherungspasswort. Ohne sie ist es verloren und wird nach 180 Tagen ohne Nutzung gelöscht.");
        // The note about backup files is added only when a backup password is set.
        String bak = Backup.password(this) != null
                ? "\n\n" + L.t("Deine Sicherungsdateien (auf dem Handy in {p}, in Google Drive oder deinem Ordner) werden nicht gelöscht. Ohne dein Sicherungspasswort kann sie niemand öffnen.").replace("{p}", BackupRunner.localLabel(this))
                : "";
        String sub = L.t("Deine Nachrichten kommen aus der Sicherungsdatei, von deinem anderen Gerät oder von deinen Gesprächspartnern zurück.");
        new AlertDialog.Builder(this)
                .setTitle(L.t("Nur dieses Gerät abmelden"))
                .setMessage(reg + "\n\n" + sub + bak)
                .setPositiveButton(L.t("Abmelden"), (d, w) -> {
                    Shred.logoutDevice(this);
                    restartFresh();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    private void confirmDeleteAccount() {
        new AlertDialog.Builder(this)
                .setTitle(L.t("Konto überall löschen"))
                .setMessage(L.t("Dein Konto wird auf dem Server und auf allen deinen Geräten gelöscht. Deine Kontakte sehen danach „Gelöschtes Konto“. Mit diesem Konto kannst du dich nie wieder anmelden, auch nicht mit einer Sicherung. Du fängst dann ganz neu an.")
                        + "\n\n" + L.t("Zum Löschen des Kontos brauchst du eine Internetverbindung."))
                .setPositiveButton(L.t("Konto überall löschen"), (d, w) -> {
                    // Zweite Bestätigung – dieser Schritt ist endgültig.
                    new AlertDialog.Builder(this)
                            .setTitle(L.t("Wirklich endgültig löschen?"))
                            .setPositiveButton(L.t("Endgültig löschen"), (d2, w2) -> deleteAccountNow())
                            .setNegativeButton(L.t("Abbrechen"), null).show();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    private void deleteAccountNow() {
        Ui.toast(this, L.t("Wird gelöscht …"));
        // The server call runs off the UI thread; all dialogs and the shredding happen back on the
        // UI thread.
        new Thread(() -> {
            boolean ok = NetEngine.get(this).deleteAccount();
            // Ohne Erfolg beim Server wird lokal nichts gelöscht; der Nutzer kann es erneut versuchen.
            if (ok) NetEngine.get(this).stop();
            runOnUiThread(() -> {
                if (!ok) {
                    new AlertDialog.Builder(this)
                            .setTitle(L.t("Konto überall löschen"))
                            .setMessage(L.t("Zum Löschen des Kontos brauchst du eine Internetverbindung."))
                            .setPositiveButton("OK", null).show();
                    return;
                }
                // Local data is shredded only after the server deletion succeeded.
                Shred.now(this);
                restartFresh();
            });
        }, "rangr-loeschen").start();
    }

    /** Alles neu starten – nach Abmelden oder Kontolöschung. */
    private void restartFresh() {
        // Closes every activity of this task first, then starts a fresh task so no old screen
        // survives the wipe.
        finishAffinity();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Kachel oder Listeneintrag in der Umgebung. */
    private static final class Item {
        final String id; final Peer p;
        final int kind;
        final boolean online;
        final float dist;                      // Meter bei Art 0, Kilometer bei Art 1
        final long lastSeen;
        Item(String id, Peer p, int kind, boolean online, float dist, long lastSeen) {
            this.id = id; this.p = p; this.kind = kind; this.online = online;
            this.dist = dist; this.lastSeen = lastSeen;
        }
    }

    private final class NearbyAdapter extends BaseAdapter {
        List<Item> items = new ArrayList<>();
        /**
         * Position 0 is reserved for the user's own tile, so adapter positions run one ahead of
         * the indexes into items.
         */
        @Override public int getCount() { return items.size() + 1; }  // +1 = man selbst
        /**
         * Returns null for position 0 and for anything out of range; getView treats null as the
         * own tile.
         */
        @Override public Object getItem(int i) { return (i <= 0 || i > items.size()) ? null : items.get(i - 1); }
        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int i, View v, ViewGroup p) {
            Item it = (Item) getItem(i);
            // With nearView 2 every position, including the own entry, is rendered as a list row
            // instead of a tile.
            if (nearView == 2) return listRow(it, v);

            TileView tile = v instanceof TileView ? (TileView) v : new TileView(MainActivity.this);
            if (it == null) {
                Identity me = Identity.get(MainActivity.this);
                String[] mood = Mood.of(me.mood());
                tile.bindSelf(me.id, me.bitmap(), me.name(),
                        mood == null ? L.t("＋ Stimmung eintragen") : mood[2],
                        mood == null ? null : mood[0]);
                return tile;
            }
            if (it.kind == 0) {
                tile.bind(it.id, it.p, Ui.distance(it.dist), 0xFF34D399, false);
            } else if (it.kind == 1) {
                // The distance is truncated to whole kilometres here, so 2.9 is shown as 2.
                tile.bind(it.id, it.p, Ui.km((int) it.dist),
                        it.online ? Ui.PETROL_LIGHT : 0, false);
            } else {
                tile.bind(it.id, it.p, Ui.ago(it.lastSeen), 0, true);
            }
            return tile;
        }
    }

    private interface DayCb { void on(int days); }

    interface Checked { void on(boolean yes); }

    private static final class ChatHolder {
        AvatarView av;
        TextView name, time, preview, badge;
    }

    private final class ChatsAdapter extends BaseAdapter {
        List<Msg> items = new ArrayList<>();
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int i, View v, ViewGroup p) {
            ChatHolder h;
            // Rows are recycled through the ChatHolder tag, so every field below must be set on
            // each bind or stale values from another conversation remain.
            if (v == null) {
                h = new ChatHolder();
                LinearLayout row = Ui.row(MainActivity.this);
                v = row;
                row.setPadding(dp(16), dp(10), dp(16), dp(10));
                row.setBackground(Ui.ripple(null));

                h.av = new AvatarView(MainActivity.this);
                row.addView(h.av, new LinearLayout.LayoutParams(dp(54), dp(54)));

                LinearLayout col = Ui.column(MainActivity.this);
                LinearLayout top = Ui.row(MainActivity.this);
                h.name = Ui.text(MainActivity.this, "", 16, Ui.TEXT, Ui.BOLD);
                h.name.setSingleLine(); h.name.setEllipsize(TextUtils.TruncateAt.END);
                top.addView(h.name, Ui.lp(0, -2, 1f));
                h.time = Ui.text(MainActivity.this, "", 12, Ui.TEXT3, Ui.REGULAR);
                top.addView(h.time);
                col.addView(top);

                LinearLayout bot = Ui.row(MainActivity.this);
                h.preview = Ui.text(MainActivity.this, "", 14, Ui.TEXT2, Ui.REGULAR);
                h.preview.setSingleLine(); h.preview.setEllipsize(TextUtils.TruncateAt.END);
                bot.addView(h.preview, Ui.lp(0, -2, 1f));
                h.badge = Ui.text(MainActivity.this, "", 11, Ui.BG, Ui.BOLD);
                h.badge.setGravity(Gravity.CENTER);
                h.badge.setMinWidth(dp(20));
                h.badge.setPadding(dp(6), 0, dp(6), 0);
                h.badge.setBackground(Ui.rounded(Ui.PETROL_LIGHT, dp(10)));
                bot.addView(h.badge, Ui.margins(Ui.lp(-2, dp(20)), dp(8), 0, 0, 0));
                col.addView(bot, Ui.margins(Ui.lp(-1, -2), 0, dp(3), 0, 0));

                row.addView(col, Ui.margins(Ui.lp(0, -2, 1f), dp(14), 0, 0, 0));
                row.setTag(h);
            } else {
                h = (ChatHolder) v.getTag();
            }

            Msg conv = items.get(i);
            if (conv.isGroup()) {
                Group g = store.groupOf(conv.peer);
                String label = g == null ? L.t("Gruppe") : g.name;
                h.av.set(null, conv.peer, label, false);
                // Clears the mood explicitly because a recycled row may still show a contact's
                // mood.
                h.av.setMood(null);
                h.name.setText("👥 " + label);
                h.time.setText(Ui.when(conv.ts));
                String sender = "";
                // Messages of kind 6 get no sender prefix.
                if (conv.kind != 6) {
                    // A clock marks outgoing messages still in state 0; other outgoing ones are
                    // prefixed with "Du:".
                    if (conv.out) sender = conv.state == 0 ? "◷ " : "Du: ";
                    else if (conv.sender != null && g != null)
                        sender = g.nameOf(store, conv.sender) + ": ";
                }
                h.preview.setText(sender + conv.preview());
                int unread = g == null ? 0 : g.unread;
                // An open invitation replaces the preview and forces the badge to at least 1, so
                // it stays visible even with no unread messages.
                if (g != null && g.state == 0) {
                    h.preview.setText(L.t("Einladung offen – tippen zum Annehmen"));
                    unread = Math.max(unread, 1);
                }
                h.badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                // The count is written even when the badge is hidden, so a recycled row never
                // carries an old number.
                h.badge.setText(String.valueOf(unread));
                h.preview.setTextColor(unread > 0 ? Ui.TEXT : Ui.TEXT2);
                return v;
            }
            Peer peer = store.peer(conv.peer);
            String name = peer == null ? L.t("Unbekannt") : peer.displayName();
            h.av.set(peer == null ? null : peer.bitmap(), conv.peer, name,
                    eng.isLive(conv.peer));
            h.av.setMood(Mood.emoji(peer));

            h.name.setText(Ui.checked(peer != null ? peer.title() : name,
                    NetEngine.get(MainActivity.this).isVerified(conv.peer)));
            h.time.setText(Ui.when(conv.ts));
            String lead = conv.out ? (conv.state == 0 ? "◷ " : "Du: ") : "";
            h.preview.setText(lead + conv.preview());

            int unread = peer == null ? 0 : peer.unread;
            h.badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            h.badge.setText(String.valueOf(unread));
            h.preview.setTextColor(unread > 0 ? Ui.TEXT : Ui.TEXT2);
            return v;
        }
    }
}
