// Stand-in for Amazon Mobile Ads' AdTargetingOptions (com.amazon.device.ads): the targeting of an
// ad load (none set here).
package com.amazon.device.ads;

public class AdTargetingOptions {
    public AdTargetingOptions() {
    }
}
