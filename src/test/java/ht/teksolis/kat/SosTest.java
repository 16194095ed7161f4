/*
 * Tests the voice SOS protection: SosVwaService downloads and unpacks the speech model, runs in
 * the foreground with a wake lock, listens, and posts an alert with location, then tracking.
 * koute() publishes a model, opens the app and waits until SpeechService reports someone
 * listening; SpeechService.tande then plays recognized phrases. Tests count server requests by
 * path in Seve.resevwa. chak30s moves the main looper clock 30 s per poll so retry timers fire.
 */
package ht.teksolis.kat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.vosk.android.SpeechService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ranplasan.Seve;

/** Travay 14 ak 15: sèvis pwoteksyon an, kri a jiska alèt la ak swivi a. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    /**
     * Key into Lanse.sèvisAktif and the argument to Lanse.touye.
     */
    private static final ComponentName SOS = new ComponentName("ht.teksolis.kat", SosVwaService.class.getName());

    @Before
    public void prepare() throws Exception {
        Lanse.prepare();
    }

    /** Achiv modèl ak antre sa yo (yon dosye fini ak /). */
    private static byte[] zip(String... antre) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // Entries are written in the given order, which matters for the archive where conf
            // comes before the escaping entry.
            for (String a : antre) {
                z.putNextEntry(new ZipEntry(a));
                // Folders get no data; every file holds the same few bytes.
                if (!a.endsWith("/")) z.write("modèl".getBytes());
            }
        }
        return b.toByteArray();
    }

    /** Yon bon achiv modèl. */
    private static byte[] modèl() throws Exception {
        return zip("vosk-model-small-fr-0.22/", "vosk-model-small-fr-0.22/conf/model.conf");
    }

    /** Premye alèt sèvè a resevwa. */
    private static JSONObject alèt() throws Exception {
        // get() throws if no alert arrived yet, so call it only after waiting for one.
        return Seve.resevwa.stream().filter(d -> d.chemen().equals("/api/sos")).findFirst().get().json();
    }

    private static long demann(String chemen) {
        return Seve.resevwa.stream().filter(d -> d.chemen().equals(chemen)).count();
    }

    /** App la louvri, modèl la pibliye, mikwo a ap koute. */
    private static void koute() throws Exception {
        Seve.modèl(modèl());
        Lanse.louvri(false);
        // tande("") is true once someone listens, which serves as the readiness probe.
        assertTrue(Lanse.tann(() -> SpeechService.tande("")));
    }

    private static LocationManager lm() {
        return (LocationManager) Lanse.app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void pozisyon(double lat) {
        // Fixed longitude -72.33 and accuracy 9 m, which kriVoyeAlètAnswitSwivi expects in the
        // alert body.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-72.33);
        l.setAccuracy(9);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm()).simulateLocation(l);
    }

    @Test
    public void sèvisPwoteksyon() throws Exception {
        koute();
        // Lanse.sèvis created this instance when the app started the service.
        SosVwaService s = (SosVwaService) Lanse.sèvisAktif.get(SOS).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("teksolis_sos", n.getChannelId());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        assertTrue(new File(Lanse.app().getFilesDir(), "vosk-model-small-fr-0.22/conf/model.conf").exists());
        // After unpacking, the downloaded zip is gone and it was fetched only once.
        assertFalse(new File(Lanse.app().getFilesDir(), "model-fr.zip").exists());
        assertEquals(1, demann("/model-fr.zip"));

        // Sistèm nan touye l: li sispann koute, lage wake lock la epi relanse; modèl la deja la.
        Lanse.touye(SOS);
        // Destroying the service releases the wake lock and stops listening.
        assertFalse(wake.isHeld());
        assertFalse(SpeechService.tande(""));
        // Listening returns only through a new start command, which tann hands to a fresh
        // instance; the model is not fetched again.
        assertTrue(Lanse.tann(() -> SpeechService.tande("")));
        assertEquals(1, demann("/model-fr.zip"));
    }

    /** Tan pase 30 s pa 30 s jiskaske k vre. */
    private static boolean chak30s(BooleanSupplier k) throws Exception {
        return Lanse.tann(() -> {
            // Advancing 30 s before each check lets the 30 s retry timer fire on the paused
            // looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return k.getAsBoolean();
        });
    }

    @Test
    public void zipKiSòtiDeyòAnileAnswitReeseye() throws Exception {
        // "../deyò.txt" would land outside filesDir; the whole extraction must be rejected and
        // nothing left behind.
        Seve.modèl(zip("vosk-model-small-fr-0.22/", "../deyò.txt", "vosk-model-small-fr-0.22/conf/model.conf"));
        Lanse.louvri(false);
        // Dezyèm telechajman an vle di premye a echwe epi li reeseye apre 30 s.
        assertTrue(chak30s(() -> demann("/model-fr.zip") == 2));
        assertFalse(new File(Lanse.app().getFilesDir().getParentFile(), "deyò.txt").exists());
        assertFalse(new File(Lanse.app().getFilesDir(), "vosk-model-small-fr-0.22/conf").exists());
        assertFalse(SpeechService.tande(""));

        // Yon achiv ki kase apre conf: zip la rete, kidonk pwochen eseye a telechaje l ankò.
        Seve.modèl(zip("vosk-model-small-fr-0.22/conf/model.conf", "../deyò.txt"));
        // A third download shows that this archive also failed.
        assertTrue(chak30s(() -> demann("/model-fr.zip") == 3));
        Seve.modèl(modèl());
        assertTrue(chak30s(() -> SpeechService.tande("")));
        // The good archive is the fourth download and listening starts.
        assertEquals(4, demann("/model-fr.zip"));
    }

    @Test
    public void kriVoyeAlètAnswitSwivi() throws Exception {
        // The tkid stored in the "teksolis" preferences must appear in the alert.
        Lanse.app().getSharedPreferences("teksolis", 0).edit().putString("tkid", "tk-9").commit();
        koute();
        pozisyon(18.54);
        SpeechService.tande("anmwe");
        // Two phrases with "anmwe", spelled with and without the accent, are enough to send the
        // alert.
        SpeechService.tande("m di anmwè");
        assertTrue(Lanse.tann(() -> demann("/api/sos") == 1));
        JSONObject alèt = alèt();
        assertEquals("tk-9", alèt.getString("tkid"));
        assertEquals(18.54, alèt.getDouble("lat"), 1e-9);
        assertEquals(-72.33, alèt.getDouble("lon"), 1e-9);
        assertEquals(9, alèt.getDouble("presizyon"), 1e-6);

        // Wait until the app asks for GPS updates; a fix sent earlier would reach no listener.
        assertTrue(Lanse.tann(() -> !shadowOf(lm()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        pozisyon(18.55);
        assertTrue(Lanse.tann(() -> demann("/api/sos/track") == 1));
        // Seve.alèt is keyed by alert id; its list holds the tracking bodies posted for it.
        String id = Seve.alèt.keySet().iterator().next();
        assertEquals(1, Seve.alèt.get(id).size());
        assertEquals(18.55, new JSONObject(Seve.alèt.get(id).get(0)).getDouble("lat"), 1e-9);
    }

    @Test
    public void fenètUitSegondAkReame() throws Exception {
        koute();
        SpeechService.tande("anmwe");
        Lanse.tann(() -> true);
        Thread.sleep(8100);
        // 8.1 s separate this from the first "anmwe", beyond the eight-second window, so no alert.
        SpeechService.tande("anmwe");
        Lanse.kalm();
        assertEquals(0, demann("/api/sos"));
        SpeechService.tande("anmwe");
        // This one falls within the window of the previous one, so the alert goes out.
        assertTrue(Lanse.tann(() -> demann("/api/sos") == 1));

        // Pa gen dezyèm alèt anvan 5 minit; apre sa, wi.
        SpeechService.tande("anmwe");
        SpeechService.tande("anmwe");
        Lanse.kalm();
        assertEquals(1, demann("/api/sos"));
        // Moving the looper clock 5 minutes ends the wait between alerts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        SpeechService.tande("anmwe");
        SpeechService.tande("anmwe");
        assertTrue(Lanse.tann(() -> demann("/api/sos") == 2));

        // Swivi dezyèm alèt la ranplase premye a: yon pozisyon, yon sèl swivi.
        Lanse.kalm();
        pozisyon(18.5);
        Lanse.kalm();
        // Only the second alert is tracked: one fix gives one track request.
        assertEquals(1, demann("/api/sos/track"));
    }

    @Test
    public void frazKiKontAkNòmalizasyon() throws Exception {
        koute();
        SpeechService.tande("anmwe anmwe de twa kat senk sis sèt uit");
        SpeechService.tande("anmweee");
        SpeechService.tande("anmweee");
        Lanse.kalm();
        // Together these three utterances produce no alert: the long phrase and the stretched
        // "anmweee" do not count.
        assertEquals(0, demann("/api/sos"));

        // Ni pozisyon: alèt la pati san lat/lon. Ni rezo: li reeseye jiskaske l pase.
        Seve.koupe = true;
        SpeechService.tande("ANMWÈ");
        SpeechService.tande("Anmwè wi");
        Lanse.kalm();
        Seve.koupe = false;
        // After koupe is cleared the 30 s retries deliver exactly one alert.
        assertTrue(chak30s(() -> demann("/api/sos") == 1));
        JSONObject alèt = alèt();
        assertFalse(alèt.has("lat"));
    }
}
