/*
 * Robolectric tests of the tuner screen, covering its four instrument pages, its microphone
 * permission request, its volume keys, the saving of tuning choices, its banner, and its round
 * trip to the settings screen. start builds and resumes the activity and drains the main looper.
 * showPage brings a page up and returns its fragment. Every test must call start, because tearDown
 * drives the stored controller to destroy.
 */
package com.zalbenor.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Button ids in string order, matching the columns of the notes table below.
     */
    private static final int[] BUTTONS = {R.id.firstString, R.id.secondString, R.id.thirdString, R.id.fourthString};

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Fails with a NullPointerException if a test never called start.
        controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the main looper runs posted work, such as the pager attaching its fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static MainActivity.TunerFragment showPage(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Without smooth scrolling, and after the looper is idled, the fragment's view exists on
        // return; the tests read that view, so they rely on getItem returning the attached
        // fragment.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (MainActivity.TunerFragment) ((MainActivity.MainPagerAdapter) pager.getAdapter()).getItem(position);
    }

    private static SharedPreferences preferences() {
        // The tests read the stored tuning choices from this preference file, keyed by instrument.
        return RuntimeEnvironment.getApplication().getSharedPreferences("zalbenor_violin", Context.MODE_PRIVATE);
    }

    @Test
    public void startsWithFourTitledPagesLabelledWithTheirTuningsAndAsksForTheMicrophone() {
        MainActivity activity = start();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 1 and the single RECORD_AUDIO entry are what start asks for when the
        // permission is not yet granted.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"Violin", "Viola", "Cello", "Bass"};
        // Each page's string notes, from the first string to the fourth.
        String[][] notes = {{"G3", "D4", "A4", "E5"}, {"C3", "G3", "D4", "A4"}, {"C2", "G2", "D3", "A3"},
                {"E1", "A1", "D2", "G2"}};
        for (int page = 0; page < 4; page++) {
            assertEquals(titles[page], pager.getAdapter().getPageTitle(page));
            // Each page is shown first so that its fragment has a view to read the buttons from.
            View view = showPage(activity, page).getView();
            for (int string = 0; string < 4; string++) {
                assertEquals(notes[page][string], ((Button) view.findViewById(BUTTONS[string])).getText().toString());
            }
        }
    }

    @Test
    public void doesNotAskForAGrantedPermission() {
        // The grant comes before start, so the activity already holds the permission when it
        // checks at launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void volumeKeysStepTheMusicStream() {
        MainActivity activity = start();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5, one up step gives 6 and two down steps give 4, so each key press moves
        // the music stream by one.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // true means the activity consumed the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void onStopSavesTheChoicesThatTheNextStartReads() {
        // An id that no tuning has falls back to each instrument's first tuning.
        preferences().edit().putInt("violin", 12345).commit();
        MainActivity activity = start();
        assertEquals("G3", ((Button) showPage(activity, 0).getView().findViewById(R.id.firstString)).getText().toString());
        // Pausing and stopping must write the choices; the unknown violin id comes back stored as
        // the standard violin tuning.
        controller.pause().stop();

        assertEquals(R.string.violin_standard, preferences().getInt("violin", 0));
        assertEquals(R.string.viola_standard, preferences().getInt("viola", 0));
        assertEquals(R.string.cello_standard, preferences().getInt("cello", 0));
        assertEquals(R.string.bass_standard, preferences().getInt("bass", 0));
        // Resumed again so that tearDown's pause, stop and destroy apply to a running activity.
        controller.start().resume();
    }

    @Test
    public void bannerIsHiddenWhenNoAdLoads() {
        // After start, with no ad loaded, the banner must be GONE.
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void settingsOpenFromTheMenuAndOnlyASavedResultResetsThePages() {
        MainActivity activity = start();
        // Page 1 shown keeps pages 0 and 2 alive.
        MainActivity.MainPagerAdapter adapter = (MainActivity.MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        showPage(activity, 1);
        MainActivity.TunerFragment violin = (MainActivity.TunerFragment) adapter.getItem(0);
        MainActivity.TunerFragment cello = (MainActivity.TunerFragment) adapter.getItem(2);
        // Selections made on two pages, to see which result clears them.
        violin.secondStringButton.performClick();
        cello.firstStringButton.performClick();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_setting, 0));
        // Settings are opened for a result, so the tuner reacts to how that screen closes.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), request.getComponent().getClassName());
        // Paused and stopped as if the settings screen covered the tuner.
        controller.pause().stop();

        // A cancelled result must leave both selections in place.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(violin.secondStringButton.isSelected());
        assertTrue(cello.firstStringButton.isSelected());

        // The old tuning config is kept to prove that a saved result replaces it.
        MainActivity.TunerFragment.TuningConfig celloTuning = cello.tuningConfig;
        // An OK result with an empty intent is enough to reset the pages.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        controller.start().resume();
        assertNotSame(celloTuning, cello.tuningConfig);
        for (MainActivity.TunerFragment page : new MainActivity.TunerFragment[]{violin, cello}) {
            // After the reset, no string is selected, no voice is chosen, and no worker runs, on
            // both pages that were kept alive.
            assertFalse(page.firstStringButton.isSelected() || page.secondStringButton.isSelected());
            assertNull(page.engine.getCurrentVoice());
            assertFalse(page.engine.isWorkerRunning());
        }
    }
}
