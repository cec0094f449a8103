/*
 * Receives each node or way as soon as the parser builds it.
 */
package com.selvadex.andtools.osm;

public interface OsmParseListener {
	
	void onParse(OsmElement element);

}
