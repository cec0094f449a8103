/*
 * Base record for a parsed map element: numeric id, type string and optional tags.
 */
package com.selvadex.andtools.osm;

import java.util.Map;

public class OsmElement {
	
	public long id;
	public Map<String, String> tags;
	public String type; //node, way
	
	public OsmElement() {
	}
	
	public OsmElement(long id, String type, Map<String, String> tags) {
		this.type = type;
		this.id = id;
		this.tags = tags;
	}
	
}
