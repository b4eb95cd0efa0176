package de.prinorel.mh;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.prinorel.cdf.server.StandInContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The start: runs the app in Robolectric from the manifest's launcher intent, prints the texts on
 * the screen and writes it to target/mobilehistory.png. Run with mvn -B test -Dtest=AppStart.
 * Unless a content server already listens on the port of the app's settings (8099), it starts the
 * content server stand-in there for the app's start-up checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static StandInContentServer server;

	@BeforeClass
	public static void startContentServer() throws IOException {
		try (Socket listening = new Socket(InetAddress.getLoopbackAddress(), 8099)) {
			System.out.println("Content server on port 8099");
		} catch (IOException none) {
			server = new StandInContentServer(8099, new File("stubs/contentserver"));
			System.out.println("Content server stand-in started on port 8099");
		}
	}

	@AfterClass
	public static void stopContentServer() {
		if (server != null) {
			server.stop();
		}
	}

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
