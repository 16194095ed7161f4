/*
 * Listens to the microphone in the foreground with an offline Vosk model and raises an SOS alert
 * when a help word is heard twice within the confirmation window. A partial wake lock is taken on
 * start, and a background thread prepares the model, downloading and unpacking it first if needed,
 * then routes each recognized utterance to check. A confirmed detection goes to triggerSos, which
 * reads the last known location and hands it to sendAlert. That method posts the alert and then
 * startTracking streams location updates tagged with the returned id. The flags and ids are shared
 * between recognizer callbacks, main-looper handlers and worker threads.
 */
package ht.teksolis.kat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * SosVwaService — sèvis foreground (START_STICKY) ki koute vwa a ak Vosk epi
 * voye yon alèt SOS lè li tande mo sekou a de fwa nan yon ti fenèt tan.
 */
public class SosVwaService extends Service {
  /**
   * Channel id used by both createChannel and buildNotif, so the two must stay equal.
   */
  private static final String CHAN = "teksolis_sos";
  private static final String BASE = "https://app.kalibou.example";
  /**
   * Sample rate in Hz passed to both Recognizer and SpeechService; the recognizer decodes audio at
   * the rate SpeechService records, so the two values must match.
   */
  private static final float SR = 16000f;
  private PowerManager.WakeLock wake;
  private SpeechService speech;
  private Model model;
  // Fenèt tan pou dezyèm deteksyon an konfime alèt la.
  private static final long KONFIME_FENET_MS = 8000;

  /**
   * Compared by whole-word equality after norm, so entries must be lowercase and without accents.
   */
  private static final String[] MOTS = {"anmwe", "anmwey", "amwe", "amwey"};
  private static final String MODEL_URL = "https://kalibou.example/model-fr.zip";
  /**
   * Folder under the files dir that the Model is loaded from; downloadModel does not create it, so
   * the archive's top folder must carry this name.
   */
  private static final String MODEL_DIR = "vosk-model-small-fr-0.22";
  /**
   * Results longer than this are ignored: a 9-word sentence containing "anmwe" never counts.
   */
  private static final int MAKS_MO_FRAZ = 8;

  /**
   * Set by triggerSos and cleared five minutes later; check drops every result while it is true.
   */
  private boolean triggering = false;
  /**
   * Id returned by the SOS endpoint; track updates are skipped while it is null.
   */
  private String currentSosId = null;
  private LocationCallback trackCb;
  private FusedLocationProviderClient fused;
  /**
   * 0 means nothing pending: now minus 0 is far larger than the window, so a first hit only arms.
   */
  private long denyeDeteksyon = 0; // dènye deteksyon ki poko konfime (pou fenèt re-petisyon)
  private boolean initLanse = false; // motè vwa a deja ap prepare (oswa pare)

  @Override public void onCreate() {
    super.onCreate();
    createChannel();
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kalibou:sos");
    // Not reference-counted, so one release frees the lock however many start commands called
    // acquire.
    wake.setReferenceCounted(false);
    fused = LocationServices.getFusedLocationProviderClient(this);
  }

  @Override public int onStartCommand(Intent i, int flags, int id) {
    // Runs on every start, including the restart from onDestroy through startForegroundService,
    // which requires the service to enter the foreground promptly.
    startForeground(1, buildNotif("Pwoteksyon Kalibou aktif", "N ap veye pou sekou."));
    if (!wake.isHeld()) wake.acquire();
    // Later start commands skip init once it has started; a failed init retries by itself.
    if (!initLanse) { initLanse = true; initVoiceAsync(); }
    return START_STICKY;
  }

  /**
   * Download and model loading block, so they run on a new thread. Any exception posts this method
   * again after 30 s on the main looper, which spawns a fresh thread, with no retry limit.
   */
  private void initVoiceAsync() {
    new Thread(() -> {
      try {
        File dir = new File(getFilesDir(), MODEL_DIR);
        // A present "conf" file counts as an installed model, unless the archive is still there:
        // it is deleted only after a full unpack. The archive unpacks into the files dir, so it
        // must hold MODEL_DIR as its top folder.
        if (!new File(dir, "conf").exists() || new File(getFilesDir(), "model-fr.zip").exists()) {
          updateNotif("N ap prepare pwoteksyon...", "Premye fwa: n ap telechaje motè vwa a.");
          downloadModel();
        }
        // Yon eseye ki echwe apre modèl la chaje kite l louvri: fèmen l (yon sèl fwa) anvan yon lòt.
        if (model != null) { model.close(); model = null; }
        model = new Model(dir.getAbsolutePath());
        startListening();
        updateNotif("Pwoteksyon Kalibou aktif", "N ap veye pou sekou.");
      } catch (Exception e) {
        updateNotif("Pwoteksyon Kalibou", "Erè prepare motè vwa. N ap reeseye.");
        new Handler(Looper.getMainLooper()).postDelayed(this::initVoiceAsync, 30_000);
      }
    }).start();
  }

