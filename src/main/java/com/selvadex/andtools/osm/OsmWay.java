/*
 * Map element of type way, holding its ordered node list.
 */
package com.selvadex.andtools.osm;

import java.util.List;
import java.util.Map;

public class OsmWay extends OsmElement {
	
	public List<OsmNode> nodes;
	
	public OsmWay(long id, Map<String, String> tags) {
		super(id, "way", tags);
	}
}
