/*
 * Plays touch sequences into the page view of a three-page document that is fully downloaded and
 * shown on page 1 before each test. A 250 px swipe must turn the page either way, and double taps
 * must zoom to 1.5 around the tapped point and back to fit. A two-finger spread must double the
 * zoom, and single taps must toggle the gallery. Stop and Dispose must clear old cache folders and
 * bitmaps and cancel a pending page load without a background crash.
 */
package com.dorvedex;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	@Rule
	public ViewerHost host = new ViewerHost();
	DocRelativeLayout layout;

	@Before
	public void openDocument() throws Exception {
		host.makeDocument("report", 3);
		layout = host.open("report");
		assertTrue(host.idleUntilEnd());
		// idleUntilEnd waits for the download to finish; this call then waits for page 1 to reach
		// the view.
		host.idleForSelection();
	}

	/**
	 * Moves one finger from x 160 by dx in two equal steps over 150 ms. A negative dx drags left,
	 * which is expected to show the next page.
	 */
	void drag(float dx) {
		long t = SystemClock.uptimeMillis();
		host.touch(ACTION_DOWN, t, 160, 200);
		host.touch(ACTION_MOVE, t + 50, 160 + dx / 2, 200);
		host.touch(ACTION_MOVE, t + 100, 160 + dx, 200);
		host.touch(ACTION_UP, t + 150, 160 + dx, 200);
	}

	/**
	 * A 50 ms press at one point; two of these 100 ms apart make a double tap.
	 */
	void tap(long t, float x, float y) {
		host.touch(ACTION_DOWN, t, x, y);
		host.touch(ACTION_UP, t + 50, x, y);
	}

	@Test
	public void swipeTurnsPage() throws Exception {
		drag(-250);
		assertTrue(host.idleUntil(() -> layout.mGallery.getSelectedItemPosition() == 1, 5000));
		host.idleForSelection();
		assertEquals(ViewerHost.pageShape(2), host.shownShape(), 0.01f);
		assertEquals(300f, host.shownWidth(), 0.5f);

		drag(250);
		assertTrue(host.idleUntil(() -> layout.mGallery.getSelectedItemPosition() == 0, 5000));
		host.idleForSelection();
		assertEquals(ViewerHost.pageShape(1), host.shownShape(), 0.01f);
	}

	@Test
	public void doubleTapAndPinchZoom() throws Exception {
		DocumentViewEx view = layout.mDocView;
		// Zoom at which a 300 px wide page exactly fills the view's width.
		float fit = view.getWidth() / 300f;
		long t = SystemClock.uptimeMillis();
		tap(t, 100, 150);
		tap(t + 100, 100, 150);
		tap(t + 200, 250, 300);
		tap(t + 300, 250, 300);
		// Runs queued tasks one at a time and keeps the highest zoom seen. Across twenty steps
		// after two quick double taps, the zoom must never rise above fit.
		float most = 0;
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			most = Math.max(most, view.GetZoom());
		}
		assertEquals("the second double tap's ramp replaces the first", fit, most, 0.001f);
		host.idle(700);

		// Page x under screen x 100. For example, if the scroll is 0 at zoom 1, then zoom 1.5
		// needs a scroll of 50, since (50 + 100) / 1.5 = 100, keeping the same page point under
		// the finger.
		float pageX = (view.GetScrollPosition().x + 100) / view.GetZoom();
		t = SystemClock.uptimeMillis();
		tap(t, 100, 150);
		tap(t + 100, 100, 150);
		host.idle(700);
		// A double tap from fit goes to 1.5, and the next double tap returns to fit.
		assertEquals(1.5f, view.GetZoom(), 0.001f);
		assertEquals(pageX, (view.GetScrollPosition().x + 100) / view.GetZoom(), 0.5f);

		t = SystemClock.uptimeMillis();
		tap(t, 100, 150);
		tap(t + 100, 100, 150);
		host.idle(700);
		assertEquals(fit, view.GetZoom(), 0.001f);

		t = SystemClock.uptimeMillis();
		// Pointer index 1 placed in the action's pointer-index bits marks the second finger going
		// down and up.
		int second = 1 << ACTION_POINTER_INDEX_SHIFT;
		// The fingers start at 110 and 210, 100 px apart, and end at 60 and 260, 200 px apart, so
		// the pinch must exactly double the zoom.
		host.touch(ACTION_DOWN, t, 110, 200);
		host.touch(ACTION_POINTER_DOWN | second, t + 10, 110, 200, 210, 200);
		host.touch(ACTION_MOVE, t + 20, 90, 200, 230, 200);
		host.touch(ACTION_MOVE, t + 30, 60, 200, 260, 200);
		host.touch(ACTION_POINTER_UP | second, t + 40, 60, 200, 260, 200);
		// After the second finger lifts, only the first finger's coordinates remain.
		host.touch(ACTION_UP, t + 50, 60, 200);
		assertEquals(fit * 2, view.GetZoom(), 0.001f);
	}

	@Test
	public void singleTapTogglesGallery() throws Exception {
		tap(SystemClock.uptimeMillis(), 100, 300);
		host.idle(400);
		assertEquals(View.INVISIBLE, layout.mGallery.getVisibility());
		tap(SystemClock.uptimeMillis(), 100, 300);
		host.idle(400);
		assertEquals(View.VISIBLE, layout.mGallery.getVisibility());

		// Runs OnCreate again on the live layout, with port 1 as domain and false as the last
		// argument; a single tap must still hide the gallery.
		layout.OnCreate(R.drawable.gallery_item_background, R.drawable.empty_page, "http://127.0.0.1:1", 0, false);
		tap(SystemClock.uptimeMillis(), 100, 300);
		host.idle(400);
		assertEquals(View.INVISIBLE, layout.mGallery.getVisibility());
	}

	@Test
	public void stopDeletesOldCacheAndDisposeFreesBitmaps() throws Exception {
		// Cache folders 6 and 4 days old next to the open document's own folder. Stop must drop
		// the gallery's adapter, delete only the 6-day folder, and keep the other two.
		File old = cacheFolder("11", 6);
		File fresh = cacheFolder("22", 4);
		layout.Stop();
		assertNull(layout.mGallery.getAdapter());
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertTrue(host.cacheFolder("report").exists());

		DocumentViewEx view = layout.mDocView;
		layout.Dispose();
		// Dispose must null both the shown bitmap and the next one; they are read through
		// reflection.
		assertNull(ReflectionHelpers.getField(view, "mBitmap"));
		assertNull(ReflectionHelpers.getField(view, "mNextBitmap"));
	}

	@Test
	public void disposeCancelsPendingPageLoad() throws Exception {
		// An exception on a background load thread would not fail the test by itself, so the
		// default handler records it for the assertion.
		AtomicReference<Throwable> uncaught = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
		try {
			layout.mGallery.setSelection(1);
			// Selecting page 2 and idling 100 ms starts its load. Dispose must then end that load
			// so that nothing throws during the following second.
			host.idle(100);
			layout.Dispose();
			Thread.sleep(1000);
			assertNull(uncaught.get());
		} finally {
			// Restores the handler so later tests run with the usual one.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * Makes a cache folder with one page file under the profile's root, dated daysOld days back at
	 * 86,400,000 ms a day.
	 */
	File cacheFolder(String name, int daysOld) throws Exception {
		File folder = new File(layout.mProfile.getRootDir(), name);
		folder.mkdirs();
		new File(folder, "01").createNewFile();
		// The L keeps the product a long; as an int it would overflow past 24 days.
		folder.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
		return folder;
	}
}
