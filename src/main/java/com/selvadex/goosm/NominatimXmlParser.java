/*
 * Walks the reply with a pull parser: readSearchResults loops over the root's children, readPlace
 * keeps three attributes of each place, and skip discards whole elements by depth. Every step
 * reads through next, so a reply cut short throws rather than giving a partial list.
 */
package com.selvadex.goosm;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a Nominatim XML search reply, whose root is <searchresults>, and returns one Place per
 * <place> child.
 */
public class NominatimXmlParser {

    // We don't use namespaces
    private static final String ns = null;

    public static class Place {
        public final String displayname;
        public final double lat;
        public final double lon;

        public Place(String displayname, double lat, double lon) {
            this.displayname = displayname;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public List<Place> parse(String xml) throws XmlPullParserException, IOException {
        StringReader sr = new StringReader(xml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(sr);
            // nextTag steps past the XML declaration and any whitespace to the root start tag, and
            // throws if text comes first.
            parser.nextTag();
            return readSearchResults(parser);
        } finally {
            sr.close();
        }
    }

    private List<Place> readSearchResults(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The null namespace, here and in readPlace, means the namespace is not checked; a root
        // other than searchresults throws.
        parser.require(XmlPullParser.START_TAG, ns, "searchresults");
        List<Place> places = new ArrayList<Place>();
        // The loop ends on the root's own end tag, because readPlace or skip consumes each child
        // through its end tag. A root with no place gives an empty list.
        while (next(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("place")) {
                places.add(readPlace(parser));
            } else {
                skip(parser);
            }
        }
        return places;
    }

    private Place readPlace(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "place");
        // The attributes are read before skip moves the parser to the end tag. A missing or
        // non-numeric lat or lon throws and fails the whole parse; display_name may be null.
        String displayname = parser.getAttributeValue(null, "display_name");
        double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
        double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
        // A place may hold detail elements; they are not needed.
        skip(parser);
        return new Place(displayname, lat, lon);
    }

    /**
     * The next event; a reply that ends before its elements are closed is broken.
     */
    private int next(XmlPullParser parser) throws XmlPullParserException, IOException {
        final int event = parser.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("The reply ends before its elements are closed");
        }
        return event;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Counts nesting from the current start tag: <place><a/></place> goes to depth 2 at <a>,
        // back to 1 at </a>, and ends at 0 on </place>.
        int depth = 1;
        while (depth != 0) {
            switch (next(parser)) {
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
