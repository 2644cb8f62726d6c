/*
 * Builds the user's own profile link, shows it in dialogs, and parses incoming links. show draws
 * the link as a QR code and can hand off to editHandle, whose dialog sends a chosen link name
 * through saveHandle to the server and reopens show on success. open reads a link from an intent
 * via idFrom. A link name is first resolved to an id on the server and fed back into open as an
 * app-scheme link, and an id leads, after checks and an optional lookup, to the profile screen.
 * Network calls run on Vault.IO, and their results return through runOnUiThread.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Der eigene Profil-Link: QR zeigen, teilen, kopieren, Link-Namen setzen; eingehende Links oeffnen. */
final class Share {
    static final String BASE = "https://profile-link.example/u/";

    private Share() {}

    /** Der Profil-Link fuer eine bestimmte id. */
    static String link(String id) { return BASE + id; }

    /**
     * Der eigene Profil-Link: der lesbare, wenn ein Link-Name gesetzt ist, sonst der mit der id.
     */
    static String myLink(Activity activity) {
        // An empty handle means no link name is set, so the id form is used; otherwise the
        // readable form carries the handle as its only path segment, which idFrom accepts on the
        // way back in.
        final String h = NetEngine.get(activity).myHandle();
        return h.isEmpty() ? link(Identity.get(activity).id) : "https://profile-link.example/" + h;
    }

