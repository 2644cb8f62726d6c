package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Dieses Telefon: EC-Schlüsselpaar + Profil + Foto. */
final class Identity {
    /**
     * Only one instance exists per process, created lazily in get() and dropped in reset().
     */
    private static Identity instance;

    static synchronized Identity get(Context c) {
        // Holding the application context means the long-lived singleton never keeps an Activity
        // alive.
        if (instance == null) instance = new Identity(c.getApplicationContext());
        return instance;
    }

    /**
     * Konto-Reset: wischt Identitäts- und Netz-Einstellungen, das eigene Foto und
     * die Geräteliste; die nächste Abfrage legt eine neue Identität an.
     */
    static synchronized void reset(Context c) {
        c.getSharedPreferences("identity", android.content.Context.MODE_PRIVATE)
                .edit().clear().commit();
        c.getSharedPreferences("net", android.content.Context.MODE_PRIVATE)
                .edit().clear().commit();
        new File(c.getFilesDir(), "me.jpg").delete();
        // Geräteliste
        Devices.wipe(c);
        // The next get() builds a new instance. Because the prefs were just cleared, it generates
        // a fresh key pair, and with it a new id. Code that still holds the old instance keeps the
        // old keys.
        instance = null;
    }

    final String id;             // Hex-Form der NodeId
    final byte[] idBytes;
    final byte[] pub;
    final PrivateKey priv;

    private final SharedPreferences prefs;
    private final Context appContext;
    private Bitmap cachedBitmap;
    private boolean bitmapLoaded;

    private Identity(Context c) {
        appContext = c;
        prefs = c.getSharedPreferences("identity", Context.MODE_PRIVATE);
        Sec.init(c);   // Verschlüsselung bereitstellen, bevor der Schlüssel gelesen wird
        byte[] pub; PrivateKey pk;
        try {
            String enc = prefs.getString("priv_e", null);
            String plain = prefs.getString("priv", null);   // altes, unverschlüsseltes Format
            PrivateKey loaded = null; byte[] loadedPub = null;
            if (enc != null) {
                // Gespeicherter Schlüssel: muss sich entschlüsseln lassen und einen
                // gültigen Public-Key (65 Bytes) haben — sonst wird neu eingerichtet.
                String decoded = Sec.dec(enc);
                // A decryption result that is null, empty or starts with "e1:" is never parsed as
                // a key. It falls through to the check below and leads to a new setup.
                if (decoded != null && !decoded.isEmpty() && !decoded.startsWith("e1:")) {
                    try {
                        loaded = Crypto.priv(unb64(decoded));
                        loadedPub = unb64(prefs.getString("pub", ""));
                    } catch (GeneralSecurityException | IllegalArgumentException e) {
                        loaded = null; loadedPub = null;
                    }
                }
                // The stored public key must be exactly 65 bytes. Otherwise the whole "identity"
                // store is cleared, not just the key, so name, profile, rev and onboarded are lost
                // and a new identity is generated below.
                if (loaded == null || loadedPub == null || loadedPub.length != 65) {
                    Log.w("Rangr", "Kontoschlüssel nicht lesbar, neue Einrichtung");
                    prefs.edit().clear().commit();          // einmal neu einrichten statt Dauer-Crash
                    loaded = null; loadedPub = null;
                }
            } else if (plain != null) {                     // einmalige Migration vom unverschlüsselten Format
                // The migration path does not check the public key length. After reading, the
                // plaintext key is encrypted into "priv_e" and "priv" is removed in the same
                // commit, so this branch runs at most once.
                loaded = Crypto.priv(unb64(plain));
                loadedPub = unb64(prefs.getString("pub", ""));
                prefs.edit().putString("priv_e", Sec.enc(plain)).remove("priv").commit();
            }
            if (loaded == null) {
                // Neues Schlüsselpaar erzeugen und verschlüsselt ablegen.
                KeyPair kp = Crypto.generate();
                loaded = kp.getPrivate();
                loadedPub = Crypto.rawPub(kp.getPublic());
                // The private key is stored only in encrypted form. The public key stays plain
                // Base64 under "pub".
                prefs.edit().putString("priv_e", Sec.enc(b64(loaded.getEncoded())))
                      .putString("pub", b64(loadedPub)).remove("priv").commit();
            }
            pk = loaded; pub = loadedPub;
        } catch (GeneralSecurityException | IllegalArgumentException e) { throw new IllegalStateException(e); }
        priv = pk;
        this.pub = pub;
        // The node id is derived from the public key alone, so any new key pair also changes id
        // and idBytes.
        idBytes = Crypto.nodeId(this.pub);
        id = Crypto.hex(idBytes);
    }

