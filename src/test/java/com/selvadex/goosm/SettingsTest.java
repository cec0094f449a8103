/*
 * Opens the POI overlay and OSM search settings screens through the intents MainActivity starts,
 * then drives their preferences as a user would. open takes the next started intent from the
 * activity's shadow and builds the given PreferenceActivity from it, so a menu click must come
 * first. type clicks a row, which shows the preference's dialog, then fills its text field and
 * presses OK, idling the looper after each step. Stored values are then read back through the
 * activity's MySharedPrefs.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceActivity;

import com.selvadex.andtools.preference.NumberPickerPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The two settings screens, opened as the app opens them: what is typed there is what
 * MySharedPrefs returns, and a number of the wrong type is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends PreferenceActivity> T open(Class<T> type) {
        // The cast is unchecked, so the started intent must be for the given type or later casts
        // fail.
        return (T) Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the preference's row, types the text and presses OK. */
    @SuppressWarnings("deprecation")
    private void type(PreferenceActivity settings, int position, String text) {
        settings.getListView().performItemClick(null, position, 0);
        idle();
        // The preference is taken from the same position as the clicked list row, which holds only
        // while the screen's rows and preferences line up one to one.
        NumberPickerPreference preference = (NumberPickerPreference) settings.getPreferenceScreen().getPreference(position);
        preference.getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void overlaySettingsTakeAnIntIdleTimeAndAFloatMinZoom() {
        shadowOf(activity).clickMenuItem(R.id.poi_overlay_configure);
        PreferenceActivity settings = open(SettingsForPoiOverlayActivity.class);
        // Before any edit, the summary is formatted with the default idle time from resources.
        assertEquals(activity.getString(R.string.pref_overlay_update_idle_time_summary,
                activity.getResources().getInteger(R.integer.pref_overlay_update_idle_time_default_value)),
                settings.getPreferenceScreen().getPreference(0).getSummary().toString());

        // 2.5 is refused for the integer idle time: a toast names the required type and the dialog
        // stays open, so it is dismissed before the next try.
        type(settings, 0, "2.5");
        assertEquals(activity.getString(R.string.input_must_be_of_type, activity.getString(R.string.input_integer)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(settings, 0, "5000");
        // 16.5 is accepted because the minimum zoom takes a float.
        type(settings, 1, "16.5");

        assertEquals(5000, activity.getMySharedPrefs().getUpdateIdleTime());
        assertEquals(16.5f, activity.getMySharedPrefs().getUpdateMinZoom(), 0);
        assertEquals(activity.getString(R.string.pref_overlay_min_zoom_summary, "16.5"),
                settings.getPreferenceScreen().getPreference(1).getSummary().toString());
    }

    @Test
    public void numberPickerWithoutSummaryKeepsNone() {
        // Built from an attribute set with a default and an integer type but no summary, so
        // setNumber must not create one.
        NumberPickerPreference preference = new NumberPickerPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.defaultValue, "5").addAttribute(R.attr.numberType, "integer").build());

        preference.setNumber(7);

        assertEquals(7, preference.getNumber());
        assertNull(preference.getSummary());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void osmSearchSettingsTakeTheMarkerBackgroundAndFontSize() {
        shadowOf(activity).clickMenuItem(R.id.menu_search_osm);
        activity.findViewById(R.id.poi_osm_settings).performClick();
        PreferenceActivity settings = open(SettingsForOsmSearchActivity.class);
        assertTrue(activity.getMySharedPrefs().getOsmSearchFillBackgroundMarkers());

        // Clicking row 0 flips the fill-background setting from its default, true, to false.
        settings.getListView().performItemClick(null, 0, 0);
        type(settings, 1, "18.5");

        assertFalse(activity.getMySharedPrefs().getOsmSearchFillBackgroundMarkers());
        assertEquals(18.5f, activity.getMySharedPrefs().getOsmSearchMarkersFontSize(), 0);
    }
}
