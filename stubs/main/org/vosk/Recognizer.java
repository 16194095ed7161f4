package org.vosk;

/**
 * Ranplasan Vosk (vosk-android pa sou Maven Central, pa gen modèl isit la): rekonesè a pou yon
 * modèl ak yon to echantiyon.
 */
public class Recognizer {

    public Recognizer(Model model, float sampleRate) { }
}
