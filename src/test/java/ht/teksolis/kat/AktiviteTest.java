/*
 * Checks MainActivity under Robolectric through the Lanse helpers. Each test resets the machine
 * with Lanse.prepare, opens one or two phones with Lanse.louvri, calls the JavaScript bridge with
 * Lanse.rele, and runs the main looper with Lanse.tann or Lanse.kalm; those two also answer each
 * permission request and create any started service. Assertions then read what the app left
 * behind: requests recorded by Seve, started activities and services, shared preferences, window
 * flags and loaded URLs. Started-activity intents are taken off a queue as they are read, so each
 * lookup sees only intents that no earlier lookup consumed.
 */
package ht.teksolis.kat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ranplasan.Seve;

/** Travay 1, 2, 3, 5, 6, 7: lansman, pèmisyon ak pwoteksyon, ouvèti SOS, done kont, rapò, paramèt. */
@RunWith(RobolectricTestRunner.class)
public class AktiviteTest {

    /**
     * Key under which Lanse.sèvisAktif holds the SOS service controller once tann has handled the
     * service's start intent.
     */
    private static final ComponentName SOS = new ComponentName("ht.teksolis.kat", SosVwaService.class.getName());

    @Before
    public void prepare() throws Exception {
        // Resets the server, radios, phone list, running services and FileProvider cache, so
        // nothing from an earlier test carries over.
        Lanse.prepare();
    }

    /** Premye aktivite ki lanse ak aksyon sa a, oswa null. */
    static Intent aktivite(String aksyon) {
        // getNextStartedActivity removes each intent it returns, so intents passed over while
        // searching are gone; a second call with the same action only finds a later launch, and
        // the method returns null once the queue is empty.
        for (Intent i; (i = shadowOf(Lanse.app()).getNextStartedActivity()) != null; ) {
            if (aksyon.equals(i.getAction())) return i;
        }
        return null;
    }

    /** Enstalatè a si app la louvri l (ACTION_VIEW), oswa null. */
    static Intent enstalatè() {
        return aktivite(Intent.ACTION_VIEW);
    }

