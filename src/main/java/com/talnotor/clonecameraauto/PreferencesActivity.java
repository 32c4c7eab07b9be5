/*
 * Fills the resolution list from the launching intent, so the list shows only the sizes the camera
 * reported.
 */
package com.talnotor.clonecameraauto;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/** The settings; the camera's picture sizes come as "WxH" extras. */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// A missing listSize gives 0 and an empty list; entries and values are the same "WxH"
		// text, which CameraPreview.setSelectedSize compares against.
		String[] sizes = new String[getIntent().getIntExtra("listSize", 0)];
		for(int i = 0; i < sizes.length; i++) {
			sizes[i] = getIntent().getStringExtra("camera_resolutions#" + i);
		}
		ListPreference resolution = (ListPreference) findPreference("resolution");
		resolution.setEntries(sizes);
		resolution.setEntryValues(sizes);
	}
}
