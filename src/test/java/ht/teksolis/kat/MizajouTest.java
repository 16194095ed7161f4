/*
 * Checks that a published update reaches the system installer only when it is newer, belongs to
 * this package and is signed by the app's key or by a key rotated from it; any other APK ends with
 * the refusal toast and no cached file. apk() builds a real APK with aapt from the resources named
 * by kat.res and signs it with apksig, using keys from the PKCS12 store at kat.kle. mizajou()
 * publishes it on Seve, allows installs, opens the app and waits for one of the two outcomes.
 * Lanse.prepare() runs before each test, so server state does not carry over.
 */
package ht.teksolis.kat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.android.apksig.ApkSigner;
import com.android.apksig.SigningCertificateLineage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import ranplasan.Seve;

/** Travay 4: mizajou a, ak règ siyati yo ak dwa enstalasyon an. */
@RunWith(RobolectricTestRunner.class)
public class MizajouTest {

    /**
     * Exact toast text for a refused download; mizajou() stops waiting on it, and the refusal
     * tests assert it was shown.
     */
    private static final String REFIZE = "Telechajman echwe: Siyati APK la pa koresponn ak app la";
    private KeyStore kle;

    @Before
    public void prepare() throws Exception {
        Lanse.prepare();
        kle = KeyStore.getInstance("PKCS12");
        // The same password opens the store and every key entry that siyatè() and liy() read; the
        // aliases used are "app" and "lot".
        try (FileInputStream in = new FileInputStream(System.getProperty("kat.kle"))) { kle.load(in, "changeit".toCharArray()); }
    }

    /** APK app la (aapt), pou pakè a, siyen ak kle a; ak ansyen, kle a soti nan wotasyon. */
    private byte[] apk(String pakè, String non, String ansyen) throws Exception {
        File f = File.createTempFile("mizajou", ".apk");
        File siyen = new File(f + ".siyen");
        String res = System.getProperty("kat.res");
        // --rename-manifest-package makes the same resources pose as package pakè, which is how
        // lòtPakèRefize gets a foreign package; the framework-res path must exist on the machine.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", res + "/AndroidManifest.xml", "-S", res + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", f.getPath(),
                "--rename-manifest-package", pakè).inheritIO().start();
        // A failing aapt stops the test here, before any signing.
        assertEquals(0, p.waitFor());
        // With ansyen, both old and new signers sign the APK, in that order.
        ApkSigner.Builder b = new ApkSigner.Builder(ansyen == null ? List.of(siyatè(non)) : List.of(siyatè(ansyen), siyatè(non)))
                .setInputApk(f).setOutputApk(siyen);
        // The lineage from ansyen to non is what kleKiFèWotasyonAksepte relies on for the app to
        // accept the "lot" key.
        if (ansyen != null) b.setSigningCertificateLineage(new SigningCertificateLineage.Builder(liy(ansyen), liy(non)).build());
        b.build().sign();
        return Files.readAllBytes(siyen.toPath());
    }

    private ApkSigner.SignerConfig siyatè(String non) throws Exception {
        return new ApkSigner.SignerConfig.Builder(non, (PrivateKey) kle.getKey(non, "changeit".toCharArray()),
                List.of((X509Certificate) kle.getCertificate(non))).build();
    }

    private SigningCertificateLineage.SignerConfig liy(String non) throws Exception {
        return new SigningCertificateLineage.SignerConfig.Builder((PrivateKey) kle.getKey(non, "changeit".toCharArray()),
                (X509Certificate) kle.getCertificate(non)).build();
    }

    /** Lanse app la ak mizajou a pibliye; enstalatè a si yo louvri l. */
    private Intent mizajou(int vèsyon, byte[] apk) throws Exception {
        Seve.pibliye(vèsyon, apk);
        // Clearing toasts keeps a toast from an earlier step from ending the wait below.
        ShadowToast.reset();
        // Install permission is granted up front, so the permission dialog path is skipped here.
        shadowOf(Lanse.app().getPackageManager()).setCanRequestPackageInstalls(true);
        Lanse.louvri(false);
        Intent[] i = new Intent[1];
        // The one-slot array lets the lambda hand back the intent; null is returned if the toast
        // came first or tann gave up after 10 s.
        Lanse.tann(() -> ShadowToast.showedToast(REFIZE) || (i[0] = AktiviteTest.enstalatè()) != null);
        return i[0];
    }

    @Test
    public void mizajouRiveNanEnstalatè() throws Exception {
        // Version 2 counts as newer, while vèsyonKiPaPiWoPaFèAnyen shows version 1 does not.
        Intent i = mizajou(2, apk("ht.teksolis.kat", "app", null));
        assertEquals("content://ht.teksolis.kat.fileprovider/mizajou/teksolis-mizajou.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download is kept in the cache dir under the name the FileProvider URI points to.
        assertTrue(new File(Lanse.app().getCacheDir(), "teksolis-mizajou.apk").exists());
    }

    @Test
    public void lòtKleRefize() throws Exception {
        // Right package, other key: refused, and the downloaded file is removed.
        assertNull(mizajou(2, apk("ht.teksolis.kat", "lot", null)));
        assertTrue(ShadowToast.showedToast(REFIZE));
        assertFalse(new File(Lanse.app().getCacheDir(), "teksolis-mizajou.apk").exists());
    }

    @Test
    public void lòtPakèRefize() throws Exception {
        // Right key, other package: also refused.
        assertNull(mizajou(2, apk("ht.lot.app", "app", null)));
        assertTrue(ShadowToast.showedToast(REFIZE));
    }

    @Test
    public void kleKiFèWotasyonAksepte() throws Exception {
        // Signed with "lot", but with a lineage from "app", so accepted.
        assertTrue(mizajou(2, apk("ht.teksolis.kat", "lot", "app")) != null);
    }

    @Test
    public void vèsyonKiPaPiWoPaFèAnyen() throws Exception {
        Seve.pibliye(1, apk("ht.teksolis.kat", "app", null));
        Lanse.louvri(false);
        Lanse.tann(() -> Seve.resevwa.stream().anyMatch(d -> d.chemen().equals("/api/app/vesyon")));
        // kalm() leaves a second for a late download that the assertion would then catch.
        Lanse.kalm();
        assertFalse(Seve.resevwa.stream().anyMatch(d -> d.chemen().equals("/app.apk")));
    }

    @Test
    public void sanDwaEnstalasyonDyalògAnswitOnResume() throws Exception {
        Seve.pibliye(2, apk("ht.teksolis.kat", "app", null));
        shadowOf(Lanse.app().getPackageManager()).setCanRequestPackageInstalls(false);
        Lanse.Telefon t = Lanse.louvri(false);
        // Without install permission the app shows a dialog; its positive button leads to the
        // per-package settings screen.
        assertTrue(Lanse.tann(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] paramèt = new Intent[1];
        assertTrue(Lanse.tann(() -> (paramèt[0] = AktiviteTest.aktivite(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) != null));
        assertEquals("package:ht.teksolis.kat", paramèt[0].getDataString());

        shadowOf(Lanse.app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Coming back to the app (pause then resume) after permission is granted continues to the
        // installer.
        t.c.pause().resume();
        assertTrue(Lanse.tann(() -> AktiviteTest.enstalatè() != null));
        // A second resume must not download again: exactly one /app.apk request.
        t.c.pause().resume();
        Lanse.kalm();
        assertEquals(1, Seve.resevwa.stream().filter(d -> d.chemen().equals("/app.apk")).count());
    }
}
