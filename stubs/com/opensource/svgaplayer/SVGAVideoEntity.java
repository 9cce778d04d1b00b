// Stand-in for the SVGA player library (not served here): a decoded animation, kept as its bytes.
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    /** How long one loop plays, in ms. */
    public static final long LOOP_MS = 1000L;

    final byte[] data;

    SVGAVideoEntity(byte[] data) {
        this.data = data;
    }
}
