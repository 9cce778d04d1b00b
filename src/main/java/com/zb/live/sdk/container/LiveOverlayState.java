/*
 * Three overlay states: feed preview, live room or error. The entries object is built once from
 * values(), so every getEntries call returns the same instance.
 */
package com.zb.live.sdk.container;

import kotlin.enums.EnumEntries;
import common.Utils;

public enum LiveOverlayState {
    FEED_PREVIEW,
    LIVE_ROOM,
    ERROR;

    private static final EnumEntries entries = Utils.entriesOf(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
