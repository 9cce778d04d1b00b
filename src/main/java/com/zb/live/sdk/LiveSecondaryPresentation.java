/*
 * Secondary presentation modes, where AUTOMATIC is settled at use time. resolve(true) gives
 * FULL_SCREEN and resolve(false) gives EMBEDDED, while EMBEDDED and FULL_SCREEN return themselves
 * whatever the flag.
 */
package com.zb.live.sdk;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum LiveSecondaryPresentation {
    AUTOMATIC,
    EMBEDDED,
    FULL_SCREEN;
    
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }

    public final LiveSecondaryPresentation resolve(boolean interactionOnDemandStart) {
        if (this == AUTOMATIC) {
            return interactionOnDemandStart ? FULL_SCREEN : EMBEDDED;
        }
        return this;
    }
}
