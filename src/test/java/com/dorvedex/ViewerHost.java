/*
 * Sets up and drives each test. As a JUnit rule it creates a temporary documents folder, sends
 * System.out into a buffer to catch the request lines, and starts DocumentServer on a free port.
 * open builds DocumentViewActivity with the extras it reads. The idle helpers move Robolectric's
 * paused main looper in step with wall time while download threads run. touch, shownShape and
 * shownWidth prod and read the page view, and after stops the Activity and the server and restores
 * System.out.
 */
package com.dorvedex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import minksvc.DocumentServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the tests and StartViewer: the conversion-server stand-in, page images
 * made here, and the Activity on Robolectric's paused main looper.
 */
class ViewerHost extends ExternalResource {
	final TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Collects everything printed to System.out while the rule runs, mostly the server's one line
	 * per request.
	 */
	final ByteArrayOutputStream requests = new ByteArrayOutputStream();
	/**
	 * The console stream, put back by close.
	 */
	final PrintStream stdout = System.out;
	File docs;
	DocumentServer server;
	ActivityController<DocumentViewActivity> controller;
	DocRelativeLayout layout;
	/**
	 * Down time of the current gesture. Every later event reuses it, so a sequence must begin with
	 * ACTION_DOWN.
	 */
	long downTime;

	/** As a test's rule: the server stand-in on a free port, its request lines kept for requests(). */
	@Override
	protected void before() throws Exception {
		tmp.create();
		docs = tmp.getRoot();
		System.setOut(new PrintStream(requests, true, "UTF-8"));
		// Port 0 lets the system pick a free port, which open(url) reads back through getPort.
		server = new DocumentServer(0, docs);
	}

	@Override
	protected void after() {
		close();
		tmp.delete();
	}

	/** Page n is 300 px wide and 300 + 100 n tall, so each page's shape tells it apart. */
	void makeDocument(String name, int pages) throws Exception {
		File dir = new File(docs, name);
		dir.mkdirs();
		for (int n = 1; n <= pages; n++) {
			// Page 2, for example, is 300 by 500, so its shape is 500 / 300 ≈ 1.67.
			BufferedImage image = new BufferedImage(300, 300 + 100 * n, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			// The hue n / 10 gives each page its own colour.
			g.setColor(Color.getHSBColor(n / 10f, 0.6f, 0.9f));
			g.fillRect(0, 0, 300, 300 + 100 * n);
			// Names are 01.png, 02.png and so on; the server sorts file names, so the two digits
			// keep page 10 after page 9.
			ImageIO.write(image, "png", new File(dir, String.format("%02d.png", n)));
		}
	}

	/**
	 * Height over width, as shownShape measures it: page 1 gives 400 / 300 ≈ 1.33.
	 */
	static float pageShape(int n) {
		return (300 + 100 * n) / 300f;
	}

	DocRelativeLayout open(String domain, String url) {
		// Extras under the keys DocumentViewActivity reads: type "D", cache days 0 and requester
		// "mink".
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.setClassName("com.dorvedex", DocumentViewActivity.class.getName())
				.putExtra(DocRelativeLayout.BUNDLE_KEY_URL, url)
				.putExtra(DocRelativeLayout.BUNDLE_KEY_DOMAIN, domain)
				.putExtra(DocRelativeLayout.BUNDLE_KEY_TYPE, "D")
				.putExtra(DocRelativeLayout.BUNDLE_KEY_CACHEDAY, 0)
				.putExtra(DocRelativeLayout.BUNDLE_KEY_COMPANYCODE, "mink");
		// setup() runs create, start, postCreate, resume and visible, so OnCreate and Request have
		// run and the window is laid out before the layout is returned.
		controller = Robolectric.buildActivity(DocumentViewActivity.class, intent).setup();
		layout = controller.get().mLayout;
		return layout;
	}

	DocRelativeLayout open(String url) {
		return open("http://127.0.0.1:" + server.getPort(), url);
	}

	/** Runs the main looper, its clock moving with real time, until done holds or ms pass. */
	boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
		// Checks done before each pass. A pass sleeps 10 ms of real time for background threads,
		// then moves the looper's clock by the real time that passed, so a posted 800 ms delay
		// runs about 800 real ms later. The timeout is tested against the previous pass's time, so
		// it can overrun by one pass.
		long start = System.currentTimeMillis();
		for (long last = start, now; !done.getAsBoolean(); last = now) {
			if (last - start > ms) {
				return false;
			}
			Thread.sleep(10);
			now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
		}
		return true;
	}

	void idle(long ms) throws InterruptedException {
		// The condition never holds, so this runs the looper for ms and the false result is
		// dropped.
		idleUntil(() -> false, ms);
	}

	/** Waits for progress message 26, the only one to show "완료" or "(code)message". */
	boolean idleUntilEnd() throws InterruptedException {
		// Matches exactly "완료", or any text that starts with "(", as in "(-4017)…"; the wait gives
		// up after 20 s.
		return idleUntil(() -> layout.mtxtProgress.getText().toString().matches("완료|\\(.*"), 20000);
	}

	/** Lets the gallery's 800 ms selection task run and its page reach the view. */
	void idleForSelection() throws InterruptedException {
		// 1200 ms leaves 400 ms beyond the 800 ms task for the page to load and be posted back.
		idle(1200);
	}

	float shownShape() {
		// For page 1 this gives 400 / 300.
		return layout.mDocView.GetLogicalSize().cy / layout.mDocView.GetLogicalSize().cx;
	}

	/** Sends the page view one touch event: its action, its time and each finger's x and y. */
	void touch(int action, long eventTime, float... xy) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = eventTime;
		}
		// One pointer per x, y pair, with ids 0, 1 and so on in order, so the second pair is
		// pointer 1, matching the pointer index in GestureTest's actions.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			places[i] = new MotionEvent.PointerCoords();
			places[i].x = xy[2 * i];
			places[i].y = xy[2 * i + 1];
		}
		// No meta or button state, x and y precision 1, device 0, no edge flags, touchscreen
		// source and no flags.
		MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, fingers.length, fingers, places,
				0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		layout.mDocView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The shown bitmap's own width: 300 for a full page, less for its thumbnail. */
	float shownWidth() {
		// Logical width divided by zoom: a logical width of 600 at zoom 2 means a bitmap 300 wide.
		return layout.mDocView.GetLogicalSize().cx / layout.mDocView.GetZoom();
	}

	File cacheFolder(String url) {
		// The folder name is the url's CRC written in decimal.
		return new File(layout.mProfile.getRootDir(), Long.toString(layout.mProfile.getCRC(url)));
	}

	String requests() {
		return new String(requests.toByteArray(), StandardCharsets.UTF_8);
	}

	void close() {
		// Null when no document was opened.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Null for a host made without its rule, as in StartViewer; System.out was then never
		// redirected, so nothing needs restoring.
		if (server != null) {
			server.stop();
			System.setOut(stdout);
		}
	}
}
