/*
 * Hosts the Capacitor WebView and adds native features around it. On create it blocks screen
 * capture, lets the activity show over the lock screen, exposes JsBridge to page JavaScript as
 * TeksolisNatif, builds a PeerApelManager on the same WebView, asks for permissions and checks for
 * an update. Permission results lead to afterGrant, which asks for a battery exemption and starts
 * SosVwaService when consent allows. An intent with the boolean extra sos wakes the screen and
 * loads the SOS page, while updates pass through tchekeMizajou, telechajeEMeteAjou and
 * apkGenMenmSiyati before the system installer.
 */
package ht.teksolis.kat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * MainActivity - WebView Capacitor la + pon natif (JsBridge) pou SOS, apèl pè-a-pè ak mizajou.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Request code for the main permission batch; the background-location request uses REQ + 1,
     * and onRequestPermissionsResult tells the two apart by these values.
     */
    private static final int REQ = 4021;

    // Jesyon apèl pè-a-pè
    private PeerApelManager peerApel;

    // URL APK k ap tann otorizasyon enstalasyon an
    private String apkUrlAnAtant = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The inherited bridge field is read only after this call, so the WebView it wraps is in
        // place before the interface and PeerApelManager are attached.
        super.onCreate(savedInstanceState);

        // Anpeche kapti ekran (FLAG_SECURE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices skip this
        // and keep the default lock-screen behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        // Pon natif pou JavaScript nan WebView a.
        bridge.getWebView().addJavascriptInterface(new JsBridge(this), "TeksolisNatif");

        // Jesyon apèl pè-a-pè
        peerApel = new PeerApelManager(this, bridge.getWebView());

        // This either shows the system prompt or calls afterGrant directly, so the foreground
        // service start depends on this call.
        requestAllPermissions();

        // Tcheke si gen yon mizajou
        tchekeMizajou();

        // Si app la louvri ak extra "sos"
        if (getIntent() != null && getIntent().getBooleanExtra("sos", false)) {
            // The screen is woken first; post queues the page load on the WebView's message queue,
            // so it runs after onCreate has returned.
            wakeAndDismiss();
            bridge.getWebView().post(() ->
                    bridge.getWebView().loadUrl("https://app.vizo.example/pwoteksyon?sos=1"));
        }
    }

    @Override
    public void onResume() {
        // The field is cleared before the download starts, so later resumes do not start the same
        // download again; if install permission is still missing, the URL stays stored.
        super.onResume();
        // Si itilizatè a te prese "Otorize apps sa a" epi retounen, konplete enstalasyon an dwa la
        if (apkUrlAnAtant != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            String u = apkUrlAnAtant;
            apkUrlAnAtant = null;
            telechajeEMeteAjou(u);
        }
    }

    // Si app la DEJA louvri epi yon intent SOS rive, jwenn li isit
    @Override
    protected void onNewIntent(Intent intent) {
        // Only the new intent is checked here; getIntent still returns the original launch intent.
        super.onNewIntent(intent);
        if (intent != null && intent.getBooleanExtra("sos", false)) {
            wakeAndDismiss();
            bridge.getWebView().post(() ->
                    bridge.getWebView().loadUrl("https://app.vizo.example/pwoteksyon?sos=1"));
        }
    }

    /** Limen ekran an, montre app la sou ekran fèmen an epi mande retire keyguard la. */
    private void wakeAndDismiss() {
        // Any failure here is swallowed so that the SOS page load that follows still runs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                km.requestDismissKeyguard(this, null);
            }
        } catch (Exception ignore) {}
    }

    // =====================================================================
    // PÈMISYON
    // =====================================================================
    private void requestAllPermissions() {
        // On Android 13+ the list ends with 8 entries, on Android 12 with 7, and below that with
        // 4.
        List<String> need = new ArrayList<>();
        need.add(Manifest.permission.RECORD_AUDIO);
        need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        need.add(Manifest.permission.CAMERA);

        // POST_NOTIFICATIONS egziste sèlman depi Android 13; anba sa, se INTERNET ki mete nan plas li.
        need.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.POST_NOTIFICATIONS : Manifest.permission.INTERNET);

        // The Bluetooth runtime permissions exist only from API 31, so they are added just there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            need.add(Manifest.permission.BLUETOOTH_CONNECT);
            need.add(Manifest.permission.BLUETOOTH_SCAN);
            need.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            need.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }

        String[] arr = need.toArray(new String[0]);
        boolean manke = false;
        // One missing permission is enough to set manke, and then the full array, granted entries
        // included, is passed to the request.
        for (String p : arr) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                manke = true;
            }
        }
        // afterGrant is reached either here at once or later through onRequestPermissionsResult,
        // so the service start waits for the user's answer only when a prompt is shown.
        if (manke) ActivityCompat.requestPermissions(this, arr, REQ);
        else afterGrant();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // afterGrant runs whatever the user answered. For REQ it runs right away, even when the
        // separate background-location request is shown, and the REQ + 1 branch calls it again
        // when that answer arrives.
        if (code == REQ) {
            // ACCESS_BACKGROUND_LOCATION dwe mande apa, apre lòt pèmisyon yo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ + 1);
            }
            afterGrant();
        } else if (code == REQ + 1) {
            afterGrant();
        }
    }

    private void afterGrant() {
        // Mande pou optimizasyon batri a pa bloke app la nan background
        try {
            String pkg = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The exemption screen opens only when the package is not already exempt. A failure,
            // such as no activity for the intent, is swallowed so startProtection still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(pkg)) {
                Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                it.setData(Uri.parse("package:" + pkg));
                startActivity(it);
            }
        } catch (Exception ignore) {}
        startProtection();
    }

    private void startProtection() {
        // Sèlman Service la si "Konsantman" toujou aktive
        SharedPreferences sp = getSharedPreferences("teksolis", MODE_PRIVATE);
        // A missing key reads as true, so the service starts unless false has been stored under
        // sos_konsantman; konsanti in this class only ever writes true.
        if (!sp.getBoolean("sos_konsantman", true)) return;
        Intent i = new Intent(this, SosVwaService.class);
        // From API 26 a service started this way must be a foreground service, so
        // startForegroundService is used there and startService below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }
    }

    // =====================================================================
    // MIZAJOU
    // =====================================================================
    private void tchekeMizajou() {
        // The version check runs on a plain thread because network access is not allowed on the
        // main thread; any failure in parsing, I/O or package lookup ends it silently.
        new Thread(() -> {
            try {
                URL url = new URL("https://app.vizo.example/api/app/vesyon");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Both connect and read are limited to 8 seconds, so a hung server ends the check
                // instead of holding the thread.
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                InputStream is = c.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                c.disconnect();

                JSONObject j = new JSONObject(baos.toString("UTF-8"));
                // A missing versionCode reads as 0, which is never greater than the installed
                // code, so no update is offered.
                int disponib = j.optInt("versionCode", 0);
                String apkUrl = j.optString("apkUrl", "https://vizo.example/app.apk");

                int aktyel;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // getLongVersionCode is cast to int, keeping the low 32 bits; the versionCode
                    // field is used below API 28.
                    aktyel = (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                } else {
                    aktyel = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                }

                // Example: the server reports 12 while 11 is installed, so 12 > 11 and the update
                // starts; equal or lower codes do nothing.
                if (disponib > aktyel) {
                    // telechajeEMeteAjou builds dialogs and toasts, so it is sent to the UI
                    // thread.
                    runOnUiThread(() -> telechajeEMeteAjou(apkUrl));
                }
            } catch (Exception ignore) {
                // Si tchek la echwe, fè anyen.
            }
        }).start();
    }

    /**
     * Must be called on the UI thread. It either shows the permission dialog and returns, or
     * starts a background download that ends in the installer or an error toast.
     */
    private void telechajeEMeteAjou(String apkUrl) {
        // Android 8.0+: fòk itilizatè a otorize app la enstale APK. Si l poko otorize,
        // sere lyen an, louvri ekran otorizasyon an, epi onResume ap kontinye enstalasyon an.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            // Kept so onResume can call this method again once the user grants install permission
            // in the settings screen.
            apkUrlAnAtant = apkUrl;
            new AlertDialog.Builder(this)
                    .setTitle("Yon dènye otorizasyon")
                    .setMessage("Android mande w pèmèt Vizo enstale mizajou pou tèt li. Peze \"Kontinye\", epi aktive \"Otorize\" sou ekran k ap vini an.")
                    .setCancelable(false)
                    .setPositiveButton("Kontinye", (d, w) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignore) {}
                    })
                    .show();
            // No download happens now; onResume continues it after the user comes back with the
            // permission granted.
            return;
        }
        Toast.makeText(this, "Ap telechaje mizajou a...", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Connect may take up to 15 seconds and each read up to 60 seconds, longer than
                // the version check, since an APK is much larger.
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);

                // A fixed name in the cache directory means each download overwrites the previous
                // file.
                File apk = new File(getCacheDir(), "teksolis-mizajou.apk");
                // try-with-resources closes both streams before the file is verified, so the
                // archive is fully written when its signature is read.
                try (InputStream is = c.getInputStream();
                     FileOutputStream fos = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                }
                c.disconnect();

                // A rejected file is deleted, and the thrown exception lands in the catch below,
                // so the user sees the download-failure toast.
                if (!apkGenMenmSiyati(apk)) {
                    apk.delete();
                    throw new SecurityException("Siyati APK la pa koresponn ak app la");
                }

                runOnUiThread(() -> {
                    try {
                        // The authority string must match the FileProvider declared for this app,
                        // or getUriForFile throws and the install toast is shown.
                        Uri uri = FileProvider.getUriForFile(this, "ht.teksolis.kat.fileprovider", apk);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The read grant lets the system installer open the content URI, and
                        // NEW_TASK starts it in its own task.
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(install);
                    } catch (Exception e) {
                        Toast.makeText(this, "Enstalasyon echwe: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() ->
                        Toast.makeText(this, "Telechajman echwe: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /** Verifye APK a gen menm non pakè ak menm siyati ak app ki enstale a. */
    private boolean apkGenMenmSiyati(File apk) throws PackageManager.NameNotFoundException {
        // Returns true only when the archive has this app's package name and either the same
        // signer set as the installed app or, from API 28, a signing history that holds all
        // installed signers.
        PackageManager pm = getPackageManager();
        boolean p = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // From API 28 signing details come from signingInfo and GET_SIGNING_CERTIFICATES; older
        // levels use the signatures array.
        int flag = p ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo arch = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flag);
        // A null result means the file could not be parsed as a package; a different package name
        // is rejected before any signer comparison.
        if (arch == null || !getPackageName().equals(arch.packageName)) return false;
        PackageInfo self = pm.getPackageInfo(getPackageName(), flag);
        Signature[] a;
        Signature[] b;
        if (p) {
            if (arch.signingInfo == null || self.signingInfo == null) return false;
            a = arch.signingInfo.getApkContentsSigners();
            b = self.signingInfo.getApkContentsSigners();
        } else {
            a = arch.signatures;
            b = self.signatures;
        }
        // An empty or missing signer list on either side counts as a mismatch instead of two empty
        // sets being equal.
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        // Sets compare signers without regard to order or duplicates.
        if (new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)))) return true;
        // Signing-key rotation case: installed signer A, new APK signed by B with history [A, B];
        // {B} does not equal {A}, but the history contains A, so the result is true.
        if (p && arch.signingInfo.hasPastSigningCertificates()) {
            Signature[] istwa = arch.signingInfo.getSigningCertificateHistory();
            return istwa != null && new HashSet<>(Arrays.asList(istwa)).containsAll(Arrays.asList(b));
        }
        return false;
    }

    // =====================================================================
    // PONT JAVASCRIPT
    // =====================================================================
    public class JsBridge {
        /**
         * ctx is the activity passed in onCreate, and main is the enclosing activity, used to
         * reach peerApel and its private methods.
         */
        private final Context ctx;
        private final MainActivity main = MainActivity.this;
        JsBridge(Context c) { this.ctx = c; }

        /** Sere ID (tkid) itilizatè a. */
        @JavascriptInterface
        public void setTkid(String tkid) {
            // Methods marked @JavascriptInterface run on a WebView background thread. A null tkid
            // is stored as an empty string, and apply writes the change in the background.
            ctx.getSharedPreferences("teksolis", MODE_PRIVATE)
                    .edit().putString("tkid", tkid == null ? "" : tkid).apply();
        }

        /** Anrejistre konsantman SOS la. */
        @JavascriptInterface
        public void konsanti() {
            ctx.getSharedPreferences("teksolis", MODE_PRIVATE)
                    .edit().putBoolean("sos_konsantman", true).apply();
        }

        /** Sere token itilizatè a. */
        @JavascriptInterface
        public void setToken(String token) {
            ctx.getSharedPreferences("teksolis", MODE_PRIVATE)
                    .edit().putString("token", token == null ? "" : token).apply();
        }

        // ---- APÈL PÈ-A-PÈ ----
        @JavascriptInterface
        public void apelIdantifyeMoun(String moun) {
            // peerApel is assigned in onCreate after this interface is added, so a call before
            // that returns with no effect; the other apel methods use the same guard and pass
            // their arguments through unchanged.
            if (main.peerApel == null) return;
            main.peerApel.anonseKiMounNAp(moun);
        }

        @JavascriptInterface
        public void apelKòmanse(String tkid, String non) {
            if (main.peerApel == null) return;
            main.peerApel.kòmanse(tkid, non);
        }

        @JavascriptInterface
        public void apelKonekte(String adrès, String tip) {
            // adrès and tip go to PeerApelManager.konekte unchanged; no checks are done here.
            if (main.peerApel == null) return;
            main.peerApel.konekte(adrès, tip);
        }

        @JavascriptInterface
        public void apelFèmen() {
            if (main.peerApel == null) return;
            main.peerApel.fèmen();
        }

        @JavascriptInterface
        public void apelKòmanseVwa() {
            if (main.peerApel == null) return;
            main.peerApel.kòmanseVwa();
        }

        @JavascriptInterface
        public void apelFèmenVwa() {
            if (main.peerApel == null) return;
            main.peerApel.fèmenVwa();
        }

        @JavascriptInterface
        public void apelVoyeMesaj(String texto) {
            if (main.peerApel == null) return;
            main.peerApel.voyeMesaj(texto);
        }

        @JavascriptInterface
        public void apelReponnAnAtant() {
            if (main.peerApel == null) return;
            main.peerApel.reponnAnAtant();
        }

        @JavascriptInterface
        public void apelIyoreAnAtant() {
            if (main.peerApel == null) return;
            main.peerApel.iyoreAnAtant();
        }

        // ---- Ouvè paramèt sistèm ----
        @JavascriptInterface
        public void louviParamètWifi() {
            // A device with no Wi-Fi settings screen throws here, and the exception is swallowed
            // so the JavaScript call still returns normally.
            try { main.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
            catch (Exception ignore) {}
        }

        @JavascriptInterface
        public void mandeAktiveBluetooth() {
            try {
                BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                // Only prompts when a Bluetooth adapter exists and is off. 9022 is the request
                // code passed with the enable request.
                if (a != null && !a.isEnabled()) {
                    main.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 9022);
                }
            } catch (Exception ignore) {}
        }

        @JavascriptInterface
        public void mandePèmisyonAnkò() {
            // This reruns the whole permission flow, including afterGrant, so the battery prompt
            // and service start can happen again.
            try { main.requestAllPermissions(); } catch (Exception ignore) {}
        }

        @JavascriptInterface
        public String apelVèsyonAparèy() {
            try {
                // Returns version code and name joined by a pipe, such as 12|1.4, or ?|? when the
                // package lookup fails.
                int code = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        ? (int) ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode()
                        : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                return code + "|" + name;
            } catch (Exception e) { return "?|?"; }
        }

        @JavascriptInterface
        public String diagnostik() {
            // Rapò JSON sou pèmisyon yo ak eta Bluetooth/WiFi aparèy la.
            try {
                JSONObject out = new JSONObject();
                out.put("sdk", Build.VERSION.SDK_INT);
                out.put("modèl", Build.MODEL);

                // LinkedHashMap keeps the insertion order, so permissions are checked in the order
                // listed, with the Bluetooth and Wi-Fi entries only on API levels where they
                // exist.
                LinkedHashMap<String, String> perm = new LinkedHashMap<>();
                perm.put("RECORD_AUDIO", Manifest.permission.RECORD_AUDIO);
                perm.put("ACCESS_FINE_LOCATION", Manifest.permission.ACCESS_FINE_LOCATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    perm.put("BLUETOOTH_CONNECT", Manifest.permission.BLUETOOTH_CONNECT);
                    perm.put("BLUETOOTH_SCAN", Manifest.permission.BLUETOOTH_SCAN);
                    perm.put("BLUETOOTH_ADVERTISE", Manifest.permission.BLUETOOTH_ADVERTISE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perm.put("NEARBY_WIFI_DEVICES", Manifest.permission.NEARBY_WIFI_DEVICES);

                JSONObject pèm = new JSONObject();
                for (Map.Entry<String, String> e : perm.entrySet()) {
                    // Each permission name maps to true when granted and false otherwise.
                    pèm.put(e.getKey(), ContextCompat.checkSelfPermission(ctx, e.getValue()) == PackageManager.PERMISSION_GRANTED);
                }
                out.put("pèmisyon", pèm);

                // Each device check has its own try, so one failure records a matching *_ere key
                // and the rest of the report is still built.
                try {
                    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                    out.put("bluetooth_disponib", a != null);
                    out.put("bluetooth_aktive", a != null && a.isEnabled());
                } catch (Exception e) { out.put("bluetooth_ere", String.valueOf(e.getMessage())); }

                try {
                    WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(WIFI_SERVICE);
                    out.put("wifi_aktive", wm != null && wm.isWifiEnabled());
                } catch (Exception e) { out.put("wifi_ere", String.valueOf(e.getMessage())); }

                try {
                    WifiP2pManager p2p = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
                    out.put("wifi_direct_disponib", p2p != null);
                } catch (Exception e) { out.put("wifi_direct_ere", String.valueOf(e.getMessage())); }

                return out.toString();
            } catch (Exception e) {
                // Reached only when building the report itself fails; the message is put between
                // quotes as it is.
                return "{\"ere\":\"" + e.getMessage() + "\"}";
            }
        }
    }
}
