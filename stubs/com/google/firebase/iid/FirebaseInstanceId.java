package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: this install's id, made once and kept in the app's
 * temporary folder (java.io.tmpdir, the cache folder on Android); it serves as the token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "firebase-instance-id");
        if (!file.exists()) {
            Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
