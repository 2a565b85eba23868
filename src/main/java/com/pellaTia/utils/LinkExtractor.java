package com.pellaTia.utils;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the web addresses in a free text, in order; an address may come without its scheme. One
 * with its scheme is taken whole, also when its host has no domain (localhost).
 */
public class LinkExtractor {

    private static final Pattern URL = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"]*[^\\s<>\".,)]|" + Patterns.WEB_URL.pattern());

    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<String>();
        if (text == null) {
            return links;
        }
        Matcher m = URL.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links;
    }
}
