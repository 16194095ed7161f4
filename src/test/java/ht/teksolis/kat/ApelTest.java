/*
 * Tests peer-to-peer calls between Robolectric phones opened by Lanse. Setup opens phones A and B,
 * gives only A a token and waits for A's two permission requests; teardown closes the call on
 * every open phone. Most tests drive the bridge (apelKòmanse, apelKonekte, voice and message
 * calls) and poll with Lanse.tann for JavaScript calls recorded by each phone's Paj, or for call
 * reports that Seve received at /api/apel-p2p/relev. The final tests call PeerApelManager's
 * private channel methods by reflection on hand-built byte streams to check key-exchange and chunk
 * limits. As dekouvèt shows, addresses ending in 01 belong to the first phone opened and those
 * ending in 02 to the second.
 */
package ht.teksolis.kat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ranplasan.Seve;

/** Travay 8 a 13: apèl pè-a-pè ant de telefòn (twa pou apèl an atant). */
@RunWith(RobolectricTestRunner.class)
public class ApelTest {

    private Lanse.Telefon a;
    private Lanse.Telefon b;

    @Before
    public void prepare() throws Exception {
        Lanse.prepare();
        a = Lanse.louvri(false);
        // Only A has a token, so the report check in koneksyonWifiAkBluetooth filters on "Bearer
        // jeton-a".
        Lanse.rele(a, "setToken", "jeton-a");
        b = Lanse.louvri(false);
        Lanse.tann(() -> a.demann.size() == 2);
    }

    @After
    public void fèmen() throws Exception {
        // Lanse.telefòn also holds any phones a test opened itself, such as C and D, so their
        // calls are closed too.
        for (Lanse.Telefon t : Lanse.telefòn) Lanse.rele(t, "apelFèmen");
        Lanse.tann(() -> true);
    }

    private static PeerApelManager jesyon(Lanse.Telefon t) {
        // Relies on MainActivity keeping its manager in a private field named peerApel.
        return ReflectionHelpers.getField(t.a, "peerApel");
    }

    /** A ak B chèche; A rele B sou radyo a; tou de kanal yo pare. */
    private void apel(String radyo) throws Exception {
        Lanse.rele(a, "apelKòmanse", "tk-a", "Anita");
        Lanse.rele(b, "apelKòmanse", "tk-b", "Bòs");
        // The Wi-Fi or Bluetooth address that the radios give phone B.
        String adrès = radyo.equals("wifi") ? "02:00:00:00:00:02" : "00:11:22:33:44:02";
        // apelKonekte is called only after A's page has been told it discovered B on that radio.
        assertTrue(Lanse.tann(() -> a.paj.resevwa("onMounJwenn('" + adrès + "','tk-b','Bòs','" + radyo + "')")));
        Lanse.rele(a, "apelKonekte", adrès, radyo);
        // The call is ready only when both pages have received onKanalPare.
        assertTrue(Lanse.tann(() -> a.paj.resevwa("onKanalPare()") && b.paj.resevwa("onKanalPare()")));
    }