    String name()   { return prefs.getString("name", ""); }
    int    age()    {
        // Datum geht vor; altes Nur-Zahl-Profil bleibt über den Fallback gültig.
        int derived = ageFrom(bday());
        // A valid birthday always wins. The stored "age" is used only when ageFrom returns 0.
        return derived > 0 ? derived : prefs.getInt("age", 0);
    }

    /** YYYY-MM-DD oder "". */
    String bday()   { return prefs.getString("bday", ""); }
    /** 0 exakt · 1 Dekade · sonst kein Alter */
    int    ageMode(){ return prefs.getInt("age_mode", 0); }

    /** Geburtstag hinterlegen — nur wenn bisher keiner gesetzt ist und das Datum gültig ist. */
    synchronized void setBirthday(String yyyyMmDd) {
        // A birthday can be set only once. A second call with another date is ignored, as is an
        // invalid date.
        if (!bday().isEmpty() || ageFrom(yyyyMmDd) <= 0) return;
        // The revision is kept to 16 bits. For example, 65535 + 1 becomes 0, so readers must
        // expect it to wrap.
        prefs.edit().putString("bday", yyyyMmDd).putInt("age", ageFrom(yyyyMmDd))
                .putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }

    /** Nur bei echter Änderung speichern und die Revision hochziehen. */
    synchronized void setAgeMode(int m) {
        if (m == ageMode()) return;
        prefs.edit().putInt("age_mode", m).putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }

    /** Alter aus dem Datum neu rechnen und den veröffentlichten Stand prüfen; nur bei
     *  einer Änderung wird gespeichert und die Revision hochgezogen. */
    synchronized void refreshAge() {
        // When bday() is empty or invalid, age is 0.
        int age = ageFrom(bday());
        // Veröffentlichter Stand: Geburtstag-heute und aktive Reise. Kippt einer davon,
        // muss das Profil neu verteilt werden.
        String pubState = (bdayShow() && Extras.birthdayToday(bday()) ? Extras.today() : 0) + "|"
                + (travelActive() != null ? 1 : 0);
        // Kein gültiges Datum → das gespeicherte Alter bleibt.
        boolean ageChanged = age > 0 && age != prefs.getInt("age", 0);
        // On the first call the stored "pub_state" is "", which never equals a built state such as
        // "0|0", so the state is written once. After that, a write happens only when the age or
        // the published state changes.
        if (!ageChanged && pubState.equals(prefs.getString("pub_state", ""))) return;
        SharedPreferences.Editor e = prefs.edit().putString("pub_state", pubState)
                .putInt("rev", (rev() + 1) & 0xFFFF);
        // Without a valid date the stored age is left as is, but the revision still moves when the
        // published state changed.
        if (age > 0) e.putInt("age", age);
        e.commit();
    }

    /** Ob der Geburtstag am Tag selbst im Profil gezeigt wird. Standard: an. */
    boolean bdayShow()                { return prefs.getBoolean("bday_show", true); }
    synchronized void setBdayShow(boolean show) {
        if (show == bdayShow()) return;
        prefs.edit().putBoolean("bday_show", show).putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }

    // ---------------- Prompts --------

    /** JSON-Array der Prompts, Standard "[]". */
    String prompts() { return prefs.getString("prompts", "[]"); }
    synchronized void setPrompts(String json) {
        // Nur bei wirklicher Änderung speichern und die Revision hochziehen.
        if (json.equals(prompts())) return;
        prefs.edit().putString("prompts", json).putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }

    // ---------------- Reisen-Band ------------------

