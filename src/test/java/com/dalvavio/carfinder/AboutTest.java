/*
 * Drives About from the main screen's menu through to the web pages its rows open. The test
 * expects four rows: the version, this installation's id and two page links. It checks each link
 * by building BrowserActivity from the intent About starts and reading the URL its WebView loaded.
 */
package com.dalvavio.carfinder;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About, and the pages it opens. */
public class AboutTest extends AppTestBase {

	@Test
	public void menuOpensAboutWithVersionAndIdAndItsRowsOpenTheTermsAndPrivacyPages() throws Exception {
		returningUser().commit();
		PinitAndNavigateActivity main = launch();
		// Waits until the launch's own log record has reached the server before the menu is used.
		posted("Launched");
		shadowOf(main).clickMenuItem(R.id.about_app);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutList.class.getName(), about.getComponent().getClassName());

		// a new process: no id held yet
		ReflectionHelpers.setStaticField(Installation.class, "sID", null);
		// With sID cleared, the id that About shows has to be read back from the installation
		// file, and row 1 is compared with a second read of it.
		AboutList aboutList = Robolectric.buildActivity(AboutList.class, about).setup().get();
		ListView list = (ListView) aboutList.findViewById(R.id.aboutList);
		assertEquals(4, list.getAdapter().getCount());
		List<String> rows = rows(aboutList, R.id.aboutList);
		assertEquals("Version : 1.0", rows.get(0));
		assertEquals("Instance id : " + Installation.id(context()), rows.get(1));

		String[] pages = { "http://appserver.example/carfinder/tou", "http://appserver.example/carfinder/privacy" };
		for (int i = 0; i < 2; i++) {
			// Rows 2 and 3 are the links, so i + 2 maps the loop index onto them for both the
			// label and the click.
			assertEquals(i == 0 ? "Terms and conditions" : "Privacy", rows.get(i + 2));
			shadowOf(list).performItemClick(i + 2);
			Intent page = shadowOf(aboutList).getNextStartedActivity();
			BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
			WebView webView = (WebView) browser.findViewById(R.id.browserId);
			assertEquals(pages[i], shadowOf(webView).getLastLoadedUrl());
		}
	}
}
