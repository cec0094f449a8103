/*
 * Exercises the send items list that the config-send menu item shows in the left drawer, each row
 * giving an item's name and URI template. Every test starts from reset app state with the server
 * started and the list open. rows() reads each row's name and URI into one string, so whole lists
 * can be compared. Helpers fill the create dialog and press OK, and recreate rebuilds the activity
 * to check that open dialogs survive. AppDbHelper is read directly to confirm what the UI stored.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The send items list of the left drawer: enabled flags, create, delete, and the update from the
 * list online (the stand-in server's senditems.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SendItemsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.startServer(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_config_send);
    }

    /**
     * The list is the only child of the drawer scroll view once the config-send item has been
     * clicked.
     */
    private ViewGroup list() {
        return (ViewGroup) ((ScrollView) activity.findViewById(R.id.poislidedrawer_scrollview)).getChildAt(0);
    }

    /**
     * Re-reads the views on each call, so it reflects rows rebuilt after an edit.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.senditem_listrow_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.senditem_listrow_uri)).getText());
        }
        return rows;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * OK does not always close the dialog: after a validation error it stays open, so the same
     * dialog can be reused for the next attempt.
     */
    private void create(AlertDialog dialog, String name, String uri) {
        ((EditText) dialog.findViewById(R.id.dlg_configsend_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dlg_configsend_uri)).setText(uri);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void enabledFlagIsStoredFromItsCheckbox() {
        // Four items exist by default in this order; index 2 is navit.
        assertEquals(Arrays.asList("gmaps geo:<lat>,<lon>?z=<zoom>",
                "google streetview google.streetview:cbll=<lat>,<lon>&cbp=1,<bearing>,,<pitch>,<zoom>&mz=mapZoom",
                "navit google.navigation:q=<lat>,<lon>", "waze waze://?ll=<lat>,<lon>"), rows());
        CheckBox navit = (CheckBox) list().getChildAt(2).findViewById(R.id.senditem_enabled);

        // Unchecking stores the flag at once, with no save step, so only the other three stay
        // enabled.
        navit.performClick();

        assertEquals(Arrays.asList("gmaps", "google streetview", "waze"),
                Arrays.asList(AppDbHelper.getInstance(activity).getEnabledSendItemsNames()));
    }

    @Test
    public void createIsValidatedAndDeleteRemovesTheRow() {
        click(R.id.configsend_create_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.dlg_configsend_name);
        EditText uri = (EditText) dialog.findViewById(R.id.dlg_configsend_uri);
        // Each invalid entry leaves the dialog open with an error: an empty name, a URI of only
        // whitespace, and waze, a name already taken by a default item.
        create(dialog, "", "x:<lat>");
        assertEquals(activity.getString(R.string.dlg_configsend_requiredname), name.getError());
        create(dialog, "maps", " ");
        assertEquals(activity.getString(R.string.dlg_configsend_requireduri), uri.getError());
        create(dialog, "waze", "x:<lat>");
        assertEquals(activity.getString(R.string.dlg_configsend_namealreadyexists), name.getError());
        create(dialog, "maps", "maps:<lat>,<lon>");
        assertFalse(dialog.isShowing());
        // The new row sits at index 2 among five rows, between the default items, which matches
        // ordering by name.
        assertEquals("maps maps:<lat>,<lon>", rows().get(2));

        // Deleting choice 0 removes gmaps, leaving four rows with a different first row.
        click(R.id.configsend_delete_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertEquals(4, rows().size());
        assertFalse(rows().get(0).startsWith("gmaps"));
    }

    private void recreate() {
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createAndDeleteDialogsRecreatedAfterARotationStillWork() {
        // The create dialog is open across recreate, and the dialog found afterwards must still
        // save to the database.
        click(R.id.configsend_create_button);
        recreate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        create(dialog, "maps", "maps:<lat>,<lon>");
        assertFalse(dialog.isShowing());
        assertTrue(AppDbHelper.getInstance(activity).existsSendItem("maps"));

        // The recreated activity needs the list reopened from the menu before the delete button
        // exists.
        shadowOf(activity).clickMenuItem(R.id.menu_config_send);
        click(R.id.configsend_delete_button);
        // The delete choice list survives recreation too, and its choice 0 is still gmaps.
        recreate();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(AppDbHelper.getInstance(activity).existsSendItem("gmaps"));
    }

    @Test
    public void checkForUpdatesInsertsNewItemsAndUpdatesKnownOnes() throws Exception {
        // Saved under a name that differs only in case, it stays a separate row; the seven rows
        // are then the four default items, this one, and the new osm and osmand items.
        AppDbHelper.getInstance(activity).saveSendItem("GMAPS", "geo:<lat>,<lon>", 1, true);
        click(R.id.configsend_checkupdates_button);
        // 200 ms of fake time lets the delayed check start; the download ends on another thread,
        // so waitFor polls until seven rows show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.waitFor(() -> rows().size() == 7);

        assertEquals("GMAPS geo:<lat>,<lon>", rows().get(0));
        assertEquals("osm https://www.openstreetmap.org/#map=<zoom>/<lat>/<lon>", rows().get(4));
        assertEquals("osmand osmand.geo:<lat>,<lon>?z=<zoom>", rows().get(5));
        // The known gmaps row now has version 2 and is still enabled.
        Cursor gmaps = AppDbHelper.getInstance(activity).getSendItems(new String[] { "version", "enabled" },
                "name = ?", new String[] { "gmaps" }, null);
        gmaps.moveToFirst();
        assertEquals(2, gmaps.getInt(0));
        assertEquals(1, gmaps.getInt(1));
        gmaps.close();
        // The completion toast must be the first toast shown in this test.
        assertEquals(activity.getString(R.string.senditems_updating_done), TestSupport.shownToasts().get(0));
    }
}
