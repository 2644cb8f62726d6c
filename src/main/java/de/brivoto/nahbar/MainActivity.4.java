package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Main screen: builds the nearby list from three sources, applies the chip modes and the saved
 * filter, and hosts the filter, "Gerade da" and travel-mode dialogs.
 */
public class MainActivity extends Activity implements Bus.L {
    private BleEngine eng;
    private Store store;

    private GridView grid;
    private View nearbyEmpty;
    private TextView emptyTitle, emptyText;
    private TextView chipAll, chipNew, chipFav, chipVer, chipMet, chipFilter;
    private boolean newOnly;
    private boolean favOnly, verOnly;
    private boolean metOnly;
    private int nearView; // 0: 3 Spalten, 1: 4 Spalten, 2: Liste
    private final NearbyAdapter nearby = new NearbyAdapter();

    /**
     * One row of the nearby list. The kind value (0 BLE, 1 network, 2 known offline) is also the
     * primary sort key, so changing these numbers changes the list order.
     */
    private static final class Item {
        final String id; final Peer p; final int kind; // 0 BLE, 1 Netz, 2 bekannt (offline)
        final boolean online; final float dist; final long lastSeen;
        Item(String id, Peer p, int kind, boolean online, float dist, long lastSeen) {
            this.id = id; this.p = p; this.kind = kind; this.online = online;
            this.dist = dist; this.lastSeen = lastSeen;
        }
    }

