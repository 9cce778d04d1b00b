/*
 * Two tab directions, PREVIOUS and NEXT, with their entries built once for getEntries.
 */
package com.zb.live.sdk;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum LiveTabDirection {
    PREVIOUS,
    NEXT;
    
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
