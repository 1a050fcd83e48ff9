// Stand-in for io.fabric.sdk.android.services.concurrency.NullStateHandler: called when a state
// that must be set up (such as loaded preferences) is null; it reports that as an exception.
package io.fabric.sdk.android.services.concurrency;

public final class NullStateHandler {
    private NullStateHandler() {
    }

    public static void handleNullState() {
        throw new IllegalStateException("Required state is null");
    }
}
