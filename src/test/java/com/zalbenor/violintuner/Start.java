/*
 * Runs the app as a user would, from the launcher screen into the tuner and on to settings, and
 * saves a PNG of each screen. Optional system properties swap the microphone for a WAV file and
 * choose a page and string to tap. Because a SurfaceView gives no canvas here, the tuner's meter
 * is drawn into BitmapHolder's bitmap and pasted over the window screenshot at the meter's
 * position.
 */
package com.zalbenor.violintuner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start (not a test): runs the app from its launcher activity in Robolectric as a user would.
 * -Dmic=FILE feeds a 16-bit mono WAV at 11025 Hz to the microphone, -Dpage=1..4 and -Dstring=1..4
 * tap that string button; the screens are saved under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static final int[] STRINGS = {R.id.firstString, R.id.secondString, R.id.thirdString, R.id.fourthString};
    /**
     * A relative path, so it resolves against the working directory of the run.
     */
    private static final File SCREENS = new File("target/screens");

    /** The tuner's surface: under Robolectric a SurfaceView gives no canvas, so this one draws into a bitmap. */
    static class BitmapHolder implements SurfaceHolder {
        final Bitmap bitmap;

        BitmapHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * Each lock returns a new Canvas on the same bitmap, so the drawing persists between
         * frames.
         */
        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Nothing needs posting: the bitmap already holds the pixels.
         */
        public void unlockCanvasAndPost(Canvas canvas) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        /**
         * Gives no Surface, so callers of this holder must draw only through lockCanvas.
         */
        public Surface getSurface() { return null; }
        /**
         * Callbacks are dropped, so no surface lifecycle events are ever sent.
         */
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
    }

    private static void feedMicrophone(String path) throws Exception {
        // getAudioInputStream parses the WAV container, so readAllBytes returns only the sample
        // frames.
        byte[] bytes = AudioSystem.getAudioInputStream(new File(path)).readAllBytes();
        // Two bytes per sample, read as little-endian 16-bit mono, which is the format the file
        // must have.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // A one-element array, so that the anonymous class can advance the shared position.
        int[] position = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The modulo loops the file, so capture never runs out of samples.
                    data[offset + i] = samples[position[0]++ % samples.length];
                }
                try {
                    // Paced to 11025 Hz; for example, 1024 samples sleep 1024000 / 11025 = 92 ms
                    // with integer division.
                    Thread.sleep(size * 1000L / 11025);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports a full read of the requested size.
                return size;
            }
        });
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(SCREENS, name));
    }

    private static Bitmap screenshot(View root) {
        // Idling first lets pending layout and drawing finish before the capture.
        shadowOf(Looper.getMainLooper()).idle();
        // The view must already be laid out, since a bitmap cannot have zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void run() throws Exception {
        // The fake microphone must be in place before the tuner opens the recorder.
        if (System.getProperty("mic") != null) {
            feedMicrophone(System.getProperty("mic"));
        }
        IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        save(screenshot(intro.getWindow().getDecorView()), "introduce.png");
        intro.findViewById(R.id.enter).performClick();

        Intent started = shadowOf(intro).getNextStartedActivity();
        // Robolectric records the started intent but does not launch it, so MainActivity is built
        // from that intent here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // The page property counts from 1 and defaults to the first page.
        MainActivity.TunerFragment page = MainActivityTest.showPage(activity, Integer.getInteger("page", 1) - 1);

        View surface = page.getView().findViewById(R.id.meterView);
        // The holder has the meter's size, so the bitmap maps one to one onto the view.
        BitmapHolder holder = new BitmapHolder(surface.getWidth(), surface.getHeight());
        page.engine.setSurfaceHolder(holder);
        if (System.getProperty("string") != null) {
            page.getView().findViewById(STRINGS[Integer.getInteger("string") - 1]).performClick();
            // Gives capture and detection time to run; the seconds property defaults to 3.
            Thread.sleep(Integer.getInteger("seconds", 3) * 1000L);
        }
        page.engine.redraw();

        Bitmap tuner = screenshot(root);
        // Holding the engine's monitor keeps out any engine code that also locks on it while the
        // bitmap is copied.
        synchronized (page.engine) {
            save(holder.bitmap, "surface.png");
            int[] at = new int[2];
            // The window's draw leaves the surface's content out, so the meter bitmap is pasted at
            // its position in the window.
            surface.getLocationInWindow(at);
            new Canvas(tuner).drawBitmap(holder.bitmap, at[0], at[1], null);
        }
        save(tuner, "tuner.png");

        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The tuner is paused and stopped as if the settings screen covered it, before that screen
        // is built from the recorded intent.
        controller.pause().stop();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        save(screenshot(setting.getWindow().getDecorView()), "settings.png");
        controller.destroy();
    }
}