    /**
     * Each recorded report is parsed as JSON; a parse failure is rethrown unchecked so the method
     * can run inside the lambdas passed to tann.
     */
    private static List<JSONObject> relve() {
        List<JSONObject> r = new CopyOnWriteArrayList<>();
        for (Seve.Demann d : Seve.resevwa) {
            try {
                if (d.chemen().equals("/api/apel-p2p/relev")) r.add(d.json());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return r;
    }

    @Test
    public void dekouvèt() throws Exception {
        Lanse.rele(a, "apelKòmanse", "tk-a", "Anita");
        Lanse.rele(b, "apelKòmanse", "tk-b", "Bòs");
        // Each phone must discover the other twice, once per radio, with the other's tkid and
        // name.
        assertTrue(Lanse.tann(() -> a.paj.resevwa("onMounJwenn('02:00:00:00:00:02','tk-b','Bòs','wifi')")
                && a.paj.resevwa("onMounJwenn('00:11:22:33:44:02','tk-b','Bòs','bt')")
                && b.paj.resevwa("onMounJwenn('02:00:00:00:00:01','tk-a','Anita','wifi')")
                && b.paj.resevwa("onMounJwenn('00:11:22:33:44:01','tk-a','Anita','bt')")));
        assertTrue(a.paj.resevwa("onChèchKòmanse()"));
    }

    @Test
    public void sanRadyoErè() throws Exception {
        // With no Wi-Fi Direct permission and Bluetooth off, starting a search must fail through
        // onApelErè; resevwa matches this prefix of the message.
        shadowOf(Lanse.app()).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Lanse.rele(b, "apelKòmanse", "tk-b", "Bòs");
        assertTrue(Lanse.tann(() -> b.paj.resevwa("onApelErè('Ni WiFi Direct ni Bluetooth")));
    }

    @Test
    public void koneksyonWifiAkBluetooth() throws Exception {
        apel("wifi");
        assertTrue(a.paj.resevwa("onApelResevwa('tk-b','Bòs')"));
        assertTrue(b.paj.resevwa("onApelResevwa('tk-a','Anita')"));
        // Relve kòmansman apèl la, de bò yo, ak jeton setToken la.
        assertTrue(Lanse.tann(() -> Seve.resevwa.stream().filter(d -> "Bearer jeton-a".equals(d.otorizasyon())
                && d.kò().matches(".*\"peer_tkid_klame\":\"tk-[ab]\",\"dat_kòmanse\":\"[^\"]*\"}")).count() == 2));
        Lanse.rele(a, "apelFèmen");
        Lanse.rele(b, "apelFèmen");

        // prepare clears the phone list and radios, so the Bluetooth half runs on two fresh phones
        // and teardown closes only these.
        Lanse.prepare();
        a = Lanse.louvri(false);
        b = Lanse.louvri(false);
        apel("bt");
        assertTrue(b.paj.resevwa("onApelResevwa('tk-a','Anita')"));
    }

    @Test
    public void echanjKiKaseLibereTranspò() throws Exception {
        Lanse.rele(a, "apelKòmanse", "tk-a", "Anita");
        Lanse.rele(b, "apelKòmanse", "tk-b", "Bòs");
        // Matching only the start of the call accepts B's Wi-Fi entry whatever tkid and name
        // follow.
        assertTrue(Lanse.tann(() -> a.paj.resevwa("onMounJwenn('02:00:00:00:00:02'")));
        Lanse.rele(a, "apelKonekte", "02:00:00:00:00:02", "wifi");
        assertTrue(Lanse.tann(() -> b.paj.resevwa("onKonekte(")));
        // Yon aparèy konekte sou pò B a epi ale anvan echanj kle a.
        while (true) {
            // Connects a plain socket to B's port on loopback and closes it at once, retrying
            // every 10 ms until B accepts; the empty connection is what makes B's key exchange
            // fail.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 47531)) {
                break;
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
        assertTrue(Lanse.tann(() -> b.paj.resevwa("onApelErè('Echanj kle chifreman echwe")));
        // Pò a libere: pwochen apèl WiFi a pase.
        Lanse.rele(a, "apelKonekte", "02:00:00:00:00:02", "wifi");
        // A second Wi-Fi connection on the same port reaching onKanalPare on both sides shows the
        // failed exchange let go of the port.
        assertTrue(Lanse.tann(() -> a.paj.resevwa("onKanalPare()") && b.paj.resevwa("onKanalPare()")));
    }

    @Test
    public void mesaj() throws Exception {
        apel("bt");
        Lanse.rele(a, "apelVoyeMesaj", "bonjou 'zanmi'\nlòt liy");
        // The message arrives escaped for a single-quoted JavaScript string: each quote becomes \'
        // and the newline becomes \n.
        assertTrue(Lanse.tann(() -> b.paj.resevwa("onMesajResevwa('bonjou \\'zanmi\\'\\nlòt liy')")));
    }

    @Test
    public void vwa() throws Exception {
        // The microphone gives a buffer full of 7s every 20 ms, so the played audio can be
        // recognised after it crosses the channel.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] d, int off, int n, boolean bloke) {
                try { Thread.sleep(20); } catch (InterruptedException ignored) { }
                Arrays.fill(d, off, off + n, (byte) 7);
                return n;
            }
        });
        ByteArrayOutputStream jwe = new ByteArrayOutputStream();
        // Collects the bytes written to any AudioTrack; writes come from the app's playback thread
        // while the test reads, hence the lock on jwe.
        ShadowAudioTrack.OnAudioDataWrittenListener opalè = (t, done, f) -> { synchronized (jwe) { jwe.write(done, 0, done.length); } };
        ShadowAudioTrack.addAudioDataListener(opalè);
        try {
            apel("wifi");
            Lanse.rele(b, "apelKòmanseVwa");
            Lanse.rele(a, "apelKòmanseVwa");
            // More than 4096 bytes played means audio flowed end to end; the first byte being 7
            // shows it matches what was recorded.
            assertTrue(Lanse.tann(() -> jwe.size() > 4096));
            assertTrue(a.paj.resevwa("onOdyoKòmanse()") && b.paj.resevwa("onOdyoKòmanse()"));
            synchronized (jwe) { assertEquals(7, jwe.toByteArray()[0]); }
            Lanse.rele(a, "apelFèmenVwa");
            assertTrue(Lanse.tann(() -> a.paj.resevwa("onOdyoFini()")));
        } finally {
            // The listener list is static, so the listener is removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(opalè);
        }
    }

