/*
 * Checks that the settings screen builds its preferences from the JSON that Unity passes to
 * HSSettingLauncher. A Type 1 entry becomes a checkbox in the first category. A Type 2 entry
 * becomes a text field in the second. An unknown type adds nothing. Turning the checkbox off
 * through its switch is stored in the package-named SharedPreferences as the int 0 rather than a
 * boolean.
 */
package com.renratia.hairsalonmeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListView;

import com.renratia.hairsalonmeplugin.activity.HairSalonSettingActivity;
import com.renratia.hairsalonmeplugin.plugins.HSSettingLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void togglesAndTextFieldsFromJsonStoreTheToggleAsInt() {
        Activity unity = Robolectric.setupActivity(Activity.class);
        HSSettingLauncher.LaunchHSSetting(unity, "Menu",
                "[{\"Name\":\"pref_save_snapshot_photos_from_camera\",\"Type\":1,\"DefaultValue\":true},"
                + "{\"Name\":\"nickname\",\"Type\":2,\"DefaultValue\":\"Ann\"},"
                + "{\"Name\":\"unknown\",\"Type\":7,\"DefaultValue\":1}]");
        // The screen is built from the intent the launcher started on the Unity activity, so it
        // reads the JSON from that intent.
        HairSalonSettingActivity screen = Robolectric.buildActivity(HairSalonSettingActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().visible().get();

        PreferenceCategory settings = (PreferenceCategory) screen.getPreferenceScreen().getPreference(0);
        PreferenceCategory snapshots = (PreferenceCategory) screen.getPreferenceScreen().getPreference(1);
        // Each category holds exactly one preference, which shows that the Type 7 entry was
        // dropped rather than added to either category.
        assertEquals(1, settings.getPreferenceCount());
        assertEquals(1, snapshots.getPreferenceCount());
        CheckBoxPreference toggle = (CheckBoxPreference) settings.getPreference(0);
        assertEquals("pref_save_snapshot_photos_from_camera", toggle.getKey());
        assertTrue(toggle.isChecked());
        assertEquals("Ann", ((EditTextPreference) snapshots.getPreference(0)).getText());

        ListView list = screen.getListView();
        // The ListView creates its row views only during layout. Without this call getChildCount
        // is 0 and no switch is found.
        list.layout(0, 0, 480, 800);
        View switchWidget = null;
        // The loop stops at the first row that contains the switch view.
        for (int i = 0; i < list.getChildCount() && switchWidget == null; i++) {
            switchWidget = list.getChildAt(i).findViewById(R.id.defaultswitch);
        }
        switchWidget.performClick();

        // The default of 1 makes the check fail if the key was never written. The 0 shows the
        // unchecked state was stored as an int.
        assertEquals(0, unity.getSharedPreferences(unity.getPackageName(), Context.MODE_PRIVATE)
                .getInt("pref_save_snapshot_photos_from_camera", 1));
    }
}
