package com.pellaTia.utils;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.NodeList;

public class StringUtils {
    /**
     * Matching is done on substrings in this order: "false" wins, then "true", then any 'y', 's'
     * or '1'; null or anything else is false.
     */
    public static boolean string2logic(String aTrueFalse) {

        if (aTrueFalse == null)
            return false;
        
        aTrueFalse = aTrueFalse.toLowerCase();
        
        if (aTrueFalse.contains("false"))
            return false;        
        
        if (aTrueFalse.contains("true"))
            return true;

        // Substring matching makes values like "yes" or "si" true, but also any text containing
        // these letters.
        if (aTrueFalse.indexOf('y') >= 0)
            return true;

        /* anche 's' (sì) e la cifra '1' valgono true */
        if (aTrueFalse.indexOf('s') >= 0)
            return true;
        
        if (aTrueFalse.indexOf('1') >= 0)
            return true;

        return false;
    }
    
    
    /**
     * eliminare la string "amp;" da una URL
     * bug: there are some cases android can't parse WebView urls
     * including &amp; but it can parse it well when this string is removed
     *
     * @param url
     *            la url
     * @return url senza la stringa "amp;"
     */
    public static String eliminaAmp(String url) {
        if (url != null) {
            String amp = "amp;";
            // Removes every occurrence of "amp;", not only the ones inside "&amp;".
            url = url.replace(amp, "");
        } else {
            // Null gives an empty string, never null.
            url = "";
        }
        return url;
    }
    
    /**
     * Converts HTML entities back into the characters they stand for.
     *
     * Eg. an entity like &amp;agrave; will be converted into the character it represents
     *
     * @param src
     */
    public static String escapeHtml(final String src) {
        // Despite its name, this decodes entities rather than escaping characters.
        String escaped = StringEscapeUtils.unescapeHtml4(src);
        return escaped;
    }
    
    public static String getIdEvento(SharedPreferences pref) {
        String idEvento = pref.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // "appMULTI" is mapped to "0" to match the shared folder name used by
        // GenericUtils.getFileUtente.
        if ("appMULTI".equals(idEvento)){
            idEvento = "0";
        }
        return idEvento;
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static String readFirstLineFromFile(File inputFile) throws IOException {
        FileInputStream fis = new FileInputStream(inputFile);

        BufferedReader br= new BufferedReader(new InputStreamReader(fis));
        String strLine = br.readLine();
        br.close();
        fis.close();

        // The concatenation turns an empty file, where readLine returns null, into the string
        // "null".
        return "" + strLine;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Example: manufacturer "Samsung" with model "SAMSUNG-X" gives "SAMSUNG-X", with no
        // duplicated prefix.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public enum FileType {Image, Video, Pdf};

    /**
     * @param filename (server path of the resource, prefixed with "files/" when missing)
     * @param fileType (type of image we need)
     */
    public static String getServerResourceCompletePath(String filename, FileType fileType) {
        // Example: "img/a.png" with Image gives "files/img/a.png?fileType=Image"; a null type
        // leaves a trailing "?".
        if (!filename.contains("files/"))
            filename = "files/" + filename;
        filename += "?";
        if (fileType != null) {
            filename += "fileType=" + fileType;
        }
        return filename;
    }

    public static String getServerResourceCompletePath(String filename) {
        return getServerResourceCompletePath(filename, FileType.Image);
    }

    public static String getFileUrlFromXml(WauXMLDomParser wauParser, NodeList nodeList, String name, FileType fileType) {
        for (int j = 0; j < nodeList.getLength(); j++) {
            // Assumes every node has a "Type" child; the first node whose Type matches name
            // decides the result.
            if (name.equals(wauParser.getChildWithName(nodeList.item(j), "Type").getTextContent())) {
                String relSrc = wauParser.getChildWithName(nodeList.item(j), "Src").getTextContent();
                if (null != relSrc) {
                    // Html.fromHtml decodes entities such as &amp; in the built path.
                    return Html.fromHtml(StringUtils.getServerResourceCompletePath(relSrc, fileType)).toString();
                }
            }
        }
        // Returns an empty string when no node matches.
        return "";
    }

    public static String getFileUrlFromXml(WauXMLDomParser wauParser, NodeList nodeList, String name) {
        return getFileUrlFromXml(wauParser, nodeList, name, FileType.Image);
    }
}
