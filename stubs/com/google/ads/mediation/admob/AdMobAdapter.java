// Stand-in for com.google.ads.mediation.admob.AdMobAdapter: the class whose network extras
// (AdRequest.Builder.addNetworkExtrasBundle) go to AdMob itself.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
