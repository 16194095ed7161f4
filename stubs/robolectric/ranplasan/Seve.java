package ranplasan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Ranplasan sèvè app la (app.vizo.example, vizo.example, api.apel.example, app.kalibou.example,
 * kalibou.example), ki pa ka jwenn isit la: yon sèl sèvè HTTPS sou 127.0.0.1:443 ki reponn ak
 * pwòp eta li epi enprime chak demann li resevwa. Fichye hosts JVM la (jdk.net.hosts.file) voye
 * non yo sou machin sa a; magazen kle bilding lan (kat.kle) bay sètifika a.
 */
public class Seve {

    /** Yon demann sèvè a resevwa. */
    public record Demann(String metòd, String non, String chemen, String kò, String otorizasyon) {
        public JSONObject json() throws Exception { return new JSONObject(kò); }
    }

    public static final List<Demann> resevwa = new CopyOnWriteArrayList<>();
    /** Alèt SOS yo: id -> fiks swivi yo. */
    public static final Map<String, List<String>> alèt = new ConcurrentHashMap<>();
    private static final AtomicInteger kontè = new AtomicInteger();
    private static volatile int vèsyon;
    private static volatile byte[] apk;
    private static volatile byte[] modèl;
    private static HttpsServer sèvè;
    /** Rezo a tonbe: chak koneksyon fèmen san repons, e sèvè a pa wè demann lan. */
    public static volatile boolean koupe;

    public static synchronized void kòmanse() throws Exception {
        if (sèvè != null) return;
        // Sèlman kle "https" la: lòt kle yo nan magazen an siyen APK.
        KeyStore tout = KeyStore.getInstance("PKCS12");
        char[] modpas = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("kat.kle"))) { tout.load(in, modpas); }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("https", tout.getKey("https", modpas), modpas, tout.getCertificateChain("https"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, modpas);
        // Robolectric mete Conscrypt an premye; TLS JDK a echwe sou kle EC a.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(kmf.getKeyManagers(), null, null);
        sèvè = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        sèvè.setHttpsConfigurator(new HttpsConfigurator(tls));
        sèvè.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        sèvè.createContext("/", Seve::reponn);
        sèvè.start();
    }

    /** Pibliye yon mizajou; apk null retire l. */
    public static void pibliye(int vèsyonKòd, byte[] apkDone) { vèsyon = vèsyonKòd; apk = apkDone; }

    /** Achiv modèl vwa a; null retire l. */
    public static void modèl(byte[] zip) { modèl = zip; }

    public static void efase() { resevwa.clear(); alèt.clear(); apk = null; modèl = null; koupe = false; }

    private static void reponn(HttpExchange ex) throws java.io.IOException {
        if (koupe) { ex.close(); return; }
        String non = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String kò = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Demann d = new Demann(ex.getRequestMethod(), non, ex.getRequestURI().getPath(), kò,
                ex.getRequestHeaders().getFirst("Authorization"));
        resevwa.add(d);
        System.out.println("sèvè <- " + d.metòd() + " " + non + d.chemen() + (kò.isEmpty() ? "" : " " + kò));
        int kòd = 404;
        byte[] rep = new byte[0];
        try {
            switch (d.metòd() + " " + non + d.chemen()) {
                case "GET app.vizo.example/api/app/vesyon":
                    if (apk != null) {
                        kòd = 200;
                        rep = ("{\"versionCode\":" + vèsyon + ",\"apkUrl\":\"https://vizo.example/app.apk\"}").getBytes();
                    }
                    break;
                case "GET vizo.example/app.apk":
                    if (apk != null) { kòd = 200; rep = apk; }
                    break;
                case "GET kalibou.example/model-fr.zip":
                    if (modèl != null) { kòd = 200; rep = modèl; }
                    break;
                case "POST app.kalibou.example/api/sos": {
                    String id = "sos-" + kontè.incrementAndGet();
                    alèt.put(id, new CopyOnWriteArrayList<>());
                    kòd = 200;
                    rep = ("{\"id\":\"" + id + "\"}").getBytes();
                    break;
                }
                case "POST app.kalibou.example/api/sos/track": {
                    List<String> swivi = alèt.get(d.json().optString("sos_id"));
                    if (swivi != null) { swivi.add(kò); kòd = 200; rep = "{}".getBytes(); }
                    break;
                }
                case "POST api.apel.example/api/apel-p2p/relev":
                    if (d.otorizasyon() == null || d.otorizasyon().trim().equals("Bearer")) {
                        kòd = 401;
                    } else {
                        kòd = 200;
                        rep = ("{\"id\":\"apel-" + kontè.incrementAndGet() + "\"}").getBytes();
                    }
                    break;
                default:
            }
        } catch (Exception e) {
            kòd = 400;
        }
        ex.sendResponseHeaders(kòd, rep.length == 0 ? -1 : rep.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(rep); }
    }
}
