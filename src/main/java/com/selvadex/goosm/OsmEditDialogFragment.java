/*
 * Runs the edit in two background steps tied to the dialog. onCreateDialog builds the dialog,
 * gives Save its listener once the dialog is shown, and starts FetchNodeTask, whose onPostExecute
 * stores node and fills osmEditBlock. save() reads the rows and the token on the main thread and
 * hands them to UploadNodeTask. Its onPostExecute either reports the new version and dismisses, or
 * shows the error and leaves the dialog open. Both tasks do nothing once the fragment has lost its
 * activity. Only osmId survives a recreation, and the node is then fetched again.
 */
package com.selvadex.goosm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selvadex.goosm.OsmTagsXmlParser.Node;
import com.selvadex.goosm.OsmTagsXmlParser.TagPairValue;
import com.selvadex.goosm.PrepareRequestTokenActivity.Constants;
import com.selvadex.goosm.widget.OsmEditBlock;
import com.selvadex.goosm.widget.PoiTagEditor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * Dialog editing the tags of one OSM node. It fetches the node from the OSM API 0.6 and shows it
 * in an OsmEditBlock, one PoiTagEditor per tag. Save checks the rows, needs the access token stored
 * by PrepareRequestTokenActivity, then opens a changeset, puts the node with its new tags and its
 * version, and closes the changeset, all signed with that token. setOsmId must be called before
 * the dialog is shown.
 */
public class OsmEditDialogFragment extends DialogFragment {

    private static final String TAG = OsmEditDialogFragment.class.getSimpleName();

    /**
     * Appended to the osm_server_url string: for id 123, the node URL is that server followed by
     * /api/0.6/node/123.
     */
    private static final String API_PATH = "/api/0.6/";

    private long osmId;
    private OsmEditBlock osmEditBlock;
    /**
     * The node as fetched; null until the fetch succeeds, and Save does nothing until then.
     */
    private Node node;

    public void setOsmId(long osmId) {
        this.osmId = osmId;
    }

