// Stand-in for Amazon Mobile Ads' AdError (com.amazon.device.ads): why an ad failed to load.
package com.amazon.device.ads;

public class AdError {
    AdError() {
    }
}
