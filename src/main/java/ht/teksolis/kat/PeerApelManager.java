/*
 * Runs a direct two-phone call with voice and text over WiFi Direct or Bluetooth, and reports
 * every event to JavaScript callbacks in a WebView. Each device advertises itself with a DNS-SD
 * service on WiFi and by renaming its Bluetooth adapter, and found peers are passed to the page.
 * Whichever transport yields a socket first goes through fèEchanjKle, an ECDH P-256 exchange that
 * also swaps a "tkid|non" identity block. aktivéKanal then stores the streams and key and starts a
 * receive loop over length-prefixed AES-GCM frames. The UI caller, broadcast receivers and worker
 * threads share state through fields, with anKanal and anVwa as volatile stop flags. A second
 * Bluetooth caller is parked until it is answered or refused, and the start and end of each
 * channel are posted as JSON to an HTTP endpoint.
 */
package ht.teksolis.kat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Callers run kòmanse once to start advertising and scanning, call konekte with an address
 * reported through onMounJwenn, and call fèmen to undo all of it.
 */
public class PeerApelManager {

    private static final String BASE = "https://api.apel.example";
    /**
     * TCP port shared by both WiFi roles: the group owner listens on it and the client connects to
     * the owner's address on it.
     */
    private static final int ODYO_PÒ = 47531;
    /**
     * Sample rate in Hz for both recording and playback in 16-bit mono, so one second is 16000
     * bytes and a 2048-byte read holds 1024 samples, or 128 ms.
     */
    private static final int SR = 8000;
    /**
     * Tag written as the first plaintext byte of every encrypted frame, so the receive loop can
     * route voice to playback and text to the page.
     */
    private static final byte TIP_VWA = 1;
    private static final byte TIP_TÈKS = 2;

    /**
     * Marks adapter names that carry a peer identity; the rest of the name is "tkid|non".
     */
    private static final String BT_NON_PREFIX = "TKSL|";
    /**
     * RFCOMM service UUID; the listening and connecting sides must use the same value or the
     * connection is refused.
     */
    private static final UUID BT_UUID =
            UUID.fromString("7a6e4b2e-2f2a-4a9a-9b6a-0000746b736c");

    private static final String SERVICE_TYPE = "_presence._tcp";
    private static final String SERVICE_INSTANCE = "_teksolisapel";

    private final Context ctx;
    private final WebView webView;
    private final SecureRandom rng = new SecureRandom();

    // WiFi Direct
    private final WifiP2pManager wifiManager;
    private final WifiP2pManager.Channel wifiChannel;
    private BroadcastReceiver wifiReceiver;
    /**
     * Peers reported by DNS-SD TXT records, keyed by device address; a repeated record replaces
     * the earlier entry.
     */
    private final Map<String, WifiP2pDevice> jwennAparèyWifi =
            new HashMap<String, WifiP2pDevice>();

    // Bluetooth
    private BluetoothAdapter btAdapter;
    private BroadcastReceiver btReceiver;
    private BluetoothServerSocket btServerSocket;
    /**
     * Set and cleared only by the konekteBt worker thread, and read by the Bluetooth receiver when
     * a discovery round ends.
     */
    private volatile boolean btAnKonekte = false; // konekteBt ap eseye: dekouvè rete kanpe
    private final Map<String, BluetoothDevice> jwennAparèyBt =
            new HashMap<String, BluetoothDevice>();
    /**
     * Adapter name captured before the first rename, restored and cleared by fèmenBt.
     */
    private String btNonOrijinal;

    /**
     * Transport sockets; at most the one that carries the channel is set, and fèmenKanal or a
     * failed key exchange closes and clears them.
     */
    private Socket socketWifi;
    private ServerSocket sèvèSocketWifi;
    private BluetoothSocket socketBt;

    /**
     * Streams and key of the active channel, set by aktivéKanal and cleared by fèmenKanal.
     */
    private InputStream kanalIs;
    private OutputStream kanalOs;
    private SecretKey kanalKle;

    /**
     * Read by the receive loop and the Bluetooth accept loop on other threads, hence volatile;
     * clearing it ends the receive loop.
     */
    private volatile boolean anKanal = false;
    /**
     * Clearing it stops the voice send loop, and the receive loop drops incoming voice frames
     * while it is false.
     */
    private volatile boolean anVwa = false;

    private Thread resevwaThread;
    private Thread voyeVwaThread;
    private AudioRecord rec;
    private AudioTrack track;

    private String mwenTkid;
    private String mwenNon;

    /**
     * Bluetooth caller accepted while a channel was active, with its key already derived;
     * reponnAnAtant promotes it and fèmenAnAtant drops it.
     */
    private BluetoothSocket waitSocketBt;
    private InputStream waitIs;
    private OutputStream waitOs;
    private SecretKey waitKle;
    private String waitPeerTkid;
    private String waitPeerNon;

