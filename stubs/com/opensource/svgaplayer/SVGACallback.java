// Stand-in for the SVGA player library: the playback callback the app registers.
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onFinished();
}