    private static final String STATE_OSM_ID = "osmId";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // so that a dialog recreated after a rotation fetches the same node
        outState.putLong(STATE_OSM_ID, osmId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // A recreated dialog reads osmId back here, since setOsmId is not called again.
            osmId = savedInstanceState.getLong(STATE_OSM_ID);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Null root, because the AlertDialog supplies the parent of dialogView.
        final View dialogView = inflater.inflate(R.layout.dialog_edit_in_osm, null);
        osmEditBlock = (OsmEditBlock) dialogView.findViewById(R.id.dlg_osm_edit_block);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
            // The positive button gets its listener in onShow, so that refused rows keep the
            // dialog open.
            .setPositiveButton(R.string.osm_edit_save_button, null)
            .setNegativeButton(R.string.osm_edit_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    OsmEditDialogFragment.this.getDialog().cancel();
                }
            })
            .setTitle(getString(R.string.osm_edit_title));

        final AlertDialog editDialog = builder.create();
        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only once the dialog is shown, which is why this
                // waits for onShow. save() itself never dismisses the dialog; only a successful
                // upload does.
                Button positiveButton = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        save();
                    }
                });
            }
        });

        // Started at every creation, recreations included, with the osmId known at that point.
        new FetchNodeTask().execute(getString(R.string.osm_server_url) + API_PATH + "node/" + osmId);

        return editDialog;
    }

    private void save() {
        if (node == null || !osmEditBlock.validate()) {
            return;
        }
        // The hosting activity must be MainActivity, which holds the stored token.
        MySharedPrefs prefs = ((MainActivity) getActivity()).getMySharedPrefs();
        String token = prefs.getOAuthToken();
        String tokenSecret = prefs.getOAuthTokenSecret();
        if (token == null || tokenSecret == null) {
            Toast.makeText(getActivity(), R.string.osm_login_required, Toast.LENGTH_LONG).show();
            return;
        }
        // Rows left empty are dropped; validate has refused half-filled ones.
        List<TagPairValue> tags = new ArrayList<TagPairValue>();
        // Example: a row with the key " amenity " and the value " cafe " gives amenity=cafe, while
        // a row with a blank key is left out.
        for (PoiTagEditor editor : osmEditBlock.getPoiTagEditors()) {
            String key = editor.getTagName().trim();
            if (!key.equals("")) {
                tags.add(new TagPairValue(key, editor.getTagVal().trim()));
            }
        }
        // The app's consumer key and secret, plus the user's token and secret, sign every request
        // of the upload.
        OAuthConsumer consumer = new CommonsHttpOAuthConsumer(Constants.consumerKey, Constants.consumerSecret);
        consumer.setTokenWithSecret(token, tokenSecret);
        // The task gets the base API URL and the rows as they are read now; the node's id, version
        // and position come from node.
        new UploadNodeTask(consumer, getString(R.string.osm_server_url) + API_PATH, tags).execute(node);
    }

    private class FetchNodeTask extends AsyncTask<String, Void, Node> {

        @Override
        protected Node doInBackground(String... params) {
            try {
                // A new client is made for each fetch, and the body is read whatever the status.
                HttpResponse response = new DefaultHttpClient().execute(new HttpGet(params[0]));
                String xml = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Only the node part of the parsed reply is kept.
                    return new OsmTagsXmlParser().parse(xml).node;
                }
                // Any status but 200 is logged and gives null, as does any exception, a parse
                // failure included.
                Log.e(TAG, "Could not get node " + osmId + " : " + response.getStatusLine());
            } catch (Exception e) {
                Log.e(TAG, "Could not get node " + osmId, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Node result) {
            // The fragment may have lost its activity while the request ran, and then there is
            // nothing to fill.
            if (getActivity() == null) {
                return;
            }
            if (result == null) {
                Toast.makeText(getActivity(), getString(R.string.osm_edit_load_error, osmId), Toast.LENGTH_LONG).show();
                // There is nothing to edit without the node, so the dialog closes.
                dismiss();
                return;
            }
            node = result;
            osmEditBlock.setOsmId(String.valueOf(node.id));
            osmEditBlock.setOsmVersion(String.valueOf(node.version));
            osmEditBlock.setOsmLat(node.lat);
            osmEditBlock.setOsmLon(node.lon);
            // One PoiTagEditor per tag, in the order the parser gave them.
            for (TagPairValue tag : node.tags) {
                PoiTagEditor editor = new PoiTagEditor(getActivity());
                editor.setTagName(tag.key);
                editor.setTagVal(tag.value);
                osmEditBlock.addPoiTagEditor(editor);
            }
            // A node without tags still gets one row to add a tag in.
            if (node.tags.isEmpty()) {
                osmEditBlock.addPoiTagEditor();
            }
        }
    }

    /**
     * Runs the three signed requests; the result is the node's new version, or the exception that
     * stopped the upload.
     */
    private class UploadNodeTask extends AsyncTask<Node, Void, Object> {

        private final OAuthConsumer consumer;
        private final String apiUrl;
        private final List<TagPairValue> tags;
        /**
         * Read when save() builds the task, while the fragment still has its activity;
         * doInBackground only uses the stored string.
         */
        private final String createdBy = getString(R.string.app_name);

        UploadNodeTask(OAuthConsumer consumer, String apiUrl, List<TagPairValue> tags) {
            this.consumer = consumer;
            this.apiUrl = apiUrl;
            this.tags = tags;
        }

        @Override
        protected Object doInBackground(Node... params) {
            Node edited = params[0];
            HttpClient httpclient = new DefaultHttpClient();
            String changesetId = null;
            try {
                // Example: the create reply 4711 becomes the changeset id, the node PUT answers
                // with the new version, say 8, and the close then goes to changeset/4711/close.
                // The version is still the task's result if the close fails, which is only logged.
                changesetId = put(httpclient, apiUrl + "changeset/create", changesetXml());
                return put(httpclient, apiUrl + "node/" + edited.id, nodeXml(edited, changesetId));
            } catch (Exception e) {
                Log.e(TAG, "Could not upload node " + edited.id, e);
                // Returned rather than thrown, so that onPostExecute can show its message.
                return e;
            } finally {
                // An opened changeset is closed even when the node was refused.
                if (changesetId != null) {
                    try {
                        put(httpclient, apiUrl + "changeset/" + changesetId + "/close", null);
                    } catch (Exception e) {
                        Log.e(TAG, "Could not close changeset " + changesetId, e);
                    }
                }
            }
        }

        /**
         * A signed PUT; any status but 200 is an error that carries the server's message.
         */
        private String put(HttpClient httpclient, String url, String body) throws Exception {
            HttpPut httpput = new HttpPut(url);
            // Only the close is sent without a body.
            if (body != null) {
                StringEntity entity = new StringEntity(body, "UTF-8");
                entity.setContentType("text/xml; charset=UTF-8");
                httpput.setEntity(entity);
            }
            // Signed last, once the URL and the body are set.
            consumer.sign(httpput);
            HttpResponse response = httpclient.execute(httpput);
            // Trimmed, so that a plain-text reply such as an id followed by a newline can go
            // straight into a URL.
            String result = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8").trim();
            if (response.getStatusLine().getStatusCode() != 200) {
                // The message, the status followed by the body, ends up in the failure toast.
                throw new IOException(response.getStatusLine().getStatusCode() + " " + result);
            }
            return result;
        }

        private String changesetXml() throws IOException {
            // Produces <osm><changeset> holding a single created_by tag with the app name.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "osm");
            serializer.startTag(null, "changeset");
            writeTag(serializer, "created_by", createdBy);
            serializer.endTag(null, "changeset");
            serializer.endTag(null, "osm");
            serializer.endDocument();
            return writer.toString();
        }

        private String nodeXml(Node edited, String changesetId) throws IOException {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "osm");
            serializer.startTag(null, "node");
            serializer.attribute(null, "id", String.valueOf(edited.id));
            // The id returned by the create step, under which the node edit is recorded.
            serializer.attribute(null, "changeset", changesetId);
            // The version read before the edit: the server refuses it if the node changed since.
            serializer.attribute(null, "version", String.valueOf(edited.version));
            // The position is sent back unchanged from the fetched node; only the tags differ.
            serializer.attribute(null, "lat", String.valueOf(edited.lat));
            serializer.attribute(null, "lon", String.valueOf(edited.lon));
            // Only the kept rows are written, so a tag whose row was emptied is absent from the
            // node that is sent.
            for (TagPairValue tag : tags) {
                writeTag(serializer, tag.key, tag.value);
            }
            serializer.endTag(null, "node");
            serializer.endTag(null, "osm");
            serializer.endDocument();
            return writer.toString();
        }

        private void writeTag(XmlSerializer serializer, String key, String value) throws IOException {
            serializer.startTag(null, "tag");
            // The serializer escapes the attribute values, so quotes or ampersands in a tag stay
            // valid XML.
            serializer.attribute(null, "k", key);
            serializer.attribute(null, "v", value);
            serializer.endTag(null, "tag");
        }

        @Override
        protected void onPostExecute(Object result) {
            if (getActivity() == null) {
                return;
            }
            // On failure the dialog stays open with its rows, and Save can be pressed again with
            // the same node and version.
            if (result instanceof Exception) {
                Toast.makeText(getActivity(), getString(R.string.osm_edit_failed, ((Exception) result).getMessage()), Toast.LENGTH_LONG).show();
            } else {
                // The result is the new version as the server returned it.
                Toast.makeText(getActivity(), getString(R.string.osm_edit_saved, result), Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
    }

}
