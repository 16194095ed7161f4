package org.vosk;

/** Ranplasan Vosk: rekonesè a pou yon modèl ak yon to echantiyon. */
public class Recognizer {

    public Recognizer(Model model, float sampleRate) { }
}
