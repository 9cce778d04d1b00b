// Stand-in for the VAP player library (not served here): how the video fits its view.
package com.tencent.qgame.animplayer.util;

public enum ScaleType {
    FIT_CENTER,
    CENTER_CROP
}