    @Test
    public void lansman() throws Exception {
        Lanse.Telefon t = Lanse.louvri(false);
        // The request to /api/app/vesyon shows that startup reached its network step; tann gives
        // it up to 10 s of wall time.
        assertTrue(Lanse.tann(() -> Seve.resevwa.stream().anyMatch(d -> d.chemen().equals("/api/app/vesyon"))));
        assertTrue((t.a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(shadowOf(t.a).getShowWhenLocked());
        assertNotNull(shadowOf(t.web).getJavascriptInterface("TeksolisNatif"));
        assertNotNull(ReflectionHelpers.getField(t.a, "peerApel"));
        // demann holds requests in the order tann answered them, so index 0 is the first one the
        // activity made.
        assertEquals(4021, t.demann.get(0).requestCode);
        assertTrue(Arrays.asList(t.demann.get(0).requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void pèmisyonAnswitPwoteksyon() throws Exception {
        Lanse.Telefon t = Lanse.louvri(false);
        // Both conditions are polled together because the second permission request and the
        // service start come only after earlier requests are granted.
        assertTrue(Lanse.tann(() -> t.demann.size() == 2 && Lanse.sèvisAktif.containsKey(SOS)));
        assertEquals(4022, t.demann.get(1).requestCode);
        // The second request asks for background location alone.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(t.demann.get(1).requestedPermissions));
        Intent batri = aktivite(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertEquals("package:ht.teksolis.kat", batri.getDataString());
        // The SOS service must be running in the foreground with notification id 1.
        assertEquals(1, shadowOf(Lanse.sèvisAktif.get(SOS).get()).getLastForegroundNotificationId());

        // Pèmisyon retire: paj la mande ankò.
        shadowOf(Lanse.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO revoked, this bridge call must raise a third request that reuses the
        // first request's code.
        Lanse.rele(t, "mandePèmisyonAnkò");
        assertTrue(Lanse.tann(() -> t.demann.size() == 3));
        assertEquals(4021, t.demann.get(2).requestCode);
    }

    @Test
    public void sanKonsantmanPaGenPwoteksyon() throws Exception {
        // commit writes synchronously, so the activity reads consent as false when it is created;
        // without consent the permission requests and the battery prompt still happen, but the SOS
        // service must not start.
        Lanse.app().getSharedPreferences("teksolis", 0).edit().putBoolean("sos_konsantman", false).commit();
        Lanse.Telefon t = Lanse.louvri(false);
        assertTrue(Lanse.tann(() -> t.demann.size() == 2));
        assertFalse(Lanse.sèvisAktif.containsKey(SOS));
        assertNotNull(aktivite(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }

    @Test
    public void sosNanLansmanAkNanAktiviteKApKouri() throws Exception {
        String paj = "https://app.vizo.example/pwoteksyon?sos=1";
        // The sos extra on the launch intent must load the protection page with sos=1 and turn the
        // screen on.
        Lanse.Telefon t = Lanse.louvri(true);
        assertTrue(Lanse.tann(() -> paj.equals(shadowOf(t.web).getLastLoadedUrl())));
        assertTrue(shadowOf(t.a).getTurnScreenOn());

        Lanse.Telefon u = Lanse.louvri(false);
        // A second phone opened without the extra loads no page even after a one-second pause;
        // delivering the extra through newIntent to the running activity must then load the same
        // page as a fresh SOS launch.
        Lanse.kalm();
        assertNull(shadowOf(u.web).getLastLoadedUrl());
        u.c.newIntent(new Intent(u.a.getIntent()).putExtra("sos", true));
        assertTrue(Lanse.tann(() -> paj.equals(shadowOf(u.web).getLastLoadedUrl())));
    }

    @Test
    public void doneKontLan() throws Exception {
        // Starting from false makes the final assertion prove that konsanti set the flag, rather
        // than a default value.
        Lanse.app().getSharedPreferences("teksolis", 0).edit().putBoolean("sos_konsantman", false).commit();
        Lanse.Telefon t = Lanse.louvri(false);
        Lanse.rele(t, "setTkid", "tk-1");
        Lanse.rele(t, "setToken", "jeton");
        Lanse.rele(t, "konsanti");
        // One idle pass runs any work the bridge calls posted to the main thread before the
        // preferences are read.
        Lanse.tann(() -> true);
        SharedPreferences sp = Lanse.app().getSharedPreferences("teksolis", 0);
        assertEquals("tk-1", sp.getString("tkid", null));
        assertEquals("jeton", sp.getString("token", null));
        assertTrue(sp.getBoolean("sos_konsantman", false));
    }

    @Test
    public void rapòAparèy() throws Exception {
        Lanse.Telefon t = Lanse.louvri(false);
        // Waiting for both answered requests makes diagnostik report RECORD_AUDIO as granted.
        Lanse.tann(() -> t.demann.size() == 2);
        assertEquals("1|1.0", Lanse.rele(t, "apelVèsyonAparèy"));
        JSONObject d = new JSONObject((String) Lanse.rele(t, "diagnostik"));
        // diagnostik returns JSON text; sdk must equal the emulated API level, 35.
        assertEquals(35, d.getInt("sdk"));
        assertTrue(d.getJSONObject("pèmisyon").getBoolean("RECORD_AUDIO"));
        assertTrue(d.getJSONObject("pèmisyon").has("NEARBY_WIFI_DEVICES"));
        assertTrue(d.getBoolean("bluetooth_aktive"));
        assertTrue(d.getBoolean("wifi_direct_disponib"));
    }

    @Test
    public void paramètSistèm() throws Exception {
        Lanse.Telefon t = Lanse.louvri(false);
        // Opening Wi-Fi settings must start the matching settings activity.
        Lanse.rele(t, "louviParamètWifi");
        assertNotNull(aktivite(Settings.ACTION_WIFI_SETTINGS));

        Lanse.rele(t, "mandeAktiveBluetooth");
        // With the adapter on, nothing is launched; once it is disabled, the same call must start
        // the enable request for result with code 9022.
        assertNull(aktivite(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Lanse.rele(t, "mandeAktiveBluetooth");
        ShadowActivity.IntentForResult r = shadowOf(t.a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, r.intent.getAction());
        assertEquals(9022, r.requestCode);
    }
}