    /**
     * Record id returned by the server for the start log.
     */
    private String kounyeAApelId;
    private String kounyeAPeerTkid;
    private String kounyeAPeerNon;
    /**
     * Channel start in epoch milliseconds, used for the start log and the duration in fèmenKanal.
     */
    private long kounyeADatKòmanse;

    private WifiP2pDnsSdServiceInfo localService;
    /**
     * Keeps the discoverability request to one prompt per instance even if kòmanse runs again.
     */
    private boolean dejaMandeDiskovrab = false;

    /**
     * When the device has no WiFi P2P service or no Bluetooth adapter, the matching field is null,
     * and kòmanseWifi or kòmanseBt returns false.
     */
    public PeerApelManager(Context ctx, WebView webView) {
        this.ctx = ctx;
        this.webView = webView;
        this.wifiManager = (WifiP2pManager)
                ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        this.wifiChannel = wifiManager != null
                ? wifiManager.initialize(ctx, ctx.getMainLooper(), null) : null;
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Builds a javascript: call that runs only if window[name] exists and swallows script errors.
     * Each non-null argument becomes a single-quoted string with backslash, quote and newline
     * escaped; null becomes JS null. Example: js("f", "a'b", null) evaluates
     * window.f('a\'b',null), and a boolean arrives as the string 'true' or 'false'.
     */
    private void js(final String name, final Object... args) {
        final StringBuilder s = new StringBuilder();
        s.append("javascript:(function(){try{if(window.").append(name)
         .append(")window.").append(name).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) s.append(",");
            Object a = args[i];
            if (a == null) {
                s.append("null");
            } else {
                String v = String.valueOf(a)
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("\n", "\\n");
                s.append("'").append(v).append("'");
            }
        }
        s.append(")}catch(e){}})()");
        // Posting to the WebView's own thread lets worker threads and receivers call js directly.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(s.toString(), null);
            }
        });
    }

    /**
     * Returns "" when no token is stored, so the Authorization header is then just "Bearer ".
     */
    private String getToken() {
        return ctx.getSharedPreferences("teksolis", Context.MODE_PRIVATE)
                .getString("token", "");
    }

    /**
     * Stores the identity that fèEchanjKle sends, then starts both transports independently; an
     * error is reported only when neither could start.
     */
    public void kòmanse(String tkid, String non) {
        this.mwenTkid = tkid;
        this.mwenNon = non;
        boolean wifiOk = kòmanseWifi(tkid, non);
        boolean btOk = kòmanseBt(tkid, non);
        if (!wifiOk && !btOk) {
            js("onApelErè",
                    "Ni WiFi Direct ni Bluetooth pa disponib sou aparèy sa a");
        }
    }

    /**
     * Drops any waiting caller first, then the channel (which sends the end log), then WiFi, and
     * finally Bluetooth, which restores the adapter name.
     */
    public void fèmen() {
        fèmenAnAtant();
        fèmenKanal();
        fèmenWifi();
        fèmenBt();
    }

    /**
     * Any type other than "bt", null included, goes to WiFi Direct.
     */
    public void konekte(String deviceAddress, String type) {
        if ("bt".equals(type)) {
            konekteBt(deviceAddress);
        } else {
            konekteWifi(deviceAddress);
        }
    }

    /**
     * Registers the receiver, advertises a DNS-SD service with tkid and non in its TXT record,
     * installs the listeners, and starts discoverServices only once addServiceRequest succeeds. It
     * returns true as soon as the calls are issued; failures that arrive later in callbacks go to
     * the page through js, not through this result.
     */
    private boolean kòmanseWifi(String tkid, String non) {
        if (wifiManager == null || wifiChannel == null) return false;
        try {
            registreWifiReceiver();

            Map<String, String> txt = new HashMap<String, String>();
            txt.put("tkid", tkid == null ? "" : tkid);
            txt.put("non", non == null ? "" : non);
            localService = WifiP2pDnsSdServiceInfo.newInstance(
                    SERVICE_INSTANCE, SERVICE_TYPE, txt);
            wifiManager.addLocalService(wifiChannel, localService,
                    new WifiP2pManager.ActionListener() {
                        @Override public void onSuccess() { }
                        @Override public void onFailure(int reason) { }
                    });

            wifiManager.setDnsSdResponseListeners(wifiChannel,
                    new WifiP2pManager.DnsSdServiceResponseListener() {
                        @Override
                        public void onDnsSdServiceAvailable(String instanceName,
                                String registrationType, WifiP2pDevice srcDevice) { }
                    },
                    new WifiP2pManager.DnsSdTxtRecordListener() {
                        @Override
                        public void onDnsSdTxtRecordAvailable(String fullDomainName,
                                Map<String, String> map, WifiP2pDevice device) {
                            String peerTkid = map != null ? map.get("tkid") : null;
                            String peerNon = map != null ? map.get("non") : null;
                            // Records with no tkid are ignored, so only devices advertising this
                            // identity are reported.
                            if (peerTkid == null || peerTkid.isEmpty()) return;
                            // The same device seen again overwrites its entry and fires
                            // onMounJwenn again.
                            jwennAparèyWifi.put(device.deviceAddress, device);
                            js("onMounJwenn", device.deviceAddress, peerTkid,
                                    peerNon, "wifi");
                        }
                    });

            final WifiP2pDnsSdServiceRequest request =
                    WifiP2pDnsSdServiceRequest.newInstance(SERVICE_TYPE);
            wifiManager.addServiceRequest(wifiChannel, request,
                    new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            try {
                                wifiManager.discoverServices(wifiChannel,
                                        new WifiP2pManager.ActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                js("onChèchKòmanse");
                                            }
                                            @Override
                                            public void onFailure(int reason) {
                                                js("onApelErè",
                                                        "WiFi Direct dekouvè echwe (kòd " + reason + ")");
                                            }
                                        });
                            } catch (SecurityException se) {
                                js("onApelErè",
                                        "Pèmisyon WiFi (aparèy toupre) refize - Bluetooth ap eseye kanmenm");
                            }
                        }
                        @Override public void onFailure(int reason) { }
                    });
            return true;
        } catch (SecurityException se) {
            js("onApelErè",
                    "Pèmisyon WiFi (aparèy toupre) refize - Bluetooth ap eseye kanmenm");
            return false;
        }
    }

    /**
     * onSuccess means only that the request was accepted. The channel is opened later by the
     * receiver when WIFI_P2P_CONNECTION_CHANGED reports a formed group.
     */
    private void konekteWifi(String deviceAddress) {
        if (wifiManager == null || wifiChannel == null) return;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        wifiManager.connect(wifiChannel, config,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        js("onKoneksyonKòmanse");
                    }
                    @Override
                    public void onFailure(int reason) {
                        js("onApelErè",
                                "Koneksyon WiFi Direct echwe (" + reason + ")");
                    }
                });
    }

    /**
     * Passing null listeners ignores the results; exceptions are swallowed so that teardown
     * continues even if the service or receiver was never registered.
     */
    private void fèmenWifi() {
        if (wifiManager != null && wifiChannel != null) {
            try {
                if (localService != null) {
                    wifiManager.removeLocalService(wifiChannel, localService, null);
                }
                wifiManager.clearServiceRequests(wifiChannel, null);
                wifiManager.removeGroup(wifiChannel, null);
            } catch (Exception ignored) {
            }
            if (wifiReceiver != null) {
                try { ctx.unregisterReceiver(wifiReceiver); }
                catch (Exception ignored) { }
                wifiReceiver = null;
            }
        }
    }

    /**
     * Returns early if already registered, so a second kòmanse does not register the receiver
     * twice.
     */
    private void registreWifiReceiver() {
        if (wifiReceiver != null) return;
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                        .equals(action)) {
                    WifiP2pInfo info = intent.getParcelableExtra(
                            WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    // Every broadcast with a formed group calls etabliKanalWifi, and that method
                    // returns at once if a channel is already active.
                    if (info != null && info.groupFormed) {
                        String ownerAddr = info.groupOwnerAddress != null
                                ? info.groupOwnerAddress.getHostAddress() : "";
                        js("onKonekte", ownerAddr,
                                String.valueOf(info.isGroupOwner));
                        etabliKanalWifi(ownerAddr, info.isGroupOwner);
                    } else if (anKanal && socketWifi != null) {
                        js("onDekonekte");
                        fèmenKanal();
                    }
                } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION
                        .equals(action)) {
                    int state = intent.getIntExtra(
                            WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                        js("onApelErè",
                                "WiFi fèmen sou telefòn nan - louvri l pou konekte ak moun toupre (WiFi Direct)");
                    } else if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        js("onWifiRetabli");
                    }
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        f.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        f.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        ctx.registerReceiver(wifiReceiver, f);
    }

    /**
     * The role follows group ownership: the owner accepts one connection on ODYO_PÒ and the other
     * side connects to the owner's IP. Both calls block, so they run on their own thread, which
     * then also runs the key exchange.
     */
    private void etabliKanalWifi(final String ownerAddr, final boolean isOwner) {
        if (anKanal) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isOwner) {
                        sèvèSocketWifi = new ServerSocket(ODYO_PÒ);
                        socketWifi = sèvèSocketWifi.accept();
                    } else {
                        socketWifi = new Socket(ownerAddr, ODYO_PÒ);
                    }
                    // Disables Nagle batching so small voice frames are sent without delay.
                    socketWifi.setTcpNoDelay(true);
                    kòmanseKanal(socketWifi.getInputStream(),
                            socketWifi.getOutputStream());
                } catch (Exception e) {
                    js("onApelErè",
                            "Koneksyon kanal WiFi echwe: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Renames the adapter so that scanning peers can read the identity from the name. For example,
     * tkid "A1" and non "Jan" give "TKSL|A1|Jan". It then asks once for discoverability with
     * duration 0, starts discovery and opens the RFCOMM listener. It returns false only when the
     * adapter is missing or off.
     */
    private boolean kòmanseBt(String tkid, String non) {
        if (btAdapter == null || !btAdapter.isEnabled()) {
            js("onApelErè",
                    "Bluetooth pa disponib oswa fèmen sou aparèy sa a");
            return false;
        }
        try {
            // Yon dezyèm kòmanse pa pran non TKSL| la pou non orijinal la.
            if (btNonOrijinal == null) btNonOrijinal = btAdapter.getName();
            String entèt = BT_NON_PREFIX
                    + (tkid == null ? "" : tkid) + "|"
                    + (non == null ? "" : non);
            btAdapter.setName(entèt);
            // Pauses 250 ms after the rename, before the discoverability request and discovery
            // start.
            try { Thread.sleep(250); } catch (Exception ignored) { }
        } catch (Exception ignored) {
        }
        try {
            if (!dejaMandeDiskovrab && ctx instanceof Activity) {
                dejaMandeDiskovrab = true;
                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
                ((Activity) ctx).startActivityForResult(i, 9021);
            }
        } catch (Exception ignored) {
        }
        registreBtReceiver();
        try {
            btAdapter.startDiscovery();
            js("onChèchKòmanse");
        } catch (Exception ignored) {
        }

        // The accept loop ends only when accept throws, as it does once fèmenBt closes the server
        // socket.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    btServerSocket = btAdapter.
                            listenUsingRfcommWithServiceRecord("TeksolisApel", BT_UUID);
                    while (true) {
                        BluetoothSocket sk = btServerSocket.accept();
                        if (sk == null) continue;
                        // During an active channel a new caller is parked instead of replacing it;
                        // otherwise the socket becomes the channel. kòmanseKanal runs on this
                        // thread, so the next accept waits until the key exchange and start log
                        // finish.
                        if (anKanal) {
                            jereApelAnAtant(sk);
                        } else {
                            socketBt = sk;
                            kòmanseKanal(sk.getInputStream(), sk.getOutputStream());
                        }
                    }
                } catch (Exception e) {
                    /* sokè fèmen */
                }
            }
        }).start();
        return true;
    }

    /**
     * Only addresses reported by the Bluetooth receiver can be dialled. Up to three attempts are
     * made, with discovery cancelled before each and 800 ms between failures, so at most 1.6 s of
     * sleep is added. Success runs the key exchange on this thread and restarts discovery
     * afterwards. If the exchange fails, kòmanseKanal reports it and no retry follows.
     */
    private void konekteBt(final String deviceAddress) {
        final BluetoothDevice dev = jwennAparèyBt.get(deviceAddress);
        if (dev == null || btAdapter == null) {
            js("onApelErè", "Aparèy Bluetooth pa jwenn");
            return;
        }
        js("onKoneksyonKòmanse");
        new Thread(new Runnable() {
            @Override
            public void run() {
                btAnKonekte = true;
                Exception lastError = null;
                for (int essè = 1; essè <= 3; essè++) {
                    try { btAdapter.cancelDiscovery(); }
                    catch (Exception ignored) { }
                    try {
                        BluetoothSocket sk = dev.createRfcommSocketToServiceRecord(BT_UUID);
                        sk.connect();
                        socketBt = sk;
                        // The empty address and "false" mirror the owner and role arguments of the
                        // WiFi onKonekte event.
                        js("onKonekte", "", "false");
                        kòmanseKanal(sk.getInputStream(), sk.getOutputStream());
                        btAnKonekte = false;
                        try { btAdapter.startDiscovery(); } catch (Exception ignored) { }
                        return;
                    } catch (Exception e) {
                        lastError = e;
                        if (essè < 3) {
                            try { Thread.sleep(800); } catch (Exception ignored) { }
                        }
                    }
                }
                btAnKonekte = false;
                try { btAdapter.startDiscovery(); } catch (Exception ignored) { }
                js("onApelErè",
                        "Koneksyon Bluetooth echwe apre 3 eseye: "
                        + (lastError != null ? lastError.getMessage() : ""));
            }
        }).start();
    }

    /**
     * Closing the server socket ends the accept thread. Clearing btNonOrijinal lets the next
     * kòmanseBt capture the restored name again.
     */
    private void fèmenBt() {
        try { if (btAdapter != null) btAdapter.cancelDiscovery(); }
        catch (Exception ignored) { }
        try { if (btServerSocket != null) btServerSocket.close(); }
        catch (Exception ignored) { }
        btServerSocket = null;
        if (btReceiver != null) {
            try { ctx.unregisterReceiver(btReceiver); }
            catch (Exception ignored) { }
            btReceiver = null;
        }
        try { if (btNonOrijinal != null && btAdapter != null)
            btAdapter.setName(btNonOrijinal); } catch (Exception ignored) { }
        btNonOrijinal = null;
    }

    private void registreBtReceiver() {
        if (btReceiver != null) return;
        btReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice dev = intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE);
                    if (dev == null) return;
                    String nonAparèy = intent.getStringExtra(
                            BluetoothDevice.EXTRA_NAME);
                    // Falls back to the device's cached name when the broadcast carries none; a
                    // refused permission leaves it null and the device is skipped.
                    if (nonAparèy == null) {
                        try { nonAparèy = dev.getName(); }
                        catch (SecurityException se) { nonAparèy = null; }
                    }
                    if (nonAparèy == null) return;
                    if (!nonAparèy.startsWith(BT_NON_PREFIX)) return;
                    // Split limit 2 keeps any later '|' in non. "TKSL|A1|Jan|X" gives tkid "A1"
                    // and non "Jan|X"; "TKSL|A1" gives non "".
                    String[] parts = nonAparèy.substring(BT_NON_PREFIX.length())
                            .split("\\|", 2);
                    String peerTkid = parts.length > 0 ? parts[0] : "";
                    String peerNon = parts.length > 1 ? parts[1] : "";
                    if (peerTkid.isEmpty()) return;
                    jwennAparèyBt.put(dev.getAddress(), dev);
                    js("onMounJwenn", dev.getAddress(), peerTkid, peerNon, "bt");
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Restarts discovery whenever a round ends, so scanning keeps going, except
                    // while konekteBt is connecting.
                    try { if (btAdapter != null && !btAnKonekte) btAdapter.startDiscovery(); }
                    catch (Exception ignored) { }
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ctx.registerReceiver(btReceiver, f);
    }

    /**
     * Runs the key exchange with the second caller on its own thread, so the active channel keeps
     * running. It then replaces any earlier waiting caller, closing that socket, and notifies the
     * page. A failed exchange just closes the new socket.
     */
    private void jereApelAnAtant(final BluetoothSocket sk) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = sk.getInputStream();
                    OutputStream os = sk.getOutputStream();
                    KleEchanj kef = fèEchanjKle(is, os);
                    fèmenAnAtant();
                    waitSocketBt = sk;
                    waitIs = is;
                    waitOs = os;
                    waitKle = kef.kle;
                    waitPeerTkid = kef.tkid;
                    waitPeerNon = kef.non;
                    js("onApelAnAtant", kef.tkid, kef.non);
                } catch (Exception e) {
                    try { sk.close(); } catch (Exception ignored) { }
                }
            }
        }).start();
    }

    /**
     * Ends the current channel, which sends its end log with the old peer captured first, then
     * promotes the waiting socket. The key already derived in jereApelAnAtant is reused, so no
     * second exchange runs.
     */
    public void reponnAnAtant() {
        if (waitSocketBt == null || waitKle == null) return;
        fèmenKanal();
        InputStream is = waitIs;
        OutputStream os = waitOs;
        SecretKey kle = waitKle;
        kounyeAPeerTkid = waitPeerTkid;
        kounyeAPeerNon = waitPeerNon;
        socketBt = waitSocketBt;
        waitSocketBt = null;
        waitIs = null;
        waitOs = null;
        waitKle = null;
        waitPeerTkid = null;
        waitPeerNon = null;
        aktivéKanal(is, os, kle);
    }

    public void iyoreAnAtant() {
        fèmenAnAtant();
    }

    /**
     * Closing the socket makes the waiting peer see the connection end; all wait fields are
     * cleared so reponnAnAtant becomes a no-op.
     */
    private void fèmenAnAtant() {
        try {
            if (waitSocketBt != null) waitSocketBt.close();
        } catch (Exception ignored) { }
        waitSocketBt = null;
        waitIs = null;
        waitOs = null;
        waitKle = null;
        waitPeerTkid = null;
        waitPeerNon = null;
    }

    /**
     * Does nothing while a channel is active. If the exchange fails, every transport socket that
     * is set is closed and cleared, so no half-open channel remains.
     */
    private void kòmanseKanal(InputStream is, OutputStream os) {
        if (anKanal) return;
        KleEchanj kef;
        try {
            kef = fèEchanjKle(is, os);
        } catch (Exception e) {
            js("onApelErè",
                    "Echanj kle chifreman echwe: " + e.getMessage());
            // Fèmen transpò tantativ la: sokè a pa rete, pò WiFi a libere.
            try { if (socketWifi != null) socketWifi.close(); } catch (Exception ignored) { }
            try { if (sèvèSocketWifi != null) sèvèSocketWifi.close(); } catch (Exception ignored) { }
            try { if (socketBt != null) socketBt.close(); } catch (Exception ignored) { }
            socketWifi = null;
            sèvèSocketWifi = null;
            socketBt = null;
            return;
        }
        // The peer id is replaced only by a non-empty tkid, so a value set through anonseKiMounNAp
        // survives a peer that sends none.
        if (kef.tkid != null && !kef.tkid.isEmpty()) kounyeAPeerTkid = kef.tkid;
        if (kef.non != null) kounyeAPeerNon = kef.non;
        aktivéKanal(is, os, kef.kle);
    }

    /**
     * The start log is posted synchronously on the calling thread before the receive thread
     * starts. Incoming frames wait in the stream until it returns, which can take up to the 10 s
     * connect and 15 s read timeouts of postJson.
     */
    private void aktivéKanal(InputStream is, OutputStream os, SecretKey kle) {
        kanalIs = is;
        kanalOs = os;
        kanalKle = kle;
        anKanal = true;
        kounyeADatKòmanse = System.currentTimeMillis();
        js("onApelResevwa", kounyeAPeerTkid, kounyeAPeerNon);
        js("onKanalPare");
        voyeApelKòmanseLog();
        kòmanseResevwa(is, kle);
    }

    /**
     * The loop ends on a null frame (end of stream or a bad length) or on an exception, such as a
     * GCM tag mismatch or a closed socket.
     */
    private void kòmanseResevwa(final InputStream is, final SecretKey kle) {
        resevwaThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (anKanal) {
                        byte[] mesaj = liChifreMoso(is, kle);
                        if (mesaj == null) break;
                        // An empty plaintext has no tag byte and is skipped.
                        if (mesaj.length < 1) continue;
                        byte tip = mesaj[0];
                        if (tip == TIP_VWA) {
                            // Voice is played only while local voice is on; otherwise it is
                            // dropped, not buffered.
                            if (anVwa) {
                                AudioTrack t = track;
                                if (t != null) {
                                    // Skips the tag byte and writes the rest as raw 16-bit PCM,
                                    // exactly as the peer read it from its microphone.
                                    t.write(mesaj, 1, mesaj.length - 1);
                                }
                            }
                        } else if (tip == TIP_TÈKS) {
                            js("onMesajResevwa",
                                    new String(mesaj, 1, mesaj.length - 1, "UTF-8"));
                        }
                    }
                } catch (Exception ignored) {
                }
                // Sèlman fil kanal kounye a: apre apelReponnAnAtant, fil ansyen kanal la pa fèmen nouvo a.
                if (anKanal && kanalIs == is) {
                    js("onDekonekte");
                    fèmenKanal();
                }
            }
        });
        resevwaThread.start();
    }

    /**
     * Requires an active channel and does nothing if voice is already on. Both audio buffers are
     * at least 4096 bytes. Each chunk read from the mic becomes one TIP_VWA frame; a full
     * 2048-byte read gives a 2049-byte plaintext and a frame of 4 + 12 + 2049 + 16 = 2081 bytes.
     */
    public void kòmanseVwa() {
        if (!anKanal || anVwa) return;
        int rmin = AudioRecord.getMinBufferSize(SR,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int tmin = AudioTrack.getMinBufferSize(SR,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(rmin, 4096));
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SR,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(tmin, 4096), AudioTrack.MODE_STREAM);
            // San pèmisyon mikwo, rec pa inisyalize e startRecording jete: sa rete nan try a.
            rec.startRecording();
            track.play();
        } catch (Exception e) {
            js("onApelErè",
                    "Pa ka aksede mikwo/opalè: " + e.getMessage());
            return;
        }
        anVwa = true;
        js("onOdyoKòmanse");
        // The stream and key are captured at start, so the send thread keeps using them until
        // anVwa clears or a write throws because the socket closed.
        final OutputStream os = kanalOs;
        final SecretKey kle = kanalKle;
        voyeVwaThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                try {
                    while (anVwa) {
                        int n = rec.read(buf, 0, buf.length);
                        // A zero or negative result from read sends nothing and the loop reads
                        // again.
                        if (n > 0) ekriChifreMoso(os, kle, TIP_VWA, buf, n);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        voyeVwaThread.start();
    }

    /**
     * The flag is cleared before release, so the send loop stops; a read that is in progress and
     * fails after release is swallowed there.
     */
    public void fèmenVwa() {
        if (!anVwa) return;
        anVwa = false;
        try { if (rec != null) { rec.stop(); rec.release(); } }
        catch (Exception ignored) { }
        try { if (track != null) { track.stop(); track.release(); } }
        catch (Exception ignored) { }
        rec = null;
        track = null;
        js("onOdyoFini");
    }

    /**
     * Writes on a new thread so the caller never blocks on the socket. ekriChifreMoso locks the
     * stream, so text frames never interleave with voice frames.
     */
    public void voyeMesaj(final String text) {
        if (!anKanal || kanalOs == null || kanalKle == null || text == null) return;
        final OutputStream os = kanalOs;
        final SecretKey kle = kanalKle;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] b = text.getBytes("UTF-8");
                    ekriChifreMoso(os, kle, TIP_TÈKS, b, b.length);
                } catch (Exception e) {
                    js("onApelErè",
                            "Voye mesaj echwe: " + e.getMessage());
                }
            }
        }).start();
    }

    private static class KleEchanj {
        SecretKey kle;
        String tkid;
        String non;
    }

    /**
     * Both sides write first and then read, each sending a 2-byte big-endian length with the X.509
     * public key and then a 2-byte length with the UTF-8 "tkid|non". A P-256 key encodes to 91
     * bytes, so its header is 0x00 0x5B. The accepted ranges are 1 to 512 bytes for the key and 0
     * to 300 for the identity. A new key pair is made for each call, so each channel gets its own
     * key.
     */
    private KleEchanj fèEchanjKle(InputStream is, OutputStream os) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair mwen = kpg.generateKeyPair();
        byte[] mwenPub = mwen.getPublic().getEncoded();

        String mwenId = (mwenTkid == null ? "" : mwenTkid) + "|"
                + (mwenNon == null ? "" : mwenNon);
        byte[] idBlòk = mwenId.getBytes("UTF-8");
        synchronized (os) {
            os.write((mwenPub.length >> 8) & 0xFF);
            os.write(mwenPub.length & 0xFF);
            os.write(mwenPub);
            os.write((idBlòk.length >> 8) & 0xFF);
            os.write(idBlòk.length & 0xFF);
            os.write(idBlòk);
            os.flush();
        }

        int b1 = is.read();
        int b2 = is.read();
        if (b1 < 0 || b2 < 0) throw new Exception("koneksyon fèmen pandan echanj kle");
        int lg = (b1 << 8) | b2;
        if (lg <= 0 || lg > 512) throw new Exception("lonè kle envalid");
        byte[] lotPub = new byte[lg];
        if (!liKonplè(is, lotPub, lg)) throw new Exception("koneksyon fèmen pandan echanj kle");

        int c1 = is.read();
        int c2 = is.read();
        if (c1 < 0 || c2 < 0) throw new Exception("koneksyon fèmen pandan echanj idantite");
        int lgId = (c1 << 8) | c2;
        if (lgId > 300) throw new Exception("lonè idantite envalid");
        byte[] lotIdBlòk = new byte[lgId];
        if (lgId > 0 && !liKonplè(is, lotIdBlòk, lgId)) throw new Exception("koneksyon fèmen pandan echanj idantite");
        String lotId = new String(lotIdBlòk, "UTF-8");
        // An empty identity splits to a single "", so both tkid and non come back as "".
        String[] lotPati = lotId.split("\\|", 2);

        KeyFactory kf = KeyFactory.getInstance("EC");
        PublicKey pubLòt = kf.generatePublic(new X509EncodedKeySpec(lotPub));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(mwen.getPrivate());
        ka.doPhase(pubLòt, true);
        byte[] sec = ka.generateSecret();
        // Hashing the raw ECDH secret with SHA-256 gives the 32-byte key used as an AES-256 key.
        byte[] cle = MessageDigest.getInstance("SHA-256").digest(sec);

        KleEchanj r = new KleEchanj();
        r.kle = new SecretKeySpec(cle, "AES");
        r.tkid = lotPati.length > 0 ? lotPati[0] : "";
        r.non = lotPati.length > 1 ? lotPati[1] : "";
        return r;
    }

    /**
     * Frame layout: a 4-byte big-endian length, then a random 12-byte IV, then the ciphertext with
     * its 16-byte GCM tag. For the text "hi" the plaintext is 3 bytes, the ciphertext 19 and the
     * length 31.
     */
    private void ekriChifreMoso(OutputStream os, SecretKey kle, byte tip,
                                byte[] done, int lg) throws Exception {
        byte[] bay = new byte[1 + lg];
        bay[0] = tip;
        System.arraycopy(done, 0, bay, 1, lg);

        byte[] iv = new byte[12];
        rng.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, kle, new GCMParameterSpec(128, iv));
        byte[] chifre = c.doFinal(bay);

        int kad = iv.length + chifre.length;
        // Locking the stream keeps each frame whole when the voice thread and a text thread write
        // at the same time.
        synchronized (os) {
            os.write((kad >> 24) & 0xFF);
            os.write((kad >> 16) & 0xFF);
            os.write((kad >> 8) & 0xFF);
            os.write(kad & 0xFF);
            os.write(iv);
            os.write(chifre);
            os.flush();
        }
    }

    /**
     * Returns null at end of stream or when the length is outside 13 to 65536. Because of that
     * upper limit, a text message must stay under 65507 UTF-8 bytes (65536 − 12 − 16 − 1). A
     * failed tag check throws, ending the receive loop through its catch.
     */
    private byte[] liChifreMoso(InputStream is, SecretKey kle) throws Exception {
        byte[] lg = new byte[4];
        if (!liKonplè(is, lg, 4)) return null;
        int kad = ((lg[0] & 0xFF) << 24) | ((lg[1] & 0xFF) << 16)
                | ((lg[2] & 0xFF) << 8) | (lg[3] & 0xFF);
        if (kad <= 12 || kad > 64 * 1024) return null;
        byte[] iv = new byte[12];
        if (!liKonplè(is, iv, 12)) return null;
        byte[] chifre = new byte[kad - 12];
        if (!liKonplè(is, chifre, chifre.length)) return null;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, kle, new GCMParameterSpec(128, iv));
        return c.doFinal(chifre);
    }

    /**
     * Loops because read may return fewer bytes than asked; it returns false only at end of
     * stream, and true at once when lg is 0.
     */
    private boolean liKonplè(InputStream is, byte[] bay, int lg) throws Exception {
        int li = 0;
        while (li < lg) {
            int r = is.read(bay, li, lg - li);
            if (r < 0) return false;
            li += r;
        }
        return true;
    }

    /**
     * With no channel it still stops voice. The flag is cleared first so both loops stop, and
     * closing the sockets unblocks a pending read. Clearing kanalIs makes the old receive thread
     * skip its own teardown.
     */
    public void fèmenKanal() {
        if (!anKanal) {
            fèmenVwa();
            return;
        }
        anKanal = false;
        fèmenVwa();
        try { if (socketWifi != null) socketWifi.close(); } catch (Exception ignored) { }
        try { if (sèvèSocketWifi != null) sèvèSocketWifi.close(); } catch (Exception ignored) { }
        try { if (socketBt != null) socketBt.close(); } catch (Exception ignored) { }
        socketWifi = null;
        sèvèSocketWifi = null;
        socketBt = null;
        kanalIs = null;
        kanalOs = null;
        kanalKle = null;
        // Whole seconds, truncated: 125999 ms gives 125.
        final long dire = (System.currentTimeMillis() - kounyeADatKòmanse) / 1000;
        // Apèl an atant ka ranplase moun nan ak lè a anvan fil la voye relve a.
        final String peer = kounyeAPeerTkid;
        final long kòmanse = kounyeADatKòmanse;
        // The end log runs on its own thread because the HTTP post blocks and fèmenKanal may be
        // called from the page.
        new Thread(new Runnable() {
            @Override
            public void run() { voyeApelFiniLog(dire, peer, kòmanse); }
        }).start();
    }

    /**
     * Any failure, including a response with no id, leaves the call running; kounyeAApelId is then
     * null.
     */
    private void voyeApelKòmanseLog() {
        try {
            JSONObject o = new JSONObject();
            o.put("peer_tkid_klame", kounyeAPeerTkid == null ? "" : kounyeAPeerTkid);
            o.put("dat_kòmanse", iso(kounyeADatKòmanse));
            String rep = postJson(BASE + "/api/apel-p2p/relev", o.toString());
            JSONObject r = new JSONObject(rep);
            kounyeAApelId = r.optString("id", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts to the same path as the start log, with end time and duration added and the peer and
     * start time captured when the channel closed.
     */
    private void voyeApelFiniLog(long dire, String peer, long kòmanse) {
        try {
            JSONObject o = new JSONObject();
            o.put("peer_tkid_klame", peer == null ? "" : peer);
            o.put("dat_kòmanse", iso(kòmanse));
            o.put("dat_fini", iso(System.currentTimeMillis()));
            o.put("dire_segond", dire);
            postJson(BASE + "/api/apel-p2p/relev", o.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from being
     * shared across the log threads; output is UTC with milliseconds.
     */
    private String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {
            {
                setTimeZone(TimeZone.getTimeZone("UTC"));
            }
        };
        return f.format(new Date(t));
    }

    /**
     * For a status of 400 or above the error body is read and returned instead of throwing, so
     * callers parse server error text like a normal reply.
     */
    private String postJson(String addr, String jsonBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(addr).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + getToken());
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes("UTF-8"));
        }
        int code = conn.getResponseCode();
        InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        if (is != null) {
            while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
        }
        conn.disconnect();
        return baos.toString("UTF-8");
    }

    /**
     * Sets the peer tkid that the logs use until a key exchange supplies a non-empty one.
     */
    public void anonseKiMounNAp(String tkid) {
        this.kounyeAPeerTkid = tkid;
    }
}