  /**
   * Only onResult and onFinalResult reach check, so partial hypotheses never count; errors and
   * timeouts are ignored.
   */
  private void startListening() throws IOException {
    Recognizer rec = new Recognizer(model, SR);
    speech = new SpeechService(rec, SR);
    speech.startListening(new RecognitionListener() {
      public void onPartialResult(String hyp) { }
      public void onResult(String hyp) { check(hyp); }
      public void onFinalResult(String hyp) { check(hyp); }
      public void onError(Exception e) { }
      public void onTimeout() { }
    });
  }

  // Vosk voye JSON {"partial":"..."} / {"text":"..."}; nou retire anvlòp la.
  private String extractText(String hyp) {
    if (hyp == null) return "";
    try {
      JSONObject o = new JSONObject(hyp);
      // Prefers "partial", then "text", then empty: {"text":"anmwe"} yields "anmwe". Non-JSON
      // input is returned unchanged.
      return o.optString("partial", o.optString("text", ""));
    } catch (Exception e) { return hyp; }
  }

  // Yon mo sekou nan yon fraz kout dwe tande de fwa nan fenèt KONFIME_FENET_MS
  // pou alèt la deklanche.
  private void check(String hyp) {
    if (triggering) return;
    String t = norm(extractText(hyp));
    if (t.isEmpty()) return;
    String[] w = t.split("\\s+");
    if (w.length > MAKS_MO_FRAZ) return;
    boolean found = false;
    for (String s : w) for (String m : MOTS) if (s.equals(m)) { found = true; break; }
    if (!found) return;
    long now = System.currentTimeMillis();
    // Hit at 1000 ms stores 1000. A hit at 6000 differs by 5000 ≤ 8000 and triggers. A hit at
    // 10000 differs by 9000 and becomes the new pending detection instead.
    if (now - denyeDeteksyon <= KONFIME_FENET_MS) {
      // Reset so a third hit after an alert must start a new pair.
      denyeDeteksyon = 0;
      triggerSos();
    } else {
      denyeDeteksyon = now;
    }
  }

  private String norm(String s) {
    if (s == null) return "";
    // NFD splits accented letters into base plus combining mark, and removing \p{M} strips the
    // marks: "Anmwé" becomes "anmwe". ROOT keeps lowercasing independent of the device locale.
    s = Normalizer.normalize(s, Normalizer.Form.NFD);
    s = s.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    return s;
  }

