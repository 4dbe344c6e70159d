/*
 * Checks opening documents end to end against the local DocumentServer: the progress text and
 * cache files after a good download, the user and device ids sent with a request, and the error
 * text for a missing document and for a closed port. It also feeds DocumentRequest.Receive framed
 * bytes directly. Each frame is a type letter, a ten-character right-aligned length, then that
 * many payload bytes.
 */
package com.dorvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenDocumentTest {
	@Rule
	public ViewerHost host = new ViewerHost();

	@Before
	public void makeDocuments() throws Exception {
		host.makeDocument("report", 3);
	}

	@Test
	public void opensDocumentFromServer() throws Exception {
		DocRelativeLayout layout = host.open("report");
		assertTrue(host.idleUntilEnd());
		host.idleForSelection();

		// "완료" is the end text, and both progress views hide once it shows.
		assertEquals("완료", layout.mtxtProgress.getText().toString());
		assertEquals(View.INVISIBLE, layout.mtxtProgress.getVisibility());
		assertEquals(View.INVISIBLE, layout.mbarProgress.getVisibility());
		assertEquals(3, layout.mGallery.getAdapter().getCount());
		assertEquals(ViewerHost.pageShape(1), host.shownShape(), 0.01f);
		// The cache keeps each page under its two-digit number, together with its thumbnail PNG
		// and Profile.txt.
		List<String> files = Arrays.asList(host.cacheFolder("report").list());
		assertTrue(files.toString(), files.containsAll(Arrays.asList("01", "02", "03",
				"01_ThumNail.png", "02_ThumNail.png", "03_ThumNail.png", "Profile.txt")));
	}

	@Test
	public void sendsUserAndDevice() throws Exception {
		DocRelativeLayout layout = host.open("report");
		assertTrue(host.idleUntilEnd());
		host.makeDocument("memo", 2);
		// This overload adds a user id and a device id, which the server prints as userid= and
		// deviceid=.
		layout.Request('D', "memo", "mink", "kim", "tab-7");
		assertTrue(host.idleUntil(() -> host.requests().contains("userid=kim deviceid=tab-7"), 10000));

		// A stopped view and a 2.5 s pause must not keep the next Request from reaching the
		// server.
		layout.mDocView.Stop();
		host.idle(2500);
		host.makeDocument("plan", 2);
		layout.Request('D', "plan", "mink", "kim", "tab-7");
		assertTrue(host.idleUntil(() -> host.requests().contains("D,plan,"), 10000));
	}

	@Test
	public void showsServerErrorOrNoServer() throws Exception {
		DocRelativeLayout layout = host.open("missing");
		assertTrue(host.idleUntilEnd());
		// The server answers an unknown folder with an E frame, which shows as -4017 with this
		// text.
		assertEquals("(-4017)서버에서 문서를 읽지 못했습니다.", layout.mtxtProgress.getText().toString());

		host.controller.pause().stop().destroy();
		int closedPort;
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there.
		// The connection is therefore refused, and the progress must start with -1002.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		layout = host.open("http://127.0.0.1:" + closedPort, "report");
		assertTrue(host.idleUntilEnd());
		assertTrue(layout.mtxtProgress.getText().toString().startsWith("(-1002)"));
	}

	@Test
	public void receiveErrorPaths() throws Exception {
		DocumentProfile profile = new DocumentProfile(host.docs.getPath(), "", new Handler(Looper.getMainLooper()));
		DocumentRequest request = new DocumentRequest(profile, null);
		// A P frame whose length field reads -5 must fail with -4019.
		assertFalse(request.Receive(frames("P        -5")));
		assertEquals(-4019, request.m_nLastErrorCode);

		// "E" plus the ten characters "         7" announces 7 bytes; those bytes, "no such",
		// become m_sLastError, with code -4017.
		assertFalse(request.Receive(frames("E         7no such")));
		assertEquals(-4017, request.m_nLastErrorCode);
		assertEquals("no such", request.m_sLastError);

		request = new DocumentRequest(profile, null);
		// The stream ends four characters into the S frame's length field; Receive still returns
		// true and sets no total.
		assertTrue(request.Receive(frames("S    ")));
		assertEquals(0, profile.getTotalPage());

		// An S frame of length 1 whose payload "3" is the page total, then an empty C frame. Reads
		// hand out at most 4 bytes, so Receive must join short reads to get each 11-byte header.
		InputStream fourBytesARead = new ByteArrayInputStream("S         13C         0".getBytes(StandardCharsets.US_ASCII)) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 4));
			}
		};
		assertTrue(request.Receive(fourBytesARead));
		assertEquals(3, profile.getTotalPage());
	}

	static InputStream frames(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
	}
}
