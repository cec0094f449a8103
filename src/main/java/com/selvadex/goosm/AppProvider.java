/*
 * Exposes the app database read-only to content resolvers. query maps each of the five AppContract
 * URIs to the matching AppDbHelper read and returns its cursor; insert, delete and update touch no
 * data, and getType returns null.
 */
package com.selvadex.goosm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class AppProvider extends ContentProvider {

	private static final String TAG = AppProvider.class.getSimpleName();
	private static final boolean LOG_V = BuildConfig.DEBUG & false;

	private AppDbHelper dbHelper;
	/**
	 * The root URI matches nothing. Codes 1 to 5 follow the path order of the AppContract URIs.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AppContract.AUTHORITY, "savedqueries", 1);
		sUriMatcher.addURI(AppContract.AUTHORITY, "osmsearchblocks", 2);
		sUriMatcher.addURI(AppContract.AUTHORITY, "gmapsavedqueries", 3);
		sUriMatcher.addURI(AppContract.AUTHORITY, "markers", 4);
		sUriMatcher.addURI(AppContract.AUTHORITY, "senditems", 5);
	}
	
	@Override
	public boolean onCreate() {
		// Reuses the process-wide helper rather than opening a second one, so the provider and
		// direct AppDbHelper callers share one database.
		dbHelper = AppDbHelper.getInstance(getContext());
		return true; 
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor result;
		// Only the exact paths registered above match; a path with extra segments, such as an
		// appended id, falls to the default case.
		switch(sUriMatcher.match(uri)) {
		case 1:
			result = dbHelper.getSavedQueries(projection, selection, selectionArgs, sortOrder);
			break;
		case 2:
			result = dbHelper.getOsmSearchBlocks(projection, selection, selectionArgs, sortOrder);
			break;
		case 3:
			result = dbHelper.getGMapSavedQueries(projection, selection, selectionArgs, sortOrder);
			break;
		case 4:
			result = dbHelper.getMarkers(projection, selection, selectionArgs, sortOrder);
			break;
		case 5:
			result = dbHelper.getSendItems(projection, selection, selectionArgs, sortOrder);
			break;
		default:
			// Any other URI raises IllegalArgumentException naming that URI, rather than returning
			// a null cursor.
			throw new IllegalArgumentException("No Matchings for Uri : " + uri.toString());
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
