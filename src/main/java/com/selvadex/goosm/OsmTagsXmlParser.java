/*
 * Reads an XML document whose root is <osm> into one Node carrying its attributes and its k/v tag
 * pairs, using a pull parser with namespaces off. parse wraps the string, moves to the root and
 * hands it to readOsmSingleNode, which reads each <node> child with readNode and passes over any
 * other element with skip. readNode gathers its <tag> children through readTag. When there are
 * several node elements the last one wins, and when there are none the wrapper holds null.
 */
package com.selvadex.goosm;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OsmTagsXmlParser {

    // We don't use namespaces
    private static final String ns = null;
    
    /**
     * node is null when the root had no node element.
     */
    public static class OsmSingleNode {
        public final Node node;
        
        public OsmSingleNode(Node node) {
            this.node = node;
        }
    }
    
    public static class Node {
        public final long id;
        public final boolean visible;
        public final long version;
        public final long changeset;
        public final String user;
        public final long uid;
        public final double lat;
        public final double lon;
        public final List<TagPairValue> tags;
        /**
         * user is null when the attribute is absent; tags keep their document order.
         */
        public Node(long id, boolean visible, long version, long changeset,
                String user, long uid, double lat, double lon,
                List<TagPairValue> tags) {
            super();
            this.id = id;
            this.visible = visible;
            this.version = version;
            this.changeset = changeset;
            this.user = user;
            this.uid = uid;
            this.lat = lat;
            this.lon = lon;
            this.tags = tags;
        }
    }
    
    public static class TagPairValue {
        public final String key;
        public final String value;
        public TagPairValue(String key, String value) {
            super();
            this.key = key;
            this.value = value;
        }        
    }
    
    /**
     * Throws XmlPullParserException when the root is not osm; the reader is closed on every
     * outcome.
     */
    public OsmSingleNode parse(String xml) throws XmlPullParserException, IOException {
        StringReader sr = new StringReader(xml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(sr);
            // nextTag() steps over the XML declaration and whitespace to the root's start tag, and
            // throws if other text comes first.
            parser.nextTag();
            return readOsmSingleNode(parser);
        } finally {
            sr.close();   
        }
    }
    
    private OsmSingleNode readOsmSingleNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "osm");
        Node node = null;
        // Each child element is read to its own end tag by readNode or skip, so the first END_TAG
        // reached here belongs to the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("node")) {
                node = readNode(parser);
            } else {
                skip(parser);
            }
        }
        return new OsmSingleNode(node);
    }
    
    private Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "node");
        // A missing id, version, changeset or uid makes parseLong throw NumberFormatException; a
        // missing lat or lon makes parseDouble throw NullPointerException.
        long id = Long.parseLong(parser.getAttributeValue(null, "id"));
        // A missing visible attribute parses as false.
        boolean visible = Boolean.parseBoolean(parser.getAttributeValue(null, "visible"));
        long version = Long.parseLong(parser.getAttributeValue(null, "version"));
        long changeset = Long.parseLong(parser.getAttributeValue(null, "changeset"));
        String user = parser.getAttributeValue(null, "user");
        long uid = Long.parseLong(parser.getAttributeValue(null, "uid"));
        double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
        double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
        List<TagPairValue> tags = new ArrayList<OsmTagsXmlParser.TagPairValue>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the tag tag
            if (name.equals("tag")) {
                tags.add(readTag(parser));
            } else {
                skip(parser);
            }
        }  
        return new Node(id, visible, version, changeset, user, uid, lat, lon, tags);    
    }
    
    // Reads the k/v attributes of an empty <tag> element.
    private TagPairValue readTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "tag");
        String key = parser.getAttributeValue(null, "k");
        String val = parser.getAttributeValue(null, "v");
        // The element must be empty or hold only whitespace; text or a child inside it makes
        // nextTag() or require() throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "tag");
        return new TagPairValue(key, val);
    }
    
    /**
     * Tracks nesting depth to reach the end tag that matches the current start: for <a><b/></a>
     * the depth goes 1, 2, 1, 0 and stops on </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

}
