// Stand-in for the Agora RTC SDK (its engine is native code that needs Agora's cloud): the constants the app uses.
package io.agora.rtc2;

public class Constants {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
}
