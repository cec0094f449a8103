/*
 * Parses a JSON response holding an elements array into nodes and ways. Each one goes to the
 * listener in array order as soon as it is built. Nodes are kept in a map by id so that later ways
 * can turn their node id lists into node objects. Elements of any other type are skipped. A JSON
 * error stops parsing at that element and is logged, and elements already delivered stay
 * delivered.
 */
package com.selvadex.andtools.osm;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OsmParser {
	
	private static final String TAG = OsmParser.class.getSimpleName();
	
	
	public static void parseJSON(final String jsonResponse, final OsmParseListener listener) {
		try {
			JSONObject jsonResult = new JSONObject(jsonResponse);
			JSONArray elements = jsonResult.getJSONArray("elements");
			int size = elements.length();
			Map<Long, OsmNode> allNodes = new HashMap<Long, OsmNode>();
			
			for(int i=0;i<size;i++) {
				JSONObject json_element = elements.getJSONObject(i);
				long id = json_element.getLong("id");
				String type = json_element.getString("type");
				// Stays null when the element has no tags object; tag values are read as strings.
				Map<String, String> tags = null;
				
				if(json_element.has("tags")) {
					JSONObject json_tags = json_element.getJSONObject("tags");
					
					tags = new HashMap<String, String>(json_tags.length());
					
					Iterator<String> keyIter = json_tags.keys();
					
					while(keyIter.hasNext()) {
						
						String key = keyIter.next();
						tags.put(key, json_tags.getString(key));
					}
				}
				
				if(type.equals("node")) {
					OsmNode osmNode = new OsmNode(id, tags);
					osmNode.lat = json_element.getDouble("lat");
					osmNode.lon = json_element.getDouble("lon");
					allNodes.put(osmNode.id, osmNode);
					listener.onParse(osmNode);
					
				} else if(type.equals("way")){
					
					OsmWay osmWay = new OsmWay(id, tags);
					
					JSONArray nodes = json_element.getJSONArray("nodes");
					int nbNodes = nodes.length();
					osmWay.nodes = new ArrayList<OsmNode>(nbNodes);
					
					for(int j=0;j<nbNodes;j++) {
						// A node id not met earlier in the array gives a null entry, so nodes must
						// come before the ways that use them.
						OsmNode node = allNodes.get(nodes.getLong(j));
						osmWay.nodes.add(node);
					}
					
					listener.onParse(osmWay);
				}
				
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "Publish results - Could not parse json result", e);
		}
	}

}
