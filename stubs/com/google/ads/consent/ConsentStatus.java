// Stand-in for the Consent SDK's ConsentStatus (com.google.ads.consent), in the library's order
// (callers store the ordinal).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
