package de.brivoto.nahbar;

/** Build-Schalter für die Store-Variante. */
final class Flavor {
    private Flavor() {}

    /**
     * A compile-time constant; switching variants means editing this value.
     */
    static final boolean STORE = false;
}
