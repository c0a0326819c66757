/*
 * Lets the launcher screen be started from a plain main method. It runs a single Robolectric test
 * that builds MainActivity, prints the view tree with indentation and the texts of text views, and
 * saves a PNG of the decor view.
 */
package com.zenrotro.contactstask;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotro.contactstask.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app's launcher screen in Robolectric (the Android host here): prints its view tree and
 * writes target/main-activity.png. Run with: mvn -q test-compile exec:java
 */
public class Launcher {

	public static void main(String[] args) {
		// Going through JUnit lets RobolectricTestRunner set up the Android environment that a
		// bare main would not have.
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		// Exits with 1 on failure so scripts can tell a failed run.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Start {
		@Test
		public void start() throws Exception {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs pending main-thread work, such as layout, before the tree is read and drawn.
			ShadowLooper.idleMainLooper();
			View root = activity.getWindow().getDecorView();
			print(root, "");
			// Width and height come from the laid-out decor view; a zero size would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and the target folder must already
			// exist.
			try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/main-activity.png");
		}

		private static void print(View view, String indent) {
			// Any TextView subclass, such as a Button, also prints its text.
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + text);
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
