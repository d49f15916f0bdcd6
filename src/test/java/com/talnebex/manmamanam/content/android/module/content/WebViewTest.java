/*
 * A single test checks the settings tab's privacy row. The row opens WebViewFragment into
 * settings_container, which loads the privacy page. Its WebViewClient lets links to the app's site
 * load in place and hands every other link to an ACTION_VIEW activity, starting it only when some
 * app resolves the intent.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebViewTest extends ServerTest {

    @Test
    public void thePrivacyLinkOfSettingsLoadsItsPage() {
        logIn(newPhoneNumber());
        // Built directly instead of through a helper; the pager is then moved to page 0, the
        // settings tab, and the privacy row is awaited.
        final ContentActivity main = Robolectric.buildActivity(ContentActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idleUntil(() -> main.findViewById(R.id.txtPrivacy) != null);
        main.findViewById(R.id.txtPrivacy).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof WebViewFragment);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        WebView webView = (WebView) page.getView().findViewById(R.id.webViewCommonQuestion);
        assertEquals("http://www.content-app.example/app/privacy/index.htm", shadowOf(webView).getLastLoadedUrl());

        // Links to the app's site stay in the page; others open in an app that can show them.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False tells the WebView to load the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app-site.example/faq"));
        // With activity checking on, starting an intent that nothing resolves fails. The first
        // external link is still claimed (true), yet no activity is started.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
        assertNull(shadowOf(main).getNextStartedActivity());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.browser";
        app.activityInfo.name = "Browser";
        // The resolver is registered for exactly the VIEW intent of that URL. After that, the same
        // link starts an intent with that action and data.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")), app);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a", browser.getDataString());
    }
}
