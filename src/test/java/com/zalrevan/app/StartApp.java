package com.zalrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The README's start. It does the host's part only: with the backend stand-in running, it
 * launches MainActivity, lets the main looper run until the voice images have arrived, and saves
 * the screen as target/screen.png.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("zalrevan-images")));
        // The images thread posts its result just before it ends.
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen saved: " + file);
    }
}
