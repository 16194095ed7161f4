package org.vosk.android;

/** Ranplasan Vosk: koute rezilta rekonesans vwa a (JSON Vosk). */
public interface RecognitionListener {
    void onPartialResult(String hypothesis);
    void onResult(String hypothesis);
    void onFinalResult(String hypothesis);
    void onError(Exception exception);
    void onTimeout();
}
