/*
 * One cover-wait style, blank loading, with its entries object built once from values() and
 * returned by getEntries.
 */
package com.zb.live.sdk.feed;

import kotlin.enums.EnumEntries;
import common.Utils;

public enum CoverWaitStyle {
    BLANK_LOADING;

    private static final EnumEntries entries = Utils.entriesOf(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
