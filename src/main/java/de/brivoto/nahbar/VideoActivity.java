/*
 * Plays one video from the vault full-screen with a header bar and a control bar laid over a black
 * background. onCreate builds the views and loads the file named by EXTRA_FILE through Vault.load
 * on Vault.IO while the surface is created in parallel. startPlayer needs both the loaded bytes
 * and a live SurfaceHolder and is called from the load callback and from surfaceCreated, so
 * whichever arrives last starts playback. Once asynchronous preparation finishes, the progress
 * runnable polls the position every 250 ms until release stops it; release also frees the player
 * and the byte source, on delete and in onDestroy.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Video abspielen – mit Steuerleiste. Das Video wird aus dem Tresor
 * entschlüsselt in den Speicher geladen und von dort abgespielt.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Intent extra carrying the vault file name; without it the activity finishes at once.
     */
    static final String EXTRA_FILE = "file";

    /**
     * Main-thread handler that runs the progress loop, so the seek bar and time label are updated
     * on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private String file;
    /**
     * Wraps the loaded video bytes and serves as the player's data source; closed in release.
     */
    private Videos.Bytes source;
    private MediaPlayer mp;
    private SurfaceHolder holder;
    /**
     * Set only in onPrepared; toggle, seeking, onPause and the progress loop all check it because
     * the player may not be queried or controlled before preparation.
     */
    private boolean prepared;
    private SurfaceView surface;
    private TextView playBtn, time;
    private SeekBar seek;
    private LinearLayout controls;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Bildschirm an lassen, Screenshots verbieten
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SECURE);
        file = getIntent().getStringExtra(EXTRA_FILE);
        // No file name means nothing to play, and the method returns before any view or loading is
        // set up.
        if (file == null) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // --- Video-Fläche, exakt in der Bildmitte ---
        surface = new SurfaceView(this);
        surface.setSecure(true);         // Display-Capture blockieren
        // The surface starts out filling the whole screen; fitSurface later shrinks it to the
        // video's aspect ratio while Gravity.CENTER keeps it centred.
        root.addView(surface, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        surface.getHolder().addCallback(this);

        // --- Ladeanzeige, bis der Tresor geöffnet ist ---
        ProgressBar spin = new ProgressBar(this);
        spin.setId(View.generateViewId());
        root.addView(spin, new FrameLayout.LayoutParams(
                dp(40), dp(40), Gravity.CENTER));

        // --- Kopfzeile (über dem Video, halbtransparent) ---
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(8), dp(8), dp(12), dp(8));
        top.setBackgroundColor(0x66000000);
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, 0xFFFFFFFF, 0, 44);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        top.addView(Ui.text(this,
                L.t("Verschlüsselt im Tresor"), 14, 0xCCFFFFFF, Ui.MEDIUM),
                Ui.margins(Ui.lp(0, -2, 1), dp(6), 0, 0, 0));
        ImageView del = Ui.iconButton(this, R.drawable.ic_delete, 0xFFFFFFFF, 0, 44);
        del.setOnClickListener(v -> confirmDelete());
        top.addView(del);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // --- Steuerleiste unten ---
        controls = Ui.row(this);
        controls.setPadding(dp(12), dp(10), dp(16), dp(14));
        controls.setBackgroundColor(0x66000000);
        // Starts out showing the pause symbol because playback begins automatically once the
        // player is prepared.
        playBtn = Ui.text(this, "⏸", 22, 0xFFFFFFFF, Ui.REGULAR);
        playBtn.setPadding(dp(8), 0, dp(8), 0);
        playBtn.setOnClickListener(v -> toggle());
        controls.addView(playBtn);
        seek = new SeekBar(this);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Seeks only on user drags; the progress loop's own setProgress calls also land
                // here, with user set to false.
                if (user && mp != null && prepared) mp.seekTo(p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        controls.addView(seek, Ui.lp(0, -2, 1));
        time = Ui.text(this, "0:00", 13, 0xCCFFFFFF, Ui.REGULAR);
        controls.addView(time);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        surface.setOnClickListener(v -> toggle());   // Tap aufs Bild: Pause/Weiter
        setContentView(root);
        Ui.edgeToEdge(this, root);

        Vault.IO.execute(() -> {
            byte[] data = null;
            // Throwable is caught so any failure while loading, an out-of-memory error included,
            // leaves result null and ends in the toast below.
            try { data = Vault.load(this, file); } catch (Throwable ignored) {}
            final byte[] result = data;
            runOnUiThread(() -> {
                spin.setVisibility(View.GONE);
                // If the screen was closed while loading, no player is started.
                if (isFinishing() || isDestroyed()) return;
                if (result == null) {
                    Ui.toast(this, L.t("Video nicht lesbar"));
                    finish();
                    return;
                }
                source = new Videos.Bytes(result);
                startPlayer();
            });
        });
    }

    private void startPlayer() {
        // Runs only once both the bytes and the surface exist, and never twice, because mp is set
        // before preparing.
        if (source == null || holder == null || mp != null) return;
        mp = new MediaPlayer();
        try {
            mp.setDataSource(source);
            mp.setDisplay(holder);
            mp.setOnPreparedListener(p -> {
                prepared = true;
                // Seek bar range and position are both in milliseconds, so the current position
                // can be set directly.
                seek.setMax(p.getDuration());
                fitSurface(p.getVideoWidth(), p.getVideoHeight());
                p.start();
                playBtn.setText("⏸");
                // Starts the polling loop only after preparation, when duration and position are
                // valid.
                h.post(progress);
            });
            mp.setOnCompletionListener(p -> playBtn.setText("▶"));
            mp.setOnErrorListener((p, what, extra) -> {
                Ui.toast(this, L.t("Video kann nicht abgespielt werden"));
                // Returning true reports the error as handled, which keeps the completion listener
                // from being called as well.
                return true;                 // Fehler als behandelt melden
            });
            mp.prepareAsync();
        } catch (Exception e) {
            Ui.toast(this, L.t("Video kann nicht abgespielt werden"));
        }
    }

    /** Video in voller Breite UND Höhe möglichst groß, Seitenverhältnis
     *  gewahrt – Rest bleibt schwarz. */
    private void fitSurface(int vw, int vh) {
        // Unknown or zero video dimensions leave the full-screen layout unchanged.
        if (vw <= 0 || vh <= 0) return;
        View parent = (View) surface.getParent();
        int maxW = parent.getWidth(), maxH = parent.getHeight();
        // Skalierung = das, was zuerst an eine Kante stößt
        float scale = Math.min(maxW / (float) vw, maxH / (float) vh);
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) surface.getLayoutParams();
        lp.width = Math.round(vw * scale);
        lp.height = Math.round(vh * scale);
        surface.setLayoutParams(lp);
    }

    private void toggle() {
        // Taps before preparation do nothing.
        if (mp == null || !prepared) return;
        if (mp.isPlaying()) { mp.pause(); playBtn.setText("▶"); }
        else                { mp.start(); playBtn.setText("⏸"); }
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(L.t("Video löschen?"))
                .setMessage(L.t("Das Video wird endgültig aus dem Tresor gelöscht."))
                .setPositiveButton(L.t("Löschen"), (d, w) -> {
                    release();       // Player loslassen, bevor die Datei weggeht
                    Store.get(this).deleteVault(file);
                    Bus.post();
                    finish();
                })
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
    }

    @Override protected void onPause() {
        super.onPause();
        // Only pauses and updates the button; returning to the activity does not resume, the user
        // taps to continue.
        if (mp != null && prepared && mp.isPlaying()) {
            mp.pause();
            playBtn.setText("▶");
        }
    }

    // --- SurfaceHolder.Callback ---

    @Override public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        // A newly created surface is attached to an existing player; if there is none yet, this
        // may be the last missing piece for startPlayer.
        if (mp != null) mp.setDisplay(holder); else startPlayer();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format,
                                         int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        // Detaching the destroyed surface keeps the player from drawing into it; surfaceCreated
        // attaches the next one.
        if (mp != null) mp.setDisplay(null);
    }

    // --- Leiste aktuell halten ---

    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (mp != null && prepared) {
                int pos = mp.getCurrentPosition();
                seek.setProgress(pos);
                time.setText(Videos.formatDuration(pos) + " / "
                        + Videos.formatDuration(mp.getDuration()));
            }
            // Reposts itself on every run, even before preparation, so the loop only ends when
            // release removes it.
            h.postDelayed(this, 250);
        }
    };

    private void release() {
        h.removeCallbacks(progress);
        // Nulling the fields makes a second release, as after delete followed by onDestroy, do
        // nothing.
        if (mp != null) { mp.release(); mp = null; }
        if (source != null) { source.close(); source = null; }
    }

    @Override protected void onDestroy() {
        release();
        super.onDestroy();
    }
}
