/*
 * Checks DocumentProfile against a temporary folder. A written profile must read back with its
 * server id, page count, page flags and page scale. getNextMaxPage must give runs of pages that
 * are still to download.
 */
package com.dorvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentProfileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DocumentProfile open(String url) {
		// Every call builds a fresh profile on the same root folder, so the second open of
		// "report" can only pass by reading what Write left on disk.
		DocumentProfile profile = new DocumentProfile(tmp.getRoot().getPath(), "http://127.0.0.1/MinkTotal", null);
		profile.Initialize(url, 'D');
		return profile;
	}

	@Test
	public void writeThenReadKeepsPagesAndServerId() {
		Locale locale = Locale.getDefault();
		// A German default locale formats decimals with a comma, so the 1.5 scale must survive
		// Write and the read under that locale; the old locale is put back in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			DocumentProfile profile = open("report");
			profile.setTotalPage(3);
			profile.setServerID("session-1");
			profile.setPageDownloaded(1, true);
			profile.setPageScale(1, 1.5f);
			profile.Write();

			DocumentProfile read = open("report");
			assertEquals("session-1", read.msServerID);
			assertEquals(3, read.getTotalPage());
			// The flag was set through index 1 and reads back as page 2 received, so the test pins
			// that the setter and isReceivedPage count from different bases.
			assertFalse(read.isReceivedPage(1));
			assertTrue(read.isReceivedPage(2));
			assertEquals(1.5f, read.mlstProfile.get(1).mfScale, 0f);
			read.setTotalPage(5);
			assertEquals(5, read.getTotalPage());
			assertEquals(0, open("other").getTotalPage());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void nextMaxPageGivesRunsOfUndownloadedPages() {
		DocumentProfile profile = open("report");
		// Runs are at most four pages: from 1 the run ends at 4 while no total is known, from 4 it
		// ends at 7, and from 6 at 9, the total. After the flag set through index 2, the run from
		// 1 ends at 2, and from 3 there is none (0).
		assertEquals(4, profile.getNextMaxPage(1));
		profile.setTotalPage(9);
		profile.setPageDownloaded(2, true);
		assertEquals(2, profile.getNextMaxPage(1));
		assertEquals(0, profile.getNextMaxPage(3));
		assertEquals(7, profile.getNextMaxPage(4));
		assertEquals(9, profile.getNextMaxPage(6));
	}
}
