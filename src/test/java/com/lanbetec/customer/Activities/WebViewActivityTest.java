/*
 * Checks WebViewActivity under Robolectric by reading what its WebView shadow last loaded: a URL,
 * generated HTML for an image or a stored page, or an error page, along with the title. It also
 * calls the page's WebViewClient directly, with fake installed apps, to see which links leave for
 * other apps. The last test checks back navigation through page history.
 */
package com.lanbetec.customer.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.lanbetec.customer.Helper.SharedHelper;
import com.lanbetec.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * extras alternate name and value, so an odd count would read past the array end.
     */
    private static WebViewActivity open(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static ShadowWebView webOf(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.livechatwebview));
    }

    private static String shownHtml(WebViewActivity activity) {
        return webOf(activity).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsAUrlAnImageOrStoredHtmlUnderTheGivenTitle() {
        WebViewActivity page = open("type", "web_view", "url", "https://pay.example/checkout", "page_name", "Payment");
        assertEquals("https://pay.example/checkout", webOf(page).getLastLoadedUrl());
        assertEquals("Payment", page.getTitle().toString());

        assertTrue(shownHtml(open("type", "image_view", "image_url", "https://cdn.example/a.png"))
                .contains("<img src=\"https://cdn.example/a.png\""));

        SharedHelper.putKey(RuntimeEnvironment.getApplication(), "terms", "<p>Be kind.</p>");
        // page names a settings key, and the HTML stored under terms is placed inside the body of
        // the generated page.
        assertTrue(shownHtml(open("page", "terms")).contains("<body><p>Be kind.</p></body>"));
    }

    @Test
    public void missingInputShowsAnErrorPage() {
        WebViewActivity page = open();
        assertTrue(shownHtml(page).contains("No content available to display."));
        assertEquals("Default Title", page.getTitle().toString());
        assertTrue(shownHtml(open("type", "payment_gateway")).contains("Invalid URL provided."));
        assertTrue(shownHtml(open("type", "image_view")).contains("Invalid Image URL provided."));
    }

    private static boolean follow(WebViewActivity activity, String url) {
        WebView web = activity.findViewById(R.id.livechatwebview);
        // shouldOverrideUrlLoading returns true when the activity handled the link itself, here by
        // starting another activity, and false to let the WebView load it.
        return webOf(activity).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * Registers a launchable activity whose VIEW filter, with BROWSABLE and DEFAULT categories,
     * matches the scheme, so intent resolution finds it.
     */
    private static void install(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void paymentLinksOpenThePreferredAppElseAnyAppElseTheStore() {
        // With checkActivities on, starting an activity nothing can handle throws, so each branch
        // below only works once a matching app is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewActivity page = open("type", "payment_gateway", "url", "https://pay.example/");

        install("org.example.store", "market");
        // For a payment host with only a store app present, the link becomes a market details
        // intent for that host's preferred app package.
        assertTrue(follow(page, "https://paypal.me/rider"));
        assertEquals("market://details?id=com.paypal.android.p2pmobile",
                shadowOf(page).getNextStartedActivity().getDataString());

        install("org.example.browser", "https");
        assertTrue(follow(page, "https://paypal.me/rider"));
        Intent anyApp = shadowOf(page).getNextStartedActivity();
        // Once a browser handles https, the intent names no package, so any app may take it. A
        // link on the gateway's own host returns false and stays in the WebView.
        assertEquals(null, anyApp.getPackage());
        assertEquals("https://paypal.me/rider", anyApp.getDataString());
        assertFalse(follow(page, "https://pay.example/next"));

        install("com.revolut.business", "https");
        assertTrue(follow(page, "https://revolut.me/rider"));
        // When the preferred package itself is installed, the intent is aimed straight at it.
        assertEquals("com.revolut.business", shadowOf(page).getNextStartedActivity().getPackage());
    }

    @Test
    public void backWalksThePageHistoryThenLeaves() {
        WebViewActivity page = open("type", "web_view", "url", "https://pay.example/");
        // With history, the back press goes back one page and the activity stays; without history,
        // the activity finishes.
        webOf(page).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, webOf(page).getGoBackInvocations());
        assertFalse(page.isFinishing());

        webOf(page).setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
