package com.pellaTia.utils;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Finds the web addresses in a free text, in order; an address may come without its scheme.
 */
public class LinkExtractor {

    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<String>();
        if (text == null) {
            return links;
        }
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links;
    }
}
