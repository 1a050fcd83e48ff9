/*
 * Holds one WebServiceStandIn in a static field shared by all tests, and every method that touches
 * it is synchronized. serveWebService always stops the running instance before opening the port
 * again. waitFor pumps the Robolectric main looper while polling a condition, and screenshot draws
 * the decor view into a bitmap.
 */
package com.valtetor.sudoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valtetor.standin.WebServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: the web-service stand-in on this machine, waiting for the
 * app's background work, and a picture of the screen.
 */
public final class TestSupport {
	private static WebServiceStandIn webService;

	private TestSupport() {
	}

	/** Starts the web-service stand-in on the port that the URL resources name, once. */
	public static synchronized void startWebService() throws IOException {
		if (webService == null) {
			serveWebService(null, null);
		}
	}

	/** Puts on that port, in place of the running one, a stand-in with these answers (null: the defaults). */
	public static synchronized void serveWebService(Integer newestVersion, String newPackage) throws IOException {
		// Stopping first frees DEFAULT_PORT for the new server.
		stopWebService();
		webService = WebServiceStandIn.start(WebServiceStandIn.DEFAULT_PORT, newestVersion, newPackage);
	}

	/** A form field of the last request that the web-service stand-in answered, or null. */
	public static synchronized String lastRequestField(String name) {
		// Returns null when none runs or when no request has been answered yet.
		return webService == null || webService.getLastRequest() == null ? null : webService.getLastRequest().get(name);
	}

	public static synchronized void stopWebService() {
		if (webService != null) {
			webService.stop();
			webService = null;
		}
	}

	/** Runs the main looper (where AsyncTasks and timers post their results) until done holds. */
	public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// idle runs every task already due on the main looper; results posted from other
			// threads are picked up on later passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				// The pause gives background threads time to work before the next pass.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last check, so a condition met during the final pause still counts.
		return done.getAsBoolean();
	}

	/** Writes what the activity's window shows as a PNG. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// createBitmap refuses a zero width or height, which a view that has not been laid out yet
		// has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory is relative to the working directory and is not created here;
		// FileOutputStream throws if it is missing.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
