/*
 * Turns PCM audio into a compact fingerprint: at every whole 100 ms mark a Hann-windowed
 * 4096-sample frame is transformed with an FFT and its energy summed into 17 log-spaced bands.
 * Each frame, compared with the one before, yields a 16-bit pattern, and frames below the median
 * energy stay 0. b64 packs these patterns into Base64. wlanHashes separately produces salted
 * SHA-256 hashes of the connected Wi-Fi BSSID.
 */
package de.brivoto.nahbar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Grober Audio-Fingerabdruck: alle 100 ms ein Frame von 4096 Samples,
 * 17 log-verteilte Bänder von 300 Hz bis 3 kHz, daraus je Frame ein
 * 16-Bit-Muster.
 */
final class Fp {
    private Fp() {}

    /**
     * Result of compute: v[i] belongs to the 100 ms mark k0 + i, measured in units of 100 ms.
     */
    static final class R {
        long k0;   // 100-ms-Grenze, zu der v[0] gehört
        int[] v;   // 16-Bit-Muster je 100-ms-Schritt, 0 = übersprungen
    }

    // 17 Bänder, log-verteilt (300 Hz–3 kHz)
    private static final double[] EDGES = new double[18];
    static {
        // Edges grow by a factor of 10^(1/17) per step, from 300 Hz at i = 0 to 3000 Hz at i = 17.
        for (int i = 0; i < EDGES.length; i++)
            EDGES[i] = 300 * Math.pow(10.0, i / 17.0);
    }

    private static final int FRAME_SIZE = 4096;
    private static final float[] HANN_WINDOW = new float[FRAME_SIZE];

    static {
        for (int idx = 0; idx < FRAME_SIZE; ++idx) {
            // Symmetric Hann window that falls to zero at both ends, damping frame edges before
            // the FFT.
            HANN_WINDOW[idx] = (float)(0.5 - 0.5 * Math.cos(2 * Math.PI * idx / (FRAME_SIZE - 1)));
        }
    }

