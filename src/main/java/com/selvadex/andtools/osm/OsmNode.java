/*
 * Map element of type node, with latitude and longitude filled in by the caller.
 */
package com.selvadex.andtools.osm;

import java.util.Map;

public class OsmNode extends OsmElement {
	
	public double lat;
	public double lon;
	
	public OsmNode(long id, Map<String, String> tags ) {
		super(id, "node", tags);
	}

}
