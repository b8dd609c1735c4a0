/*
 * Opens a single web page: the activity inflates the webview layout and loads into its browserId
 * WebView the URL that the launching intent carries as its "link" extra.
 */
package com.dalvavio.carfinder;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "link" extra.
 */
public class BrowserActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		WebView webView = (WebView) findViewById(R.id.browserId);
		webView.loadUrl(getIntent().getStringExtra("link"));
	}
}
