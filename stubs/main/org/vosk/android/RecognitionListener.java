package org.vosk.android;

/**
 * Ranplasan Vosk (vosk-android pa sou Maven Central): koute rezilta rekonesans vwa a (JSON Vosk).
 */
public interface RecognitionListener {
    void onResult(String hypothesis);
}