    static void show(Activity activity) {
        final Identity me = Identity.get(activity);
        final String url = myLink(activity);
        // The same pixel size is used for the QR bitmap and for the view's layout params, so the
        // code is drawn at its displayed size without scaling.
        final int size = Ui.dp(activity, 240);

        final LinearLayout box = Ui.column(activity);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 12),
                Ui.dp(activity, 20), Ui.dp(activity, 4));

        final ImageView qr = new ImageView(activity);
        qr.setImageBitmap(QR.encode(url).bitmap(size));
        qr.setBackground(Ui.rounded(0xFFFFFFFF, Ui.dp(activity, 16)));
        qr.setClipToOutline(true);
        qr.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 6),
                Ui.dp(activity, 6), Ui.dp(activity, 6));
        box.addView(qr, new LinearLayout.LayoutParams(size, size));

        box.addView(Ui.text(activity, me.name(), 18, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(activity, 12), 0, 0));
        box.addView(Ui.text(activity, url.replace("https://", ""),
                13, Ui.PETROL_LIGHT, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(activity, 2), 0, 0));

        // The label depends on whether a handle exists at the moment the dialog is built.
        final TextView rename = Ui.text(activity,
                L.t(NetEngine.get(activity).myHandle().isEmpty()
                        ? "✏️  Eigenen Link-Namen wählen" : "✏️  Link-Namen ändern"),
                13, Ui.TEXT2, Ui.MEDIUM);
        rename.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6),
                Ui.dp(activity, 10), Ui.dp(activity, 2));
        box.addView(rename, Ui.lp(-2, -2));

        // The offline tip takes precedence over the invisibility warning, so at most one of the
        // two is appended.
        String hint = L.t("Mit der Handykamera scannen – Rangr öffnet dann direkt dein Profil.");
        // Hinweis, wenn das Profil ueber den Link gerade nicht erreichbar ist
        if (!me.online()) hint += L.t(
                "\n\nTipp: Ohne „Auch über das Internet“ findet man dich nur in Bluetooth-Reichweite.");
        else if (!me.visible()) hint += L.t(
                "\n\nAchtung: Du bist gerade unsichtbar – dann kann dein Profil niemand öffnen.");
        final TextView info = Ui.text(activity, hint, 13, Ui.TEXT2, Ui.REGULAR);
        info.setGravity(Gravity.CENTER);
        info.setLineSpacing(0, 1.15f);
        box.addView(info, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 10), 0, 0));

        // The dialog is built before the rename listener is attached, because that listener needs
        // the dialog reference to dismiss it before opening the editor.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(box)
                .setPositiveButton(L.t("Link teilen"), (d, w) ->
                        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, me.name() + L.t(" auf Rangr"))
                                .putExtra(Intent.EXTRA_TEXT, L.t("Schreib mir auf Rangr 👋 ") + url),
                                L.t("Profil teilen"))))
                .setNeutralButton(L.t("Kopieren"), (d, w) -> {
                    activity.getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText("Rangr-Profil", url));
                    Ui.toast(activity, L.t("Link kopiert"));
                })
                .setNegativeButton(L.t("Schließen"), null)
                .show();
        // Antippen des Link-Namens oeffnet die Bearbeitung
        rename.setOnClickListener(v -> { dialog.dismiss(); editHandle(activity); });
    }

    /**
     * A profile id is exactly 16 lowercase hex digits; idFrom lowercases its input before testing
     * it.
     */
    private static final Pattern ID = Pattern.compile("^[0-9a-f]{16}$");
    /**
     * A link name is a letter followed by 2 to 23 letters, digits, underscores or hyphens, so 3 to
     * 24 characters in total; for example "Max_1" matches, while "1Max" and "Mx" do not.
     */
    private static final Pattern HANDLE = Pattern.compile("^[A-Za-z][A-Za-z0-9_-]{2,23}$");

    /** Dialog fuer den eigenen Link-Namen; „Entfernen" setzt ihn auf ''. */
    static void editHandle(Activity activity) {
        // Link names are set through the network engine, so the editor is refused with a hint
        // while that engine is not active.
        if (!NetEngine.get(activity).active()) {
            Ui.toast(activity, L.t("Dafür „Auch über das Internet“ einschalten"));
            return;
        }
        final LinearLayout box = Ui.column(activity);
        final int p = Ui.dp(activity, 22);
        box.setPadding(p, Ui.dp(activity, 12), p, 0);
        box.addView(Ui.text(activity,
                L.t("Statt einer Zahlenkette bekommst du einen Link wie range.contact/MaxMuster. ")
                        + L.t("3–24 Zeichen: Buchstaben, Ziffern, - und _ (Anfang mit Buchstabe)."),
                13, Ui.TEXT2, Ui.REGULAR));
        final LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(activity, "profile-link.example/", 15, Ui.TEXT2, Ui.MEDIUM));
        final EditText name = Ui.field(activity, "DeinName", 24);
        name.setSingleLine();
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Prefills the current handle, which is empty when none is set.
        name.setText(NetEngine.get(activity).myHandle());
        row.addView(name, Ui.margins(Ui.lp(0, -2, 1), Ui.dp(activity, 4), 0, 0, 0));
        box.addView(row, Ui.margins(Ui.lp(-1, -2),
                0, Ui.dp(activity, 12), 0, 0));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(L.t("Dein Profil-Link"))
                .setView(box)
                .setPositiveButton(L.t("Speichern"), null)      // Listener unten, verhindert Auto-Dismiss
                .setNeutralButton(L.t("Entfernen"), null)
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
        // Removing only makes sense when a handle exists, so the neutral button is hidden
        // otherwise.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(
                NetEngine.get(activity).myHandle().isEmpty() ? View.GONE : View.VISIBLE);
        // The input is trimmed and one leading @ is dropped, so " @Max_1" is sent as "Max_1".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                saveHandle(activity, dialog, name, name.getText().toString().trim().replaceFirst("^@", "")));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> saveHandle(activity, dialog, name, ""));
    }

    private static void saveHandle(Activity activity, AlertDialog dialog, EditText field, String handle) {
        // An empty handle skips validation because it means removing the name; any other value
        // must match HANDLE before the server is asked.
        if (!handle.isEmpty() && !HANDLE.matcher(handle).matches()) {
            field.setError(L.t("3–24 Zeichen, Buchstaben/Ziffern/-/_, mit Buchstabe anfangen"));
            return;
        }
        // setHandle runs off the UI thread, and the dialog and field are touched again only inside
        // runOnUiThread. Status 200 means success, 409 means the name is taken, 400 means it was
        // rejected, and any other value is treated as a connection problem.
        Vault.IO.execute(() -> {
            final int status = NetEngine.get(activity).setHandle(handle);
            activity.runOnUiThread(() -> {
                if (status == 200) {
                    dialog.dismiss();
                    Ui.toast(activity, handle.isEmpty() ? L.t("Link-Name entfernt")
                            : L.t("Dein Link: range.contact/") + handle);
                    show(activity);     // QR mit dem neuen Link zeigen
                } else if (status == 409) {
                    field.setError(L.t("Schon vergeben – probier einen anderen"));
                } else if (status == 400) {
                    field.setError(L.t("Dieser Name ist nicht erlaubt"));
                } else {
                    Ui.toast(activity, L.t("Gerade keine Verbindung – bitte später nochmal"));
                }
            });
        });
    }

    // --- Links auswerten ------------------------------------------------------

    /**
     * Zieht eine id oder einen Link-Namen aus einem Web-Link (…/u/<x> oder …/<x>) oder aus dem App-Scheme
     * strangr://u/<x>. Alles andere: null.
     */
    static String idFrom(Uri uri) {
        if (uri == null) return null;
        // Only https links on the profile host and app-scheme links whose host is u are
        // considered.
        final boolean web = "https".equals(uri.getScheme())
                && "profile-link.example".equals(uri.getHost());
        final boolean app = "strangr".equals(uri.getScheme()) && "u".equals(uri.getHost());
        if (!web && !app) return null;
        final List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) return null;
        // Web-Links in der Form /u/<x> oder /<x>
        if (web && segments.size() > 1 && !"u".equals(segments.get(0))) return null;
        // For web links, a path with more than one segment must start with u, so /u/abc and /abc
        // pass while /x/abc yields null. App links skip that check, and in both cases only the
        // last segment is inspected.
        final String last = segments.get(segments.size() - 1);
        final String low = last.toLowerCase(Locale.ROOT);
        // The id test runs first on the lowercased segment, so "ABCDEF0123456789" comes back as
        // the id "abcdef0123456789" even though it would also fit HANDLE. Link names keep their
        // original case.
        if (ID.matcher(low).matches()) return low;          // klassische Profil-id
        return HANDLE.matcher(last).matches() ? last : null; // lesbarer Link-Name
    }

    /** Profil-Link aus einem Intent oeffnen. */
    static void open(Activity activity, Intent intent) {
        // When intent is null, idFrom returns null and the method returns, so intent is non-null
        // from the next line on.
        final String linkId = idFrom(intent == null ? null : intent.getData());
        if (linkId == null) return;
        intent.setData(null);   // nur einmal verbrauchen
        // Ids from idFrom are already lowercase, so any value that fails ID here is a link name.
        if (!ID.matcher(linkId).matches()) {
            // lesbarer Name: beim Server nach der id fragen
            Ui.toast(activity, L.t("Profil wird gesucht …"));
            Vault.IO.execute(() -> {
                // resolveHandle yields an id or null. A found id is wrapped in an app-scheme link
                // and passed through open again, which then takes the id path below with all its
                // checks.
                final String found = NetEngine.get(activity).resolveHandle(linkId);
                activity.runOnUiThread(() -> {
                    if (found == null) {
                        Ui.toast(activity, L.t("Kein Profil mit dem Namen „") + linkId + L.t("“ gefunden"));
                    } else {
                        open(activity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse("strangr://u/" + found)));
                    }
                });
            });
            return;
        }
        final Identity me = Identity.get(activity);
        // A profile is opened only after onboarding. The user's own id gets a hint instead, and
        // blocked peers are never opened.
        if (!me.onboarded()) {
            Ui.toast(activity, L.t("Leg zuerst dein Profil an – dann öffne den Link nochmal"));
            return;
        }
        if (linkId.equals(me.id)) {
            Ui.toast(activity, L.t("Das ist dein eigenes Profil 🙂"));
            return;
        }
        final Peer known = Store.get(activity).peer(linkId);
        if (known != null && known.blocked) {
            Ui.toast(activity, L.t("Du hast dieses Profil blockiert"));
            return;
        }
        // A peer that is unknown or has no profile data is looked up over the network first; a
        // known peer with a profile opens directly.
        if (known == null || !known.hasProfile()) {
            // Profil noch nicht bekannt: ueber das Netz nachschlagen
            Ui.toast(activity, L.t("Profil wird geladen …"));
            Vault.IO.execute(() -> {
                final int result = NetEngine.get(activity).lookup(linkId);
                activity.runOnUiThread(() -> {
                    // A result of 1 means the profile was found, 0 means it is hidden or gone, and
                    // any other value is reported as the internet option being off.
                    if (result == 1) {
                        profile(activity, linkId);
                    } else if (result == 0) {
                        Ui.toast(activity, L.t(
                                "Dieses Profil ist gerade nicht sichtbar oder gibt es nicht mehr"));
                    } else {
                        Ui.toast(activity, L.t(
                                "Zum Öffnen geteilter Profile „Auch über das Internet“ einschalten – oder ihr trefft euch in Bluetooth-Reichweite"));
                    }
                });
            });
            return;
        }
        profile(activity, linkId);
    }

    private static void profile(Activity activity, String id) {
        // The profile screen receives the id as the "id" extra.
        activity.startActivity(new Intent(activity, ProfileActivity.class).putExtra("id", id));
    }
}