    /** Yon lòt telefòn rele B sou Bluetooth pandan apèl la; B wè l an atant. */
    private Lanse.Telefon anAtant(String tkid, String non) throws Exception {
        // A third phone connects to B by Bluetooth while B is on a call with A, and B must report
        // it as waiting.
        Lanse.Telefon t = Lanse.louvri(false);
        Lanse.rele(t, "apelKòmanse", tkid, non);
        assertTrue(Lanse.tann(() -> t.paj.resevwa("onMounJwenn('00:11:22:33:44:02'")));
        Lanse.rele(t, "apelKonekte", "00:11:22:33:44:02", "bt");
        assertTrue(Lanse.tann(() -> b.paj.resevwa("onApelAnAtant('" + tkid + "','" + non + "')")));
        return t;
    }

    @Test
    public void apelAnAtant() throws Exception {
        apel("wifi");
        Lanse.Telefon c = anAtant("tk-c", "Kiki");
        // Vwa A ap pase: fil resepsyon ansyen kanal B a okipe nan opalè a lè B reponn.
        ShadowAudioTrack.OnAudioDataWrittenListener dousman = (t, done, f) -> {
            // Each audio write is held for 300 ms; the 500 ms sleeps let voice flow before B
            // answers, then let the old channel wind down.
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
        };
        ShadowAudioTrack.addAudioDataListener(dousman);
        try {
            Lanse.rele(a, "apelKòmanseVwa");
            Lanse.rele(b, "apelKòmanseVwa");
            Thread.sleep(500);
            Lanse.rele(b, "apelReponnAnAtant");
            // Answering the waiting call must give B the call with C and disconnect A.
            assertTrue(Lanse.tann(() -> b.paj.resevwa("onApelResevwa('tk-c','Kiki')") && a.paj.resevwa("onDekonekte()")));
            Thread.sleep(500);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(dousman);
        }
        // The replaced call with A must still send its end report, the one carrying dire_segond.
        assertTrue(Lanse.tann(() -> relve().stream().anyMatch(o -> o.has("dire_segond") && o.optString("peer_tkid_klame").equals("tk-a"))));
        Lanse.rele(b, "apelVoyeMesaj", "alo Kiki");
        assertTrue(Lanse.tann(() -> c.paj.resevwa("onMesajResevwa('alo Kiki')")));

        // Yon lòt moun rele pandan apèl ak C: B iyore l.
        Lanse.Telefon d = anAtant("tk-d", "Dodo");
        // Ignoring D must disconnect only D and leave the call with C in place.
        Lanse.rele(b, "apelIyoreAnAtant");
        assertTrue(Lanse.tann(() -> d.paj.resevwa("onDekonekte()")));
        assertFalse(c.paj.resevwa("onDekonekte()"));
    }

    @Test
    public void rakwoche() throws Exception {
        // The call must leave the Bluetooth adapter name as it found it.
        String non = BluetoothAdapter.getDefaultAdapter().getName();
        apel("bt");
        List<BroadcastReceiver> anvan = resepteur();
        // Waiting over a second makes the end report's dire_segond at least 1.
        Thread.sleep(1100);
        Lanse.rele(b, "apelFèmen");
        assertTrue(Lanse.tann(() -> a.paj.resevwa("onDekonekte()")));
        assertEquals(non, BluetoothAdapter.getDefaultAdapter().getName());
        // Hanging up must unregister exactly two broadcast receivers.
        assertEquals(anvan.size() - 2, resepteur().size());
        // Chak apèl ki kòmanse gen relve fen li, ak menm lè kòmanse a.
        assertTrue(Lanse.tann(() -> relve().stream().filter(o -> !o.has("dire_segond")).count() == 2
                && relve().stream().filter(o -> !o.has("dire_segond")).allMatch(k -> relve().stream().anyMatch(
                f -> f.optLong("dire_segond") >= 1 && f.optString("dat_kòmanse").equals(k.optString("dat_kòmanse"))
                        && f.optString("peer_tkid_klame").equals(k.optString("peer_tkid_klame"))
                        && f.optString("dat_fini").compareTo(k.optString("dat_kòmanse")) > 0))));
    }

