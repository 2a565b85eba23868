/**
 * StubServer: a small stand-in for the event-portal server the app talks to (R.string.indirizzo
 * and R.string.indirizzo_programma, calls E1-E73 of shared/server-api.md), for running and testing
 * on this machine. It answers from the plain files of a data folder (default stubs/server/data:
 * app.json, evento_<id>.json and the placeholder files under files/) and keeps in memory, while it
 * runs, what the app sends: users, codes, tokens, votes, questions, answers, chat, photo rolls and
 * uploads. REST paths answer JSON, *.do paths compact XML. It listens on localhost at the given
 * port (8089 by default) and also on port 80, where the online-proceedings host of AttoActivity
 * is mapped by the hosts file stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    private static final DateTimeFormatter T = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter P = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final List<Object> VUOTA = Collections.emptyList();

    private final File dati;
    private final Map<String, Object> app;
    private final Map<String, Map<String, Object>> eventi = new LinkedHashMap<>();
    private HttpServer server, serverAtti;

    // state kept while running
    private final Map<String, Map<String, Object>> utenti = new LinkedHashMap<>();
    private final Map<String, String> token = new HashMap<>();
    private final Map<String, Set<String>> codiciAggiunti = new HashMap<>();
    private final List<Map<String, String>> pushToken = new ArrayList<>();
    private final List<Map<String, String>> analytics = new ArrayList<>();
    private final List<Map<String, String>> voti = new ArrayList<>();
    private final List<Map<String, String>> domande = new ArrayList<>();
    private final List<Map<String, String>> televoto = new ArrayList<>();
    private final List<Map<String, String>> risposteSurvey = new ArrayList<>();
    private final Map<String, Map<String, Map<String, String>>> partecipanti = new HashMap<>();
    private final List<Map<String, String>> messaggi = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> rulli = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> foto = new HashMap<>();
    private final Map<String, byte[]> caricate = new HashMap<>();
    private final Map<String, String> modifiche = new HashMap<>();
    private final Random caso = new Random();
    private int prossimoId = 5000;

    /** One request: path without the leading '/', parameters (names case-insensitive), body. */
    private static final class Req {
        String path, base, lingua, tipo;
        final Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] corpo;

        String get(String k) {
            return q.getOrDefault(k, "");
        }
    }

    private static final class Risposta {
        final int codice;
        final String tipo;
        final byte[] corpo;

        Risposta(int codice, String tipo, byte[] corpo) {
            this.codice = codice;
            this.tipo = tipo;
            this.corpo = corpo;
        }
    }

    @SuppressWarnings("unchecked")
    private StubServer(File dati) throws IOException {
        this.dati = dati;
        app = (Map<String, Object>) Dati.leggi(Files.readString(new File(dati, "app.json").toPath()));
        File[] fl = dati.listFiles((d, n) -> n.startsWith("evento_") && n.endsWith(".json"));
        java.util.Arrays.sort(fl);
        for (File f : fl) {
            Map<String, Object> ev = (Map<String, Object>) Dati.leggi(Files.readString(f.toPath()));
            String id = f.getName().substring(7, f.getName().length() - 5);
            eventi.put(id, ev);
            rulli.put(id, new ArrayList<>(lista(ev, "fotomanager")));
            Map<String, Map<String, String>> pp = new LinkedHashMap<>();
            for (Map<String, Object> c : lista(ev, "chat")) pp.put(((String) c.get("PartecipanteEmail")).toLowerCase(), str(c));
            partecipanti.put(id, pp);
            for (Map<String, Object> m : lista(ev, "messaggi")) {
                Map<String, String> s = str(m);
                s.put("EventoId", id);
                s.put("Id", String.valueOf(prossimoId++));
                s.put("DataInvio", (String) Dati.prepara(s.get("DataInvio"), "", "ITA"));
                for (String k : new String[]{"IdTemporaneo", "DataRicezione", "DataLettura"}) s.putIfAbsent(k, "");
                messaggi.add(s);
            }
        }
        for (Map<String, Object> u : lista(app, "utenti")) {
            utenti.put(((String) u.get("Email")).toLowerCase(), new LinkedHashMap<>(u));
            if (u.containsKey("Accesscode")) aggiungiCodice((String) u.get("Email"), "", "*#" + u.get("Accesscode"));
        }
    }

    public static StubServer start(File dataDir, int port) {
        try {
            StubServer s = new StubServer(dataDir);
            s.server = avvia(port, s);
            if (port != 80) {
                try {
                    s.serverAtti = avvia(80, s);
                } catch (IOException e) {
                    System.err.println("StubServer: port 80 not bound (" + e.getMessage() + "), serving on " + port + " only");
                }
            }
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HttpServer avvia(int port, StubServer s) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        h.createContext("/", s::gestisci);
        h.start();
        return h;
    }

    public void stop() {
        server.stop(0);
        if (serverAtti != null) serverAtti.stop(0);
    }

    public static void main(String[] args) {
        String dir = args.length > 0 ? args[0] : System.getProperty("stub.data", "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(new File(dir), port);
        System.err.println("StubServer: http://localhost:" + port + "/ data " + new File(dir).getAbsolutePath());
    }

    // ---------------------------------------------------------------- request plumbing

    private void gestisci(HttpExchange x) throws IOException {
        Risposta r;
        try {
            Req q = new Req();
            q.path = decodifica(x.getRequestURI().getRawPath()).replaceFirst("^/+", "");
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String c : raw.split("&")) {
                    int i = c.indexOf('=');
                    if (i > 0) q.q.put(decodifica(c.substring(0, i)), decodifica(c.substring(i + 1)));
                }
            }
            String host = x.getRequestHeaders().getFirst("Host");
            q.base = "http://" + (host != null ? host : "localhost:" + x.getLocalAddress().getPort()) + "/";
            q.lingua = q.q.getOrDefault("linguaId", q.q.getOrDefault("Lingua", "ITA")).toUpperCase();
            q.tipo = x.getRequestHeaders().getFirst("Content-Type");
            q.corpo = x.getRequestBody().readAllBytes();
            synchronized (this) {
                r = rispondi(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Risposta(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (r == null) r = new Risposta(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        System.err.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + r.codice);
        x.getResponseHeaders().set("Content-Type", r.tipo);
        x.sendResponseHeaders(r.codice, r.corpo.length == 0 ? -1 : r.corpo.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(r.corpo);
        }
    }

    private static String decodifica(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private Risposta json(Object o) {
        return new Risposta(200, "application/json; charset=utf-8", Dati.json(o).getBytes(StandardCharsets.UTF_8));
    }

    private Risposta xml(Object o) {
        return xmlTesto(Dati.xml(o));
    }

    private Risposta xmlTesto(String s) {
        return new Risposta(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private Risposta testo(String s) {
        return new Risposta(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private Risposta messaggio(String m, String extra) {
        return xmlTesto("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><message><![CDATA[" + m + "]]></message>" + extra + "</data>");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> lista(Map<String, Object> m, String k) {
        Object o = m == null ? null : m.get(k);
        return o instanceof List ? (List<Map<String, Object>>) o : (List<Map<String, Object>>) (List<?>) VUOTA;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> lista(Object o) {
        return (List<Map<String, Object>>) o;
    }

    private static Map<String, String> str(Map<String, ?> m) {
        Map<String, String> r = new LinkedHashMap<>();
        m.forEach((k, v) -> r.put(k, String.valueOf(v)));
        return r;
    }

    private static Map<String, Object> mappa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Object p(Req r, Object o) {
        return Dati.prepara(o == null ? "" : o, r.base, r.lingua);
    }

    private static String ora() {
        return LocalDateTime.now().withNano(0).format(T);
    }

    /** Marks a section of the change feed (E23) as changed now. */
    private void tocca(String ev, String sezione) {
        modifiche.put(ev + "#" + sezione, ora());
    }

    /** The event named by the first of the given parameters that is present. */
    private Map<String, Object> ev(Req r, String... nomi) {
        for (String n : nomi) if (r.q.containsKey(n)) return eventi.get(r.get(n));
        return null;
    }

    private static boolean vuoto(Object o) {
        return o == null || "".equals(o) || "null".equals(o) || "#_IS_NULL_#".equals(o);
    }

    // ---------------------------------------------------------------- routing

    private Risposta rispondi(Req r) throws IOException {
        String p = r.path;
        if (p.endsWith(".do")) return fareDo(r, p.substring(0, p.length() - 3));
        switch (p) {
            case "menuapp": return json(menu(app, r));  // E1
            case "eventi": return json(p(r, app.get("eventi")));  // E3
            case "menuevento": return json(menu(ev(r, "ContextId"), r));  // E5
            case "advertisingapp": return json(p(r, lista(app, "ads")));  // E7
            case "eventiadvertising": return json(p(r, lista(ev(r, "ContextId"), "ads")));  // E8
            case "authentication/app": return login(r);  // E9
            case "accesscode/fromapp": return json(codiceValido(r) ? mappa("Codice", r.get("Accesscode")) : mappa()); // E10
            case "accesscode/fromapp/add": return aggiungiCodice(r);  // E11
            case "partecipanti/insertFromApp": return registra(r);  // E12
            case "partecipanti/count": return testo(utenti.containsKey(r.get("Email").toLowerCase()) ? "1" : "0"); // E13
            case "token": return generaToken(r.get("Email"), r.get("Tipo"));  // E14
            case "partecipanti/aggiornaPassword": return aggiornaPassword(r);  // E16
            case "partecipanti/aggiornaUsername": return aggiornaUsername(r);  // E17
            case "appliberatorie/FromMobile": return json(p(r, app.getOrDefault("liberatoria", mappa()))); // E18
            case "eventiliberatorie/FromMobile": {  // E19
                Map<String, Object> e = ev(r, "EventoId");
                return json(p(r, e == null ? mappa() : e.getOrDefault("liberatoria", mappa())));
            }
            case "campilogin": return json(p(r, lista(app, "campilogin")));  // E20
            case "gruppi": return gruppi(r);  // E21
            case "androidpushtoken": {  // E22
                pushToken.add(new LinkedHashMap<>(r.q));
                return json(mappa("Token", r.get("Token"), "ContextId", r.get("ContextId")));
            }
            case "modifiche": return modificheFeed(r);  // E23
            case "galleria": {  // E28
                Object g = ((Map<?, ?>) app.getOrDefault("gallerie", mappa())).get(r.get("Id"));
                return json(p(r, g == null ? VUOTA : g));
            }
            case "appluoghi": return json(luoghi(r, app, "0"));  // E29
            case "eventiluoghi": return json(luoghi(r, ev(r, "ContextId"), r.get("ContextId")));  // E30
            case "espositori": return json(p(r, lista(ev(r, "EventoId"), "espositori")));  // E31
            case "fotoschedeespositori": return json(fotoScheda(r, r.get("SchedaId")));  // E32
            case "survey": return json(p(r, lista(ev(r, "EventoId"), "survey")));  // E52
            case "surveyrispostedate/insert": {  // E54
                if (r.get("RisposteId").isBlank()) return testo("ERROR");
                risposteSurvey.add(new LinkedHashMap<>(r.q));
                return testo("true");
            }
            case "televoterdomande/FromMobile": return televoterDomande(r);  // E55
            case "televoterrisultati/FromMobile": return televoterRisposta(r);  // E56
            case "appnews": return json(p(r, lista(app, "news")));  // E57
            case "eventinews": {  // E58
                List<Map<String, Object>> l = lista(p(r, lista(ev(r, "ContextId"), "news")));
                l.forEach(n -> n.putIfAbsent("EventoId", r.get("ContextId")));
                return json(l);
            }
            case "partecipantichat": return contatti(r);  // E59
            case "partecipantichat/getone": {  // E60
                Map<String, String> io = partecipante(r, r.get("Email"));
                return json(io == null ? mappa() : mappa("Online", io.get("Online"), "InSede", io.get("InSede")));
            }
            case "partecipantichat/update": return cambiaStato(r);  // E61
            case "messaggichat": return riceviMessaggi(r);  // E62
            case "messaggichat/send": return inviaMessaggio(r);  // E63
            case "messaggichat/letti": return letti(r);  // E64
            case "ios/v4/tc_dr.asp": return atto(r.get("id"));  // E42
            default:
        }
        if (p.startsWith("apps/android/")) return json(p(r, app.get("app")));  // E2
        if (p.startsWith("eventi/")) {  // E4
            Map<String, Object> e = eventi.get(p.substring(7));
            return json(e == null ? mappa() : p(r, e.get("home")));
        }
        if (p.startsWith("surveyistruzioni/frommobile/")) {  // E53
            String[] s = p.split("/");
            if (s.length > 3) r.lingua = s[3].toUpperCase();
            Map<String, Object> e = s.length > 2 ? eventi.get(s[2]) : null;
            return json(e == null || !e.containsKey("istruzioni") ? VUOTA : List.of(p(r, e.get("istruzioni"))));
        }
        if (p.startsWith("progcart/db/") && p.endsWith(".xml.zip")) {  // E43
            String id = p.substring(12, p.length() - 8);
            if (!eventi.containsKey(id)) return null;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                z.putNextEntry(new ZipEntry("programma.xml"));
                z.write(programmaXml(r, id).getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return new Risposta(200, "application/zip", b.toByteArray());
        }
        if (p.startsWith("partecipanti/")) {  // GET_USER_BY_EMAIL
            Map<String, Object> u = utenti.get(p.substring(13).toLowerCase());
            return json(u == null ? mappa() : profilo(u));
        }
        return file(p.startsWith("files/") ? p.substring(6) : p);  // E71, E72, E42 slides
    }

    private Risposta fareDo(Req r, String p) throws IOException {
        String fun = r.get("fun"), ev = r.get("_ID_EVENTO");
        Map<String, Object> e = eventi.get(ev);
        boolean upd = fun.equals("upd");
        switch (p) {
            case "eventi": {  // E6 (read as JSON)
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> i : lista(app, "eventi")) if (ev.equals(i.get("Id"))) l.add(p(r, i));
                return json(l);
            }
            case "model": {
                String model = r.get("model");
                if (model.equals("TOKEN")) return generaToken(r.get("email"), r.get("Tipo"));  // E15
                if (model.equals("ANALYTICS_LOG")) return analytics(r);  // E24
                if (model.equals("INFO_TREE")) return xml(infoTree(r, e));  // E26, E27
                if (model.equals("MODIFICHEPDB")) return xml(modifichePdb(r, ev));  // E44
                if (model.equals("PROGRAMMA")) return e == null ? xml(VUOTA) : xmlTesto(programmaXml(r, ev)); // E45
                return null;
            }
            case "categorie_info_app": return xml(p(r, lista(app, "info")));  // E25
            case "programma": return xml(e == null ? VUOTA : legacy(r, ev));  // E33
            case "relazioni": return xml(situazioneSale(r, r.get("_V_ID_EVENTO")));  // E34
            case "categoriedocumenti": {  // E35
                List<Object> l = new ArrayList<>();
                String s = r.get("_V_ID_SESSIONE");
                for (Map<String, Object> c : lista(p(r, lista(e, "categoriedocumenti"))))
                    if (vuoto(s) ? vuoto(c.get("_ID_SESSIONE")) : s.equals(c.get("_ID_SESSIONE"))) l.add(c);
                return xml(l);
            }
            case "valutazioni": return upd ? vota(r) : xml(votiDi(r));  // E37, E36
            case "domandediscussione":  // E38
            case "domandeeposter": {  // E51
                if (r.get("_TESTO").isBlank()) return messaggio("Testo della domanda mancante", "");
                domande.add(new LinkedHashMap<>(r.q));
                return messaggio("Domanda inviata con successo", "");
            }
            case "accesscode": return xml(permessi(r, ev));  // E39, E40
            case "rolls":  // E46
            case "video":  // E47
            case "pdf": {  // E48, E49
                if (fun.equals("getImg")) return file(r.get("_PATH").replaceFirst("^/?files/", ""));
                return xml(documenti(r, lista(e, p)));
            }
            case "eposter": return xml(e == null || !e.containsKey("eposter") ? VUOTA : p(r, e.get("eposter")));  // E50
            case "rollsfotomanager":  // E65-E70
                if (upd) return modificaRullo(r, ev);
                if (fun.startsWith("insertFoto")) return caricaFoto(r, fun.equals("insertFotoEsp"));
                return xml(fun.equals("getFoto") ? fotoRullo(r) : rulliFotoManager(r, ev));
            case "partecipanti": {  // GET_USER_EVENTO_BY_EMAIL
                Map<String, Object> u = utenti.get(r.get("_EMAIL").toLowerCase());
                return xml(u == null ? VUOTA : List.of(profilo(u)));
            }
            default: return null;
        }
    }

    private Risposta file(String path) throws IOException {
        if (path.isEmpty() || path.contains("..")) return null;
        byte[] b = caricate.get(path);
        File f = new File(new File(dati, "files"), path);
        if (b == null && !f.isFile()) return null;
        if (b == null) b = Files.readAllBytes(f.toPath());
        String n = path.toLowerCase(), t = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
                : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return new Risposta(200, t, b);
    }

    // ---------------------------------------------------------------- app and event content

    /** Menu items (E1, E5): the data's menuDefaults fill every item with a Tipo; children get ParentId. */
    @SuppressWarnings("unchecked")
    private Object menu(Map<String, Object> ctx, Req r) {
        Object m = p(r, lista(ctx, "menu"));
        completa(m, (Map<String, Object>) p(r, app.getOrDefault("menuDefaults", mappa())), "-1");
        return m;
    }

    @SuppressWarnings("unchecked")
    private static void completa(Object o, Map<String, Object> def, String padre) {
        if (o instanceof List) for (Object i : (List<?>) o) completa(i, def, padre);
        if (!(o instanceof Map)) return;
        Map<String, Object> m = (Map<String, Object>) o;
        if (m.containsKey("Tipo")) {
            def.forEach(m::putIfAbsent);
            m.putIfAbsent("ParentId", padre);
        }
        for (Map.Entry<String, Object> e : m.entrySet())
            if (e.getValue() instanceof List || e.getValue() instanceof Map)
                completa(e.getValue(), def, e.getKey().equals("Children") ? (String) m.get("Id") : padre);
    }

    private Object luoghi(Req r, Map<String, Object> ctx, String id) {
        List<Map<String, Object>> l = lista(p(r, lista(ctx, "luoghi")));
        String contesto = ctx == app ? (String) ((Map<?, ?>) app.get("app")).get("Id") : id;
        for (Map<String, Object> m : l) {
            m.putIfAbsent("ContextId", contesto);
            m.putIfAbsent("IsAppContext", ctx == app ? "1" : "0");
        }
        return l;
    }

    /** E26 information tree: sub-levels are written both as nested item and as Children elements. */
    @SuppressWarnings("unchecked")
    private Object infoTree(Req r, Map<String, Object> e) {
        List<Map<String, Object>> l = lista(p(r, lista(e, "info")));
        String tipi = r.get("_TIPO");
        if (!tipi.isEmpty()) {  // E27: flat list of the given types
            List<Map<String, Object>> piatta = new ArrayList<>();
            appiattisci(l, piatta, List.of(tipi.split(",")));
            return piatta;
        }
        return albero(l);
    }

    @SuppressWarnings("unchecked")
    private static Object albero(List<Map<String, Object>> l) {
        for (Map<String, Object> m : l) {
            Object c = m.remove("Children");
            if (c instanceof List) {
                Object s = albero((List<Map<String, Object>>) c);
                m.put("*item", s);
                m.put("*Children", s);
            }
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private static void appiattisci(List<Map<String, Object>> l, List<Map<String, Object>> out, List<String> tipi) {
        for (Map<String, Object> m : l) {
            Object c = m.remove("Children");
            if (tipi.contains(m.get("Tipo"))) out.add(m);
            if (c instanceof List) appiattisci((List<Map<String, Object>>) c, out, tipi);
        }
    }

    private List<Object> fotoScheda(Req r, String scheda) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> e : eventi.values()) {
            Object f = ((Map<?, ?>) e.getOrDefault("fotoschede", mappa())).get(scheda);
            if (f != null) l.addAll((List<?>) p(r, f));
        }
        for (Map<String, Object> f : foto.getOrDefault("E#" + scheda, List.of())) l.add(p(r, f));
        return l;
    }

    private List<Object> documenti(Req r, List<Map<String, Object>> docs) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> d : lista(p(r, docs))) {
            boolean ok = true;
            for (String k : new String[]{"_ID_CATEGORIA", "_ID_SESSIONE", "_ID_TIPO"}) {
                String v = r.get(k);
                if (k.equals("_ID_TIPO") && v.isEmpty()) continue;
                ok &= vuoto(v) ? vuoto(d.get(k)) : v.equals(d.get(k));
            }
            if (ok) l.add(d);
        }
        return l;
    }

    // ---------------------------------------------------------------- change feed and analytics

    @SuppressWarnings("unchecked")
    private Risposta modificheFeed(Req r) {
        String ev = r.q.containsKey("EventoId") ? r.get("EventoId") : "0";
        Map<String, Object> ctx = ev.equals("0") ? app : eventi.get(ev);
        Map<String, Object> date = new LinkedHashMap<>((Map<String, Object>) p(r, ctx == null ? mappa() : ctx.getOrDefault("modifiche", mappa())));
        modifiche.forEach((k, v) -> {
            if (k.startsWith(ev + "#")) date.put(k.substring(ev.length() + 1), v);
        });
        List<Object> l = new ArrayList<>();
        date.forEach((s, d) -> l.add(mappa("Id", ev + "_" + s, "Sezione", s, "DataModifica", d, "EventoId", ev)));
        return json(l);
    }

    private Risposta analytics(Req r) {
        String corpo = decodifica(new String(r.corpo, StandardCharsets.UTF_8));
        int i = corpo.indexOf("Rows=");
        int n = 0;
        if (i >= 0) {
            for (String riga : corpo.substring(i + 5).split(";")) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("_ID_ANDROID", r.get("_ID_ANDROID"));
                for (String c : riga.split(",")) {
                    int j = c.indexOf('=');
                    if (j > 0) m.put(c.substring(0, j).trim(), c.substring(j + 1));
                }
                if (m.size() > 1) {
                    analytics.add(m);
                    n++;
                }
            }
        }
        return xmlTesto("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><action type=\"" + (n > 0 ? "insert" : "error")
                + "\" sid=\"" + analytics.size() + "\" tid=\"" + analytics.size() + "\"/></data>");
    }

    // ---------------------------------------------------------------- users, codes, groups

    private static Map<String, Object> profilo(Map<String, Object> u) {
        return mappa("Id", u.get("Id"), "Nome", u.get("Nome"), "Cognome", u.get("Cognome"), "Email", u.get("Email"));
    }

    private Risposta login(Req r) {
        Map<String, Object> u = utenti.get(r.get("Email").toLowerCase());
        boolean ok = u != null && r.get("Password").equals(u.get("Password"));
        return json(ok ? profilo(u) : mappa());
    }

    /** Access codes of the context named by AndroidApplicationId: an event id, otherwise the app. */
    private List<Map<String, Object>> codici(String contesto) {
        return lista(eventi.containsKey(contesto) ? eventi.get(contesto) : app, "accesscode");
    }

    private Map<String, Object> codice(String contesto, String codice) {
        for (Map<String, Object> c : codici(contesto)) if (codice.equalsIgnoreCase((String) c.get("Codice"))) return c;
        return null;
    }

    private boolean codiceValido(Req r) {
        return codice(r.get("AndroidApplicationId"), r.get("Accesscode")) != null;
    }

    private void aggiungiCodice(String email, String device, String voce) {
        if (!vuoto(email) && !"NO_LOGIN".equals(email)) codiciAggiunti.computeIfAbsent(email.toLowerCase(), k -> new LinkedHashSet<>()).add(voce);
        if (!vuoto(device)) codiciAggiunti.computeIfAbsent("#" + device, k -> new LinkedHashSet<>()).add(voce);
    }

    private Risposta aggiungiCodice(Req r) {
        String ctx = r.get("AndroidApplicationId");
        Map<String, Object> c = codice(ctx, r.get("Accesscode"));
        if (c == null) return json(mappa());
        aggiungiCodice(r.get("Email"), r.get("IdDevice"), (eventi.containsKey(ctx) ? ctx : "*") + "#" + c.get("Codice"));
        return json(mappa("Codice", r.get("Accesscode"), "Email", r.get("Email")));
    }

    private Set<String> codiciDi(String email, String device) {
        Set<String> s = new LinkedHashSet<>(codiciAggiunti.getOrDefault(email.toLowerCase(), Set.of()));
        s.addAll(codiciAggiunti.getOrDefault("#" + device, Set.of()));
        return s;
    }

    private Risposta registra(Req r) {
        String email = r.get("Email"), codice = r.get("Accesscode"), ctx = r.get("AndroidApplicationId");
        if (email.isBlank()) return json(mappa("Errore", "Email mancante"));
        if (!codice.isEmpty() && codice(ctx, codice) == null) return json(mappa("Errore", "Accesscode non valido"));
        Map<String, Object> u = utenti.computeIfAbsent(email.toLowerCase(), k -> mappa("Id", String.valueOf(prossimoId++)));
        Map<String, Object> campi = new LinkedHashMap<>();
        for (String c : r.get("CampiLogin").split("§§")) {
            int i = c.indexOf('=');
            if (i > 0) campi.put(c.substring(0, i), c.substring(i + 1));
        }
        u.putAll(mappa("Nome", r.get("Nome"), "Cognome", r.get("Cognome"), "Email", email, "Password", r.get("Password"),
                "AndroidApplicationId", ctx, "IdDevice", r.get("IdDevice"), "CampiLogin", campi));
        if (!codice.isEmpty()) aggiungiCodice(email, "", (eventi.containsKey(ctx) ? ctx : "*") + "#" + codice(ctx, codice).get("Codice"));
        Map<String, Object> out = profilo(u);
        out.put("Password", u.get("Password"));
        out.put("Accesscode", codice);
        return json(out);
    }

    private Risposta generaToken(String email, String tipo) {
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < 5; i++) c.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(caso.nextInt(32)));
        token.put(email.toLowerCase() + "#" + tipo, c.toString());
        System.err.println("StubServer: verification code " + c + " for " + email + " (" + tipo + ")");
        return testo(c.toString());
    }

    private Risposta aggiornaPassword(Req r) {
        Map<String, Object> u = utenti.get(r.get("Email").toLowerCase());
        if (u == null) return json(mappa());
        u.put("Password", r.get("NewPassword"));
        return json(mappa("Id", u.get("Id"), "Email", u.get("Email"), "Password", u.get("Password")));
    }

    private Risposta aggiornaUsername(Req r) {
        String vecchia = r.get("OldUsername").toLowerCase(), nuova = r.get("NewEmail");
        Map<String, Object> u = utenti.get(vecchia);
        if (u == null || nuova.isBlank() || (utenti.containsKey(nuova.toLowerCase()) && !nuova.equalsIgnoreCase(vecchia))) return json(mappa());
        utenti.remove(vecchia);
        u.put("Email", nuova);
        utenti.put(nuova.toLowerCase(), u);
        if (codiciAggiunti.containsKey(vecchia)) codiciAggiunti.put(nuova.toLowerCase(), codiciAggiunti.remove(vecchia));
        return json(profilo(u));
    }

    private Risposta gruppi(Req r) {
        String ctx = r.get("AndroidApplicationId");
        Map<String, Object> c = eventi.containsKey(ctx) ? eventi.get(ctx) : app;
        Set<String> iscritto = new HashSet<>();
        for (String voce : codiciDi(r.get("Email"), r.get("IdDevice"))) {
            String[] s = voce.split("#", 2);
            Map<String, Object> cod = codice(s[0].equals("*") ? "" : s[0], s[1]);
            if (cod != null && cod.get("Gruppo") != null) iscritto.add((String) cod.get("Gruppo"));
        }
        List<Map<String, Object>> l = lista(p(r, lista(c, "gruppi")));
        for (Map<String, Object> g : l) g.put("_isIscritto", iscritto.contains(g.get("Id")) ? "1" : "0");
        return json(l);
    }

    /** E39/E40: one item per code of this event (or of the app) that the user or device added. */
    private List<Object> permessi(Req r, String ev) {
        List<Object> l = new ArrayList<>();
        for (String voce : codiciDi(r.get("_EMAIL"), r.get("IdDevice"))) {
            String[] s = voce.split("#", 2);
            if (s[0].equals(ev)) l.add(mappa("id", s[1], "_CODICE", s[1], "_ID_EVENTO", ev));
        }
        return l;
    }

    // ---------------------------------------------------------------- programme

    private static Map<String, Map<String, Object>> perChiave(List<Map<String, Object>> l, String k) {
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        for (Map<String, Object> i : l) m.put((String) i.get(k), i);
        return m;
    }

    /** The programme tables of an event, with the id of the event and the derived names filled in. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> tabelle(Req r, String ev) {
        Map<String, Object> t = (Map<String, Object>) p(r, eventi.get(ev).getOrDefault("programma", mappa()));
        for (Object l : t.values()) for (Map<String, Object> riga : lista(l)) riga.putIfAbsent("_ID_EVENTO", ev);
        Map<String, Map<String, Object>> sale = perChiave(lista(t, "Sale"), "_ID_SALA");
        for (Map<String, Object> s : lista(t, "Sessioni")) {
            Map<String, Object> sala = sale.get(s.get("_ID_SALA"));
            s.putIfAbsent("_V_NOME_SALA", sala == null ? "" : sala.get("_DESCRIZIONE"));
        }
        for (Map<String, Object> rel : lista(t, "Relazioni")) {
            Map<String, Object> rp = relatore(t, (String) rel.get("_ID_RELAZIONE"));
            rel.putIfAbsent("_V_MAIN_SPEAKER", rp == null ? "" : rp.get("_COGNOME") + " " + rp.get("_NOME"));
        }
        return t;
    }

    /** Main speaker of a talk: the RelazioniPersone row with _F_MAIN_SPEAKER 1, else the first. */
    private static Map<String, Object> relatore(Map<String, Object> t, String rel) {
        Map<String, Object> trovato = null;
        for (Map<String, Object> rp : lista(t, "RelazioniPersone")) {
            if (!rel.equals(rp.get("_ID_RELAZIONE"))) continue;
            if (trovato == null || "1".equals(rp.get("_F_MAIN_SPEAKER"))) trovato = rp;
        }
        return trovato == null ? null : perChiave(lista(t, "Persone"), "_ID_PERSONA").get(trovato.get("_ID_PERSONA"));
    }

    /** The XML of the E43 zip entry and of E45: one container per table, rows as plain item elements. */
    private String programmaXml(Req r, String ev) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>");
        tabelle(r, ev).forEach((tab, righe) -> {
            if (lista(righe).isEmpty()) return;
            b.append('<').append(tab).append('>');
            for (Map<String, Object> riga : lista(righe)) {
                b.append("<item>");
                riga.forEach((k, v) -> {
                    if (v instanceof String) b.append('<').append(k).append('>').append(Dati.esc((String) v)).append("</").append(k).append('>');
                });
                b.append("</item>");
            }
            b.append("</").append(tab).append('>');
        });
        return b.append("</data>").toString();
    }

    /** E44: the change rows of the event newer than the date inside _D_MODIFICA ("#_COMP_#{*#>#date}"). */
    private List<Object> modifichePdb(Req r, String ev) {
        String d = r.get("_D_MODIFICA");
        int i = d.indexOf("#>#");
        LocalDateTime dopo = LocalDateTime.parse(i < 0 ? "01/01/2000 00:00:00" : d.substring(i + 3).replace("}", "").trim(), P);
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> m : lista(p(r, lista(eventi.get(ev), "modifichepdb")))) {
            if (!LocalDateTime.parse((String) m.get("_D_MODIFICA"), P).isAfter(dopo)) continue;
            Map<String, Object> riga = mappa("id", String.valueOf(l.size() + 1));
            riga.putAll(m);
            riga.putIfAbsent("_ID_EVENTO", ev);
            l.add(riga);
        }
        return l;
    }

    private static String giorno(Object dataOra) {
        return ((String) dataOra).substring(0, 10);
    }

    private static String orario(Object dataOra) {
        return ((String) dataOra).substring(11, 16);
    }

    /** E33: the legacy programme, built from the same tables as the new one. */
    private Map<String, Object> legacy(Req r, String ev) {
        Map<String, Object> t = tabelle(r, ev);
        Map<String, Map<String, Object>> persone = perChiave(lista(t, "Persone"), "_ID_PERSONA");
        Map<String, Map<String, Object>> sale = perChiave(lista(t, "Sale"), "_ID_SALA");
        Set<String> giorni = new LinkedHashSet<>();
        List<Object> sess = new ArrayList<>(), rels = new ArrayList<>(), relatori = new ArrayList<>(), sl = new ArrayList<>(), crit = new ArrayList<>();
        for (Map<String, Object> s : lista(t, "Sessioni")) {
            String id = (String) s.get("_ID_SESSIONE");
            giorni.add(giorno(s.get("_D_SESSIONE")));
            List<String> moderatori = new ArrayList<>();
            for (Map<String, Object> sp : lista(t, "SessioniPersone")) {
                Map<String, Object> pe = persone.get(sp.get("_ID_PERSONA"));
                if (id.equals(sp.get("_V_ID_SESSIONE")) && pe != null) moderatori.add(pe.get("_NOME") + " " + pe.get("_COGNOME"));
            }
            Map<String, Object> sala = sale.get(s.get("_ID_SALA"));
            sess.add(mappa("id", id, "_ID_SESSIONE", id, "Description", s.get("_TITOLO"), "_TITOLO", s.get("_TITOLO"),
                    "_V_D_GIORNO", giorno(s.get("_D_SESSIONE")), "_ORA_INIZIO", orario(s.get("_D_ORA_INIZIO")),
                    "_ORA_FINE", orario(s.get("_D_ORA_FINE")), "_V_NOME_SALA", s.get("_V_NOME_SALA"),
                    "_MODERATORI", String.join(", ", moderatori), "_F_DISCUSSIONE", s.get("_F_DISCUSSIONE"),
                    "F_DISCUSSIONE", s.get("_F_DISCUSSIONE"), "_V_F_DOCUMENTI", s.get("_V_F_DOCUMENTI"),
                    "_V_F_ATTOONLINE", s.get("_V_F_ATTIONLINE"), "_V_F_ABSTRACT", s.get("_V_F_ABSTRACT"),
                    "_V_ID_ESPOSITORE", sala != null && sala.get("Mappa") != null ? sala.get("_ID_SALA") : ""));
        }
        Map<String, int[]> conta = new HashMap<>();
        for (Map<String, Object> rel : lista(t, "Relazioni")) {
            String id = (String) rel.get("_ID_RELAZIONE");
            Map<String, Object> pe = relatore(t, id);
            if (pe != null) conta.computeIfAbsent((String) pe.get("_ID_PERSONA"), k -> new int[1])[0]++;
            String nome = pe == null ? "" : (String) pe.get("_NOME"), cognome = pe == null ? "" : (String) pe.get("_COGNOME");
            Map<String, Object> sr = perChiave(lista(t, "Sessioni"), "_ID_SESSIONE").get(rel.get("_ID_SESSIONE"));
            rels.add(mappa("id", id, "_ID_RELAZIONE", id, "_ID_SESSIONE", rel.get("_ID_SESSIONE"), "Description", rel.get("_TITOLO"), "_TITOLO", rel.get("_TITOLO"),
                    "_V_NOME_SALA", sr == null ? "" : sr.get("_V_NOME_SALA"), "_V_NOME", nome, "_V_COGNOME", cognome, "_NOME", nome, "_COGNOME", cognome,
                    "URL", pe == null ? "" : pe.get("_URL_FOTO"), "_V_D_GIORNO", giorno(rel.get("_D_ORA_RELAZIONE")),
                    "_ORA_INIZIO", orario(rel.get("_D_ORA_RELAZIONE")), "_F_ATTOONLINE", "1".equals(rel.get("_F_ATTOONLINE")) ? "30" : "0",
                    "_ID_RELAZIONE_OLD", id, "_ABSTRACT_PATH", rel.getOrDefault("_URL_ABSTRACT", "")));
        }
        for (Map<String, Object> pe : persone.values()) {
            String id = (String) pe.get("_ID_PERSONA");
            if (!conta.containsKey(id)) continue;
            relatori.add(mappa("id", id, "_ID_RELATORE", id, "Description", pe.get("_COGNOME") + " " + pe.get("_NOME"),
                    "_NOME", pe.get("_NOME"), "_COGNOME", pe.get("_COGNOME"), "_V_N_RELAZIONI", String.valueOf(conta.get(id)[0]),
                    "URL", pe.get("_URL_FOTO"), "_V_F_ATTOONLINE", "1", "V_F_ABSTRACT", "1"));
        }
        relatori.sort(java.util.Comparator.comparing(o -> (String) ((Map<?, ?>) o).get("Description")));  // A-Z, as the list shows them
        for (Map<String, Object> s : sale.values()) {
            Map<?, ?> m = (Map<?, ?>) s.get("Mappa");
            if (m == null) continue;
            String id = (String) s.get("_ID_SALA");
            sl.add(mappa("id", id, "_TITOLO", s.get("_DESCRIZIONE"), "_COORDINATAX", m.get("X"), "_COORDINATAY", m.get("Y"),
                    "Schede", List.of(mappa("id", id, "_DESCRIZIONE", m.get("Descrizione"), "_F_LINK_ESTERNI_DESCRIZIONE", "0")),
                    "Planimetria", mappa("_ID_PLANIMETRIA", "P" + id, "URL", m.get("Planimetria")),
                    "_V_DESCRIZIONE", m.get("Descrizione"), "_PADIGLIONE", m.get("Padiglione"), "_WEB", "", "_EMAIL", "",
                    "_TELEFONO", "", "_FAX", "", "_CONTATTO", ""));
        }
        for (Map<String, Object> c : lista(t, "CriteriValutazione"))
            crit.add(mappa("id", c.get("_ID_CRITERIO"), "_ID_CRITERIO", c.get("_ID_CRITERIO"), "Description", c.get("_DESCRIZIONE")));
        List<Object> gl = new ArrayList<>();
        for (String g : giorni) gl.add(mappa("id", String.valueOf(gl.size() + 1), "_D_GIORNO", g));
        return mappa("Giorni", gl, "Sessioni", sess, "Relazioni", rels, "Relatori", relatori, "Sale", sl, "Valutazioni", crit);
    }

    /** E34: per room, the talk going on now, else the next one today. */
    private List<Object> situazioneSale(Req r, String ev) {
        List<Object> l = new ArrayList<>();
        if (!eventi.containsKey(ev)) return l;
        Map<String, Object> t = tabelle(r, ev);
        Map<String, Map<String, Object>> sessioni = perChiave(lista(t, "Sessioni"), "_ID_SESSIONE");
        LocalDateTime adesso = LocalDateTime.now();
        for (Map<String, Object> sala : lista(t, "Sale")) {
            Map<String, Object> scelta = null;
            LocalDateTime inizioScelta = null;
            for (Map<String, Object> rel : lista(t, "Relazioni")) {
                Map<String, Object> s = sessioni.get(rel.get("_ID_SESSIONE"));
                if (s == null || !sala.get("_ID_SALA").equals(s.get("_ID_SALA"))) continue;
                LocalDateTime i = LocalDateTime.parse((String) rel.get("_D_ORA_RELAZIONE"), P), f = LocalDateTime.parse((String) rel.get("_D_ORA_FINE_REL"), P);
                if (!i.toLocalDate().equals(adesso.toLocalDate()) || !f.isAfter(adesso)) continue;
                if (scelta == null || i.isBefore(inizioScelta)) {
                    scelta = rel;
                    inizioScelta = i;
                }
            }
            if (scelta == null) continue;
            String id = (String) scelta.get("_ID_RELAZIONE");
            Map<String, Object> pe = relatore(t, id);
            Object abs = scelta.get("_URL_ABSTRACT");
            l.add(mappa("id", id, "_ID_RELAZIONE", id, "_V_NOME_SALA", sala.get("_DESCRIZIONE"), "_TITOLO", scelta.get("_TITOLO"),
                    "_V_COGNOME", pe == null ? "" : pe.get("_COGNOME"), "_V_NOME", pe == null ? "" : pe.get("_NOME"),
                    "URL", pe == null ? "" : pe.get("_URL_FOTO"), "_F_ATTOONLINE", "1".equals(scelta.get("_F_ATTOONLINE")) ? "30" : "0",
                    "_ID_RELAZIONE_OLD", id, "_ABSTRACT_PATH", vuoto(abs) ? "null" : abs));
        }
        return l;
    }

    /** E42: the proceedings plist of a talk; the app skips its first four lines. */
    private Risposta atto(String id) {
        Req r = new Req();
        r.base = "";
        r.lingua = "ITA";
        for (String ev : eventi.keySet()) {
            Map<String, Object> t = tabelle(r, ev);
            for (Map<String, Object> rel : lista(t, "Relazioni")) {
                Map<?, ?> atti = (Map<?, ?>) eventi.get(ev).get("atti");
                if (!id.equals(rel.get("_ID_RELAZIONE")) || !"1".equals(rel.get("_F_ATTOONLINE")) || atti == null) continue;
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                        + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n<array><array>");
                for (Object s : (List<?>) atti.get("slide")) b.append("<string>").append(s).append("</string>");
                Map<String, Object> pe = relatore(t, id);
                b.append("</array><array><string>").append(atti.get("cartella")).append("</string><string>").append(atti.get("audio"))
                        .append("</string><string>").append(Dati.esc(pe == null ? "" : pe.get("_NOME") + " " + pe.get("_COGNOME")))
                        .append("</string><string>").append(Dati.esc((String) rel.get("_TITOLO"))).append("</string></array></array>\n");
                return new Risposta(200, "text/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    private List<Object> votiDi(Req r) {
        List<Object> l = new ArrayList<>();
        for (Map<String, String> v : voti)
            if (v.get("ev").equals(r.get("_ID_EVENTO")) && v.get("sessione").equals(r.get("_ID_SESSIONE")) && v.get("device").equals(r.get("_ID_DEVICE")))
                l.add(mappa("id", v.get("criterio"), "_ID_CRITERIO", v.get("criterio"), "_VALORE", v.get("valore")));
        return l;
    }

    private Risposta vota(Req r) {
        if (!votiDi(r).isEmpty()) return messaggio("Valutazione duplicata: questo dispositivo ha gia votato", "");
        String[] valori = r.get("Valori").split(","), criteri = r.get("Criteri").split(",");
        if (valori.length != criteri.length || r.get("Criteri").isBlank()) return messaggio("Valutazione non valida", "");
        for (int i = 0; i < valori.length; i++)
            voti.add(Map.of("ev", r.get("_ID_EVENTO"), "sessione", r.get("_ID_SESSIONE"), "device", r.get("_ID_DEVICE"),
                    "criterio", criteri[i].trim(), "valore", valori[i].trim()));
        return messaggio("Valutazione inserita con successo", "");
    }

    // ---------------------------------------------------------------- televoter

    private Map<String, Object> domandaTelevoter(Req r, String id) {
        for (Map<String, Object> e : eventi.values())
            for (Map<String, Object> s : lista(e, "televoter"))
                for (Map<String, Object> d : lista(s, "Domande")) if (id.equals(d.get("Id"))) return d;
        return null;
    }

    private boolean haRisposto(String domanda, String device, String email) {
        for (Map<String, String> t : televoto)
            if (t.get("domanda").equals(domanda) && (t.get("device").equals(device) || (!vuoto(email) && !"NO_LOGIN".equals(email) && t.get("email").equalsIgnoreCase(email))))
                return true;
        return false;
    }

    private Risposta televoterDomande(Req r) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> s : lista(p(r, lista(ev(r, "EventoId"), "televoter"))))
            if (r.get("TelevoterSessioneCodice").equalsIgnoreCase((String) s.get("Codice")))
                for (Map<String, Object> d : lista(s, "Domande")) {
                    d.put("HaRisposta", haRisposto((String) d.get("Id"), r.get("IdDevice"), r.get("PartecipanteEmail")) ? "true" : "false");
                    l.add(d);
                }
        return json(l);
    }

    private Risposta televoterRisposta(Req r) {
        String id = r.get("TelevoterDomandaId");
        if (domandaTelevoter(r, id) == null || r.get("OrdineUmano").isBlank() || haRisposto(id, r.get("IdDevice"), r.get("PartecipanteEmail")))
            return testo("false");
        televoto.add(Map.of("domanda", id, "risposta", r.get("OrdineUmano"), "device", r.get("IdDevice"), "email", r.get("PartecipanteEmail")));
        return testo("true");
    }

    // ---------------------------------------------------------------- chat

    /** The chat participant with this e-mail in the event; a registered user joins on first use. */
    private Map<String, String> partecipante(Req r, String email) {
        Map<String, Map<String, String>> pp = partecipanti.get(r.get("EventoId"));
        if (pp == null || vuoto(email) || "NO_LOGIN".equals(email)) return null;
        Map<String, String> io = pp.get(email.toLowerCase());
        Map<String, Object> u = utenti.get(email.toLowerCase());
        if (io == null && u != null) {
            io = str(mappa("Id", String.valueOf(prossimoId++), "Nome", u.get("Nome"), "Cognome", u.get("Cognome"),
                    "PartecipanteEmail", u.get("Email"), "PartecipanteAppId", r.get("AndroidApplicationId"), "Online", "true", "InSede", "true"));
            pp.put(email.toLowerCase(), io);
        }
        return io;
    }

    private Risposta contatti(Req r) {
        String me = r.get("PartecipanteEmail");
        partecipante(r, me);
        List<Object> l = new ArrayList<>();
        for (Map<String, String> c : partecipanti.getOrDefault(r.get("EventoId"), Map.of()).values()) {
            String lui = c.get("PartecipanteEmail");
            if (lui.equalsIgnoreCase(me)) continue;
            int nonLetti = 0;
            String ultimo = "";
            for (Map<String, String> m : messaggi) {
                if (!m.get("EventoId").equals(r.get("EventoId")) || !tra(m, me, lui)) continue;
                if (m.get("MittenteEmail").equalsIgnoreCase(lui) && m.get("DataLettura").isEmpty()) nonLetti++;
                if (m.get("DataInvio").compareTo(ultimo) > 0) ultimo = m.get("DataInvio");
            }
            Map<String, Object> o = new LinkedHashMap<>(c);
            o.put("DataUltimo", ultimo);
            o.put("NonLetti", String.valueOf(nonLetti));
            l.add(o);
        }
        return json(l);
    }

    private static boolean tra(Map<String, String> m, String a, String b) {
        String mit = m.get("MittenteEmail"), dest = m.get("DestinatarioEmail");
        return (mit.equalsIgnoreCase(a) && dest.equalsIgnoreCase(b)) || (mit.equalsIgnoreCase(b) && dest.equalsIgnoreCase(a));
    }

    private Risposta cambiaStato(Req r) {
        Map<String, String> io = partecipante(r, r.get("Email"));
        if (io == null) return json(mappa());
        if (r.q.containsKey("Online")) io.put("Online", r.get("Online"));
        if (r.q.containsKey("Insede")) io.put("InSede", r.get("Insede"));
        tocca(r.get("EventoId"), "CONTATTI");
        return json(mappa("PartecipanteEmail", io.get("PartecipanteEmail"), "Online", io.get("Online"), "InSede", io.get("InSede")));
    }

    private Map<String, Object> vistaMessaggio(Map<String, String> m, String me) {
        boolean mio = m.get("MittenteEmail").equalsIgnoreCase(me);
        String altro = mio ? m.get("DestinatarioEmail") : m.get("MittenteEmail");
        Map<String, Object> o = mappa("Id", m.get("Id"), "IdTemporaneo", m.getOrDefault("IdTemporaneo", ""), "InterlocutoreEmail", altro,
                "InterlocutoreAppId", mio ? m.get("DestinatarioAppId") : m.get("MittenteAppId"));
        for (String k : new String[]{"MittenteEmail", "DestinatarioEmail", "Testo", "DataInvio", "DataRicezione", "DataLettura"}) o.put(k, m.getOrDefault(k, ""));
        return o;
    }

    /** E62: the user's messages changed since DataConfronto; fetching marks them received. */
    private Risposta riceviMessaggi(Req r) {
        String me = r.get("Email"), dal = r.get("DataConfronto").replace(' ', 'T');
        dal = dal.length() > 19 ? dal.substring(0, 19) : dal;
        List<Object> l = new ArrayList<>();
        for (Map<String, String> m : messaggi) {
            if (!m.get("EventoId").equals(r.get("EventoId"))) continue;
            boolean mio = m.get("MittenteEmail").equalsIgnoreCase(me);
            if (!mio && !m.get("DestinatarioEmail").equalsIgnoreCase(me)) continue;
            if (!mio && m.get("DataRicezione").isEmpty()) m.put("DataRicezione", ora());
            String ultimo = m.get("DataInvio");
            for (String k : new String[]{"DataRicezione", "DataLettura"}) if (m.get(k).compareTo(ultimo) > 0) ultimo = m.get(k);
            if (ultimo.compareTo(dal) >= 0) l.add(vistaMessaggio(m, me));
        }
        return json(l);
    }

    private Risposta inviaMessaggio(Req r) {
        Map<String, String> io = partecipante(r, r.get("MittenteEmail"));
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Id", String.valueOf(prossimoId++));
        m.put("EventoId", r.get("EventoId"));
        m.put("IdTemporaneo", r.get("IdTemporaneo"));
        m.put("MittenteEmail", r.get("MittenteEmail"));
        m.put("MittenteAppId", io == null ? r.get("AndroidApplicationId") : io.get("PartecipanteAppId"));
        m.put("DestinatarioEmail", r.get("DestinatarioEmail"));
        m.put("DestinatarioAppId", r.get("DestinatarioAppId"));
        m.put("Testo", r.get("Testo"));
        m.put("DataInvio", ora());
        m.put("DataRicezione", "");
        m.put("DataLettura", "");
        if (r.get("Testo").isEmpty() || r.get("DestinatarioEmail").isEmpty()) return json(mappa());
        messaggi.add(m);
        tocca(r.get("EventoId"), "CONTATTI");
        return json(vistaMessaggio(m, r.get("MittenteEmail")));
    }

    private Risposta letti(Req r) {
        int n = 0;
        for (Map<String, String> m : messaggi)
            if (m.get("EventoId").equals(r.get("EventoId")) && m.get("DestinatarioEmail").equalsIgnoreCase(r.get("Email"))
                    && m.get("MittenteEmail").equalsIgnoreCase(r.get("MittenteEmail")) && m.get("DataLettura").isEmpty()) {
                m.put("DataLettura", ora());
                n++;
            }
        return json(mappa("Letti", String.valueOf(n)));
    }

    // ---------------------------------------------------------------- photo manager

    /** E65: the event's photo rolls (R) and its exhibitors with their cards (E); ids are "id#event#type". */
    private List<Object> rulliFotoManager(Req r, String ev) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> roll : lista(p(r, rulli.getOrDefault(ev, new ArrayList<>()))))
            l.add(mappa("id", roll.get("_ID_ROLL") + "#" + ev + "#R", "_V_TIPO", "R", "_ID_ROLL", roll.get("_ID_ROLL"),
                    "_TITOLO", roll.get("_TITOLO"), "ThumbSrc", roll.getOrDefault("ThumbSrc", "")));
        for (Map<String, Object> es : lista(p(r, lista(eventi.get(ev), "espositori")))) {
            List<Map<String, Object>> schede = lista(es.getOrDefault("Schede", VUOTA));
            if (schede.isEmpty()) continue;
            l.add(mappa("id", es.get("Id") + "#" + ev + "#E", "_V_TIPO", "E", "_TITOLO", es.get("Titolo"),
                    "ThumbSrc", "files/" + schede.get(0).get("CopertinaUID"), "Schede", schede));
        }
        return l;
    }

    private Risposta modificaRullo(Req r, String ev) {
        List<Map<String, Object>> l = rulli.computeIfAbsent(ev, k -> new ArrayList<>());
        String stato = r.get("!nativeeditor_status"), id = r.get("_ID_ROLL");
        Map<String, Object> roll = null;
        for (Map<String, Object> m : l) if (id.equals(m.get("_ID_ROLL"))) roll = m;
        if (stato.equals("inserted")) {
            if (r.get("_TITOLO").isBlank()) return messaggio("Titolo mancante", "");
            id = String.valueOf(prossimoId++);
            l.add(0, mappa("_ID_ROLL", id, "_TITOLO", r.get("_TITOLO"), "ThumbSrc", ""));
        } else if (roll == null) {
            return messaggio("Rullino non trovato", "");
        } else if (stato.equals("updated")) {
            roll.put("_TITOLO", r.get("_TITOLO"));
        } else if (stato.equals("deleted")) {
            l.remove(roll);
        } else return messaggio("Operazione non valida", "");
        tocca(ev, "FOTO_MANAGER");
        return messaggio("Operazione eseguita con successo", "<_ID_ROLL><![CDATA[" + id + "]]></_ID_ROLL>");
    }

    /** E69 (fun=insertFoto: photo of roll _ID_ROLL) and E70 (fun=insertFotoEsp: photo of the exhibitor or card
     * _ID_ROLL of event _ID_EVENTO): multipart POST of one image. */
    private Risposta caricaFoto(Req r, boolean espositore) {
        String roll = r.get("_ID_ROLL"), ev = r.get("_ID_EVENTO"), chiave = null;
        Map<String, Object> rullo = null;
        if (espositore) {
            for (Map<String, Object> es : lista(eventi.get(ev), "espositori"))
                for (Map<String, Object> s : lista(es.getOrDefault("Schede", VUOTA)))
                    if (roll.equals(s.get("Id")) || (chiave == null && roll.equals(es.get("Id")))) chiave = "E#" + s.get("Id");
        } else {
            for (Map.Entry<String, List<Map<String, Object>>> e : rulli.entrySet())
                for (Map<String, Object> m : e.getValue())
                    if (roll.equals(m.get("_ID_ROLL"))) {
                        rullo = m;
                        ev = e.getKey();
                        chiave = "R#" + roll;
                    }
        }
        if (chiave == null) return messaggio("Rullino non trovato", "");
        byte[] b = r.corpo;
        String t = r.tipo == null ? "" : r.tipo;
        int i = t.indexOf("boundary=");
        if (i >= 0) {
            byte[] fine = ("\r\n--" + t.substring(i + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int inizio = cerca(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4, f = cerca(b, fine, inizio);
            b = java.util.Arrays.copyOfRange(b, inizio, f < 0 ? b.length : f);
        }
        if (b.length == 0) return messaggio("Foto mancante", "");
        String id = String.valueOf(prossimoId++), path = "fotomanager/" + id + ".jpg";
        caricate.put(path, b);
        if (rullo != null) rullo.put("ThumbSrc", "files/" + path);
        foto.computeIfAbsent(chiave, k -> new ArrayList<>()).add(mappa("Id", id, "_ID_FOTO", id, "_TITOLO", r.get("_TITOLO"), "Src", path));
        tocca(ev, "FOTO_MANAGER");
        return messaggio("Foto caricata con successo", "<_ID_FOTO><![CDATA[" + id + "]]></_ID_FOTO>");
    }

    private static int cerca(byte[] b, byte[] x, int da) {
        for (int i = Math.max(da, 0); i <= b.length - x.length; i++) {
            int j = 0;
            while (j < x.length && b[i + j] == x[j]) j++;
            if (j == x.length) return i;
        }
        return -1;
    }

    /** Photos of a roll (_V_TIPO R) or of an exhibitor's cards (_V_TIPO E, _ID_ROLL = exhibitor or card id). */
    private List<Object> fotoRullo(Req r) {
        String id = r.get("_ID_ROLL");
        List<Object> l = new ArrayList<>();
        if (!"E".equals(r.get("_V_TIPO"))) {
            for (List<Map<String, Object>> rr : rulli.values())
                for (Map<String, Object> m : rr) if (id.equals(m.get("_ID_ROLL"))) l.addAll(lista(p(r, lista(m, "Foto"))));
            l.addAll(lista(p(r, foto.getOrDefault("R#" + id, new ArrayList<>()))));
            return l;
        }
        for (Map<String, Object> e : eventi.values())
            for (Map<String, Object> es : lista(e, "espositori"))
                for (Map<String, Object> s : lista(es.getOrDefault("Schede", VUOTA)))
                    if (id.equals(es.get("Id")) || id.equals(s.get("Id"))) l.addAll(fotoScheda(r, (String) s.get("Id")));
        return l;
    }
}