    /** In-place Cooley-Tukey FFT auf Double-Arrays. */
    private static void fft(double[] real, double[] imag) {
        // Length must be a power of two (4096 here) for the bit-reversal and the halving butterfly
        // stages to line up.
        int len = real.length;
        // Bit-Reversal-Permutation
        for (int i = 1, j = 0; i < len; ++i) {
            // Advances j as the bit-reversed counterpart of i by adding one from the top bit
            // downward.
            int bit = len >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double temp;
                temp = real[i]; real[i] = real[j]; real[j] = temp;
                temp = imag[i]; imag[i] = imag[j]; imag[j] = temp;
            }
        }
        // Butterflies
        for (int stage = 2; stage <= len; stage <<= 1) {
            // Twiddle step for this stage: a rotation by −2π/stage applied once per k.
            double angle = -2.0 * Math.PI / stage;
            double wimag = Math.sin(angle);
            double wreal = Math.cos(angle);
            for (int block = 0; block < len; block += stage) {
                double currentWreal = 1.0;
                double currentWimag = 0.0;
                for (int k = 0; k < stage / 2; ++k) {
                    int idx_upper = block + k;
                    int idx_lower = idx_upper + stage / 2;

                    double temp_real = real[idx_lower] * currentWreal - imag[idx_lower] * currentWimag;
                    double temp_imag = real[idx_lower] * currentWimag + imag[idx_lower] * currentWreal;

                    real[idx_lower] = real[idx_upper] - temp_real;
                    imag[idx_lower] = imag[idx_upper] - temp_imag;
                    real[idx_upper] += temp_real;
                    imag[idx_upper] += temp_imag;

                    // Multiplying by the step twiddle rotates the current twiddle to the next k
                    // without calling sin or cos again.
                    double nextWreal = currentWreal * wreal - currentWimag * wimag;
                    currentWimag = currentWreal * wimag + currentWimag * wreal;
                    currentWreal = nextWreal;
                }
            }
        }
    }

    static R compute(float[] pcm, int samples, int sampleRate, double recordingStartMs) {
        // Bin-Grenzen aus den Band-Kanten
        int[] bins = new int[EDGES.length];
        for (int i = 0; i < EDGES.length; i++)
            bins[i] = (int) Math.round(EDGES[i] * FRAME_SIZE / sampleRate);
        int frameMs = 100; // 10 Messzeitpunkte/s

        // Erste ganze 100-ms-Grenze ab Aufnahmestart
        long first = (long) Math.ceil(recordingStartMs / (double) frameMs);
        List<double[]> bands = new ArrayList<>();
        List<Double> energies = new ArrayList<>();

        double[] real = new double[FRAME_SIZE];
        double[] imag = new double[FRAME_SIZE];

        for (long boundary = first; ; boundary++) {
            // Sample offset of the mark: (1300 − 1234.5) ms × 16000 / 1000 = 1048.
            int frameStart = (int) Math.round((boundary * frameMs - recordingStartMs) * sampleRate / 1000.0);
            // Stops at the first frame that would run past the available samples.
            if (frameStart < 0 || frameStart + FRAME_SIZE > samples) break;

            double frameTotal = 0.0;
            for (int frameIndex = 0; frameIndex < FRAME_SIZE; ++frameIndex) {
                float windowedSample = pcm[frameStart + frameIndex] * HANN_WINDOW[frameIndex];
                real[frameIndex] = windowedSample;
                // The FFT works in place, so the imaginary part must be zeroed for every frame.
                imag[frameIndex] = 0.0;
            }

            fft(real, imag);
            double[] bandEnergy = new double[EDGES.length - 1];
            for (int band = 0; band < bandEnergy.length; band++) {
                // Bin ranges are half-open, so each bin is counted in at most one band.
                for (int binIndex = bins[band]; binIndex < bins[band + 1]; binIndex++) {
                    bandEnergy[band] += real[binIndex] * real[binIndex] + imag[binIndex] * imag[binIndex];
                }
                frameTotal += bandEnergy[band];
            }

            bands.add(bandEnergy);
            energies.add(frameTotal);
        }

        R res = new R();
        res.k0 = first + 1;  // v[0] stammt vom Frame an Grenze first+1
        // Each pattern needs a previous frame, so there is one pattern fewer than frames.
        res.v = new int[Math.max(0, bands.size() - 1)];
        if (bands.isEmpty()) return res;
        double[] sorted = new double[energies.size()];
        for (int idx = 0; idx < sorted.length; ++idx) sorted[idx] = energies.get(idx);
        java.util.Arrays.sort(sorted);
        // Median energy; with an even count this takes the upper middle value, e.g. index 2 of 4.
        double floorEnergy = sorted[sorted.length / 2];

        // 16 Bits je Frame: je Nachbarband-Paar, ob der Abstand gegenüber dem
        // vorigen Frame gewachsen ist. Frames unter der Median-Energie bleiben 0.
        for (int boundary = 1; boundary < bands.size(); ++boundary) {
            if (energies.get(boundary) < floorEnergy || energies.get(boundary) <= 0.0) continue;
            double[] cur = bands.get(boundary);
            double[] prev = bands.get(boundary - 1);
            int pattern = 0;
            for (int band = 0; band < 16; band++) {
                // One bit per adjacent band pair: set when the gap from band b to b + 1 grew
                // compared with the previous frame; 16 pairs fill 16 bits.
                int bit = (cur[band] - cur[band + 1]) - (prev[band] - prev[band + 1]) > 0 ? 1 : 0;
                pattern = (pattern << 1) | bit;
            }
            // A real all-zero pattern is stored as 1 so that 0 means only a skipped frame.
            res.v[boundary - 1] = pattern == 0 ? 1 : pattern; // 0 bleibt für übersprungene Frames
        }
        return res;
    }

    static String b64(int[] bits) {
        // Each pattern becomes two big-endian bytes, e.g. 0x1234 gives 0x12, 0x34; bits above 16
        // are dropped.
        byte[] data = new byte[bits.length * 2];
        for (int index = 0; index < bits.length; index++) {
            data[index * 2] = (byte) (bits[index] >> 8);
            data[index * 2 + 1] = (byte) bits[index];
        }
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /** Gesalzene SHA-256-Hashes der BSSID des verbundenen WLANs, leer ohne gültige BSSID. */
    static java.util.List<String> wlanHashes(Context c) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                    c.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            android.net.wifi.WifiInfo i = wm == null ? null : wm.getConnectionInfo();
            String b = i == null ? null : i.getBSSID();
            // Missing, colon-less or the two listed addresses give an empty list.
            if (b == null || !b.contains(":") || b.equals("02:00:00:00:00:00")
                    || b.equals("00:00:00:00:00:00")) return out;
            // Zwei Schreibweisen hashen: mit und ohne führende Nullen je Oktett.
            String low = b.toLowerCase(java.util.Locale.ROOT), nul = "";
            for (String part : low.split(":")) {
                if (nul.length() > 0) nul += ':';
                nul += Integer.toHexString(Integer.parseInt(part, 16));
            }
            // The set removes the second form when it equals the first and keeps the lowercase
            // form first.
            java.util.LinkedHashSet<String> forms = new java.util.LinkedHashSet<>();
            forms.add(low);
            forms.add(nul);
            for (String f : forms) {
                // A fixed prefix is added before hashing so the hash differs from a plain hash of
                // the address.
                String h = Crypto.hex(Crypto.sha256(
                        ("rangr-wlan|" + f).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                if (!out.contains(h)) out.add(h);
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