  /**
   * Saves the archive in the files dir, then unpacks each entry relative to that dir. The archive
   * is deleted only at the end, so an interrupted run leaves it behind and the next init downloads
   * again.
   */
  private void downloadModel() throws Exception {
    File zip = new File(getFilesDir(), "model-fr.zip");
    HttpURLConnection c = (HttpURLConnection) new URL(MODEL_URL).openConnection();
    c.setConnectTimeout(20000); c.setReadTimeout(60000);
    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(zip)) {
      byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }
    c.disconnect();
    // Trailing separator keeps a sibling folder sharing the same name prefix from passing the
    // check below.
    String basePath = getFilesDir().getCanonicalPath() + File.separator;
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
      ZipEntry e; while ((e = zin.getNextEntry()) != null) {
        File out = new File(getFilesDir(), e.getName());
        // An entry such as "../x" resolves outside the files dir and aborts the whole unpack,
        // which sends init into its retry.
        if (!out.getCanonicalPath().startsWith(basePath)) {
          throw new IOException("Zip entry outside target dir: " + e.getName());
        }
        if (e.isDirectory()) { out.mkdirs(); continue; }
        // Parents are created for file entries too, since an archive may omit directory entries.
        File par = out.getParentFile(); if (par != null) par.mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
          byte[] b = new byte[8192]; int n; while ((n = zin.read(b)) > 0) fos.write(b, 0, n);
        }
      }
    }
    zip.delete();
  }

  private void triggerSos() {
    if (triggering) return;
    triggering = true;
    // Pran dènye pozisyon an, answit voye alèt la
    fused.getLastLocation()
        .addOnSuccessListener(this::sendAlert)
        .addOnFailureListener(e -> sendAlert(null));
    // Re-ame deteksyon an apre 5 minit
    new Handler(Looper.getMainLooper()).postDelayed(() -> triggering = false, 300_000);
  }

  /**
   * Reads the stored "tkid" (empty if absent) and posts on a new thread. post returns error bodies
   * instead of throwing, so only I/O or JSON exceptions cause the 30 s retry, which reuses the
   * same location.
   */
  private void sendAlert(Location loc) {
    new Thread(() -> {
      try {
        String tkid = getSharedPreferences("teksolis", MODE_PRIVATE).getString("tkid", "");
        JSONObject payload = new JSONObject();
        payload.put("tkid", tkid);
        if (loc != null) {
          payload.put("lat", loc.getLatitude());
          payload.put("lon", loc.getLongitude());
          if (loc.hasAccuracy()) payload.put("presizyon", loc.getAccuracy());
        }
        payload.put("via", "vwa-natif");
        payload.put("mesaj", "Kri detres detekte (background)");
        String ret = post(BASE + "/api/sos", payload.toString());
        // A reply without "id" sets null; a non-JSON reply leaves currentSosId as it was.
        try { currentSosId = new JSONObject(ret).optString("id", null); } catch (Exception e) { }
        startTracking();
      } catch (Exception e) {
        // Rezo a pa pase: reeseye alèt la apre 30 s, pou l pa pèdi.
        new Handler(Looper.getMainLooper()).postDelayed(() -> sendAlert(loc), 30_000);
      }
    }).start();
  }

  /**
   * Asks for high-accuracy updates every 8000 ms, delivered on the main looper. Each one is posted
   * on its own thread, and failures are dropped. Without location permission a SecurityException
   * skips tracking, but the alert has already gone out.
   */
  private void startTracking() {
    try {
      LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 8000).build();
      // Yon nouvo alèt ranplase swivi ansyen an.
      if (trackCb != null) fused.removeLocationUpdates(trackCb);
      trackCb = new LocationCallback() {
        @Override public void onLocationResult(LocationResult r) {
          if (currentSosId == null || r.getLastLocation() == null) return;
          Location loc = r.getLastLocation();
          new Thread(() -> {
            try {
              JSONObject p = new JSONObject();
              p.put("sos_id", currentSosId);
              p.put("lat", loc.getLatitude());
              p.put("lon", loc.getLongitude());
              if (loc.hasAccuracy()) p.put("presizyon", loc.getAccuracy());
              post(BASE + "/api/sos/track", p.toString());
            } catch (Exception e) { }
          }).start();
        }
      };
      fused.requestLocationUpdates(req, trackCb, Looper.getMainLooper());
    } catch (SecurityException e) { }
  }

  /**
   * Sends the body as UTF-8 JSON. A code below 400 reads the normal stream, otherwise the error
   * stream, which may be null and then gives "".
   */
  private String post(String url, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "application/json");
    c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setDoOutput(true);
    try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
    InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] b = new byte[4096]; int n; if (is != null) while ((n = is.read(b)) > 0) o.write(b, 0, n);
    c.disconnect();
    return o.toString("UTF-8");
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance shows the persistent notification without sound; channels exist only from
      // API 26.
      NotificationChannel ch = new NotificationChannel(CHAN, "Pwoteksyon Kalibou", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Sèvis ki veye pou sekou.");
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
  }

  private Notification buildNotif(String title, String text) {
    Intent open = new Intent(this, MainActivity.class);
    // Tapping opens MainActivity; FLAG_IMMUTABLE is required for pending intents from API 31.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, CHAN)
        .setContentTitle(title).setContentText(text)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentIntent(pi).setOngoing(true).build();
  }

  private void updateNotif(String title, String text) {
    // Reuses id 1 from startForeground, so it replaces the foreground notification's text; errors
    // are ignored because it runs from worker threads.
    try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, buildNotif(title, text)); }
    catch (Exception e) { }
  }

  @Override public void onDestroy() {
    // Chak etap nan pwòp try li pou yon echèk pa bloke lòt yo.
    try { if (speech != null) { speech.stop(); speech.shutdown(); } } catch (Exception e) { }
    try { if (model != null) model.close(); } catch (Exception e) { }
    try { if (trackCb != null) fused.removeLocationUpdates(trackCb); } catch (Exception e) { }
    try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception e) { }
    // Relanse sèvis la pou pwoteksyon an kontinye.
    try { startForegroundService(new Intent(this, SosVwaService.class)); } catch (Exception e) { }
    super.onDestroy();
  }

  /**
   * Start-only service; binding is not supported.
   */
  @Override public IBinder onBind(Intent i) { return null; }
}
