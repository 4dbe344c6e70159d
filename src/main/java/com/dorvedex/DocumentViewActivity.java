/*
 * Reads the document's url, server domain, type letter, cache days and requester code from the
 * launching Intent and hands them to the layout, first to OnCreate and then to Request. On destroy
 * it stops the layout and then disposes it, before the Activity itself goes.
 */
package com.dorvedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: shows one document, named by the Intent's extras under DocRelativeLayout's
 * BUNDLE_KEY_* names, in a DocRelativeLayout.
 */
public class DocumentViewActivity extends Activity {
	DocRelativeLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_view);
		mLayout = (DocRelativeLayout)findViewById(R.id.document_layout);

		Intent intent = getIntent();
		String url = intent.getStringExtra(DocRelativeLayout.BUNDLE_KEY_URL);
		String domain = intent.getStringExtra(DocRelativeLayout.BUNDLE_KEY_DOMAIN);
		String type = intent.getStringExtra(DocRelativeLayout.BUNDLE_KEY_TYPE);
		// A missing cache-day extra reads as 0, which is also the value ViewerHost sends.
		int cacheDay = intent.getIntExtra(DocRelativeLayout.BUNDLE_KEY_CACHEDAY, 0);
		String requester = intent.getStringExtra(DocRelativeLayout.BUNDLE_KEY_COMPANYCODE);

		mLayout.OnCreate(R.drawable.gallery_item_background, R.drawable.empty_page, domain, cacheDay, true);
		mLayout.Request(type.charAt(0), url, requester);
	}

	@Override
	protected void onDestroy() {
		mLayout.Stop();
		mLayout.Dispose();
		super.onDestroy();
	}
}
