/*
 * Runs the tuner screen as four TunerFragment pages in a ViewPager, one per instrument. Each page
 * gets a TuningConfig built from the TuningItem that TuningTable returns for the id saved in the
 * preferences. A tap on a string button picks that string's voice on the page's TunerEngine, plays
 * a reference sample from the shared static SoundPool and starts the engine. The settings screen
 * is opened for result with request code 1. On RESULT_OK the preferences are read again and every
 * page gets a new config and is reset. onStop writes the current choices back, and the volume keys
 * always drive the music stream.
 */
package com.zalbenor.violintuner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalbenor.violintuner.audio.AudioRecorder;
import com.zalbenor.violintuner.engine.TunerEngine;
import com.zalbenor.violintuner.engine.VoiceValue;
import com.zalbenor.violintuner.item.TuningItem;
import com.zalbenor.violintuner.item.TuningTable;

import java.util.HashMap;

/**
 * Hosts the tuner pages in a ViewPager. The chosen tuning per instrument is kept in the
 * "zalbenor_violin" preferences under "violin", "viola", "cello" and "bass", stored as the tuning's
 * name resource id.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it outlives each activity instance and the string listeners reach it without a
     * reference. It plays at most 10 streams at once on the music stream.
     */
    static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
    /**
     * Maps a note name to the sample id that SoundPool.load returned. Listeners look up
     * VoiceValue.name here, so a voice whose name is not a key plays no sound.
     */
    static HashMap<String, Integer> soundIds = new HashMap<String, Integer>();

    private MainPagerAdapter pagerAdapter = null;
    private ViewPager viewPager = null;

    /**
     * Found and loaded in initAds during onCreate; the lifecycle methods check it for null before
     * calling it.
     */
    AdView adView;

    /**
     * The four pages are created with the activity and reused for its lifetime. Their order in the
     * fragments array is the page order: violin, viola, cello, bass.
     */
    private TunerFragment violinFragment = new TunerFragment();
    private TunerFragment violaFragment = new TunerFragment();
    private TunerFragment celloFragment = new TunerFragment();
    private TunerFragment bassFragment = new TunerFragment();
    private TitledFragment[] fragments = new TitledFragment[]{ violinFragment, violaFragment, celloFragment, bassFragment };
    private TitledFragment currentFragment = null;

    /**
     * The current choice per instrument, kept so onStop can store each one's name resource id.
     */
    private TuningItem violinItem = null;
    private TuningItem violaItem = null;
    private TuningItem celloItem = null;
    private TuningItem bassItem = null;

    private static String[] recordPermissions = new String[] { Manifest.permission.RECORD_AUDIO };

    /**
     * Asks for RECORD_AUDIO only when it is not yet granted, using request code 1. The request
     * returns at once and the user's answer arrives asynchronously.
     */
    public static void requestRecordPermission(Activity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, recordPermissions, 1);
        }
    }

    /**
     * Base class for pages that supply their own tab title; MainPagerAdapter casts each page to
     * this type to read it.
     */
    public abstract static class TitledFragment extends Fragment {
        public abstract String getTitle();
    }

    public static class TunerFragment extends TitledFragment {
        /**
         * Holds the tuning for one page. Indexes 0 to 3 of voices and noteImageIds belong to the
         * first to fourth string buttons and their listeners. The getters return the arrays
         * themselves, so callers share them.
         */
        public static class TuningConfig {
            protected int nameId;

            public int getBackgroundId() {
                return backgroundId;
            }

            protected int backgroundId;
            protected VoiceValue[] voices = new VoiceValue[4];
            protected int[] noteImageIds = new int[4];

            public TuningConfig(int nameId, int backgroundId, VoiceValue v1, VoiceValue v2, VoiceValue v3, VoiceValue v4,
                                int noteImageId1, int noteImageId2, int noteImageId3, int noteImageId4) {
                this.nameId = nameId;
                this.backgroundId = backgroundId;
                voices[0] = v1;
                voices[1] = v2;
                voices[2] = v3;
                voices[3] = v4;
                noteImageIds[0] = noteImageId1;
                noteImageIds[1] = noteImageId2;
                noteImageIds[2] = noteImageId3;
                noteImageIds[3] = noteImageId4;
            }

            public int[] getNoteImageIds() {
                return noteImageIds;
            }

            public VoiceValue[] getVoices() {
                return voices;
            }
        }

        private String title;

        /**
         * Created in onCreateView and replaced each time the view is rebuilt; it stays null until
         * the first view exists.
         */
        TunerEngine engine = null;
        /**
         * Bound in onCreateView. resetTuner treats a non-null firstStringButton as the sign that
         * the view exists.
         */
        Button firstStringButton = null;
        Button secondStringButton = null;
        Button thirdStringButton = null;
        Button fourthStringButton = null;

        /**
         * This value and peakThreshold are passed to setAmplitudeThreshold and setPeakThreshold
         * when the page view is built.
         */
        protected final float amplitudeThreshold = 60.0f;

        protected final float peakThreshold = 400.0f;

        protected View rootView = null;
        /**
         * Must be set through setTuningItem before onCreateView, which reads its voice names for
         * the button labels.
         */
        protected TuningConfig tuningConfig = null;

        private SurfaceView surfaceView;

        /**
         * Pauses the engine whenever the page pauses. An interrupted pause is ignored so that
         * super.onPause still runs.
         */
        @Override
        public void onPause() {
            if(engine != null) {
                try {
                    engine.pause();
                } catch (InterruptedException ie) {
                }
            }
            super.onPause();
        }

        /**
         * Only a running worker is touched: it is paused first and then stopped.
         */
        @Override
        public void onStop() {
            try {
                if(engine.isWorkerRunning()) {
                    engine.pause();
                    engine.stop();
                }
            } catch (InterruptedException ie) {
            }
            super.onStop();
        }

        /**
         * Restarts the tuner only if a string was picked earlier. After resetTuner clears the
         * voice, the page waits for a string tap.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (engine.getCurrentVoice() != null) {
                toggleTuner();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the ViewPager adds the page view itself.
            rootView = inflater.inflate(R.layout.violin_main, container, false);

            surfaceView = rootView.findViewById(R.id.meterView);
            
            engine = new TunerEngine(rootView.getContext());
            
            engine.setSurfaceHolder(surfaceView.getHolder());
            // Each background bitmap is paired with an opaque ARGB colour (alpha 0xFF).
            engine.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.tuner_background),
                    0xFF04B2FF);
            engine.setAlternateBackground(BitmapFactory.decodeResource(getResources(), R.drawable.tuner_background_alt),
                    0xFF39FDE9);
            // Before setTuningItem has run, the fallback is a fixed drawable. Otherwise it is the
            // config's background id, which setTuningItem takes from the item's icon id.
            if(tuningConfig == null) {
                engine.setFallbackBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.csharp_minor_transparent));
            } else {
                engine.setFallbackBitmap(BitmapFactory.decodeResource(getResources(), tuningConfig.getBackgroundId()));
            }
            engine.setAmplitudeThreshold(amplitudeThreshold);
            engine.setPeakThreshold(peakThreshold);
            engine.setFlatText(getString(R.string.voice_status_in));
            engine.setSharpText(getString(R.string.voice_status_out_of));

            // SurfaceCallback hands a holder to the engine again whenever the surface is created
            // or changes, and clears it when the surface is destroyed, so the holder set above is
            // only the first one.
            surfaceView.getHolder().addCallback(new SurfaceCallback(this));

            firstStringButton = rootView.findViewById(R.id.firstString);
            secondStringButton = rootView.findViewById(R.id.secondString);
            thirdStringButton = rootView.findViewById(R.id.thirdString);
            fourthStringButton = rootView.findViewById(R.id.fourthString);
            // Button labels come from voices 0 to 3, the same indexes the click listeners use.
            firstStringButton.setText(tuningConfig.voices[0].name);
            secondStringButton.setText(tuningConfig.voices[1].name);
            thirdStringButton.setText(tuningConfig.voices[2].name);
            fourthStringButton.setText(tuningConfig.voices[3].name);

            firstStringButton.setOnClickListener(new FirstStringListener(this));

            secondStringButton.setOnClickListener(new SecondStringListener(this));

            thirdStringButton.setOnClickListener(new ThirdStringListener(this));

            fourthStringButton.setOnClickListener(new FourthStringListener(this));
            return rootView;
        }

        /**
         * Copies the item's first four notes and peg resource ids into a new TuningConfig, so the
         * item needs at least four of each. If the view already exists, the fallback bitmap is
         * swapped at once; the button labels only change when resetTuner runs.
         */
        public void setTuningItem(TuningItem item) {
            tuningConfig = new TuningConfig(item.getNameResId(), item.getIconResId(), item.getNotes()[0], item
                    .getNotes()[1], item.getNotes()[2], item.getNotes()[3], item.getPegResIds()[0], item
                    .getPegResIds()[1], item.getPegResIds()[2], item.getPegResIds()[3]);
            if (engine != null) {
                engine.setFallbackBitmap(BitmapFactory.decodeResource(getResources(), tuningConfig
                        .getBackgroundId()));
            }
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        /**
         * Only starts or resumes, never stops. A running, paused worker is resumed and a running,
         * unpaused one is left alone. A stopped worker is started and then resumed only when
         * startWorker returns true. An interrupt ends the attempt without a message.
         */
        protected void toggleTuner() {
            try {
                if (engine.isWorkerRunning()) {
                    if (engine.isPaused()) {
                        engine.resumeWorker();
                    }
                } else {
                    if (engine.startWorker()) {
                        engine.resume();
                    }
                }
            } catch (InterruptedException ie) {

            }
        }

        /**
         * Does nothing until onCreateView has bound the buttons. Otherwise it relabels the buttons
         * from the current config and clears every selection. It also removes the engine's voice
         * and meter bitmap, so onResume will not restart the tuner.
         */
        public void resetTuner() {
            if (firstStringButton != null) {
                firstStringButton.setText(tuningConfig.voices[0].name);
                secondStringButton.setText(tuningConfig.voices[1].name);
                thirdStringButton.setText(tuningConfig.voices[2].name);
                fourthStringButton.setText(tuningConfig.voices[3].name);
                firstStringButton.setSelected(false);
                secondStringButton.setSelected(false);
                thirdStringButton.setSelected(false);
                fourthStringButton.setSelected(false);
                engine.setCurrentVoice(null);
                engine.setMeterBitmap(null);
            }
        }
    }

    /**
     * An inner class, so it serves the activity's own fragments array. getItem returns the same
     * instance for a position on every call.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the last page have no title and return null.
            if (position < fragments.length) {
                return ((TitledFragment) getItem(position)).getTitle();
            } else {
                return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }
    }

    /**
     * Loads one ad request into the layout's adView; AdLoadListener is built with this activity to
     * handle load events.
     */
    private void initAds() {
        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        AdLoadListener listener = new AdLoadListener(this);
        adView.setAdListener(listener);

        adView.loadAd(adRequest);
    }

    /**
     * Clears the map, then registers one sample per note name in the shared pool. load returns an
     * id at once while the sample keeps loading in the background, so a tap right after start-up
     * may find it not ready. Each onCreate loads the samples into the same static pool again.
     */
    private void loadSounds() {
        soundIds.clear();
        soundIds.put("A1", soundPool.load(this, R.raw.a1, 1));
        soundIds.put("A3", soundPool.load(this, R.raw.a3, 1));
        soundIds.put("A4", soundPool.load(this, R.raw.a4, 1));
        soundIds.put("C2", soundPool.load(this, R.raw.c2, 1));
        soundIds.put("C3", soundPool.load(this, R.raw.c3, 1));
        soundIds.put("D2", soundPool.load(this, R.raw.d2, 1));
        soundIds.put("D3", soundPool.load(this, R.raw.d3, 1));
        soundIds.put("D4", soundPool.load(this, R.raw.d4, 1));
        soundIds.put("E1", soundPool.load(this, R.raw.e1, 1));
        soundIds.put("E5", soundPool.load(this, R.raw.e5, 1));
        soundIds.put("G2", soundPool.load(this, R.raw.g2, 1));
        soundIds.put("G3", soundPool.load(this, R.raw.g3, 1));
    }

    /**
     * Acts only when the settings screen returned RESULT_OK; Cancel leaves the default cancelled
     * result and nothing changes. Missing keys fall back to the same standard ids as in onCreate.
     */
    protected void loadSettings(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences preferences = getSharedPreferences("zalbenor_violin", MODE_PRIVATE);

            int violinId = preferences.getInt("violin", R.string.violin_standard);
            int violaId = preferences.getInt("viola", R.string.viola_standard);
            int celloId = preferences.getInt("cello", R.string.cello_standard);
            int bassId = preferences.getInt("bass", R.string.bass_standard);

            violinItem = TuningTable.getInstance().violinById(violinId);
            violaItem = TuningTable.getInstance().violaById(violaId);
            celloItem = TuningTable.getInstance().celloById(celloId);
            bassItem = TuningTable.getInstance().bassById(bassId);

            // New configs are set first, then resetTuner relabels the buttons from them. Pages
            // that have no view yet skip the reset and pick up the config in onCreateView.
            violinFragment.setTuningItem(violinItem);
            violaFragment.setTuningItem(violaItem);
            celloFragment.setTuningItem(celloItem);
            bassFragment.setTuningItem(bassItem);

            violinFragment.resetTuner();
            violaFragment.resetTuner();
            celloFragment.resetTuner();
            bassFragment.resetTuner();
        }
    }

    /**
     * Moves the music stream one step up or down, showing the system volume panel and playing the
     * feedback sound.
     */
    protected void adjustVolume(boolean up) {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, up? AudioManager.ADJUST_RAISE:
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Request code 1 is the one onOptionsItemSelected uses to open SettingActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(MainActivity.class.getSimpleName(), "-----------------onActivityResult");
        if (requestCode == 1) { // 设置更改了
            loadSettings(resultCode, intent);
        }
    }

    /**
     * Each fragment gets its tuning and title before the adapter is set, because the pager may
     * build page views and read titles as soon as it has the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requestRecordPermission(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        PagerTabStrip tabs = findViewById(R.id.tabs);
        tabs.setTabIndicatorColorResource(R.color.violin_title);
        tabs.setTextColor(Color.WHITE);

        // A missing key falls back to the standard tuning's name id for that instrument.
        SharedPreferences preferences = getSharedPreferences("zalbenor_violin", MODE_PRIVATE);

        int violinId = preferences.getInt("violin", R.string.violin_standard);
        int violaId = preferences.getInt("viola", R.string.viola_standard);
        int celloId = preferences.getInt("cello", R.string.cello_standard);
        int bassId = preferences.getInt("bass", R.string.bass_standard);

        violinItem = TuningTable.getInstance().violinById(violinId);
        violaItem = TuningTable.getInstance().violaById(violaId);
        celloItem = TuningTable.getInstance().celloById(celloId);
        bassItem = TuningTable.getInstance().bassById(bassId);

        violinFragment.setTuningItem(violinItem);
        violaFragment.setTuningItem(violaItem);
        celloFragment.setTuningItem(celloItem);
        bassFragment.setTuningItem(bassItem);

        violinFragment.setTitle(getString(R.string.violin_title));
        violaFragment.setTitle(getString(R.string.viola_title));
        celloFragment.setTitle(getString(R.string.cello_title));
        bassFragment.setTitle(getString(R.string.bass_title));

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        loadSounds();

        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the settings item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if(adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Volume keys are consumed here and always adjust the music stream, which the reference
     * samples play on. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustVolume(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustVolume(false);
                return true;
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_setting) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivityForResult(intent, 1);

            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * AudioRecorder comes from getInstance and is shared by every caller; it is paused and resumed
     * with this activity rather than with the individual pages.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(adView != null) {
            adView.pause();
        }

        AudioRecorder.getInstance().pause();
    }

    @Override
    public void onResume() {
        AudioRecorder.getInstance().resume();

        if(adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Stores the current choice per instrument so the next onCreate and SettingActivity read it;
     * commit writes before returning.
     */
    @Override
    public void onStop() {
        SharedPreferences preferences = getSharedPreferences("zalbenor_violin", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("violin", violinItem.getNameResId());
        editor.putInt("viola", violaItem.getNameResId());
        editor.putInt("cello", celloItem.getNameResId());
        editor.putInt("bass", bassItem.getNameResId());
        editor.commit();

        super.onStop();
    }
    
}
