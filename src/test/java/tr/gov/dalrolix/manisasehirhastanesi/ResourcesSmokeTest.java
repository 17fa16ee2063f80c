package tr.gov.dalrolix.manisasehirhastanesi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;


import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Proves the pipeline: the app's manifest and aapt-built resources under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesSmokeTest {

    @Test
    public void inflatesALayoutAndReadsBothLanguages() {
        Context app = RuntimeEnvironment.getApplication();
        View row = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.list_item_simple, null);
        assertNotNull(row.findViewById(R.id.textview_name));

        assertEquals("Tamam", in(app, "tr").getString(R.string.dialog_button_ok));
        assertEquals("OK", in(app, "en").getString(R.string.dialog_button_ok));
    }

    private static Context in(Context app, String language) {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return app.createConfigurationContext(config);
    }
}
