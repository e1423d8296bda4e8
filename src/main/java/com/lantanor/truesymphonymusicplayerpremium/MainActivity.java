/*
 * Runs the player's main screen: library tabs in a ViewPager, plus a sliding now-playing panel
 * with transport buttons, seek bar, track metadata, album art and audio-effect toggles. Playback
 * is not owned here. Buttons send intents carrying a "Button" extra to PlaybackService, and the
 * code reads that service's static mediaPlayer, equalizer, bassBoost, virtualizer and metadata
 * retriever directly. The service reports back through local broadcasts on "next-track",
 * "equalizer" and "save-playlist-dialog", whose receivers update icons, seek range and text. Tabs
 * are built only once storage and microphone permissions are granted, and everything registered in
 * onCreate is released in onDestroy, which also stops the service.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gauravk.audiovisualizer.visualizer.WaveVisualizer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "MainActivity";

    /**
     * shuffleMode is 0 (off) or 1 (on). repeatMode cycles 0, 1, 2 through the repeat button. Both
     * return to 0 on an "init_ReShuf" broadcast and in onDestroy.
     */
    public static int shuffleMode = 0;
    public static int repeatMode = 0;

    private SectionsPageAdapter sectionsPageAdapter;
    private ViewPager viewPager;
    ImageView play, next, prev, libraryBackground;
    TextView songTitle, artistName, albumName, bitRate, fileType;
    Intent musicPlayback;
    SharedPreferences sharedPreferences;
    /**
     * Seek bar sizing values filled by seekSetMax: max holds the track duration in milliseconds,
     * and with min 0 and step 1 the bar's range equals that duration.
     */
    int step = 1, max = 0, min = 0;
    SeekBar seek;
    Handler handler;
    Runnable runnable;
    ImageView albumArt, buttonEq, buttonSmode, buttonRepeat, buttonShuffle, buttonAbout, mainBackground;
    TextView buttonEqSet;
    AlbumArtTask albumArtTask;
    BackgroundArtTask backgroundArtTask;
    SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * isSeekEnabled and isWaveVisInit make the seek timer and the visualizer binding happen once
     * per activity. isEq and isClar mirror the effect toggle state and start as enabled and
     * clarity, matching the icons loaded in onCreate.
     */
    boolean slidingPanelExpanded = false, isSeekEnabled = false, isEq = true, isClar = true, isWaveVisInit = false;
    RelativeLayout layoutLibrary, mainLayout;
    WaveVisualizer waveVisualizer;
    Intent broadcastTabIntent;
    /**
     * Matches the system headset plug broadcast, so it is registered with registerReceiver rather
     * than LocalBroadcastManager.
     */
    IntentFilter intentFilterHeadsetStateReceiver = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    DecimalFormat decimalFormat;
    /**
     * Scratch values rewritten on every setMetadata call.
     */
    String fType, sTitle, aName, alName, bRate, extension;
    double dBitRate = 0.0;

    /**
     * Set to the application context in onCreate, so the getter returns null until the first
     * activity instance has been created.
     */
    public static Context contextOfApplication;
    public static Context getContextOfApplication(){
        return contextOfApplication;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 1 :
                // Indexes 0, 1 and 2 follow the order of the array passed to requestPermissions:
                // read storage, write storage, record audio.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED){
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        setupViewPager(viewPager);
                        if (!isWaveVisInit){
                            initWaveVis();
                            isWaveVisInit = true;
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Please Grant Access for Storage and Microphone Permissions First !", Toast.LENGTH_LONG).show();
                    // finish() only schedules the activity to close, so the settings intent
                    // started below still launches and the user lands there to grant access.
                    finish();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Pauses playback when headphones are unplugged. The media player is touched only when
     * PlaybackService.isData is set, and the play icon is shown so the button matches the paused
     * state.
     */
    BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // In the headset plug broadcast, state 0 means unplugged. The -1 default for a missing
            // extra falls through without action.
            int state = intent.getIntExtra("state", -1);

            if (state == 0){
                if (PlaybackService.isData){
                    if (PlaybackService.mediaPlayer.isPlaying()){
                        PlaybackService.mediaPlayer.pause();
                        play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                }
            }

        }
    };
    /**
     * Only the "open_save_playlist_dialog" message opens the dialog; other or missing messages are
     * ignored.
     */
    BroadcastReceiver savePlaylistDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("msg");

            if (message != null) {
                switch (message) {
                    case "open_save_playlist_dialog" :
                        openSavePlaylistDialog();
                        break;
                }
            }
        }
    };
    /**
     * Relabels the equalizer button on "refresh". Any stored index below the device's preset count
     * shows that preset's name, and any higher index shows "Custom". For example, with 5 presets,
     * selectedEq 2 shows preset 2's name while selectedEq 5 shows "Custom".
     */
    BroadcastReceiver receiverEQ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("presets");

            if (msg != null) {
                switch (msg) {
                    case "refresh" :
                        // sharedPreferences points at the "equalizer" file here, because onCreate
                        // switched it after reading the custom band levels.
                        if (sharedPreferences.getInt("selectedEq", 0) < PlaybackService.equalizer.getNumberOfPresets()){
                            buttonEqSet.setText(PlaybackService.equalizer.getPresetName((short) sharedPreferences.getInt("selectedEq",0)));
                        } else {
                            buttonEqSet.setText("Custom");
                        }
                        break;
                }
            }
        }
    };
    /**
     * One intent may carry up to three independent extras. Each is handled separately in this
     * order: reset of shuffle and repeat, enabling the seek timer, then a playback message.
     */
    BroadcastReceiver nextTrackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("msg");
            String seekEnabler = intent.getStringExtra("seek");
            String initReShuffle = intent.getStringExtra("msg_initReShuf");

            if (initReShuffle == "init_ReShuf"){
                shuffleMode = 0;
                buttonShuffle.setImageResource(R.drawable.ic_shuffle_inactive_black_24dp);
                repeatMode = 0;
                buttonRepeat.setImageResource(R.drawable.ic_repeat_inactive_black_24dp);
            }

            if (seekEnabler == "enable_seek"){
                // The guard keeps seekMusic from starting a second one-second polling loop when
                // the service sends the seek extra again.
                if (!isSeekEnabled){
                    seekMusic();
                    isSeekEnabled = true;
                }
            }

            if (message != null){
                switch (message) {
                    // The service has returned to the first track without playing, so the play
                    // icon is shown while the seek range and metadata refresh for that track.
                    case "back_to_first" :
                        try {
                            play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            seekSetMax();
                            setMetadata();
                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "Metadata Error", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "next_track" :
                        try {
                            play.setImageResource(R.drawable.ic_pause_black_24dp);
                            seekSetMax();
                            setMetadata();
                            // If permissions were already granted at onCreate, the permission
                            // callback never ran. In that case the first started track is where
                            // the visualizer gets bound to the player's session.
                            if (!isWaveVisInit){
                                initWaveVis();
                                isWaveVisInit = true;
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "Metadata Error", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "play" :
                        play.setImageResource(R.drawable.ic_pause_black_24dp);
                        break;
                    case "pause" :
                        play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        break;
                }
            }
        }
    };

    /**
     * Binds the wave visualizer to the media player's audio session. Android's visualizer needs
     * the RECORD_AUDIO permission, which is why calls here follow the permission checks or a
     * started track.
     */
    public void initWaveVis(){
        waveVisualizer.setAudioSessionId(PlaybackService.mediaPlayer.getAudioSessionId());
    }

    /**
     * Fragment order fixes the tab positions 0 to 5, which the reselect listener sends as
     * "refreshtab_" plus position. For example, reselecting Tracks sends "refreshtab_2".
     */
    public void setupViewPager(ViewPager viewPager) {

        SectionsPageAdapter adapter = new SectionsPageAdapter(getSupportFragmentManager());
        adapter.addFragment(new ArtistFragment(), "Artists");
        adapter.addFragment(new AlbumFragment(), "Albums");
        adapter.addFragment(new TrackFragment(), "Tracks");
        adapter.addFragment(new PlaylistFragment(), "Playlists");
        adapter.addFragment(new SearchFragment(), "Search");
        adapter.addFragment(new NowPlayingFragment(), "Now Playing");
        viewPager.setAdapter(adapter);

    }

    /**
     * Custom equalizer band levels, one per band. The list stays empty when none were ever stored,
     * and defaultEqMode then skips applying them.
     */
    private ArrayList<Short> bandValue = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // LOAD EQUALIZERS

        final TypeToken<ArrayList<Short>> shortToken = new TypeToken<ArrayList<Short>>(){};

        sharedPreferences = getSharedPreferences("customeq", MODE_PRIVATE);

        String gsonString = sharedPreferences.getString("gsoncustomeq", null);

        if (gsonString != null){
            Gson gson = new Gson();
            // The TypeToken keeps the Short element type through Gson's generic parsing, so a
            // stored "[300,-150,0,150,300]" becomes five Short band levels.
            bandValue = gson.fromJson(gsonString, shortToken.getType());
        }

        // GET SCREEN DENSITY
        displayMetrics = getResources().getDisplayMetrics();

        // REGISTER HEADSETSTATERECEIVER
        try {
            // A failed registration is only logged, so the screen still opens.
            registerReceiver(headsetStateReceiver, intentFilterHeadsetStateReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }

        sharedPreferences = getSharedPreferences("equalizer", MODE_PRIVATE);

        // RECEIVER REGISTER
        LocalBroadcastManager.getInstance(this).registerReceiver(nextTrackReceiver, new IntentFilter("next-track"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverEQ, new IntentFilter("equalizer"));
        LocalBroadcastManager.getInstance(this).registerReceiver(savePlaylistDialogReceiver, new IntentFilter("save-playlist-dialog"));

        // Published through getContextOfApplication for code that has no context of its own.
        contextOfApplication = getApplicationContext();

        slidingUpPanelLayout = findViewById(R.id.main_content);
        sectionsPageAdapter = new SectionsPageAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.containerPager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Scrollable mode lets all six tabs fit on narrow screens.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab is the refresh gesture. Other tab events are
                // ignored.
                broadcastTabIntent = new Intent("tab-action");
                broadcastTabIntent.putExtra("tabmsg", "refreshtab_" + tab.getPosition());
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(broadcastTabIntent);
            }
        });

        mainLayout = findViewById(R.id.mainLayout);
        buttonEq = findViewById(R.id.btnEq);
        buttonEqSet = findViewById(R.id.btnEqSet);
        buttonSmode = findViewById(R.id.btnSmode);
        buttonRepeat = findViewById(R.id.btnRepeat);
        buttonShuffle = findViewById(R.id.btnShuffle);
        buttonAbout = findViewById(R.id.btnAbout);
        play = findViewById(R.id.btnPlay);
        next = findViewById(R.id.btnNext);
        prev = findViewById(R.id.btnPrev);
        seek = findViewById(R.id.seekBarSeek);
        fileType = findViewById(R.id.textFileType);
        songTitle = findViewById(R.id.textSongName);
        artistName = findViewById(R.id.textArtistName);
        albumName = findViewById(R.id.textAlbumName);
        bitRate = findViewById(R.id.textBitrate);
        albumArt = findViewById(R.id.imageAlbumArt);
        mainBackground = findViewById(R.id.mainBackground);
        waveVisualizer = findViewById(R.id.waveVisualizer);
        libraryBackground = findViewById(R.id.libBackground);
        layoutLibrary = findViewById(R.id.layoutLibrary);
        // Dark grey stays as the background until BackgroundArtTask replaces it with art for the
        // current track.
        mainBackground.setBackgroundColor(Color.rgb(48,48,48));

        // Keeps slidingPanelExpanded true only while the panel is in the EXPANDED state, and false
        // for every other state.
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View panel, float slideOffset) {}

            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                if (newState.toString() == "EXPANDED"){
                    slidingPanelExpanded = true;
                } else {
                    slidingPanelExpanded = false;
                }
            }
        });

        // When the activity is recreated while the service already holds a track, the panel is
        // filled at once instead of waiting for the next "next_track" broadcast.
        if (PlaybackService.isData){
            play.setImageResource(R.drawable.ic_pause_black_24dp);
            setMetadata();
        }

        // FOR VARIOUS SCREEN DENSITY

        if (displayMetrics.xdpi < 180) { albumArt.requestLayout(); albumArt.getLayoutParams().height = (int) getResources().getDimension(R.dimen.ultra_low_screen); }
        else if (displayMetrics.xdpi < 240){ albumArt.requestLayout(); albumArt.getLayoutParams().height = (int) getResources().getDimension(R.dimen.low_screen); }
        else if (displayMetrics.xdpi < 420) { albumArt.requestLayout(); albumArt.getLayoutParams().height = (int) getResources().getDimension(R.dimen.medium_screen); }
        else if (displayMetrics.xdpi >= 540) { albumArt.requestLayout(); albumArt.getLayoutParams().height = (int) getResources().getDimension(R.dimen.high_screen); }

        // CLICK LISTENER
        play.setOnClickListener(this);
        // Every control routes to this activity's onClick, which dispatches on the view id. The
        // density block just above sizes album art by horizontal dpi, and between 420 and 540 dpi
        // no branch sets a height.
        next.setOnClickListener(this);
        prev.setOnClickListener(this);
        buttonEq.setOnClickListener(this);
        buttonSmode.setOnClickListener(this);
        buttonRepeat.setOnClickListener(this);
        buttonShuffle.setOnClickListener(this);
        buttonAbout.setOnClickListener(this);
        buttonEqSet.setOnClickListener(this);

        // Order matters: the bass boost and virtualizer are enabled before clarity strengths are
        // applied, and the equalizer is enabled before the stored preset or custom bands are
        // applied. Any exception from these effect calls ends the remaining steps and shows the
        // compatibility warning.
        try {
            soundModeEnabled();
            soundModeClarity();
            eqModeEnabled();
            defaultEqMode();
        } catch (Exception e){
            Toast.makeText(this, "Warning : Your android device is not compatible with TrueSymphony Audio, TrueSymphony Audio disabled", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // EQ AND SMODE INIT VIEW
        Picasso.get().load(R.drawable.tsa_enabled).fit().centerInside().noFade().into(buttonEq);
        // These icons match the initial isEq = true and isClar = true.
        Picasso.get().load(R.drawable.smode_clar).fit().centerInside().noFade().into(buttonSmode);

        // PERMISSIONS CHECK
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // If permissions are already held, tabs are built immediately. Otherwise request code
            // 1 is used and onRequestPermissionsResult builds them.
            setupViewPager(viewPager);
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    /**
     * Transport buttons do nothing locally except warn when no track is loaded. The service
     * receives the command and replies through the "next-track" broadcast that updates the icons.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btnNext :
                if (PlaybackService.isData){
                    musicPlayback = new Intent(this, PlaybackService.class);
                    musicPlayback.putExtra("Button", "next");
                    // From Android O, a service started while the app may be in the background
                    // must be started as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(musicPlayback);
                    } else {
                        startService(musicPlayback);
                    }
                    break;
                } else {
                    Toast.makeText(this, "No song selected", Toast.LENGTH_SHORT).show();
                    break;
                }

            case R.id.btnPrev :
                if (PlaybackService.isData){
                    musicPlayback = new Intent(this, PlaybackService.class);
                    musicPlayback.putExtra("Button", "prev");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(musicPlayback);
                    } else {
                        startService(musicPlayback);
                    }
                    break;
                } else {
                    Toast.makeText(this, "No song selected", Toast.LENGTH_SHORT).show();
                    break;
                }

            case R.id.btnPlay :
                if (PlaybackService.isData){
                    musicPlayback = new Intent(this, PlaybackService.class);
                    musicPlayback.putExtra("Button", "play");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(musicPlayback);
                    } else {
                        startService(musicPlayback);
                    }
                    break;
                } else {
                    Toast.makeText(this, "No song selected", Toast.LENGTH_SHORT).show();
                    break;
                }

            // Toggles between clarity (bass boost 250, virtualizer 700) and bass (750, 100). The
            // flag flips even if the effect call threw. Taps are ignored while the effects are
            // disabled.
            case R.id.btnSmode :
                if (isEq){
                    if (!isClar){
                        Picasso.get().load(R.drawable.smode_clar).fit().centerInside().noFade().into(buttonSmode);
                        try {
                            soundModeClarity();
                        } catch (Exception e){
                            Toast.makeText(this, "Warning : Your android device is not compatible with TrueSymphony Audio, TrueSymphony Audio disabled", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                        isClar = true;
                        break;
                    } else {
                        Picasso.get().load(R.drawable.smode_bass).fit().centerInside().noFade().into(buttonSmode);
                        try {
                            soundModeBass();
                        } catch (Exception e){
                            Toast.makeText(this, "Warning : Your android device is not compatible with TrueSymphony Audio, TrueSymphony Audio disabled", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                        isClar = false;
                        break;
                    }
                } else {
                    break;
                }

            // Cycles 0 to 1 to 2 and back to 0, changing only the static field and the icon: 1
            // shows the repeat icon and 2 the repeat-one icon. No intent is sent to the service.
            case R.id.btnRepeat :
                if (PlaybackService.isData){
                    if (repeatMode == 0){
                        buttonRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                        repeatMode++;
                        break;
                    } else if (repeatMode == 1){
                        buttonRepeat.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                        repeatMode++;
                        break;
                    } else {
                        buttonRepeat.setImageResource(R.drawable.ic_repeat_inactive_black_24dp);
                        repeatMode = 0;
                        break;
                    }
                } else {
                    Toast.makeText(this, "No song selected", Toast.LENGTH_SHORT).show();
                    break;
                }

            // Both directions flip shuffleMode between 0 and 1 and send the same "shuffle" command
            // to the service.
            case R.id.btnShuffle :
                if (PlaybackService.isData){
                    if (shuffleMode == 0){
                        buttonShuffle.setImageResource(R.drawable.ic_shuffle_black_24dp);
                        shuffleMode++;
                        musicPlayback = new Intent(this, PlaybackService.class);
                        musicPlayback.putExtra("Button", "shuffle");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(musicPlayback);
                        } else {
                            startService(musicPlayback);
                        }
                        break;
                    } else {
                        buttonShuffle.setImageResource(R.drawable.ic_shuffle_inactive_black_24dp);
                        shuffleMode = 0;
                        musicPlayback = new Intent(this, PlaybackService.class);
                        musicPlayback.putExtra("Button", "shuffle");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(musicPlayback);
                        } else {
                            startService(musicPlayback);
                        }
                        break;
                    }
                } else {
                    Toast.makeText(this, "No song selected", Toast.LENGTH_SHORT).show();
                    break;
                }

            // Disabling zeroes the bass boost and virtualizer strengths but leaves them and the
            // equalizer enabled. Re-enabling always restarts in clarity mode, which is why isClar
            // is forced to true and its icon reloaded.
            case R.id.btnEq :
                if (isEq){
                    try {
                        soundModeDisabled();
                        Toast.makeText(this, "TrueSymphony Audio disabled", Toast.LENGTH_SHORT).show();
                    } catch (Exception e){
                        Toast.makeText(this, "Warning : Your android device is not compatible with TrueSymphony Audio, TrueSymphony Audio disabled", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    Picasso.get().load(R.drawable.tsa_disabled).fit().centerInside().noFade().into(buttonEq);
                    isEq = false;
                    // Resource id 0 clears the sound-mode icon while the effects are off.
                    buttonSmode.setImageResource(0);
                    break;
                } else {
                    try {
                        soundModeEnabled();
                        soundModeClarity();
                        Toast.makeText(this, "TrueSymphony Audio Enabled", Toast.LENGTH_SHORT).show();
                    } catch (Exception e){
                        Toast.makeText(this, "Warning : Your android device is not compatible with TrueSymphony Audio, TrueSymphony Audio disabled", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    Picasso.get().load(R.drawable.tsa_enabled).fit().centerInside().noFade().into(buttonEq);
                    isEq = true;
                    isClar = true;
                    Picasso.get().load(R.drawable.smode_clar).fit().centerInside().noFade().into(buttonSmode);
                    break;
                }

            case R.id.btnAbout :
                // The about layout is inflated with no parent because the dialog attaches it
                // through setView.
                View aboutLayout = LayoutInflater.from(this).inflate(R.layout.dialog_about, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
                builder.setTitle("About TrueSymphony Music Player Premium").setNegativeButton("Privacy Policy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent openPrivacyIntent = new Intent(Intent.ACTION_VIEW);
                        openPrivacyIntent.setData(Uri.parse("https://privacy.example/home"));
                        startActivity(openPrivacyIntent);
                    }
                }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_info).setView(aboutLayout).show();
                break;

            // Custom preset editing happens in a separate screen. The button label is refreshed
            // later through the "equalizer" broadcast handled by receiverEQ.
            case R.id.btnEqSet :
                startActivity(new Intent(this, EqActivity.class));
                break;
        }
    }
    /**
     * setCancelable(false) means the dialog closes only through its buttons. Choosing Yes finishes
     * the activity, and its onDestroy stops the playback service.
     */
    public void onBackPressed(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * Filled in onCreate. Its xdpi value chooses the album art height there.
     */
    DisplayMetrics displayMetrics;

    public void eqModeEnabled(){
        PlaybackService.equalizer.setEnabled(true);
    }

    /**
     * Applies the stored selection. An index within the device's preset count is used as a preset.
     * Otherwise the saved custom band levels are written band by band, which needs bandValue to
     * hold at least getNumberOfBands entries. For example, with 5 presets, selectedEq 2 applies
     * preset 2 while selectedEq 5 applies the custom levels.
     */
    public void defaultEqMode(){
        Log.d(TAG, "defaultEqMode: " + sharedPreferences.getInt("selectedEq", 0));
        if (sharedPreferences.getInt("selectedEq", 0) < PlaybackService.equalizer.getNumberOfPresets()){
            PlaybackService.equalizer.usePreset((short) sharedPreferences.getInt("selectedEq",0));
            buttonEqSet.setText(PlaybackService.equalizer.getPresetName((short) sharedPreferences.getInt("selectedEq",0)));
        } else {
            buttonEqSet.setText("Custom");
            if (bandValue.size() != 0){
                for (short i = 0; i < PlaybackService.equalizer.getNumberOfBands(); i++) PlaybackService.equalizer.setBandLevel(i, bandValue.get(i));
            }
        }
    }

    /**
     * BassBoost and Virtualizer strengths run from 0 to 1000. Clarity favours spatial widening
     * over bass.
     */
    public void soundModeClarity(){
        PlaybackService.bassBoost.setStrength((short) 250);
        PlaybackService.virtualizer.setStrength((short) 700);
    }

    /**
     * Bass mode is the reverse of clarity: strong bass boost with little widening.
     */
    public void soundModeBass(){
        PlaybackService.bassBoost.setStrength((short) 750);
        PlaybackService.virtualizer.setStrength((short) 100);
    }

    /**
     * Only the bass boost and virtualizer are enabled here. The equalizer is enabled separately by
     * eqModeEnabled.
     */
    public void soundModeEnabled(){
        PlaybackService.bassBoost.setEnabled(true);
        PlaybackService.virtualizer.setEnabled(true);
    }

    /**
     * Zero strength silences both effects without disabling them, so soundModeClarity alone
     * restores them.
     */
    public void soundModeDisabled(){
        PlaybackService.bassBoost.setStrength((short) 0);
        PlaybackService.virtualizer.setStrength((short) 0);
    }

    /**
     * Reads the service's metadata retriever, which must already be set to the current track. Art
     * loading runs in two async tasks started fresh on each call, while the text fields are filled
     * synchronously.
     */
    public void setMetadata(){

        backgroundArtTask = new BackgroundArtTask(this, mainBackground, libraryBackground, layoutLibrary);
        backgroundArtTask.execute();

        albumArtTask = new AlbumArtTask(MainActivity.this, albumArt);
        albumArtTask.execute();

        fType = PlaybackService.mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

        if (fType != null){
            // Takes the MIME subtype in upper case, so "audio/mpeg" shows "MPEG" and "audio/flac"
            // shows "FLAC".
            extension = fType.substring(fType.lastIndexOf("/") + 1).toUpperCase();
        } else {
            extension = "Unknown Type";
        }

        fileType.setText(extension);

        sTitle = PlaybackService.mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        aName = PlaybackService.mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        alName = PlaybackService.mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        dBitRate = 0.0;

        try {
            // The retriever reports bitrate in bits per second. A missing value makes
            // Double.valueOf throw, and the catch leaves 0.
            bRate = PlaybackService.mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            dBitRate = Double.valueOf(bRate);
        } catch (Exception e){
            e.printStackTrace();
            dBitRate = 0.0;
        }

        decimalFormat = new DecimalFormat("#.#");
        // Divides to kilobits and keeps at most one decimal: 320000 shows "320 Kbps" and 128456
        // shows "128.5 Kbps".
        bitRate.setText(decimalFormat.format(dBitRate / 1000) + " Kbps");

        // Missing or empty tags fall back to placeholder text instead of leaving the previous
        // track's value.
        if (sTitle != null  && !sTitle.equals("")){
            songTitle.setText(sTitle);
        } else {
            songTitle.setText("Unknown Title");
        }

        if (aName != null && !aName.equals("")){
            artistName.setText(aName);
        } else {
            artistName.setText("Unknown Artist");
        }

        if (alName != null && !alName.equals("")){
            albumName.setText(alName);
        } else {
            albumName.setText("Unknown Album");
        }
    }

    /**
     * The range is the duration in milliseconds, which matches the millisecond positions used by
     * setProgress and seekTo. For example, a 215000 ms track gives max 215000.
     */
    public void seekSetMax(){
        step = 1;
        min = 0;
        max = PlaybackService.mediaPlayer.getDuration();
        seek.setMax((max - min) / step);
    }

    /**
     * Starts a loop that reposts itself every 1000 ms to mirror the player position, and seeks the
     * player when the user releases the bar. It runs until onDestroy removes the callback.
     */
    public void seekMusic(){

        seekSetMax();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                seek.setProgress(PlaybackService.mediaPlayer.getCurrentPosition());
                // The runnable reposts itself through the field, so removeCallbacks(runnable) in
                // onDestroy stops the loop.
                handler.postDelayed(runnable, 1000);
            }
        };
        handler.postDelayed(runnable,1000);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Also updated by the timer's programmatic setProgress calls, so it always holds the
            // bar's latest value when a drag ends.
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only on release, not on every drag step, so the player receives
                // a single seekTo per drag.
                PlaybackService.mediaPlayer.seekTo(lastProgress);
                seek.setProgress(lastProgress);
            }
        });
    }

    /**
     * Triggered by the "save-playlist-dialog" broadcast. The fragment manager hosts the dialog
     * under the tag "Save_Playlist".
     */
    public void openSavePlaylistDialog(){
        SavePlaylistDialog savePlaylistDialog = new SavePlaylistDialog();
        savePlaylistDialog.show(getSupportFragmentManager(), "Save_Playlist");
    }

    protected void onDestroy() {
        // Undoes each registration made in onCreate, stops the seek loop so it no longer touches
        // views, and releases the visualizer. It then stops PlaybackService, so closing this
        // screen ends playback.
        super.onDestroy();
        unregisterReceiver(headsetStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nextTrackReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverEQ);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(savePlaylistDialogReceiver);
        if (handler != null){
            handler.removeCallbacks(runnable);
        }
        TAG = null;
        // The static modes outlive the activity, so they are reset here to match the inactive
        // icons a new instance starts with.
        shuffleMode = 0;
        repeatMode = 0;
        waveVisualizer.release();
        musicPlayback = new Intent(this, PlaybackService.class);
        stopService(musicPlayback);
    }
}
