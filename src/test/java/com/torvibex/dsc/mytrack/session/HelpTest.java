/*
 * Opens the help screen, finds the URL its WebView loaded, and reads the lang attribute of that
 * asset page to tell which language was chosen. The first case reaches help through Main's drawer.
 * The second starts help directly under different stored languages and device locales.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.HelpActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytruck.R;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the help page, in the driver's language. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest extends SessionTestBase {

    @Test
    public void theDrawerOpensTheHelpPage() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        MainActivity main = TestEnv.start(MainActivity.class);
        drawerItem(main, R.id.mHelp);
        Intent help = awaitStarted(HelpActivity.class, 1000);
        assertNotNull(help);
        // With no stored language, the page follows the device's locale, here English.
        assertEquals("en", pageLanguage(open(HelpActivity.class, help)));
    }

    @Test
    public void theStoredLanguageElseTheDevicesChoosesThePage() throws Exception {
        TestEnv.device();
        AppPreferences prefs = AppPreferences.Companion.getInstance(RuntimeEnvironment.getApplication());
        Locale.setDefault(Locale.GERMAN);
        // No language is stored yet, so the device's default locale, set to German just before,
        // picks the page.
        assertEquals("de", pageLanguage(TestEnv.start(HelpActivity.class)));
        prefs.setLanguage("cs");
        assertEquals("cs", pageLanguage(TestEnv.start(HelpActivity.class)));
        prefs.setLanguage("pl");
        // A stored language with no page of its own falls back to the English page, not to the
        // device's German.
        assertEquals("en", pageLanguage(TestEnv.start(HelpActivity.class)));
    }

    /** The language of the page the help screen shows (its html lang). */
    private static String pageLanguage(HelpActivity help) throws Exception {
        String url = shadowOf((WebView) help.findViewById(R.id.mHelpWebView)).getLastLoadedUrl();
        // The loaded URL points into the app's assets, and stripping the asset prefix gives the
        // path AssetManager opens.
        try (InputStream page = help.getAssets().open(url.replace("file:///android_asset/", ""))) {
            Matcher lang = Pattern.compile("<html lang=\"(\\w+)\"")
                    .matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            // Only the first html lang attribute is read, and a page without one yields null,
            // which fails the callers' equality checks.
            return lang.find() ? lang.group(1) : null;
        }
    }
}