    /**
     * Copies the broadcast receivers currently registered with the application.
     */
    private static List<BroadcastReceiver> resepteur() {
        List<BroadcastReceiver> r = new CopyOnWriteArrayList<>();
        shadowOf(Lanse.app()).getRegisteredReceivers().forEach(w -> r.add(w.broadcastReceiver));
        return r;
    }

    // ---- Règ kanal la ----

    private Object echanj(byte[] done) {
        // Runs B's key exchange on a fixed input and throws away the output; ReflectionHelpers
        // wraps what the method throws, so the tests read the message from the cause.
        return ReflectionHelpers.callInstanceMethod(jesyon(b), "fèEchanjKle",
                ClassParameter.from(InputStream.class, new ByteArrayInputStream(done)),
                ClassParameter.from(OutputStream.class, new ByteArrayOutputStream()));
    }

    @Test
    public void limitEchanjKle() {
        // Both two-byte inputs must be rejected on key length.
        for (byte[] move : new byte[][] {{0, 0}, {2, 1}}) {
            try {
                echanj(move);
                fail();
            } catch (Exception e) {
                assertEquals("lonè kle envalid", e.getCause().getMessage());
            }
        }
        // This 95-byte input, with only bytes 1, 93 and 94 set, gets past the key-length check but
        // must fail the identity-length check.
        byte[] idTwoLong = new byte[2 + 91 + 2];
        idTwoLong[1] = 91;
        idTwoLong[93] = 1;
        idTwoLong[94] = 45;
        try {
            echanj(idTwoLong);
            fail();
        } catch (Exception e) {
            assertEquals("lonè idantite envalid", e.getCause().getMessage());
        }
    }

    private byte[] moso(byte[] done, SecretKey kle) {
        return ReflectionHelpers.callInstanceMethod(jesyon(b), "liChifreMoso",
                ClassParameter.from(InputStream.class, new ByteArrayInputStream(done)),
                ClassParameter.from(SecretKey.class, kle));
    }

    @Test
    public void limitMosoAkKanalKase() throws Exception {
        // One AES key shared by the writer and the reader.
        SecretKey kle = new SecretKeySpec(new byte[32], "AES");
        ByteArrayOutputStream bon = new ByteArrayOutputStream();
        // A's writer encrypts one chunk from the byte 2 and the two-byte payload "wi"; reading it
        // back gives a buffer whose bytes 1 and 2 hold that payload.
        ReflectionHelpers.callInstanceMethod(jesyon(a), "ekriChifreMoso", ClassParameter.from(OutputStream.class, bon),
                ClassParameter.from(SecretKey.class, kle), ClassParameter.from(byte.class, (byte) 2),
                ClassParameter.from(byte[].class, "wi".getBytes()), ClassParameter.from(int.class, 2));
        byte[] f = bon.toByteArray();
        assertEquals("wi", new String(moso(f, kle), 1, 2));
        // These two four-byte inputs and a chunk cut short by one byte make the reader return null
        // rather than throw.
        assertNull(moso(new byte[] {0, 0, 0, 12}, kle));
        assertNull(moso(new byte[] {0, 1, 0, 1}, kle));
        assertNull(moso(Arrays.copyOf(f, f.length - 1), kle));
        // Flipping one bit of the last byte makes the GCM tag check fail, which surfaces as
        // AEADBadTagException.
        f[f.length - 1] ^= 1;
        try {
            moso(f, kle);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof AEADBadTagException);
        }

        // Yon moso ki pa pase tcheke GCM la fini apèl la.
        apel("bt");
        // Writes straight into A's live channel a four-byte header followed by 40 bytes that were
        // never encrypted.
        OutputStream os = ReflectionHelpers.getField(jesyon(a), "kanalOs");
        synchronized (os) {
            os.write(new byte[] {0, 0, 0, 40});
            os.write(new byte[40]);
            os.flush();
        }
        // Such a chunk must end the call on both phones.
        assertTrue(Lanse.tann(() -> b.paj.resevwa("onDekonekte()") && a.paj.resevwa("onDekonekte()")));
    }
}
