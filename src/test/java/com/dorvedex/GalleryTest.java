/*
 * Drives the Activity against the local DocumentServer. Reopening a cached document must send no
 * new request, and selecting a far page must request just its run of pages. A separate check
 * covers DocumentViewEx's request buffer, which must hand out only one of several queued requests.
 */
package com.dorvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Rule
	public ViewerHost host = new ViewerHost();

	@Test
	public void reopensCachedDocument() throws Exception {
		host.makeDocument("report", 3);
		host.open("report");
		assertTrue(host.idleUntilEnd());
		// Destroying the first Activity leaves its cache folder on disk, so the second open can
		// read the pages from there.
		host.controller.pause().stop().destroy();

		DocRelativeLayout layout = host.open("report");
		host.idleForSelection();
		// The server prints one line per request into host.requests(), so a single line means the
		// reopen sent nothing.
		assertEquals(1, host.requests().split("\n").length);
		assertEquals(3, layout.mGallery.getAdapter().getCount());
		// Gallery items are page file paths, and the third page's file exists in the cache.
		assertTrue(new File((String)layout.mGallery.getAdapter().getItem(2)).isFile());
		assertEquals(ViewerHost.pageShape(1), host.shownShape(), 0.01f);
		// A width of 300 is a full page's, so the view shows the page itself, not its thumbnail.
		assertEquals(300f, host.shownWidth(), 0.5f);
	}

	@Test
	public void selectingPageRequestsItsRun() throws Exception {
		host.makeDocument("nine", 9);
		DocRelativeLayout layout = host.open("nine");
		assertTrue(host.idleUntilEnd());
		String serverId = layout.mProfile.msServerID;
		// Position 5 is page 6. The wait ends once item 8, page 9, is no longer the empty string
		// its slot holds before arrival.
		layout.mGallery.setSelection(5);
		assertTrue(host.idleUntil(() -> !"".equals(layout.mGallery.getAdapter().getItem(8)), 10000));

		// The trailing space checks that the server id from the first response ends the what
		// value, just before " userid=".
		assertTrue(host.requests(), host.requests().contains("nine,mink,android,6-9," + serverId + " "));
		assertEquals(ViewerHost.pageShape(6), host.shownShape(), 0.01f);
		assertTrue(new File((String)layout.mGallery.getAdapter().getItem(5)).isFile());
	}

	@Test
	public void requestBufferSkipsQueuedStartAndKeepsNewest() {
		DocumentViewEx view = new DocumentViewEx(RuntimeEnvironment.getApplication());
		// Each entry starts with its start and end page. After three adds, one read must give the
		// 6–9 entry and the next must give null.
		view.addRequestBuffer(new String[] {"1", "4", "mink", "file"});
		view.addRequestBuffer(new String[] {"6", "9", "mink", "file"});
		view.addRequestBuffer(new String[] {"4", "7", "mink", "file"});
		assertEquals("6", ((String[])view.getLastRequestBuffer())[0]);
		assertNull(view.getLastRequestBuffer());
	}
}
