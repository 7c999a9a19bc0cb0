/*
 * Each start that names a component is built as the new current screen and pushes the six-second
 * quiet deadline back, so polling ends only after six seconds without a new screen. That screen's
 * visible texts are then printed and its view tree is drawn into a 480×800 PNG.
 */
package com.dd.MarketAty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run by README's start command (not part of the test run): builds LogoAty with
 * the backend stand-in running, follows each activity that it starts, then prints the screen that
 * it reaches and writes it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(LogoAty.class).setup().get();
		// For example, a start seen 2 s in moves the deadline to 8 s.
		long quiet = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < quiet) {
			settle(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Starts without a component are skipped and leave the deadline as it is.
			if (next != null && next.getComponent() != null) {
				// Passing the intent on gives the new screen its extras.
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
				quiet = System.currentTimeMillis() + 6000;
			}
		}
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);
		// The view is measured and laid out at exactly the bitmap's size before drawing, so the
		// view tree fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	private static void collect(View view, StringBuilder texts) {
		// Hidden views are skipped along with all their children; texts are gathered depth first,
		// each parent before its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
