/*
 * Applies a brightness to the player's activity window when run, by editing and writing back the
 * window's layout parameters.
 */
package app.video;

import android.view.Window;
import android.view.WindowManager;

public final class BrightnessSetter implements Runnable {
    public final float brightness; public final VideoPlayer player;
    public BrightnessSetter(VideoPlayer player, float brightness) { this.player = player; this.brightness = brightness; }
    @Override
    public void run() {
        Window w = player.activity.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.screenBrightness = brightness; // -1.0 = 跟随系统
        // Changing lp alone has no effect until it is written back here.
        w.setAttributes(lp);
    }
}
