/*
 * Launches MainActivity under Robolectric, draws its window into a PNG file and prints the
 * window's visible texts, one per line. It inherits the test runner, the paused looper and the
 * per-test cleanup from AppTest.
 */
package psv.apps.expmanager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import psv.apps.expmanager.activities.main.MainActivity;

/**
 * Starts the app as Android does (the manifest's ExpManApp, then MainActivity), draws the window
 * to target/start.png and prints the texts on the screen. Run: mvn -q test -Dtest=Launcher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The paused looper leaves posted work waiting; running it lets the first screen finish
		// before it is drawn.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must exist there. The
		// quality value 100 has no effect on PNG, which is lossless.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen (target/start.png):");
		print(root);
	}

	/**
	 * Walks the tree depth first in child order. An invisible view hides its whole subtree, and
	 * empty texts are skipped.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
