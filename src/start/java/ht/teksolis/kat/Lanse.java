package ht.teksolis.kat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.android.SpeechService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ranplasan.Pake;
import ranplasan.Paj;
import ranplasan.Radyo;
import ranplasan.Seve;

/**
 * Lansman: kouri app la anba Robolectric tankou Android ta fè l. MainActivity louvri ak entansyon
 * lansè manifest la (ak sos=true si yo mande l), itilizatè a peze "Pèmèt" sou tout pèmisyon, fil
 * prensipal la kouri. Answit chak liy stdin aji tankou paj la oswa telefòn nan:
 *   metòd [agiman...]       rele metòd TeksolisNatif la (dènye agiman an pran rès liy lan)
 *   @2 metòd [agiman...]    menm bagay sou dezyèm telefòn nan (li louvri lè l premye sèvi)
 *   tande mo...             mikwo a tande mo sa yo (li tann 10 s pou yon moun koute)
 *   sos                     yon entansyon SOS rive nan aktivite k ap kouri a
 *   pozisyon lat lon [m]    telefòn nan la
 *   tan segond              tan pase
 *   peze                    peze bouton pozitif dyalòg la
 *   otorize                 itilizatè a pèmèt enstale app epi retounen nan app la
 * Li enprime skrip app la evalye nan paj la, toast, dyalòg, aktivite ak sèvis li lanse, ak sa
 * sèvè a resevwa. Opsyon: sos, otorize, mizajou=vèsyonKòd:apk, modèl=zip.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanse {

    /** Yon telefòn: aktivite app la, paj li. */
    public static class Telefon {
        public final ActivityController<MainActivity> c;
        public final MainActivity a;
        public final WebView web;
        public final Paj paj;
        /** Demann pèmisyon itilizatè a reponn, nan lòd. */
        public final List<PermissionsRequest> demann = new CopyOnWriteArrayList<>();
        int enprime;

        Telefon(ActivityController<MainActivity> c) {
            this.c = c;
            a = c.get();
            web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            paj = Shadow.extract(web);
        }
    }

    public static final List<Telefon> telefòn = new CopyOnWriteArrayList<>();
    public static final Map<ComponentName, ServiceController<? extends Service>> sèvisAktif = new ConcurrentHashMap<>();
    private static boolean pale;
    private static int toast;
    private static AlertDialog dyalòg;
    // WebView rele metòd pon an sou fil JavaBridge li, pa sou fil prensipal la.
    private static final ExecutorService javaBridge = Executors.newSingleThreadExecutor();

    public static void main(String[] args) {
        // Robolectric chaje pwòp kopi klas sa a: opsyon yo pase pa yon pwopriyete sistèm.
        System.setProperty("kat.lanse", String.join("\n", args));
        Result r = new JUnitCore().run(Lanse.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Machin nan: sèvè a, siyati app ki enstale a, radyo yo, yon mikwo ki bay silans an tan reyèl. */
    public static void prepare() throws Exception {
        Seve.kòmanse();
        Seve.efase();
        Radyo.efase();
        telefòn.clear();
        sèvisAktif.clear();
        ReflectionHelpers.setStaticField(SpeechService.class, "mikwo", null);
        // Chak tès gen yon nouvo dosye done; FileProvider kenbe chemen ansyen an.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Pake.siyenApEnstale(app());
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean bloke) {
                try { Thread.sleep(n / 16); } catch (InterruptedException ignored) { }
                return n;
            }
        });
    }

    /** Louvri app la ak entansyon lansè manifest la, sou yon nouvo telefòn. */
    public static Telefon louvri(boolean sos) {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (sos) i.putExtra("sos", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i);
        Radyo.telefòn(c.get());
        c.setup();
        Telefon t = new Telefon(c);
        telefòn.add(t);
        return t;
    }

    /** Rele yon metòd TeksolisNatif tankou paj la. */
    public static Object rele(Telefon t, String metòd, String... agiman) throws Exception {
        Object pon = shadowOf(t.web).getJavascriptInterface("TeksolisNatif");
        for (Method m : pon.getClass().getMethods()) {
            if (m.getName().equals(metòd) && m.getParameterCount() == agiman.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                return javaBridge.submit(() -> m.invoke(pon, (Object[]) agiman)).get(30, TimeUnit.SECONDS);
            }
        }
        throw new NoSuchMethodException(metòd + "/" + agiman.length);
    }

    /** Fè fil prensipal la kouri (itilizatè a reponn pèmisyon yo) jiskaske k vre, 10 s pi plis. */
    public static boolean tann(BooleanSupplier k) throws InterruptedException {
        long fen = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Telefon t : telefòn) {
                PermissionsRequest r = shadowOf(t.a).getLastRequestedPermission();
                if (r != null && (t.demann.isEmpty() || r != t.demann.get(t.demann.size() - 1))) {
                    t.demann.add(r);
                    shadowOf(app()).grantPermissions(r.requestedPermissions);
                    Intent rezilta = new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[r.requestedPermissions.length]);
                    shadowOf(t.a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode,
                            Activity.RESULT_OK, rezilta);
                }
            }
            Intent i;
            while ((i = shadowOf(app()).getNextStartedService()) != null) {
                if (pale) System.out.println("sèvis: " + i);
                sèvis(i);
            }
            if (pale) enprime();
            if (k.getAsBoolean()) return true;
            if (System.nanoTime() > fen) return false;
            Thread.sleep(10);
        }
    }

    /** Kite app la travay yon segond (pou wè li pa fè yon bagay). */
    public static void kalm() throws InterruptedException {
        tann(() -> true);
        Thread.sleep(1000);
        tann(() -> true);
    }

    private static void enprime() {
        for (Telefon t : telefòn) {
            String prefiks = t == telefòn.get(0) ? "" : "@" + (telefòn.indexOf(t) + 1) + " ";
            while (t.enprime < t.paj.skrip.size()) System.out.println(prefiks + "paj: " + t.paj.skrip.get(t.enprime++));
        }
        if (ShadowToast.shownToastCount() > toast) {
            toast = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != dyalòg) {
            dyalòg = d;
            System.out.println("dyalòg: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        }
        Intent i;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) System.out.println("aktivite: " + i);
    }

    /** Android kreye sèvis la si l poko la, epi ba l kòmand lan. */
    private static void sèvis(Intent i) {
        ServiceController<? extends Service> c = sèvisAktif.get(i.getComponent());
        if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
            try {
                c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sèvisAktif.put(i.getComponent(), c);
        }
        c.withIntent(i).startCommand(0, 0);
    }

    /** Sistèm nan touye sèvis la (Android ka fè sa nenpòt lè). */
    public static void touye(ComponentName k) {
        ServiceController<? extends Service> c = sèvisAktif.remove(k);
        if (c != null) c.destroy();
    }

    @Test
    public void kouri() throws Exception {
        prepare();
        List<String> opsyon = Arrays.asList(System.getProperty("kat.lanse", "").split("\n"));
        for (String o : opsyon) {
            if (o.startsWith("mizajou=")) {
                String[] p = o.substring(8).split(":", 2);
                Seve.pibliye(Integer.parseInt(p[0]), Files.readAllBytes(Path.of(p[1])));
            } else if (o.startsWith("modèl=")) {
                Seve.modèl(Files.readAllBytes(Path.of(o.substring(6))));
            } else if (o.equals("otorize")) {
                shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
            }
        }
        pale = true;
        louvri(opsyon.contains("sos"));
        BlockingQueue<String> liy = new LinkedBlockingQueue<>();
        Thread lektè = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String s; (s = r.readLine()) != null; ) liy.add(s);
            } catch (Exception ignored) { }
            liy.add("");
            liy.add("\u0004");
        });
        lektè.setDaemon(true);
        lektè.start();
        for (String l; !"\u0004".equals(l = liy.poll(50, TimeUnit.MILLISECONDS)); tann(() -> true)) {
            if (l == null || l.isBlank()) continue;
            System.out.println("> " + l);
            try {
                fè(l.trim());
            } catch (Exception e) {
                System.out.println("erè: " + (e.getCause() != null ? e.getCause() : e));
            }
            // App la fini travay liy lan anvan pwochen an (yon kanal stdin li tout liy yo an menm tan).
            kalm();
        }
        kalm();
    }

    private static void fè(String l) throws Exception {
        Telefon t = telefòn.get(0);
        if (l.startsWith("@2 ")) {
            if (telefòn.size() < 2) louvri(false);
            t = telefòn.get(1);
            l = l.substring(3).trim();
        }
        String[] m = l.split("\\s+", 2);
        String rès = m.length > 1 ? m[1] : "";
        switch (m[0]) {
            case "tande":
                if (!tann(() -> SpeechService.tande(rès))) System.out.println("mikwo: pèsonn p ap koute");
                break;
            case "sos":
                t.c.newIntent(new Intent(t.a.getIntent()).putExtra("sos", true));
                break;
            case "pozisyon": {
                String[] p = rès.split("\\s+");
                Location loc = new Location(LocationManager.GPS_PROVIDER);
                loc.setLatitude(Double.parseDouble(p[0]));
                loc.setLongitude(Double.parseDouble(p[1]));
                if (p.length > 2) loc.setAccuracy(Float.parseFloat(p[2]));
                loc.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
                break;
            }
            case "tan":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rès)));
                break;
            case "peze":
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "otorize":
                shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
                t.c.pause().resume();
                break;
            default: {
                int n = 0;
                for (Method k : MainActivity.JsBridge.class.getMethods()) if (k.getName().equals(m[0])) n = k.getParameterCount();
                String[] a = n == 0 ? new String[0] : rès.split("\\s+", n);
                Object r = rele(t, m[0], a);
                if (r != null) System.out.println("-> " + r);
            }
        }
    }
}
