/*
 * Runs the app against the server named by the viewer.domain property and opens the document in
 * viewer.url, then waits for the download and the first page. It prints the progress text, the
 * gallery count and the cache folder's files, and saves a drawing of the whole window to
 * target/viewer.png. Native graphics mode makes draw fill the bitmap with real pixels.
 */
package com.dorvedex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here, left out of the plain test run:
 * mvn -q test -Dtest=StartViewer -Dviewer.domain=http://127.0.0.1:PORT -Dviewer.url=DOC
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartViewer {
	@Test
	public void start() throws Exception {
		// Made without its rule, so before() never runs. No DocumentServer starts, System.out
		// stays the console, and the domain property must name a server that is already running.
		ViewerHost host = new ViewerHost();
		String url = System.getProperty("viewer.url");
		DocRelativeLayout layout = host.open(System.getProperty("viewer.domain"), url);
		// The results are ignored, so the printout shows whatever state the waits reached.
		host.idleUntilEnd();
		host.idleForSelection();

		System.out.println("progress: " + layout.mtxtProgress.getText());
		System.out.println("gallery items: " + layout.mGallery.getAdapter().getCount());
		File cache = host.cacheFolder(url);
		String[] files = cache.list();
		// list() gives null when the folder does not exist.
		System.out.println("cache " + cache + ": " + (files == null ? "none" : Arrays.toString(files)));

		View window = host.controller.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target/viewer.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window saved as target/viewer.png");
		// server is null here, so close only destroys the Activity.
		host.close();
	}
}
