package org.vosk.android;

/**
 * Ranplasan Vosk (vosk-android pa sou Maven Central): koute rezilta rekonesans vwa a (JSON Vosk).
 */
public interface RecognitionListener {
    void onPartialResult(String hypothesis);
    void onResult(String hypothesis);
    void onFinalResult(String hypothesis);
    void onError(Exception exception);
    void onTimeout();
}
