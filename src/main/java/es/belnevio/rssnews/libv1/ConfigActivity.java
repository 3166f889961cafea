/*
 * Shows a settings screen built from the preferences XML resource; the title bar is removed before
 * super.onCreate, which sets the content view.
 */
package es.belnevio.rssnews.libv1;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

public class ConfigActivity extends PreferenceActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
