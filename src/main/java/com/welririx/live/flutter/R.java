package com.welririx.live.flutter;

public final class R {
    private R() {}

    public static final class raw {
        public static int keep = 0x7f0d0000;

        private raw() {}
    }
}
