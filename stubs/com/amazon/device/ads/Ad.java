// Stand-in for Amazon Mobile Ads' Ad (com.amazon.device.ads): an ad (banner or interstitial), as
// handed to the AdListener callbacks.
package com.amazon.device.ads;

public interface Ad {
}