    private void refreshNearby() {
        long now = System.currentTimeMillis();
        NetEngine net = NetEngine.get(this);
        List<Item> items = new ArrayList<>();
        // Tracks ids already added so each person appears once. A BLE sighting wins over a network
        // entry, and both win over the stored-contact entry.
        Set<String> seen = new HashSet<>();
        // 1) BLE-Live – direkt in Reichweite
        for (String id : eng.liveIds()) {
            BleEngine.Live l = eng.live(id);
            // Skips live entries older than the BLE live window even if their id is still listed.
            if (l == null || now - l.lastSeen >= BleEngine.liveMs()) continue;
            Peer p = store.peer(id);
            // blockiert → ignorieren
            if (p != null && p.blocked) continue;
            // auch ohne bekanntes Profil anzeigen
            items.add(new Item(id, p, 0, true, BleEngine.meters(l.rssi), l.lastSeen));
            seen.add(id);
        }
        // 2) Netz-Nahbereich
        for (String id : net.nearbyIds()) {
            if (seen.contains(id)) continue;
            NetEngine.Remote r = net.remote(id);
            Peer p = store.peer(id);
            // Network entries need both the remote record and a stored peer with a profile.
            // Unknown ids are dropped here, unlike in the BLE pass.
            if (r == null || p == null) continue;
            if (p.blocked || !p.hasProfile()) continue;
            items.add(new Item(id, p, 1, r.online, r.dist, r.seen));
            seen.add(id);
        }
        // 3) Bekannte Kontakte, die in den letzten 30 min gesehen wurden
        Set<String> metSet = metOnly ? Encounters.metPeers(this) : null;
        for (Peer p : store.peers()) {
            if (seen.contains(p.id)) continue;
            // A lastSeen of 0 means never seen. Such peers are skipped even when they are
            // favourites.
            if (p.blocked || !p.hasProfile() || p.lastSeen == 0) continue;
            // Favoriten und „schon mal begegnet“ bleiben sichtbar, auch wenn sie
            // länger nicht mehr gesehen wurden
            boolean keep = now - p.lastSeen <= 30 * 60_000L
                    || (favOnly && p.fav)
                    || (metSet != null && metSet.contains(p.id));
            if (!keep) continue;
            items.add(new Item(p.id, p, 2, false, p.lastDist, p.lastSeen));
        }
        // Begegnungen-Chip: nur wem du schon mal begegnet bist
        if (metSet != null) {
            List<Item> met = new ArrayList<>();
            for (Item i : items) if (metSet.contains(i.id)) met.add(i);
            items = met;
        }
        // „Neu bei Rangr“
        if (newOnly) {
            List<Item> nws = new ArrayList<>();
            for (Item i : items) if (i.p != null && i.p.isNew()) nws.add(i);
            items = nws;
        }
        // komfortabler Filter
        Filter fl = Filter.load(this);
        if (fl.active()) {
            List<Item> kept = new ArrayList<>();
            for (Item i : items) {
                // BLE items always count as online and pass their estimated metres as the
                // distance.
                if (fl.matches(i.p, i.kind, i.online || i.kind == 0, i.dist)) kept.add(i);
            }
            items = kept;
        }
        // Favoriten-Chip
        if (favOnly) {
            List<Item> favs = new ArrayList<>();
            for (Item i : items) if (i.p != null && i.p.fav) favs.add(i);
            items = favs;
        }
        // Verifiziert-Chip: nur Profile mit blauem Haken (Selfie bestanden)
        if (verOnly) {
            List<Item> ver = new ArrayList<>();
            // Verification is looked up through the network engine for every kind, BLE included.
            for (Item i : items) if (net.isVerified(i.id)) ver.add(i);
            items = ver;
        }
        // Sortierung: BLE vor „nur Netz“ vor „zuletzt gesehen“, innerhalb der
        // Gruppe nach Nähe
        Collections.sort(items, (a, b) -> {
            if (a.kind != b.kind) return Integer.compare(a.kind, b.kind);
            // „Kürzlich gesehen“: die aktuellsten zuerst
            if (a.kind == 2) return Long.compare(b.lastSeen, a.lastSeen);
            // Netz bei gleicher Distanz: online zuerst
            if (a.kind == 1 && a.dist == b.dist && a.online != b.online)
                return a.online ? -1 : 1;
            // Float.compare gives a consistent order even for NaN, which keeps the sort contract.
            return Float.compare(a.dist, b.dist);
        });
        nearby.items = items;
        nearby.notifyDataSetChanged();
        reseen(items);
        final int shown = items.size();

        nearbyEmpty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
        // Before layout the grid width is 0, so the screen width is used instead.
        int cols = nearView == 0 ? 3 : nearView == 1 ? 4 : 1;
        int gw = grid.getWidth() > 0 ? grid.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        // The top padding is one tile height. For example, with gw = 1080, dp(20) = 60 and dp(6) =
        // 18, three columns give (1080 − 60 − 36) / 3 = 328 px.
        int tile = nearView == 2 ? dp(72)
                : (gw - dp(20) - (cols - 1) * dp(6)) / cols;
        nearbyEmpty.setPadding(dp(32), tile, dp(32), dp(40));

        boolean hasNet = Identity.get(this).online();
        // Branch order matters: the new and encounter modes override the filter and other
        // messages. With an active filter and a non-empty list, no text changes, but the empty
        // view is hidden anyway.
        if (newOnly) {
            emptyTitle.setText(L.t("Gerade niemand Neues"));
            emptyText.setText(L.t("Hier erscheinen alle, die Rangr seit höchstens 7 Tagen nutzen. Sag Hallo und heiß sie willkommen 🌱"));
        } else if (metOnly) {
            emptyTitle.setText(L.t("Noch keine Begegnungen"));
            emptyText.setText(L.t("Wart ihr euch per Bluetooth ganz nah, merkt sich Rangr wann und grob wo – nur auf deinem Handy. ") +
                    L.t("Hier findest du alle wieder, denen du schon mal begegnet bist."));
        } else if (!fl.active() || shown == 0) {
            if (fl.active()) {
                emptyTitle.setText(L.t("Niemand passt zum Filter"));
                emptyText.setText(L.t("Lockere den Filter (⚙) – ") + fl.describe() + ".");
            } else if (verOnly) {
                emptyTitle.setText(L.t("Gerade niemand Verifiziertes"));
                emptyText.setText(L.t("Hier erscheinen Profile mit blauem Haken ✔ – Leute, die per Selfie bestätigt haben, dass sie echt sind."));
            } else if (favOnly) {
                emptyTitle.setText(L.t("Noch keine Favoriten"));
                emptyText.setText(L.t("Markiere Profile mit ★, dann findest du sie hier wieder – auch wenn sie gerade nicht in Reichweite sind."));
            } else if (hasNet && net.active() && net.noLocation()) {
                emptyTitle.setText(L.t("Standort wird ermittelt …"));
                emptyText.setText(L.t("Sobald dein Standort bekannt ist, siehst du hier Leute in deiner Umgebung. Per Bluetooth auch ganz ohne Internet."));
            } else if (this.eng.state() == 4 || net.active()) {
                emptyTitle.setText(L.t("Suche nach Leuten in der Nähe …"));
                emptyText.setText(hasNet
                        ? L.t("Hier erscheinen alle, die Rangr nutzen – direkt per Bluetooth und über das Internet aus deiner Umgebung.")
                        : L.t("Alle, die Rangr geöffnet haben, erscheinen hier – ganz ohne Internet. Im Flugzeug, im Zug, auf dem Festival."));
            } else {
                emptyTitle.setText(hasNet ? L.t("Keine Verbindung") : L.t("Bluetooth ist nicht aktiv"));
                emptyText.setText(L.t("Sobald Bluetooth läuft, siehst du hier alle in deiner Nähe, die Rangr nutzen."));
            }
        }
        // The "all" chip is highlighted only when none of the four modes is on.
        Ui.styleChip(chipAll, !favOnly && !verOnly && !metOnly && !newOnly);
        Ui.styleChip(chipNew, newOnly);
        Ui.styleChip(chipFav, favOnly);
        Ui.styleChip(chipVer, verOnly);
        Ui.styleChip(chipMet, metOnly);
        Ui.styleChip(chipFilter, fl.active());
        chipFilter.setText(L.t(fl.active() ? "⚙  Filter an" : "⚙  Filter"));
    }

