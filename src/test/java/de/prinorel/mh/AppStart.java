package de.prinorel.mh;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric from the manifest's launcher intent, prints the texts on
 * the screen and writes it to target/mobilehistory.png. Run with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.reset();
		Activity activity = AppHost.start(AppHost.launcherIntent());
		View screen = activity.getWindow().getDecorView();
		System.out.println(AppHost.texts(screen));
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/mobilehistory.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/mobilehistory.png");
	}
}
