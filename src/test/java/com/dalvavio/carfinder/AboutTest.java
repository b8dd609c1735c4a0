package com.dalvavio.carfinder;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About, and the pages it opens. */
public class AboutTest extends AppTestBase {

	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void menuOpensAboutWithVersionAndIdAndItsRowsOpenTheTermsAndPrivacyPages() throws Exception {
		returningUser().commit();
		PinitAndNavigateActivity main = launch();
		posted("Launched");
		shadowOf(main).clickMenuItem(R.id.about_app);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutList.class.getName(), about.getComponent().getClassName());

		// a new process: no id held yet
		ReflectionHelpers.setStaticField(Installation.class, "sID", null);
		AboutList aboutList = Robolectric.buildActivity(AboutList.class, about).setup().get();
		ListView list = (ListView) aboutList.findViewById(R.id.aboutList);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Version : 1.0", row(list, 0));
		assertEquals("Instance id : " + Installation.id(context()), row(list, 1));

		String[] pages = { "http://appserver.example/carfinder/tou", "http://appserver.example/carfinder/privacy" };
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0 ? "Terms and conditions" : "Privacy", row(list, i + 2));
			shadowOf(list).performItemClick(i + 2);
			Intent page = shadowOf(aboutList).getNextStartedActivity();
			BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
			WebView webView = (WebView) browser.findViewById(R.id.browserId);
			assertEquals(pages[i], shadowOf(webView).getLastLoadedUrl());
		}
	}
}