    /**
     * Choosing any of these modes always clears the new-only mode. The saved filter is untouched.
     */
    private void setMode(boolean favOnly, boolean verOnly, boolean metOnly) {
        this.newOnly = false;
        this.favOnly = favOnly;
        this.verOnly = verOnly;
        this.metOnly = metOnly;
        refreshNearby();
    }

    private void filterDialog() {
        Filter f = Filter.load(this);
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(22), dp(8), dp(22), 0);
        box.addView(Ui.text(this, L.t("Alter"), 14, Ui.TEXT2, Ui.MEDIUM));
        LinearLayout ageRow = Ui.row(this);
        EditText ageMin = Ui.field(this, "von", 3);
        EditText ageMax = Ui.field(this, "bis", 3);
        ageMin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        ageMax.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        if (f.ageMin > 0) ageMin.setText(String.valueOf(f.ageMin));
        if (f.ageMax > 0) ageMax.setText(String.valueOf(f.ageMax));
        ageRow.addView(ageMin, Ui.lp(0, -2, 1));
        ageRow.addView(Ui.text(this, "  –  ", 16, Ui.TEXT2, Ui.REGULAR));
        ageRow.addView(ageMax, Ui.lp(0, -2, 1));
        box.addView(ageRow, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, dp(14)));

        // gestaffelte Entfernung
        TextView kmLabel = Ui.text(this, "", 14, Ui.TEXT2, Ui.MEDIUM);
        box.addView(kmLabel);
        SeekBar km = new SeekBar(this);
        km.setMax(Filter.KM_STEPS.length - 1);
        int pos = 0;
        // If maxKm matches no step, the slider falls back to step 0. A step value of 0 is shown as
        // "egal".
        for (int i = 0; i < Filter.KM_STEPS.length; i++) if (Filter.KM_STEPS[i] == f.maxKm) pos = i;
        km.setProgress(pos);
        Runnable upd = () -> {
            int k = Filter.KM_STEPS[km.getProgress()];
            kmLabel.setText(k == 0 ? L.t("Entfernung: egal") : L.t("Entfernung: bis ") + k + " km");
        };
        upd.run();
        km.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { upd.run(); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(km, Ui.margins(Ui.lp(-1, -2), 0, dp(4), 0, dp(10)));

        Switch onlySw = new Switch(this);
        onlySw.setText(L.t("Nur wer gerade online ist"));
        onlySw.setTextColor(Ui.TEXT);
        Ui.tintSwitch(onlySw);
        onlySw.setChecked(f.onlineOnly);
        box.addView(onlySw, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, dp(6)));

        Switch phoSw = new Switch(this);
        phoSw.setText(L.t("Nur mit Profilfoto"));
        phoSw.setTextColor(Ui.TEXT);
        Ui.tintSwitch(phoSw);
        phoSw.setChecked(f.photoOnly);
        box.addView(phoSw, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, dp(6)));

        Switch fitSw = new Switch(this);
        fitSw.setText(L.t("Nur wer zu mir passt"));
        fitSw.setTextColor(Ui.TEXT);
        Ui.tintSwitch(fitSw);
        fitSw.setChecked(f.fitsOnly);
        box.addView(fitSw, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, 0));
        box.addView(Ui.text(this,
                        L.t("Wenn ihr beide Dates sucht: Geschlecht und „Interesse an“ müssen gegenseitig passen. Wer Freundschaft sucht, bleibt sichtbar."),
                        12, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, dp(6)));
        box.addView(Ui.text(this, L.t("Per Bluetooth in Reichweite zählt immer als nah und online."), 12, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, 0));

        new AlertDialog.Builder(this).setTitle(L.t("⚙ Filter"))
                .setView(box)
                .setPositiveButton(L.t("Anwenden"), (d, w) -> {
                    // A fresh Filter is built, so any field not set here keeps its default.
                    Filter n = new Filter();
                    n.ageMin = Filter.num(ageMin.getText().toString());
                    n.ageMax = Filter.num(ageMax.getText().toString());
                    n.maxKm = Filter.KM_STEPS[km.getProgress()];
                    n.onlineOnly = onlySw.isChecked();
                    n.photoOnly = phoSw.isChecked();
                    n.fitsOnly = fitSw != null && fitSw.isChecked();
                    n.save(this);
                    refreshNearby();
                })
                .setNeutralButton(L.t("Zurücksetzen"), (d, w) -> {
                    // Reset saves a default Filter rather than deleting the stored one.
                    new Filter().save(this);
                    refreshNearby();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** „Gerade da“ – Freitext mit wählbarer Anzeigedauer. */
    private void hereDialog() {
        Identity id = Identity.get(this);
        JSONObject cur = Status.parse(id.status());
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(22), dp(8), dp(22), 0);
        TextView hint = Ui.text(this, L.t("Sag Leuten in der Nähe, wo du gerade bist – z. B. „Biergarten am See“. ") +
                L.t("Der Hinweis verschwindet von selbst."), 14, Ui.TEXT2, Ui.REGULAR);
        hint.setLineSpacing(0, 1.15f);
        box.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(10)));
        EditText field = Ui.field(this, L.t("Wo bist du gerade?"), 40);
        if (cur != null) field.setText(cur.optString("t"));
        box.addView(field);
        // Selectable durations in hours. sel starts at index 1, i.e. 2 hours.
        final long[] hours = {1, 2, 3, 5, 8};
        // A one-element array, so the chip listeners can change the selection.
        final int[] sel = {1};
        LinearLayout row = Ui.row(this);
        List<TextView> chipViews = new ArrayList<>();
        for (int i = 0; i < hours.length; i++) {
            TextView c = Ui.chip(this, hours[i] + L.t(" Std."), i == sel[0]);
            final int idx = i;
            c.setOnClickListener(v -> {
                sel[0] = idx;
                for (int j = 0; j < chipViews.size(); j++) {
                    Ui.styleChip(chipViews.get(j), j == idx);
                }
            });
            chipViews.add(c);
            row.addView(c, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(6), 0));
        }
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(row);
        box.addView(sv, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(L.t("📍 Gerade da")).setView(box)
                .setPositiveButton(L.t("Zeigen"), (d, w) -> {
                    String text = field.getText().toString().trim();
                    // Empty text closes the dialog without changing the current status.
                    if (text.isEmpty()) return;
                    // The expiry is absolute. For example, 2 hours adds 2 × 3,600,000 = 7,200,000
                    // ms to now.
                    id.setStatus(text, System.currentTimeMillis() + hours[sel[0]] * 3_600_000L);
                    // Both the network and BLE sides are told, so peers get the new status.
                    NetEngine.get(this).kick();
                    eng.onProfileChanged();
                    Ui.toast(this, L.t("Wird ") + hours[sel[0]] + L.t(" Std. lang angezeigt"));
                    refreshMe();
                })
                .setNegativeButton(L.t("Abbrechen"), null);
        // "Entfernen" is offered only when a status exists. It clears the text with expiry 0.
        if (cur != null) b.setNeutralButton(L.t("Entfernen"), (d, w) -> {
            id.setStatus(null, 0);
            NetEngine.get(this).kick();
            eng.onProfileChanged();
            refreshMe();
        });
        b.show();
    }

    private void restartApp() {
        // Relaunches the app about 400 ms after the process is killed. CLEAR_TASK with NEW_TASK
        // starts a fresh task. CANCEL_CURRENT replaces any earlier intent with request code 991.
        // FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, 991,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = getSystemService(AlarmManager.class);
        // Without an AlarmManager the app only closes and does not come back.
        if (am != null) {
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, pi);
        }
        // Finishing all activities first keeps the task from restoring them before the process
        // dies.
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ═════════════════════ Reise-Modus ═════════════════════
    private void travelDialog() {
        Identity id = Identity.get(this);
        JSONObject cur = id.travelActive();
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(22), dp(8), dp(22), 0);
        TextView info = Ui.text(this,
                L.t("Über das Internet siehst du dann Leute am Reiseziel – und sie dich, mit dem Hinweis „✈️ Kommt nach …“. ") +
                L.t("Per Bluetooth findest du weiter alle direkt um dich herum. Nach dem letzten Reisetag endet der Modus von selbst."),
                13, Ui.TEXT2, Ui.REGULAR);
        info.setLineSpacing(0, 1.15f);
        box.addView(info);

        EditText city = Ui.field(this, L.t("Stadt, z. B. Berlin"), 40);
        city.setSingleLine();
        if (cur != null) city.setText(cur.optString("c"));
        box.addView(city, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        // Days are ints from Extras.today(). The default range is today to three days later.
        final int today = de.brivoto.nahbar.Extras.today();
        final int[] from = {cur != null ? cur.optInt("f") : today};
        final int[] to = {cur != null ? cur.optInt("t")
                : de.brivoto.nahbar.Extras.addDays(today, 3)};
        TextView period = Ui.chip(this, "", false);
        // Holder array, so the click lambda below can call the label update.
        final Runnable[] updPeriod = new Runnable[1];
        updPeriod[0] = () -> period.setText("📅 " + de.brivoto.nahbar.Extras.fmtDay(from[0])
                + " – " + de.brivoto.nahbar.Extras.fmtDay(to[0]) + "  ✎");
        updPeriod[0].run();
        // Picking is two-step: start date (not before today), then end date (not before the
        // start). The end is pushed up to the start if it would fall before it.
        period.setOnClickListener(v ->
                pickDay(from[0], de.brivoto.nahbar.Extras.today(), picked -> {
                    from[0] = picked;
                    if (to[0] < picked) to[0] = picked;
                    pickDay(to[0], picked, p2 -> { to[0] = p2; updPeriod[0].run(); });
                    updPeriod[0].run();
                }));
        box.addView(period, Ui.margins(Ui.lp(-2, -2), 0, dp(10), 0, 0));

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(L.t("✈️ Reise-Modus")).setView(box)
                .setPositiveButton(L.t(cur != null ? "Speichern" : "Einschalten"), (d, w) -> {
                    // Runs of whitespace are collapsed before geocoding.
                    String name = city.getText().toString().replaceAll("\\s+", " ").trim();
                    if (name.isEmpty()) {
                        Ui.toast(this, L.t("Bitte gib eine Stadt ein"));
                        return;
                    }
                    // Rejects ranges that already ended or run backwards. Stored dates missing
                    // from the JSON read as 0.
                    if (to[0] < de.brivoto.nahbar.Extras.today() || to[0] < from[0]) {
                        Ui.toast(this, L.t("Der Zeitraum passt nicht"));
                        return;
                    }
                    Ui.toast(this, L.t("Suche ") + name + " …");
                    // The Geocoder lookup blocks on the network, so it runs off the UI thread. UI
                    // work goes back through runOnUiThread.
                    new Thread(() -> {
                        try {
                            List<Address> hits = new Geocoder(this, L.locale())
                                    .getFromLocationName(name, 1);
                            // No hit is turned into an exception so that one catch reports every
                            // failure the same way.
                            if (hits == null || hits.isEmpty()) throw new IOException(L.t("nicht gefunden"));
                            Address a = hits.get(0);
                            // Falls back to the typed name when the hit has no locality. The label
                            // is clipped to 40 characters.
                            String label = a.getLocality() != null ? a.getLocality() : name;
                            JSONObject t = new JSONObject()
                                    .put("c", Profiles.clip(label, 40))
                                    .put("lat", a.getLatitude())
                                    .put("lon", a.getLongitude())
                                    .put("f", from[0]).put("t", to[0]);
                            id.setTravel(t.toString());
                            NetEngine.get(this).kick();
                            runOnUiThread(() -> {
                                Ui.toast(this, L.t("✈️ Reise-Modus an: ") + label);
                                refreshMe();
                                lafHintOnce();
                            });
                        } catch (Exception e) {
                            // Any exception, JSON errors included, shows the same "not found"
                            // toast.
                            runOnUiThread(() -> Ui.toast(this, "„" + name + L.t("“ wurde nicht gefunden – Internet an? Probier es mit dem Stadtnamen.")));
                        }
                    }).start();
                })
                .setNegativeButton(L.t("Abbrechen"), null);
        if (cur != null) b.setNeutralButton(L.t("Beenden"), (d, w) -> {
            // An empty string ends travel mode.
            id.setTravel("");
            NetEngine.get(this).kick();
            refreshMe();
            Ui.toast(this, L.t("Reise-Modus beendet"));
        });
        b.show();
    }
}
