/*
 * Enumerates nine auscultation sites and maps an integer index back to one, giving NONE for zero,
 * negative or too-large indices.
 */
package com.mimelio.dxbat;

enum AuscultationSite {
    NONE
    , ANTERIOR
    , POSTERIOR
    , RIGHT
    , LEFT
    , ANTERIOR_LIFTBREAST_RT
    , ANTERIOR_LIFTBREAST_LF
    , NECK
    , APEX;
    private static final AuscultationSite[] ALL = values();

    static int count() { return ALL.length; }

    // out-of-range indices fall back to NONE
    static AuscultationSite fromIndex(int i) {
        AuscultationSite[] all = ALL;
        if (i > 0 && i < all.length) {
            return all[i];
        }
        return ALL[0];
    }
}
