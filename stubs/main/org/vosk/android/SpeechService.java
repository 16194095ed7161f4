package org.vosk.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.vosk.Recognizer;

/**
 * Ranplasan Vosk (vosk-android pa sou Maven Central, pa gen modèl isit la): mikwo a se yon sèl sèvis k ap koute; sa yon egzekisyon di mikwo a tande
 * (tande) rive bay koute li sou fil prensipal la, kòm JSON Vosk {"text":"..."}.
 */
public class SpeechService {

    private static volatile SpeechService mikwo;
    private RecognitionListener koute;

    public SpeechService(Recognizer recognizer, float sampleRate) { }

    public boolean startListening(RecognitionListener listener) {
        koute = listener;
        mikwo = this;
        return true;
    }

    public boolean stop() {
        if (mikwo == this) mikwo = null;
        return true;
    }

    public void shutdown() { stop(); }

    /** Mikwo a tande mo sa yo; false si pèsonn p ap koute. */
    public static boolean tande(String mo) {
        SpeechService s = mikwo;
        if (s == null) return false;
        String json = "{\"text\":" + JSONObject.quote(mo) + "}";
        new Handler(Looper.getMainLooper()).post(() -> s.koute.onResult(json));
        return true;
    }
}