    /** {"c":…,"f":…,"t":…} oder "" — "t" ist der letzte Reisetag. */
    String travel() { return prefs.getString("travel", ""); }

    /** Reise setzen (null = entfernen); zieht die Revision hoch. */
    synchronized void setTravel(String enc) {
        prefs.edit().putString("travel", enc == null ? "" : enc).putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }

    /** Aktive Reise — null wenn keine, oder wenn sie bereits abgelaufen ist. */
    JSONObject travelActive() {
        try {
            String s = travel();
            if (s.isEmpty()) return null;
            JSONObject tr = new JSONObject(s);
            // A missing or non-numeric "t" reads as 0. The trip counts as active through its last
            // day inclusive.
            return tr.optInt("t", 0) >= Extras.today() ? tr : null;
        } catch (JSONException e) { return null; }
    }

    // ---------------- Profil-Erweiterungen ----------

    /** Erweiterungsfelder des eigenen Profils, bereinigt durch Extras.clean; "" bei Fehler. */
    String extJson() {
        try {
            return Extras.clean(new JSONObject(new String(profileBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) { return ""; }
    }

    /** Was publiziert wird, je nach Altersmodus. */
    int shownAge()    { return ageMode() == 0 ? age() : 0; }
    int shownDecade() { return ageMode() == 1 ? decade(age()) : 0; }

    /** Dekade: 18–19 als 18, ab 20 in Zehnern, höchstens 90. 0 = unter 18. */
    static int decade(int age) {
        if (age < 18) return 0;
        // Examples: 19 → 18, 37 → 30, 95 → 90.
        if (age >= 20) return Math.min(90, (age / 10) * 10);
        return 18;
    }

    /** Alter aus dem Geburtsdatum; ungültig/leer → 0, dann gilt das alte Zahl-Feld. */
    static int ageFrom(String bday) {
        // Only the length is checked. The digits are read at fixed positions 0–3, 5–6 and 8–9, and
        // the separators are never inspected.
        if (bday == null || bday.length() != 10) return 0;
        try {
            int y = Integer.parseInt(bday.substring(0, 4));
            int m = Integer.parseInt(bday.substring(5, 7));
            int d = Integer.parseInt(bday.substring(8, 10));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - y;
            int nm = now.get(Calendar.MONTH) + 1, nd = now.get(Calendar.DAY_OF_MONTH);
            // If this year's birthday has not yet been reached, the age is one lower. Someone born
            // in year Y whose birthday is still ahead gets current year − Y − 1.
            if (nm < m || (nm == m && nd < d)) age--;
            // Any result below 0 or above 120 becomes 0, which callers treat as "no valid date".
            return age < 0 || age > 120 ? 0 : age;   // unplausibles Alter zählt als ungültig
        } catch (RuntimeException e) { return 0; }
    }
    String bio()    { return prefs.getString("bio", ""); }
    String tags()   { return prefs.getString("tags", ""); }

    /** Eigenschaften als JSON-Objekt, Standard "{}". */
    String traits() { return prefs.getString("traits", "{}"); }
    /** Erst nach abgeschlossenem Onboarding gilt die Identität als eingerichtet. */
    boolean onboarded() { return prefs.getBoolean("onboarded", false); }
    /** Sichtbarkeit und Online-Schalter — Standard: beides an. */
    boolean visible() { return prefs.getBoolean("visible", true); }
    boolean online()  { return prefs.getBoolean("online", true); }
    /** Profilrevision (16 Bit), wird bei jeder Profiländerung hochgezogen. */
    int rev()       { return prefs.getInt("rev", 0); }
    /** Revision ohne sonstige Änderung hochziehen. */
    synchronized void bumpRev() {
        prefs.edit().putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }
    List<String> tagList() { return Peer.splitTags(tags()); }

    /**
     * These switches use apply and do not move the revision, because they are not part of the
     * published profile.
     */
    void setOnline(boolean online) { prefs.edit().putBoolean("online", online).apply(); }
    void setVisible(boolean visible) { prefs.edit().putBoolean("visible", visible).apply(); }
    /** Stealth-Schalter. Standard: aus. */
    boolean stealth() { return prefs.getBoolean("stealth", false); }
    void setStealth(boolean stealth) { prefs.edit().putBoolean("stealth", stealth).apply(); }

    String links() { return prefs.getString("links", "{}"); }

    /** Anlegetag: Installationszeit (sonst jetzt), auf volle Tage abgerundet, einmal gespeichert. */
    long created() {
        long day = prefs.getLong("created", 0L);
        // A value of 0 means not yet stored. The value is computed once and then kept.
        if (day == 0L) {
            long installed;
            try {
                installed = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
            } catch (Exception e) {
                installed = System.currentTimeMillis();
            }
            // This rounds down to whole days since the epoch in UTC. For example, 90000000 ms
            // becomes 86400000.
            day = 86400000L * (installed / 86400000L);
            prefs.edit().putLong("created", day).apply();
        }
        return day;
    }

    /** Eigener Status als JSON, oder "" wenn keiner bzw. ungültig. */
    String status() {
        String s = prefs.getString("status", "");
        // The stored status is checked again on every read, so an unparsable value reads as "".
        return Status.parse(s) != null ? s : "";
    }
    /** Status setzen; leerer Text oder ungültiger Status löscht ihn. */
    synchronized void setStatus(String text, long updated) {
        String raw = "";
        if (text != null && !text.trim().isEmpty()) {
            JSONObject clean = null;
            try {
                clean = Status.clean(new JSONObject().put("t", text.trim()).put("u", updated));
            } catch (JSONException ignored) { }
            if (clean != null) {
                raw = clean.toString();
            }
        }
        // commit, nicht apply: der Wert soll sofort für den Profilaufbau gelesen werden können.
        prefs.edit().putString("status", raw).putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }
    /**
     * Unlike most profile setters, this one does not move the revision.
     */
    void setLinks(String links) { prefs.edit().putString("links", links == null ? "{}" : links).commit(); }

    boolean flag(String key, boolean def) { return prefs.getBoolean(key, def); }
    void setFlag(String key, boolean on) { prefs.edit().putBoolean(key, on).apply(); }

    /** Stimmung {"u","k"?,"w"?}, bereinigt durch Mood.clean; null wenn keine. */
    JSONObject mood() {
        try {
            String s = prefs.getString("mood", "");
            return s.isEmpty() ? null : Mood.clean(new JSONObject(s));
        } catch (JSONException e) { return null; }
    }
    /** Nur der Stimmungs-Code. */
    String moodCode() {
        JSONObject m = mood();
        return m == null ? null : m.optString("k");
    }
    /**
     * Nur wenn Code und Wort beide null sind, wird die Stimmung geleert; sonst
     * wird das gesetzte Feld gespeichert.
     */
    synchronized void setMood(String code, String word, long now) {
        String raw = "";
        // Only when both arguments are null is the mood cleared. If building the JSON fails, it is
        // cleared too.
        if (code != null || word != null) {
            try {
                JSONObject m = new JSONObject().put("u", now);
                if (code != null) m.put("k", code);
                if (word != null) m.put("w", word);
                raw = m.toString();
            } catch (JSONException ignored) { }
        }
        // commit (wie setStatus) und Revision hochziehen — die Stimmung ist ein Profil-Feld.
        prefs.edit().putString("mood", raw).putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }

    /** Begegnungen an/aus. Standard: an. */
    boolean encounterOn() { return prefs.getBoolean("enc_on", true); }
    /** Benachrichtigung bei Begegnungen. Standard: an. */
    boolean encounterNotify() { return prefs.getBoolean("enc_notify", true); }

    /** Direkte Verbindung erlaubt. Standard: an. */
    boolean direct() { return prefs.getBoolean("direct", true); }

    /** "IP verbergen". Standard: aus. */
    boolean hideIp() { return prefs.getBoolean("hide_ip", false); }
    void setHideIp(boolean on) { prefs.edit().putBoolean("hide_ip", on).apply(); }

    void setDirect(boolean on) { prefs.edit().putBoolean("direct", on).apply(); }

    /** Spam blockieren. Standard: aus. */
    boolean blockSpam() { return prefs.getBoolean("block_spam", false); }
    void setBlockSpam(boolean on) { prefs.edit().putBoolean("block_spam", on).apply(); }

    /** Nur verifizierte Kontakte zulassen. Standard: aus. */
    boolean onlyVerified() { return prefs.getBoolean("only_verified", false); }

    /** Nicht nur den Schalter, auch die Revision setzen — der Wert steht im Profil. */
    synchronized void setOnlyVerified(boolean on) {
        prefs.edit().putBoolean("only_verified", on)
             .putInt("rev", (rev() + 1) & 0xFFFF).commit();
    }

    /** Anlegen/Bearbeiten. photoBytes null = Foto NICHT anrühren. */
    synchronized void save(String name, int age, String bio, List<String> tags,
                           String traits, byte[] photoBytes, boolean removePhoto) {
        File f = photoFile();
        // removePhoto takes precedence, and any photoBytes passed alongside it are ignored.
        if (removePhoto) f.delete();
        else if (photoBytes != null) {
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(photoBytes); }
            catch (IOException ignored) { tmp.delete(); }
            if (tmp.exists() && !tmp.renameTo(f)) tmp.delete();
        }
        // Resetting the cache forces bitmap() to decode the file again.
        cachedBitmap = null; bitmapLoaded = false;
        prefs.edit()
                .putString("name", name)
                .putInt("age", age)
                .putString("bio", bio)
                .putString("tags", String.join(",", tags))
                .putString("traits", traits == null ? "{}" : traits)
                .putBoolean("onboarded", true)
                .putInt("rev", (rev() + 1) & 0xFFFF)   // jede Änderung treibt die Profilversion
                .commit();
    }

    /** Eigenes Profil aus einem empfangenen Profilpaket übernehmen. */
    synchronized void applyRemote(JSONObject profile, byte[] photo) {
        SharedPreferences.Editor e = prefs.edit();
        String name = profile.optString("n", "").trim();
        if (!name.isEmpty()) e.putString("name", Profiles.clip(name, 24));
        int age = profile.optInt("a", 0);                 // 0 = leer
        // Ist ein Geburtsdatum hinterlegt, bleibt das daraus berechnete Alter maßgeblich.
        if (bday().isEmpty() && age >= 18 && age <= 120) e.putInt("age", age);
        e.putString("bio", Profiles.clip(profile.optString("b", "").trim(), 200));
        JSONArray ta = profile.optJSONArray("t");
        List<String> tags = new ArrayList<>();
        // At most 8 tags are kept. Commas are replaced because tags are stored as one comma-joined
        // string.
        if (ta != null) for (int i = 0; i < ta.length() && tags.size() < 8; i++) {
            String t = Profiles.clip(ta.optString(i, "").replace(",", " ").trim(), 24);
            if (!t.isEmpty()) tags.add(t);
        }
        e.putString("tags", String.join(",", tags));

        // "m" enthält "v" = nur Verifizierte; wird als eigener Schalter gespeichert, nicht in traits.
        JSONObject rx = Traits.clean(profile.optJSONObject("x"));
        boolean myOnly = false;
        JSONArray mx = rx.optJSONArray("m");
        if (mx != null) for (int i = 0; i < mx.length(); i++) if ("v".equals(mx.optString(i))) myOnly = true;
        // "m" is removed so that the switch is stored only as "only_verified", never inside
        // traits.
        rx.remove("m");
        e.putString("traits", rx.toString());
        // This is always overwritten, so a profile without "v" turns the switch off.
        e.putBoolean("only_verified", myOnly);

        e.putString("links", Links.clean(profile.optJSONObject("s")).toString());

        JSONArray pa = profile.optJSONArray("q");
        e.putString("prompts", pa == null ? "[]" : pa.toString());

        JSONObject st = Status.clean(profile.optJSONObject("g"));
        e.putString("status", st == null ? "" : st.toString());
        JSONObject mo = Mood.clean(profile.optJSONObject("mo"));
        e.putString("mood", mo == null ? "" : mo.toString());

        e.putBoolean("onboarded", true);
        e.putInt("rev", (rev() + 1) & 0xFFFF).commit();
        // With "p" = 1 but no photo bytes, the existing photo is kept. With any other "p", the
        // photo is deleted. This runs after the prefs commit.
        if (profile.optInt("p", 0) == 1) { if (photo != null) setOwnPhoto(photo); }
        else setOwnPhoto(null);   // Paket ohne Foto: eigenes Foto entfernen
    }

    /** Eigenes Foto ersetzen — oder entfernen mit null. Nicht dekodierbare Daten werden ignoriert. */
    synchronized void setOwnPhoto(byte[] b) {
        File f = photoFile();
        // Data that is null-free but shorter than 4 bytes or not decodable leaves the file
        // unchanged, although the cache is still reset.
        if (b != null && b.length >= 4 && BitmapFactory.decodeByteArray(b, 0, b.length) != null) {
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); } catch (IOException ig) {}
        } else if (b == null) f.delete();
        cachedBitmap = null; bitmapLoaded = false;
    }

