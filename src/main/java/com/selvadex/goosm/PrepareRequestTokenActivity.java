/*
 * Runs an OAuth 1.0a login against the OSM server named by the osm_server_url string resource.
 * onCreate builds the consumer and provider and starts a background task that fetches a request
 * token and opens the authorization page. The server then redirects to the callback URL, which
 * reaches onNewIntent. There a second task exchanges the verifier for an access token and stores
 * the token and secret in the default shared preferences. Both tasks share the consumer and
 * provider fields, which hold the request token between the two steps, so the callback must reach
 * the instance whose onCreate started the flow.
 */
package com.selvadex.goosm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvadex.andtools.andtoast.SingleToast;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class PrepareRequestTokenActivity extends Activity {

	private static final boolean LOG_V = false;

	private static final String TAG = PrepareRequestTokenActivity.class.getSimpleName();
	
	
	/**
	 * Holds the request token after the first task and the access token after the second; null
	 * until onCreate runs.
	 */
	private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;
	
	public static final class Constants{
		
		// OSM endpoints, on the server named by the osm_server_url string resource
		public static final String scheme = "goosm";
		public static final String requestPath = "/oauth/request_token";
		public static final String authorizePath = "/oauth/authorize";
		public static final String accessPath = "/oauth/access_token";
		/**
		 * Its scheme must be the scheme above, which onNewIntent checks.
		 */
		public static final String callbackUrl = "goosm://callback";
		public static final String consumerKey = "YOUR_CONSUMER_KEY";
		public static final String consumerSecret = "YOUR_CONSUMER_SECRET";
	}
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mConsumer = new CommonsHttpOAuthConsumer(Constants.consumerKey, Constants.consumerSecret);
        final String server = getString(R.string.osm_server_url);
        mProvider = new CommonsHttpOAuthProvider(server + Constants.requestPath, server + Constants.accessPath, server + Constants.authorizePath);

		// Marks the provider as OAuth 1.0a, the flow in which the verifier returned on the
		// callback is passed to retrieveAccessToken.
		mProvider.setOAuth10a(true); // DO NOT FORGET THIS !
        
        new OAuthRequestTokenTask(this, mConsumer, mProvider).execute();
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Uri uri = intent.getData();
		// Only intents carrying a goosm-scheme URI are handled; others leave the activity open.
		// The activity finishes at once, while the task keeps its own references to the consumer,
		// provider and preferences.
		if ( uri != null && uri.getScheme().equals(Constants.scheme) ) {
			new RetrieveAccessTokenTask(this, mConsumer, mProvider, prefs).execute(uri);
			finish();
		}
	}
    
    /**
     * Static, so it holds only the references passed to its constructor.
     */
    private static class OAuthRequestTokenTask extends AsyncTask<Void, Void, Void> {
		
    	private final Context context;
    	private final OAuthConsumer consumer;
    	private final OAuthProvider provider;
    	
    	public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
			this.context = context;
			this.consumer = consumer;
			this.provider = provider;
		}    	

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Stores the request token in the consumer and returns the authorization URL.
				// FLAG_ACTIVITY_NO_HISTORY keeps the opened page out of the back stack.
				String url = provider.retrieveRequestToken(consumer, Constants.callbackUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_FROM_BACKGROUND);
				context.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG,"Error during OAuth retrieve request token", e);
				SingleToast.makeText(context, R.string.osm_login_failed, 2000).show();
				((Activity) context).finish();
			}
			return null;
		}		
	}
	
	private static class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {
		
		private final Context context;
		private final OAuthConsumer consumer;
		private final OAuthProvider provider;
		private final SharedPreferences prefs;
		
		public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider, SharedPreferences prefs) {
			this.context = context;
			this.consumer = consumer;
			this.provider = provider;
			this.prefs = prefs;
		}

		@Override
		protected Void doInBackground(Uri... params) {
			final Uri uri=params[0];
			
			// The verifier comes from the callback query; if the parameter is absent this is null.
			String oauth_verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);

			try {
				// Get the access token
				provider.retrieveAccessToken(consumer, oauth_verifier);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(OAuth.OAUTH_TOKEN, consumer.getToken());
				editor.putString(OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret());
				editor.commit();
				
				// Reads back the values just committed and sets them on the consumer, so later
				// requests through it are signed with the access token.
				String token = prefs.getString(OAuth.OAUTH_TOKEN, "");
				String secret = prefs.getString(OAuth.OAUTH_TOKEN_SECRET, "");
				consumer.setTokenWithSecret(token, secret);
			} catch (Exception e) {
				// Nothing is stored, and the user is told.
				Log.e(TAG,"OAuth - Access Token Retrieval Error", e);
				SingleToast.makeText(context, R.string.osm_login_failed, 2000).show();
			}
			return null;
		}
	}
}
