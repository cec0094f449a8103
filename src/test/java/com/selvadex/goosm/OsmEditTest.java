/*
 * Logs in to OSM through the app's OAuth flow against the server that TestSupport starts in setUp,
 * then opens the tag editor for a node from the current marker's info window, edits tags and saves
 * them. The login menu starts PrepareRequestTokenActivity, which then starts a browser intent. The
 * test plays the browser by requesting the authorize URL itself and handing the redirect back as a
 * new intent, after which the token shows up in the shared preferences. Node reads and uploads
 * finish later than the clicks that start them, so each step waits either for the editor rows or
 * for a toast.
 */
package com.selvadex.goosm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selvadex.goosm.widget.OsmEditBlock;
import com.selvadex.goosm.widget.PoiTagEditor;

import java.net.HttpURLConnection;
import java.net.URL;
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
import org.robolectric.shadows.ShadowToast;

/**
 * OSM login (OAuth 1.0a against the stand-in server), logout, and editing a node's tags in OSM.
 */
@RunWith(RobolectricTestRunner.class)
public class OsmEditTest {

    /**
     * Kept so that a test can recreate MainActivity and reach the new instance.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppState();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = mainController.get();
        TestSupport.startServer(activity);
    }

    /** The menu login, the browser's part (approve, follow the redirect), and the callback. */
    private void logIn() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_login_osm);
        // The login menu item starts the token activity with this intent; passing it on lets the
        // test run that activity under its own controller.
        Intent login = shadowOf(activity).getNextStartedActivity();
        ActivityController<PrepareRequestTokenActivity> controller =
                Robolectric.buildActivity(PrepareRequestTokenActivity.class, login).setup();
        final List<Intent> browser = new ArrayList<Intent>();
        // The browser intent only appears later, so the test polls the token activity until one is
        // started and keeps it.
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (next != null) {
                browser.add(next);
            }
            return !browser.isEmpty();
        });
        // Requests the authorize URL as the browser would, without following redirects, so the 302
        // and its Location header, the app's callback URI, can be read.
        HttpURLConnection authorize = (HttpURLConnection) new URL(browser.get(0).getDataString()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        String callback = authorize.getHeaderField("Location");
        authorize.disconnect();

        // Hands the callback to the token activity as the browser redirect would; the access token
        // only shows up in the preferences later, hence the wait.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        TestSupport.waitFor(() -> activity.getMySharedPrefs().getOAuthToken() != null);
    }

    private OsmEditBlock openEditor(long osmId) throws Exception {
        // A marker that carries an OSM id is what makes its info window offer the edit action.
        activity.initCurrentMarker(new LatLng(48.848, 2.3465), "museum", osmId, null);
        Marker marker = activity.map.getMarkers().get(0);
        activity.map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(actions).getItems());
        shadowOf(actions).clickOnItem(items.indexOf(activity.getString(R.string.marker_action_edit_in_osm)));
        shadowOf(Looper.getMainLooper()).idle();
        // The editor block sits inside the dialog, and its tag rows are only filled once the node
        // has been read, hence the wait.
        final OsmEditBlock block = (OsmEditBlock) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_osm_edit_block);
        TestSupport.waitFor(() -> !block.getPoiTagEditors().isEmpty());
        return block;
    }

    private void save() {
        // Uses the positive button of the latest dialog; with two editors open, that is the newer
        // one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private List<String> tags(OsmEditBlock block) {
        List<String> tags = new ArrayList<String>();
        for (PoiTagEditor editor : block.getPoiTagEditors()) {
            // Rows are flattened to "key=value" so that whole lists can be compared.
            tags.add(editor.getTagName() + "=" + editor.getTagVal());
        }
        return tags;
    }

    @Test
    public void loginStoresTheAccessTokenAndLogoutRemovesIt() throws Exception {
        logIn();
        // logIn has already waited for the token, so this also checks that the secret was stored.
        assertNotNull(activity.getMySharedPrefs().getOAuthTokenSecret());

        shadowOf(activity).clickMenuItem(R.id.menu_logout_osm);

        assertNull(activity.getMySharedPrefs().getOAuthToken());
        assertNull(activity.getMySharedPrefs().getOAuthTokenSecret());
    }

    @Test
    public void anEditUploadsTheNewTagsAndTheNextReadShowsThemWithTheNextVersion() throws Exception {
        logIn();
        // Node 1011 starts at version 1 with four tags.
        OsmEditBlock block = openEditor(1011);
        assertEquals("1011", block.getOsmId());
        assertEquals("1", block.getOsmVersion());
        assertEquals(Arrays.asList("tourism=museum", "name=Musée des Horloges", "addr:street=Rue du Moulin",
                "addr:city=Valmorin"), tags(block));

        // Minus on row 2 removes the street row, so the city row moves to index 2; plus on it adds
        // an empty row at index 3, which is then filled with fee=no.
        block.getPoiTagEditors().get(2).findViewById(R.id.poitag_btn_minus).performClick();
        block.getPoiTagEditors().get(2).findViewById(R.id.poitag_btn_plus).performClick();
        block.getPoiTagEditors().get(3).setTagName("fee");
        block.getPoiTagEditors().get(3).setTagVal("no");
        save();
        // The success toast carries the new version, 2.
        TestSupport.waitFor(() -> activity.getString(R.string.osm_edit_saved, "2").equals(ShadowToast.getTextOfLatestToast()));

        block = openEditor(1011);
        assertEquals("2", block.getOsmVersion());
        // Reading the node again shows what the server stored: version 2 and the tags in their
        // edited order.
        assertEquals(Arrays.asList("tourism=museum", "name=Musée des Horloges", "addr:city=Valmorin", "fee=no"), tags(block));
    }

    @Test
    public void anEditOfAStaleVersionIsRefusedAndTheUserToldWhy() throws Exception {
        logIn();
        // Two editors are opened on node 1010 at the same version; the first is kept as the stale
        // one.
        OsmEditBlock stale = openEditor(1010);
        AlertDialog staleDialog = ShadowAlertDialog.getLatestAlertDialog();
        openEditor(1010).getPoiTagEditors().get(1).setTagVal("Hôtel du Lac et du Parc");
        save();
        // The newer editor saves first, and the success toast names version 4.
        TestSupport.waitFor(() -> activity.getString(R.string.osm_edit_saved, "4").equals(ShadowToast.getTextOfLatestToast()));

        stale.getPoiTagEditors().get(1).setTagVal("Hôtel");
        staleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The stale save is answered with 409; the failure toast begins with that code and
        // includes the server's reply text.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.osm_edit_failed, "409")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Version mismatch"));
        // The dialog stays open after the failure, so the user's edits are still there.
        assertTrue(staleDialog.isShowing());
    }

    @Test
    public void editorRecreatedAfterARotationShowsTheSameNode() throws Exception {
        // No login is done here: reading a node into the editor works without a token.
        openEditor(1010);
        mainController.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // After recreating, the latest dialog is the restored editor, whose rows fill again later.
        final OsmEditBlock block = (OsmEditBlock) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_osm_edit_block);
        TestSupport.waitFor(() -> !block.getPoiTagEditors().isEmpty());
        assertEquals("1010", block.getOsmId());
    }

    @Test
    public void halfFilledRowsAndAMissingLoginStopTheUploadBeforeAnyRequest() throws Exception {
        // There is no login, so the checks that run before the token check can be tested.
        OsmEditBlock block = openEditor(1010);
        PoiTagEditor last = block.getPoiTagEditors().get(block.getPoiTagEditors().size() - 1);
        // Plus on the last row adds an empty row at the end.
        last.findViewById(R.id.poitag_btn_plus).performClick();
        PoiTagEditor added = block.getPoiTagEditors().get(block.getPoiTagEditors().size() - 1);
        added.setTagName("stars");
        save();
        // A key without a value puts the error on the value field.
        assertEquals(activity.getString(R.string.poitageditor_tagval_required),
                ((TextView) added.findViewById(R.id.poitag_val)).getError());
        added.setTagName("");
        added.setTagVal("3");
        save();
        // A value without a key puts the error on the key field.
        assertEquals(activity.getString(R.string.poitageditor_tagkey_required),
                ((TextView) added.findViewById(R.id.poitag_label)).getError());
        // No toast yet: the row checks stop the save before the login check is reached.
        assertNull(ShadowToast.getLatestToast());

        added.setTagName("stars");
        save();
        // Once the rows are valid, the missing login is reported by a toast and the editor dialog
        // stays open.
        assertEquals(activity.getString(R.string.osm_login_required), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
