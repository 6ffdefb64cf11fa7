/*
 * Picks a language from the dialog behind Main's drawer item and follows the app as it stores the
 * choice, ends its process and starts Main again. processExitOn turns the process exit into an
 * exception for the length of one action. That way the test JVM survives, and the restart intent
 * can still be opened and checked for German texts in the tabs, the drawer and the status label.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytruck.R;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: change the language from Main's drawer. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends SessionTestBase {

    @Test
    public void theChosenLanguageIsStoredAndTheRestartedMainUsesIt() throws Exception {
        MainActivity main = mainWithStartedShipment();
        drawerItem(main, R.id.mLanguage);
        assertEquals(main.getString(R.string.change_language), dialogText(R.id.alertTitle));
        ListView list = dialog().getListView();
        assertEquals("Deutsch", list.getAdapter().getItem(2));
        // Index 2 is the list position asserted above to read "Deutsch", and the click ends the
        // process, so it runs under processExitOn.
        processExitOn(() -> list.performItemClick(null, 2, 2));
        assertEquals("de", AppPreferences.Companion.getInstance(main).getLanguage());

        Intent restart = awaitStarted(MainActivity.class, 1000);
        assertNotNull(restart);
        MainActivity restarted = open(MainActivity.class, restart);
        // The restarted Main runs with the German locale in its configuration.
        assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());
        // The tab titles and the drawer item titles come from values-de.
        TabLayout tabs = restarted.findViewById(R.id.mTabs);
        assertEquals("Alle Sendungen", tabs.getTabAt(1).getText().toString());
        NavigationView drawer = restarted.findViewById(R.id.mNavigationView);
        assertEquals("Sprache", drawer.getMenu().findItem(R.id.mLanguage).getTitle().toString());
        TextView status = activeTab(restarted).findViewById(R.id.vStatusInfoLabel);
        // The status label fills in only once the active shipment loads, so the test waits for the
        // German text of the started shipment.
        assertTrue(TestEnv.waitFor(() -> "Arbeit begonnen".equals(status.getText().toString()), 5000));
    }

    /** Runs the action, which ends the process (System.exit) as the app restarts itself; the host's JVM goes on. */
    private static void processExitOn(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so installing this manager blocks
        // nothing but the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit calls checkExit before ending the JVM, and throwing here unwinds out
                // of the action instead.
                throw new ProcessExit();
            }
        });
        try {
            action.run();
            // Reached only if the action returned without calling System.exit.
            fail("the app did not end its process");
        } catch (ProcessExit expected) {
            // the process ended here
        } finally {
            // The previous manager is put back even when the action throws something else, so
            // later tests run without this one.
            System.setSecurityManager(before);
        }
    }

    /**
     * A private subtype, so the catch above takes only the exit thrown by checkExit and lets other
     * security exceptions through.
     */
    private static final class ProcessExit extends SecurityException {
        private static final long serialVersionUID = 1L;
    }
}
