// Stand-in for AdMob's AdSize (com.google.android.gms.ads): the size of a banner.
package com.google.android.gms.ads;

public final class AdSize {
    // Full width of the screen, height scaled to the screen.
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
