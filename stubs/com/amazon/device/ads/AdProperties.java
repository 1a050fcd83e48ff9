// Stand-in for Amazon Mobile Ads' AdProperties (com.amazon.device.ads): what a loaded ad is.
package com.amazon.device.ads;

public class AdProperties {
    AdProperties() {
    }
}