    private File photoFile() { return new File(appContext.getFilesDir(), "me.jpg"); }

    byte[] photo() {
        File f = photoFile();
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) { return null; }
    }

    synchronized Bitmap bitmap() {
        if (!bitmapLoaded) {
            // The flag is set before decoding, so a missing or undecodable photo is cached as null
            // and not retried until the photo is set again.
            bitmapLoaded = true;
            byte[] b = photo();
            cachedBitmap = b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return cachedBitmap;
    }

    /** Eigenes Profil als UTF-8-JSON, Format-Version "v":1. */
    byte[] profileBytes() {
        try {
            JSONObject o = new JSONObject();
            o.put("v", 1);
            o.put("n", name());
            // "a" is always present. A value of 0 means no exact age is shown.
            o.put("a", shownAge());           // exakt, nur im passenden Modus — sonst 0
            if (shownDecade() > 0) o.put("ad", shownDecade());
            o.put("b", bio());
            o.put("t", new JSONArray(tagList()));
            // Eigenschaften + Schalter "nur Verifizierte" als "m":["v"]
            JSONObject tr = Traits.clean(Traits.parse(traits()));
            // Any "m" in the stored traits is replaced by the current switch, so only the switch
            // decides what is published.
            if (onlyVerified()) tr.put("m", new JSONArray().put("v"));
            else tr.remove("m");
            if (tr.length() > 0) o.put("x", tr);
            JSONObject li = Links.clean(Links.parse(links()));
            if (li.length() > 0) o.put("s", li);
            JSONObject pa = Status.parse(status());
            if (pa != null) o.put("g", pa);
            JSONObject mo = mood();
            if (mo != null) o.put("mo", mo);
            o.put("c", created());
            // The default is on, so "mr" is sent unless the flag was explicitly cleared.
            if (flag("relay_carry", true)) o.put("mr", 1);
            // Geburtstag nur am Tag selbst und nur, wenn das Zeigen erlaubt ist
            if (bdayShow() && Extras.birthdayToday(bday())) o.put("bd", Extras.today());
            try {
                JSONArray pq = new JSONArray(prompts());
                if (pq.length() > 0) o.put("q", pq);
            } catch (JSONException ignored) { }
            JSONObject active = travelActive();
            if (active != null) o.put("tr", new JSONObject()
                    .put("c", active.optString("c")).put("f", active.optInt("f")).put("t", active.optInt("t")));
            // Zeitzone nur als gültige Kennung
            String zone = TimeZone.getDefault().getID();
            if (Extras.validZone(zone)) o.put("z", zone);
            o.put("pd", 1);
            o.put("k", b64(pub));
            o.put("r", rev());   // Profilversion
            // This reflects the file on disk, which applyRemote reads back as "p" to decide
            // whether to keep or delete the photo.
            o.put("p", photoFile().exists() ? 1 : 0);   // ob ein eigenes Foto vorhanden ist
            return o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * NO_WRAP keeps the output on one line, so it can sit inside prefs values and JSON strings.
     */
    static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
    static byte[] unb64(String s) { return Base64.decode(s, Base64.NO_WRAP); }

}
