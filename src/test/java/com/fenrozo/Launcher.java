/*
 * Starts the launcher activity, creates and binds LocalService when the splash asks for a service,
 * and advances the paused main looper so that the splash's delayed hand-over runs. It then builds
 * the activity named by the splash's next intent, prints every visible non-empty text, and draws
 * the window's decor view into a PNG.
 */
package com.fenrozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrozo.activity.AppstartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: plays the host's part only. Starts the launcher activity, the service it
 * asks for and the screen the splash hands over to, then prints the visible texts and writes a
 * screenshot to target/start-screen.png. Run with -Dtest=Launcher (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(AppstartActivity.class).setup().get();
		// LocalService is created and bound only when the splash actually asked for a service.
		if (shadowOf(splash).getNextStartedService() != null)
			TestHost.StartLocalService();
		// Moves the main looper's clock 1.1 s ahead, so the splash's delayed posts run before the
		// next started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// An intent without a component falls back to a plain Activity, so there is still a screen
		// to draw.
		Activity screen = Robolectric.buildActivity(next.getComponent() == null ? Activity.class
				: Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName());
		PrintTexts(root);
		// Each size is at least 1 because createBitmap rejects a zero width or height, which a
		// view that was never laid out would report.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void PrintTexts(View v) {
		// A hidden view, or one with no on-screen rectangle, is skipped together with its whole
		// subtree.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				PrintTexts(((ViewGroup) v).getChildAt(i));
	}
}
