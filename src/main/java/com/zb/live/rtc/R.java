package com.zb.live.rtc;

public final class R {
    private R() {}

    public static final class drawable {
        public static int live_ticket_blur_mask;

        private drawable() {}
    }
}
