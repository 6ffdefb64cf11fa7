/*
 * Checks that LocaleHelper.wrap with "de" gives a context whose configuration language is German,
 * and that it also sets the JVM default locale.
 */
package com.torvibex.dsc.mytrack;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void wrapSwitchesTheResourcesToTheChosenLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        Context wrapped = LocaleHelper.INSTANCE.wrap(context, "de");
        assertEquals("de", wrapped.getResources().getConfiguration().locale.getLanguage());
        // Locale.getDefault is process-wide, so this shows wrap changes more than the wrapped
        // context's resources.
        assertEquals(new Locale("de"), Locale.getDefault());
    }
}
