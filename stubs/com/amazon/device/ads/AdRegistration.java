// Stand-in for Amazon Mobile Ads' AdRegistration (com.amazon.device.ads): registers the app key.
package com.amazon.device.ads;

public final class AdRegistration {
    private static String appKey;

    private AdRegistration() {
    }

    /**
     * The key is only kept in a field that nothing reads; the library registers it with its ad
     * service.
     */
    public static void setAppKey(String appKey) {
        AdRegistration.appKey = appKey;
    }
}
