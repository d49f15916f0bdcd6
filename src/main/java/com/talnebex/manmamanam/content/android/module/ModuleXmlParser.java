/*
 * Builds a list of ModuleOption from the ModuleOption elements of an XML pull parser, mapping each
 * element's attributes onto setters, and keeps the result in a static cache. After one parse
 * completes, later calls return the cached list and ignore the parser passed in. The returned list
 * is the cached instance itself, so any change a caller makes to it is seen by later callers.
 */
package com.talnebex.manmamanam.content.android.module;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModuleXmlParser {
	/**
	 * Stays null until a parse completes; if the parse throws, it is not set and the next call
	 * parses again.
	 */
	private static List<ModuleOption> cache = null;
	
	public static List<ModuleOption> parseXML(Context app, XmlPullParser parser)	throws XmlPullParserException, IOException {
		List<ModuleOption> moduleOptions;
        if (cache != null)
            moduleOptions = cache;
        else {
            moduleOptions = new ArrayList<ModuleOption>();
            int eventType = parser.getEventType();
            ModuleOption moduleOption;

            // Only START_TAG events named ModuleOption create entries; other tags, end tags and
            // text are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        moduleOptions.clear();
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("ModuleOption")) {
                            moduleOption = new ModuleOption();
                            parseAttributes(app, parser, moduleOption);
                            moduleOptions.add(moduleOption);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }
            cache = moduleOptions;
        }
		return moduleOptions;

	}

    /**
     * Attributes with other names are ignored, and each option keeps the defaults of ModuleOption
     * for any attribute it lacks.
     */
    private static void parseAttributes(Context app, XmlPullParser parser, ModuleOption module) {
        int attributesCount = parser.getAttributeCount();

        for (int i = 0; i < attributesCount; i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            // Name is upper-cased and passed to ModuleOptionType.valueOf, so "abc" is looked up as
            // ABC; a name with no matching constant throws IllegalArgumentException out of
            // parseXML.
            if (attributeName.equals("Title")) module.setTitle(attributeValue);
            else if (attributeName.equals("Info")) module.setInfo(attributeValue);
            else if (attributeName.equals("MainColor")) {
                // Color and icon are looked up by resource name in this app's package;
                // getIdentifier returns 0 when no such resource exists.
                int colorID = app.getResources().getIdentifier(attributeValue, "color", app.getPackageName());
                module.setMainColorID(colorID);
            } else if (attributeName.equals("Icon")) {
                int drawableID = app.getResources().getIdentifier(attributeValue, "drawable", app.getPackageName());
                module.setIcon(drawableID);
            } else if (attributeName.equals("Name"))
                module.setType(ModuleOptionType.valueOf(attributeValue.toUpperCase()));
            else if (!attributeName.equals("Fragment") &&
                    attributeName.equals("Activity")) {
                try {
                    // The Activity value must be a fully qualified class name; if it cannot be
                    // loaded, the stack trace is printed and the activity class stays unset.
                    module.setActivityClass(Class.forName(attributeValue));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
