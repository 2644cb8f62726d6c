/*
 * Collects the product's name, scheme, contact and web addresses, identifiers and API base
 * addresses as constants, with small helpers that build the list of API bases, prefix seeds and
 * rewrite outdated names and addresses in text.
 */
package de.brivoto.nahbar;

/**
 * Name, addresses and identifiers of the product in one place.
 */
final class Brand {
    static final String NAME = "Strangr";
    static final String PKG = "de.brivoto.strangr";
    static final String SCHEME = "strangr";
    static final String MAIL = "hallo@app.example";
    static final String WEB = "https://app.example";
    static final String HOST = "app.example";
    static final String APK = "strangr.apk";
    static final String AWARE = "nearby-share";
    static final int CODE_VC = 86;
    static final String ADV16 = "5347";
    static final String SVC6 = "5347ab";

    /**
     * The system property nahbar.api overrides the API base; without it the base is built from
     * HOST.
     */
    static final String API = System.getProperty("nahbar.api", "https://api." + HOST + "/v1");
    static final String API2 = "";
    /**
     * Returns API alone when API2 is empty, otherwise API followed by API2.
     */
    static String[] bases() {
        if (API2.isEmpty()) return new String[]{API};
        return new String[]{API, API2};
    }
    static final boolean RANGR = false;
    static final boolean QUEER = false;

    /**
     * Prefixes the seed with one letter picked by the RANGR flag, so the two settings give
     * different strings for the same seed.
     */
    static String salt(String seed) { return (RANGR ? "r" : "s") + seed; }

    /** Ersetzt alte Namen, Adressen und Links in einem Text durch die aktuellen. */
    static String fix(String s) {
        // The indexOf check returns null, or text with no old marker, unchanged and skips the
        // three replace passes.
        if (s == null || (s.indexOf("angr") < 0 && s.indexOf("old.example") < 0)) return s;
        return s.replace("old.example", HOST).replace("Rangr", NAME).replace("rangr://", SCHEME + "://");
    }

    private Brand() {}
}
