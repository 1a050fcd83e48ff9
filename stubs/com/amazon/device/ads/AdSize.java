// Stand-in for Amazon Mobile Ads' AdSize (com.amazon.device.ads): the size of a banner.
package com.amazon.device.ads;

public class AdSize {
    // The size fits the width of the layout the banner is placed in.
    public static final AdSize SIZE_AUTO = new AdSize();

    private AdSize() {
    }
}
