package org.vosk;

import java.io.File;
import java.io.IOException;

/**
 * Ranplasan Vosk (vosk-android pa sou Maven Central, jar desktop la pa gen bibliyotèk Arm, e pa gen
 * modèl isit la): louvri yon dosye modèl debake; san "conf" ladan l, li echwe tankou vrè a.
 */
public class Model {

    public Model(String path) throws IOException {
        if (!new File(path, "conf").exists()) throw new IOException("Failed to create a model");
    }

    public void close() { }
}
