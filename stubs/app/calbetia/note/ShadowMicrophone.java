package app.calbetia.note;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's microphone: Robolectric's MediaRecorder records nothing, so this one
 * writes its output file when recording starts, as the device's encoder does.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
        super.start();
        // Unlike Android's MediaRecorder, start writes five fixed bytes instead of encoding
        // microphone audio.
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("audio".getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
