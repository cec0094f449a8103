/*
 * Answers only queries on the filters path of its authority, reading through a helper and choosing
 * one of four helper queries from two URI parameters. The projection, selection, arguments and
 * sort order a caller passes are ignored, so columns and order always come from the helper. Type
 * lookup and every write do nothing and return null or zero.
 */
package com.selvadex.goosm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only provider of the taginfo-wiki asset database, described by TagInfoWikiContract. On
 * FILTERS_URI, without the tagkey parameter it lists the keys that have values (_id, key),
 * with tagkey the values of that key (tag, description); the constraint parameter keeps only the
 * entries matching it.
 */
public class TaginfoWikiProvider extends ContentProvider {

	private static final int FILTERS = 1;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(TagInfoWikiContract.AUTHORITY, "filters", FILTERS);
	}

	private TaginfoWikiDbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = TaginfoWikiDbHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Any other path, including filters with extra segments, throws instead of returning null.
		if (sUriMatcher.match(uri) != FILTERS) {
			throw new IllegalArgumentException("No Matchings for Uri : " + uri.toString());
		}
		String tagKey = uri.getQueryParameter(TagInfoWikiContract.FILTERS_URI_PARAM_TAGKEY);
		String constraint = uri.getQueryParameter(TagInfoWikiContract.FILTERS_URI_PARAM_CONSTRAINT);
		// For example, a URI with only constraint=caf goes to get_Entries_containing_constraint,
		// while tagkey=amenity with constraint=caf goes to the key-and-constraint query; an empty
		// parameter value is not null and is passed on.
		if (tagKey == null) {
			return constraint == null
					? dbHelper.getTagKeysThatHaveValues()
					: dbHelper.get_Entries_containing_constraint(constraint);
		}
		return constraint == null
				? dbHelper.get_PossibleTagValues_ForTagKey(tagKey)
				: dbHelper.get_PossibleTagValues_ForTagKey_AndConstraint(tagKey, constraint);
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
