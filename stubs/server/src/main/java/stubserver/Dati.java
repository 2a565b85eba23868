/**
 * Plain data helpers of the stand-in server: a small JSON reader/writer (every value is kept as a
 * String, Map or List), the compact XML writer of the *.do answers and the expansion of the
 * placeholders the data files use ({BASE}, relative dates, per-language texts).
 */
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dati {
    private Dati() {}

    // ---- JSON reading: numbers, true/false become strings, null becomes "" ----
    static Object leggi(String s) {
        int[] p = {0};
        Object o = valore(s, p);
        return o;
    }

    private static void spazi(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static Object valore(String s, int[] p) {
        spazi(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            spazi(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                spazi(s, p);
                String k = stringa(s, p);
                spazi(s, p);
                // Unlike a standard JSON parser, this steps over one character without checking
                // that it is ':'.
                p[0]++; // ':'
                m.put(k, valore(s, p));
                spazi(s, p);
                if (s.charAt(p[0]++) == '}') return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            spazi(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(valore(s, p));
                spazi(s, p);
                if (s.charAt(p[0]++) == ']') return l;
            }
        }
        if (c == '"') return stringa(s, p);
        int i = p[0];
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String t = s.substring(i, p[0]);
        return t.equals("null") ? "" : t;
    }

    private static String stringa(String s, int[] p) {
        StringBuilder b = new StringBuilder();
        p[0]++;
        while (true) {
            char c = s.charAt(p[0]++);
            if (c == '"') return b.toString();
            if (c == '\\') {
                c = s.charAt(p[0]++);
                switch (c) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                    default: b.append(c);
                }
            } else b.append(c);
        }
    }

    // ---- JSON writing ----
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        json(b, o);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void json(StringBuilder b, Object o) {
        if (o instanceof Map) {
            b.append('{');
            boolean primo = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!primo) b.append(',');
                primo = false;
                jsonStr(b, e.getKey());
                b.append(':');
                json(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            for (int i = 0; i < ((List<Object>) o).size(); i++) {
                if (i > 0) b.append(',');
                json(b, ((List<Object>) o).get(i));
            }
            b.append(']');
        } else jsonStr(b, String.valueOf(o));
    }

    private static void jsonStr(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    // ---- compact XML: items are <item id="…">, the id first; a List under a key becomes a
    // container of items; a key starting with '*' writes its list as repeated siblings ----
    static String xml(Object o) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>");
        if (o instanceof List) for (Object i : (List<?>) o) elemento(b, "item", i);
        else campi(b, o);
        return b.append("</data>").toString();
    }

    @SuppressWarnings("unchecked")
    private static void campi(StringBuilder b, Object o) {
        for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
            String k = e.getKey();
            // The id is skipped here because elemento has already written it as the item's
            // attribute.
            if (k.equals("id")) continue;
            if (e.getValue() instanceof List) {
                if (k.startsWith("*")) {
                    for (Object i : (List<?>) e.getValue()) elemento(b, k.substring(1), i);
                } else {
                    b.append('<').append(k).append('>');
                    for (Object i : (List<?>) e.getValue()) elemento(b, "item", i);
                    b.append("</").append(k).append('>');
                }
            } else elemento(b, k, e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static void elemento(StringBuilder b, String tag, Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            Object id = m.containsKey("id") ? m.get("id") : m.containsKey("Id") ? m.get("Id")
                    : m.isEmpty() ? null : m.values().iterator().next();
            b.append('<').append(tag);
            if (id instanceof String) b.append(" id=\"").append(esc((String) id)).append('"');
            b.append('>');
            campi(b, m);
            b.append("</").append(tag).append('>');
        } else if (String.valueOf(v).isEmpty()) b.append('<').append(tag).append("/>");
        else b.append('<').append(tag).append('>').append(esc(String.valueOf(v))).append("</").append(tag).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- placeholders: {BASE} = this server's URL, {I+n} = yyyy-MM-dd and {G+n} = dd/MM/yyyy of
    // today plus n days; a map whose keys are all language codes (ITA, ENG…) gives one text ----
    private static final Pattern SEGNO = Pattern.compile("\\{(BASE|[IG][+-]?\\d+)\\}");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter IT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @SuppressWarnings("unchecked")
    static Object prepara(Object o, String base, String lingua) {
        if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (!m.isEmpty() && m.keySet().stream().allMatch(k -> k.matches("[A-Z]{3}"))) {
                Object t = m.containsKey(lingua) ? m.get(lingua) : m.containsKey("ITA") ? m.get("ITA") : m.values().iterator().next();
                return prepara(t, base, lingua);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) r.put(e.getKey(), prepara(e.getValue(), base, lingua));
            return r;
        }
        if (o instanceof List) {
            List<Object> r = new ArrayList<>();
            for (Object i : (List<?>) o) r.add(prepara(i, base, lingua));
            return r;
        }
        String s = String.valueOf(o);
        if (s.indexOf('{') < 0) return s;
        Matcher mt = SEGNO.matcher(s);
        StringBuilder b = new StringBuilder();
        while (mt.find()) {
            String t = mt.group(1);
            String v = t.equals("BASE") ? base
                    : LocalDate.now().plusDays(Integer.parseInt(t.substring(1))).format(t.charAt(0) == 'I' ? ISO : IT);
            mt.appendReplacement(b, Matcher.quoteReplacement(v));
        }
        return mt.appendTail(b).toString();
    }
}
