/*
 * Turns the device into a fullscreen remote client for a media server. It shows server-rendered
 * screen images, forwards keys, taps, swipes and wheel scrolls to the server, and plays the media
 * the server announces with Media3 ExoPlayer. Each server request goes through GlideNextPvr, which
 * fetches a URL, draws the returned bitmap and passes any X-Activity JSON to ProcessJsonActivity;
 * that method starts, seeks or stops playback. Key presses are queued as messages on timerHandler
 * and sent in order on the main looper. timerRunnable reposts itself, usually every second, to
 * report the playback position, poll for redraws and exit after ten idle minutes. Much of the
 * state is static (player, mediaMode, seek_to, range, stackSeek) and is shared by the listeners,
 * the timer and getCustomHeaders, which attaches pending Range headers to each HTTP open.
 */
package com.brasanex.dorvavel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentResultListener;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTrackNameProvider;
import androidx.media3.ui.PlayerView;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dorvavel.databinding.ActivityFullscreenBinding;


@OptIn(markerClass = UnstableApi.class) public class TvActivity extends AppCompatActivity  {
    /**
     * Values kept in mediaMode. Every video mode carries the 256 bit that isVideo tests, so 256,
     * 257 and 258 count as video while idle (0) and audio (1) do not.
     */
    static final int MEDIA_NOT_PLAYING=0;
    static final int MEDIA_AUDIO=1;
    static final int MEDIA_VIDEO=256;
    static final int MEDIA_LIVETV=257;
    static final int MEDIA_TIMESHIFT=258;

    /**
     * Time in ms of the last redraw poll or key send. The timer polls the server for a redraw only
     * once more than 1000 ms have passed since this value. onResume sets it to 0 to force an early
     * poll, and the key handler sets it to Long.MAX_VALUE while a send is in progress.
     */
    static long lastRenderingCheck=0;
    /**
     * Time in ms of the last user or playback activity, which the timer uses for its ten-minute
     * idle exit. onResume sets it one second into the future, and each video tick refreshes it.
     */
    static long lastKeyTime=0;
    /**
     * True only while onSingleTapConfirmed waits for its click request. During that time a "pause"
     * action in the reply toggles local playback and forwards the resulting key.
     */
    static boolean mouseTap=false;
    Context context;
    /**
     * Tells whether the server overlay is showing. GlideNextPvr sets it when an image arrives
     * during video or with an X-PlaybackActive header, and clears it when a non-OK reply arrives
     * during video. The key handler then maps DEL to Back instead of Backspace, and touch moves
     * are sent as mouse moves only while it is false.
     */
    boolean osdActive=false;
    boolean navigating = false;
    /**
     * Set from the "thumbnails" flag of a recording or file. While it is false and long skip is
     * on, Left and Right on the player OSD get the Control bit. PlayerStop() resets it.
     */
    static boolean hasThumbnails;
    /**
     * Name of the last "screen" reported by the server. The key handler compares it with
     * "player-PlayerOSD" to decide whether the long-skip Control bit applies.
     */
    static String guiScreen=null;
    static PlayerView surfaceView=null;
    /**
     * True when the extension of the media file or URL is "ts", ignoring case. A ts stream is not
     * seeked with player.seekTo alone: the jump goes through a server-supplied byte range sent as
     * an HTTP Range header.
     */
    boolean isMpegTs=false;
    /**
     * Byte range from the server that is still waiting to be applied. While it is non-null, the
     * timer keeps reporting seek_to to the server. onEvents turns it into a pending Range header
     * once the player is ready, then clears it.
     */
    static String range=null;
    /**
     * Seek target in ms, built from JSON seconds times 1000, so 90 becomes 90000. The timer
     * re-seeks until the player is within 5000 ms of the target and then sets it to 0.
     * getCustomHeaders also sets it to 0 when it uses a pending header.
     */
    static long seek_to=0;
    static int mediaMode=MEDIA_NOT_PLAYING;

    SharedPreferences prefs=null;
    TextView paused=null;
    TextView title=null;

    static ImageView emulateView;
    static NextPvrClient nextpvrClient;
    static ExoPlayer player;
    static boolean mainScreen;
    private GestureDetector.SimpleOnGestureListener detector;
    KeyHandler keyHandler;
    int resizeMode;
    /**
     * Range header maps waiting for the next HTTP open. getCustomHeaders pops one per request.
     * While the stack is not empty a range seek is in flight, so further skips are ignored.
     */
    static Stack<Map<String, String>> stackSeek;
    /**
     * Channel of the current timeshift session. Skips use it to build the new live URL.
     */
    static String channel_id;
    /**
     * Offset of the current timeshift stream. It is read from skip_to in seconds and then stored
     * in ms. The timer adds it to the player position before reporting.
     */
    static long timeshift;
    /**
     * Reset to 0 when a timeshift starts and each time the timer reports a position.
     * getCustomHeaders raises it on each header-less open. Once it exceeds 2, the timer sends
     * MEDIA_STOP.
     */
    int timeshiftState=0;
    long startTime;
    TrackGroupArray lastSeenTrackGroupArray = null;

    /**
     * Tracks last seen by onTracksChanged, starting as EMPTY. listFormats, setAudioTrack,
     * cycleAudio and cycleSubtitles all search these groups, so they find nothing until the first
     * tracks arrive.
     */
    Tracks lastSeenTracks= Tracks.EMPTY;

    TrackSelectionArray lastSeenTrackSelectionArray = null;

    /**
     * Created for each new video player. setAudioTrack changes its parameters to enable or disable
     * text tracks.
     */
    DefaultTrackSelector trackSelector=null;
    boolean enableSubtitle=false;
    /**
     * True when muting turned subtitles on. Unmuting then turns them off again, and subtitles the
     * user enabled are left alone.
     */
    boolean muteSubtitle=false;
    /**
     * Subtitle state saved across a timeshift restart. Null means the "subtitles" preference
     * decides when the next player is built, and the value is set back to null once it has been
     * used.
     */
    Boolean previousSubtitle=null;
    /**
     * Volume saved before muting, which unmuting restores. PlayerStop resets it to 0.
     */
    float volume=0;

    /**
     * Leaving the activity stops local playback and, for video, sends MEDIA_STOP to the server.
     */
    @Override
    protected void onStop() {
        // The timer is removed first so that no position report or redraw poll runs against a
        // player that is being stopped.
        timerHandler.removeCallbacks(timerRunnable);
        if(player!=null){
            PlayerStop();
            // PlayerStop() changes mediaMode only for audio, so a video mode still reads as video
            // here. Audio already sends its own MEDIA_STOP inside PlayerStop(false) and ends up as
            // MEDIA_NOT_PLAYING.
            if(isVideo()){
                SendKey(MVP.MEDIA_STOP);
            }
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the activity is not in front; onResume starts it again.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting lastKeyTime a second ahead restarts the ten-minute idle count. Setting
        // lastRenderingCheck to 0 makes the first tick poll for a redraw if the screen view has
        // focus.
        lastKeyTime=System.currentTimeMillis()+1000;
        lastRenderingCheck=0;
        timerHandler.postDelayed(timerRunnable,1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        Log.i("dorvavel", "density:"+String.valueOf(metrics.densityDpi)+" height:"+String.valueOf(metrics.heightPixels));

        // permitAll lets the blocking HttpURLConnection calls in GlideNextPvr, and the client
        // calls made from UI callbacks, run on the main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Log.i("dorvavel", "version:2.1.14 debug");
        binding=ActivityFullscreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A fresh stack on each creation drops any Range headers left over from an earlier
        // instance.
        stackSeek=new Stack<Map<String,String>>();
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Log.d("dorvavel",prefs.getAll().toString());
        paused=findViewById(R.id.paused);
        title=findViewById(R.id.title);
        emulateView = findViewById(R.id.emulate);
        surfaceView = findViewById(R.id.video_view);
        // Clears any previous screen image before the first server image is drawn.
        emulateView.setImageResource(0);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            emulateView.getWindowInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        }
        // Runs when the settings fragment returns a result. It restores the main layout and reads
        // the "broadcast" preference, a JSON object holding the server address. The client is set
        // up again only when it is invalid, points at another address, or is not a donator or
        // trial; otherwise only the timer restarts.
        getSupportFragmentManager().setFragmentResultListener("requestKey", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                String result = bundle.getString("bundleKey");
                String address=prefs.getString("broadcast",null);
                try {
                    setContentView(binding.getRoot());
                    if(address!=null) {
                        JSONObject broadcast = new JSONObject(address);
                        nextpvrClient = NextPvrClient.GetInstance();
                        if (!nextpvrClient.valid || !nextpvrClient.IsCurrent(broadcast.getString("address")) ||
                                !nextpvrClient.IsDonatorOrTrial()) {
                            // A changed address makes the client switch to the server in the
                            // preferences before its state is checked again.
                            if (!nextpvrClient.IsCurrent(broadcast.getString("address"))) {
                                Log.d("dorvavel","Changing Server");
                                nextpvrClient.SwitchServerPreference();
                            }
                            // A server that is still invalid, older than version 50201 or
                            // unlicensed gets a non-cancelable dialog whose only button ends the
                            // process.
                            if (!nextpvrClient.valid || (nextpvrClient.version < 50201 || !nextpvrClient.IsDonatorOrTrial())) {
                                if (!isFinishing()) {
                                    new AlertDialog.Builder(context)
                                            .setTitle("NextPVR server not available")
                                            .setMessage("If problem persists post on the NextPVR forum")
                                            .setCancelable(false)
                                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                    System.exit(1);
                                                    return;
                                                }
                                            })
                                            .show();
                                }
                            }
                            keyHandler = new KeyHandler();
                            if (nextpvrClient.background != null) {
                                emulateView.setBackground(nextpvrClient.background);
                            }
                            // The order matters: draw the first screen, act on any pending
                            // activity, then send the stop media command so that no playback state
                            // is left over from before the switch.
                            GlideNextPvr(nextpvrClient.GetFirstScreen());
                            ProcessJsonActivity(nextpvrClient.GetActionActivity());
                            GlideNextPvr(nextpvrClient.SetMediaCommand("stop"));
                        }
                    }
                    // OpenSettings and OpenSettingsFragment removed the timer callbacks, so the
                    // timer is restarted here.
                    lastKeyTime=System.currentTimeMillis();
                    timerHandler.postDelayed(timerRunnable,1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Dialogs and toasts use context, so it must be set before any listener can fire.
        context=this;
        // The client is only created on a fresh start. A recreated activity reuses the existing
        // static instance, and the startup stop command runs only on a fresh start. A restore after
        // the process was killed has no client left and counts as a fresh start.
        if (savedInstanceState == null || nextpvrClient == null) {
            savedInstanceState = null;
            nextpvrClient = NextPvrClient.GetInstance(this);
        }
        // Every key event goes to KeyHandler first. D-pad keys use its returnCode directly. Other
        // keys are mapped only on ACTION_UP, using the media mode, long-press state and
        // preferences. Codes at or above MVP.Custom run local actions, lower codes are queued for
        // the server, and a final code of 0 returns false so the view handles the key normally.
        emulateView.setOnKeyListener(new View.OnKeyListener() {
            // Set when the platform reports a long press and cleared on the key-up that follows.
            // That key-up therefore picks the long-press mapping, for example MENU during video
            // sends MEDIA_MENU instead of INFO.
            boolean longPress=false;
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int code=0;

                if(event.isLongPress()){
                    longPress=true;
                }

                // Until the session is valid, every key is consumed and dropped.
                if (nextpvrClient.valid == false) {
                    Log.d("dorvavel-key", "Session not started");
                    return true;
                }
                // During video the OSD counts as active only while the player is playing, so a
                // paused video reports an inactive OSD to KeyHandler.
                boolean active = (isVideo()) ? (player.isPlaying() ? osdActive : false) : osdActive;
                keyHandler.onKey(keyCode, event, mediaMode, active);
                if (keyHandler.processDpad()) {
                    code = keyHandler.returnCode;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        longPress = false;
                    }
                    // On the player OSD with long skip enabled and no thumbnails, Left and Right
                    // get the Control bit.
                    if (guiScreen.equals("player-PlayerOSD") && nextpvrClient.longSkip && !hasThumbnails) {
                         if (code == MVP.Right || code == MVP.Left) {
                            code |= MVP.Control;
                        }
                    }
                    // When neither code nor passCode is set, the d-pad key is consumed without
                    // sending anything; otherwise control falls through to the send logic below.
                    if (code != 0 || keyHandler.passCode != 0) {
                    } else {
                        return true;
                    }
                }
                else {
                    // Non-d-pad key-down events fall through with code 0, so unless passCode is
                    // set they return false and only the key-up is acted on.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyHandler.checkKnownKeys()) {
                            code=keyHandler.returnCode;
                            // Codes from Custom upward are local actions handled below and never
                            // sent to the server.
                            if (code != 0 && code < MVP.Custom) {
                                // The switch below matches the returned code against Android key
                                // constants, so KeyHandler hands back Android codes for keys that
                                // need remapping. A code the switch does not list is sent
                                // unchanged.
                                keyCode = code;
                                // 0x2xxxx codes are Ctrl combinations understood by the server
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DEL:
                                        // With the OSD showing, DEL backs out of it; otherwise it
                                        // deletes a character.
                                        if (osdActive) {
                                            code = MVP.Back;
                                        } else {
                                            code = MVP.Backspace;
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_EQUALS:
                                        // EQUALS is swallowed: with code 0, nothing is sent and
                                        // the listener returns false.
                                        code = 0;
                                        break;

                                    case KeyEvent.KEYCODE_MENU:
                                        if (isVideo()) {
                                            if (longPress) {
                                                code = MVP.MEDIA_MENU;
                                            } else {
                                                code = MVP.INFO;
                                            }
                                        } else {
                                            code = MVP.Menu;
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                        // The first press of a play key stores the "playbutton"
                                        // preference. Music files and playlists are played only
                                        // once that preference is set.
                                        if (prefs.getBoolean("playbutton", false) == false) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("playbutton", true);
                                            editor.apply();
                                        }
                                        if (longPress) {
                                            // A long press stops playback. PlayerStop(true) keeps
                                            // a video player alive and returns MEDIA_STOP, which
                                            // is then sent to the server.
                                            code = PlayerStop(true);
                                        } else {
                                            code = PlayPause(keyCode);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_MEDIA_STOP:
                                        code = PlayerStop(true);
                                        break;

                                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                                        if (isVideo()) {
                                            code = MVP.MEDIA_FAST_FORWARD;
                                        } else {
                                            // Audio playlists step tracks locally; idle screens
                                            // send MEDIA_NEXT to the server.
                                            if (mediaMode == MEDIA_AUDIO) {
                                                player.seekToNextMediaItem();
                                            } else {
                                                code = MVP.MEDIA_NEXT;
                                            }
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                        if (isVideo()) {
                                            code = MVP.MEDIA_REWIND;
                                        } else {
                                            if (mediaMode == MEDIA_AUDIO) {
                                                player.seekToPreviousMediaItem();
                                            } else {
                                                code = MVP.MEDIA_PREVIOUS;
                                            }
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                        if (longPress) {
                                            code = MVP.MEDIA_PREVIOUS;
                                        } else {
                                            if (mediaMode == MEDIA_AUDIO) {
                                                player.seekToPreviousMediaItem();
                                            } else {
                                                // With the "paging" preference these keys act as
                                                // rewind and fast-forward; without it they page
                                                // lists.
                                                if (prefs.getBoolean("paging", false) == true) {
                                                    code = MVP.MEDIA_REWIND;
                                                } else {
                                                    code = MVP.PageUp;
                                                }
                                            }
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                        if (longPress) {
                                            code = MVP.MEDIA_NEXT;
                                        } else {
                                            if (mediaMode == MEDIA_AUDIO) {
                                                player.seekToNextMediaItem();
                                            } else {
                                                if (prefs.getBoolean("paging", false) == true) {
                                                    code = MVP.MEDIA_FAST_FORWARD;
                                                } else {
                                                    code = MVP.PageDown;
                                                }
                                            }
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_PAGE_UP:
                                    case KeyEvent.KEYCODE_CHANNEL_UP:
                                        // A long press in audio steps the playlist. When idle it
                                        // rewinds, and during any other playback it sends
                                        // MEDIA_NEXT. A short press sends MEDIA_PREVIOUS only for
                                        // MEDIA_VIDEO, so live and timeshift modes page instead.
                                        if (longPress) {
                                            if (mediaMode == MEDIA_AUDIO) {
                                                player.seekToPreviousMediaItem();
                                            } else {
                                                if (mediaMode == MEDIA_NOT_PLAYING) {
                                                    code = MVP.MEDIA_REWIND;
                                                } else {
                                                    code = MVP.MEDIA_NEXT;
                                                }
                                            }
                                        } else {
                                            if (isVideo() && mediaMode == MEDIA_VIDEO) {
                                                code = MVP.MEDIA_PREVIOUS;
                                            } else {
                                                code = MVP.PageUp;
                                            }
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_PAGE_DOWN:
                                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                        // Mirrors the channel-up mapping: a long press steps
                                        // forward in audio, fast-forwards when idle and sends
                                        // MEDIA_PREVIOUS otherwise. A short press sends MEDIA_NEXT
                                        // for MEDIA_VIDEO and PageDown in every other mode.
                                        if (longPress) {
                                            if (mediaMode == MEDIA_AUDIO) {
                                                player.seekToNextMediaItem();
                                            } else {
                                                if (mediaMode == MEDIA_NOT_PLAYING) {
                                                    code = MVP.MEDIA_FAST_FORWARD;
                                                } else {
                                                    code = MVP.MEDIA_PREVIOUS;
                                                }
                                            }
                                        } else {
                                            if (isVideo() && mediaMode == MEDIA_VIDEO) {
                                                code = MVP.MEDIA_NEXT;
                                            } else {
                                                code = MVP.PageDown;
                                            }
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_INFO:
                                        code = MVP.INFO;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } else {
                            // A key KeyHandler does not know is shown as a toast with its name,
                            // scan code and key code, and nothing is sent.
                            code=0;
                            Log.d("dorvavel-key", String.valueOf(keyCode));
                            String name = KeyEvent.keyCodeToString(keyCode);
                            name+=String.format(" %d %d",event.getScanCode(),keyCode);
                            showToast(name);
                            Log.d("dorvavel-keyevent",name);
                        }
                        longPress=false;
                    }
                }
                // A positive passCode from KeyHandler replaces whatever code was worked out above.
                if (keyHandler.passCode > 0) {
                    code = keyHandler.passCode;
                }
                if(code!=0) {
                    // Local actions. PLAY_PAUSE and KEYBOARD replace code with a key for the
                    // server, and the check below sends it only if it is non-zero and under
                    // MVP.Custom. The other actions leave code at or above MVP.Custom, so nothing
                    // is sent for them.
                    if (code >= MVP.Custom) {
                        switch (code) {

                            case MVP.SETTINGS:
                                OpenSettingsFragment();
                                break;

                            case MVP.PLAY_PAUSE:
                                code=PlayPause(code);
                                break;

                            case MVP.ZOOM:
                                ToggleAspect();
                                break;

                            case MVP.SUBTITLES:
                                cycleSubtitles();
                                break;

                            case MVP.MUTE:
                                PlayerMute(code);
                                break;

                            case MVP.KEYBOARD:
                                // Converts an Android letter key to a character code by adding
                                // 0x24. For example KEYCODE_A (29) becomes 65, the ASCII 'A'. Ctrl
                                // takes precedence over Alt when both are held.
                                code=keyCode + 0x24;
                                if(event.isCtrlPressed()) {
                                    code += MVP.Control;
                                } else if (event.isAltPressed()) {
                                    code += MVP.Alt;
                                }
                                break;

                            case MVP.AUDIO:
                                cycleAudio();
                                break;

                            default:
                                break;

                        }
                        longPress=false;
                    }
                    if (code != 0 && code < MVP.Custom) {
                        SendKey(code);
                    }
                } else {
                    // Returning false lets the view process keys that produced no code.
                    navigating=false;
                    return false;
                }

                return true;
            }
        });

        // Mouse wheel steps send Up for a value of exactly -1 and Down for exactly +1. Any other
        // scroll value is consumed without sending.
        emulateView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_SCROLL:
                            float f = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                            if (Float.compare(f, -1) == 0) {
                                SendKey(MVP.Up);
                            } else if (Float.compare(f, 1) == 0) {
                                SendKey(MVP.Down);

                            }
                            return true;
                    }

                }
                return false;
            }
        });

        emulateView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onClick(View v) {
                Log.d("dorvavel", "click");
            }
        });

        // During video with no OSD showing, a finger move becomes a mouse-move request. All other
        // touches go to a gesture detector that turns taps and swipes into server clicks and keys.
        emulateView.setOnTouchListener(new View.OnTouchListener() {
            long startTime=0;
            private GestureDetector gestureDetector = new GestureDetector(getApplicationContext(),new OnSwipeListener() {

                Point point;

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.d("dorvavel", "onDoubleTap");
                    // On the main screen a double tap opens settings; elsewhere it sends a
                    // "dblclick" at the tap position, given in percent.
                    if(mainScreen) {
                        OpenSettingsFragment();
                    } else {
                        point = GetNextPVRCoordinates(e);
                        GlideNextPvr(nextpvrClient.Click(point.x, point.y, "dblclick"));
                        navigating = false;
                    }
                    return true;
                }
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    Log.d("dorvavel", "onSingleTap");
                    Log.d("dorvavel", event.toString());
                    point=GetNextPVRCoordinates(event);
                    // mouseTap stays true only for the click request, so a "pause" action in the
                    // reply is known to come from a tap. If the reply had no X-Activity header,
                    // the pending activity is fetched explicitly.
                    mouseTap=true;
                    if(!GlideNextPvr(nextpvrClient.Click(point.x,point.y))){
                        ProcessJsonActivity(nextpvrClient.GetActionActivity());
                    }
                    mouseTap=false;
                    navigating = false;
                    return true;
                }

                @Override
                public boolean onSwipe(Direction direction) {
                    // Left goes back and up or down pages. Right is consumed with no effect, and
                    // other directions fall back to the base listener.
                    if (direction == Direction.left) {
                        SendKey(MVP.Back);
                    } else if (direction == Direction.right) {
                        return true;
                    } else if (direction == Direction.up) {
                        SendKey(MVP.PageUp);
                    } else if (direction == Direction.down) {
                        Log.d("dorvavel","down");
                        SendKey(MVP.PageDown);
                        return true;
                    }
                    return super.onSwipe(direction);
                }
            });
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();

                // A move here is consumed before the gesture detector sees it, so swipes are not
                // recognized while a video plays without an overlay.
                if(isVideo() && !osdActive && action == MotionEvent.ACTION_MOVE) {
                    Log.d("udroid-move", "moving");
                    GlideNextPvr(nextpvrClient.GetMouseMove());
                    return true;
                }
                return gestureDetector.onTouchEvent(event);
            }
        });

        // First-time screen setup for a valid session. savedInstanceState was set to null above
        // for every fresh start, so the stop command, the pending activity and the license and
        // version checks run only then.
        if (nextpvrClient.valid) {
            keyHandler =new KeyHandler();
            if(nextpvrClient.background!=null) {
                emulateView.setBackground(nextpvrClient.background);
            }
            GlideNextPvr(nextpvrClient.GetFirstScreen());
            if(savedInstanceState==null){
                GlideNextPvr(nextpvrClient.SetMediaCommand("stop"));
                ProcessJsonActivity(nextpvrClient.GetActionActivity());
                // An unlicensed server gets the demo-ended dialog. A licensed server older than
                // 50201 gets a dialog offering settings or exit.
                if(!nextpvrClient.IsDonatorOrTrial()){
                    donatorAlert();
                } else if (nextpvrClient.version < 50201) {
                    new AlertDialog.Builder(context)
                            .setTitle("NextPVR 5.2.1 required")
                            .setMessage("Please update to a newer version")
                            .setCancelable(false)
                            .setNegativeButton("Change Server", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OpenSettingsFragment();
                                    return;
                                }
                            })
                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    timerHandler.removeCallbacks(timerRunnable);
                                    nextpvrClient.Logout();
                                    finish();
                                    System.exit(1);
                                    return;
                                }
                            })
                            .show();
                }
            }
        } else {
            // With no valid session, settings open so the user can pick a server. The fragment
            // result listener then tries the connection again.
            if (!nextpvrClient.valid) {
                showToast("Unable to connect to server");
                OpenSettingsFragment();
                return;
            }
        }
    }

    private ActivityFullscreenBinding binding;

    /**
     * Non-cancelable dialog. "Change Server" opens settings, and "Exit" logs out and ends the
     * process, since the session cannot continue.
     */
    void donatorAlert(){
        new AlertDialog.Builder(context)
                .setTitle("NextPVR demo ended")
                .setMessage("Check the NextPVR forum for more information")
                .setCancelable(false)
                .setNegativeButton("Change Server", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OpenSettingsFragment();
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nextpvrClient.Logout();
                        finish();
                        System.exit(1);
                    }
                })
                .show();
    }

    /**
     * Main-looper handler that runs timerRunnable and also receives the key messages queued by
     * SendKey, so keys are sent one at a time and in order. A message whose "key" is 0 or missing
     * is ignored. If the send reply carries no X-Activity header, the pending activity is fetched
     * separately.
     */
    final private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            int code = msg.getData().getInt("key");
            if (code == 0) {
                return;
            }
            synchronized (this) {
                lastKeyTime = System.currentTimeMillis();
                // lastRenderingCheck holds off the redraw poll while the send is in progress. It
                // is then set to the end time, so the next poll comes at least a second after the
                // key.
                lastRenderingCheck=Long.MAX_VALUE;
                String name = Integer.toString(code);
                if (!GlideNextPvr(nextpvrClient.SendKey(code))) {
                    ProcessJsonActivity(nextpvrClient.GetActionActivity());
                }
                lastRenderingCheck=System.currentTimeMillis();
                Log.d("dorvavel-handler", name);
            }
        }
    };


    /**
     * Without video, the task exits after 10 minutes without a key (audio playback refreshes the
     * clock instead), marks finished audio as idle, and polls for a redraw at most once a second
     * while the screen view has focus. With video it drives pending seeks and reports the playback
     * position. Each run reposts itself after 1000 ms, or after 100 or 200 ms while waiting.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isVideo()) {
                // 10 * 60 * 1000 is 600000 ms, or ten minutes since lastKeyTime.
                if (lastKeyTime + (10 * 60 * 1000) < System.currentTimeMillis()) {
                    if (mediaMode == MEDIA_AUDIO) {
                        lastKeyTime = System.currentTimeMillis();
                    } else {
                        finish();
                        System.exit(0);
                    }
                }
                if(mediaMode==MEDIA_AUDIO && player!=null){
                    if(player.getPlaybackState()==Player.STATE_ENDED){
                        title.setVisibility(View.INVISIBLE);
                        mediaMode=MEDIA_NOT_PLAYING;
                    }
                }
                if(emulateView!=null && emulateView.isFocused()){
                    if (System.currentTimeMillis() > lastRenderingCheck + 1000) {
                        boolean needsRendering = nextpvrClient.GetActivity(true, false);
                        if (needsRendering) {
                            Log.d("dorvavel","Needs rendering");
                            GlideNextPvr(nextpvrClient.RenderScreen());
                        }
                        lastRenderingCheck = System.currentTimeMillis();
                    }
                }
            } else {
                if(player !=null) {
                    // More than two header-less opens since the last position report end the
                    // timeshift through MEDIA_STOP. This path returns without reposting, so
                    // polling stops until something posts timerRunnable again.
                    if (mediaMode == MEDIA_TIMESHIFT  && timeshiftState>2) {
                        Log.d("dorvavel-timeshift", String.valueOf(player.getPlaybackState()));
                        if (!GlideNextPvr(nextpvrClient.SendKey(MVP.MEDIA_STOP))) {
                            ProcessJsonActivity(nextpvrClient.GetActionActivity());
                        }
                        return;
                    }

                    lastKeyTime=System.currentTimeMillis();
                    long position = player.getContentPosition();
                    // A player still buffering at position 0 has nothing to report yet, so the
                    // check is retried after 200 ms.
                    if (position == 0 && player.getPlaybackState() == Player.STATE_BUFFERING) {
                        if (range != null) {
                            Log.d("dorvavel-skip", String.format("Buffering skip %s %d", range, seek_to));
                        }
                        timerHandler.postDelayed(this, 200);
                        return;
                    }
                    // A height of 0 means no video frame has been sized yet. The check is retried
                    // after 100 ms without reporting.
                    if(player.getVideoSize().height==0) {
                        timerHandler.postDelayed(this,100);
                        return;
                    }

                    if(range==null) {surfaceView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);}
                    // While a byte range is pending, the target position is sent to the server
                    // again each 200 ms until onEvents consumes the range.
                    if (range != null) {
                        Log.d("dorvavel-skip", String.format("Wait for range read %s %d", range, seek_to));
                        GlideNextPvr(nextpvrClient.SetMediaPosition(seek_to));
                        timerHandler.postDelayed(this, 200);

                        return;
                    }
                    if (seek_to != 0) {
                        Log.d("dorvavel-skip", String.format("Seek work check %d %d %d %d", seek_to, position, player.getBufferedPosition(), player.getPlaybackState()));
                        // The seek counts as done once the player is ready within 5000 ms either
                        // side of the target. For example, with seek_to 120000 and position
                        // 118000, 120000 > 113000 and 120000 < 123000, so seek_to is cleared along
                        // with any leftover headers; otherwise the seek is repeated.
                        if (player.getPlaybackState() == Player.STATE_READY && seek_to > position - 5000 && seek_to < position + 5000) {
                            if(!stackSeek.empty()) {
                                stackSeek.clear();
                            }
                            seek_to = 0;
                        } else {
                            player.seekTo(seek_to);
                        }
                        timerHandler.postDelayed(this, 200);
                        return;
                    } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                        if (!GlideNextPvr(nextpvrClient.SendKey(MVP.MEDIA_STOP))) {
                            ProcessJsonActivity(nextpvrClient.GetActionActivity());
                        }
                    } else {
                        // A combined position of 0 is not reported. In timeshift the stream offset
                        // is added: for example timeshift 300000 and position 15000 report 315000.
                        // The report also resets the open counter.
                        if (timeshift + position != 0) {
                            if(mediaMode==MEDIA_TIMESHIFT){
                                position+=timeshift;
                                timeshiftState=0;
                            }
                            String sent = nextpvrClient.SetMediaPosition(position);
                            // Timeshift reports add "&lease=true" to the position URL.
                            sent+=(mediaMode==MEDIA_TIMESHIFT)?"&lease=true":"";
                            if (!GlideNextPvr(sent)) {
                                ProcessJsonActivity(nextpvrClient.GetActionActivity());
                            }
                        }
                    }
                } else {
                    Log.d("dorvavel-waiting", "video without player");
                    // A video mode without a player falls back to idle, so the next ticks take the
                    // non-video branch.
                    mediaMode=MEDIA_NOT_PLAYING;
                }
            }
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Dispatches one activity object from the server. An empty "url" only updates mainScreen. A
     * non-empty url starts or seeks media from channel_id (live or timeshift), recording_id,
     * skip_to, file, or a plain music url. Without a url, "action" handles stop, pause, subtitle
     * and audio, "playlistType" builds an audio playlist, and anything else is shown as a toast.
     * brand_new decides whether a new ExoPlayer is built at the end.
     */
    void ProcessJsonActivity(JSONObject jsonobject) {
        String key = "";
        if (jsonobject==null) {
            return;
        }
        Pattern pattern;
        Matcher matcher;
        try {
            boolean brand_new = false;
            MediaItem item = null;
            if(jsonobject.has("screen")) {
                key = jsonobject.getString("screen");
                guiScreen = key;
                Log.d("dorvavel-screen", key);
            }

            if(jsonobject.has("url")) {
                key = jsonobject.getString("url");
                if(jsonobject.has("file")) {
                    // Group 2 is the text after the last dot, so "show.TS" gives "ts". A name
                    // without any dot yields the whole string, and a name ending in a dot does not
                    // match, which leaves isMpegTs false. "file" is checked in preference to
                    // "url".
                    pattern = Pattern.compile("(.*?)([^.]+$)");
                    matcher = pattern.matcher(jsonobject.getString("file"));
                    isMpegTs=false;
                    if (matcher.find()) {
                        isMpegTs=matcher.group(2).toLowerCase(Locale.ROOT).equals("ts");
                    }
                } else {
                    pattern = Pattern.compile("(.*?)([^.]+$)");
                    matcher = pattern.matcher(jsonobject.getString("url"));
                    isMpegTs=false;
                    if (matcher.find()) {
                        isMpegTs=matcher.group(2).toLowerCase(Locale.ROOT).equals("ts");
                    }
                }
                // An empty url carries only navigation state. Level 1, or a "SlideOut" screen when
                // there is no level, marks the main screen, where a double tap opens settings.
                if(key.isEmpty()) {
                    if(jsonobject.has("level")){
                        if(jsonobject.getInt("level")==1) {
                            mainScreen = true;
                        } else {
                            mainScreen = false;
                        }
                    } else {
                        if(jsonobject.has("screen")){
                            if(jsonobject.getString("screen").equals("SlideOut")){
                                mainScreen=true;
                            } else {
                                mainScreen=false;
                            }
                        }
                    }
                } else {
                    Log.d("dorvavel",jsonobject.toString());
                    // Starting from a non-video state resets the seek target and forces a new
                    // player; audio is stopped first.
                    if (!isVideo()) {
                        seek_to = 0;
                        brand_new = true;

                        if (mediaMode == MEDIA_AUDIO) {
                            PlayerStop();
                        }

                    }
                    if (jsonobject.has("channel_id")) {
                        channel_id=jsonobject.getString("channel_id");
                        // A direct live stream URL is played through the audio path with a
                        // metadata listener, so mediaMode becomes MEDIA_AUDIO. Only when there is
                        // no such URL is a timeshift session started.
                        String livetv_url = nextpvrClient.GetLiveStream(channel_id);
                        if (livetv_url != null) {
                            GlideNextPvr(nextpvrClient.SetMediaCommand("stop"));
                            nextpvrClient.GetActionActivity();
                            item = MediaItem.fromUri(livetv_url);
                            playMusicItem(item, true);

                            return;
                        }
                        // Replacing a running video keeps its subtitle state in previousSubtitle
                        // before stopping it, so the new player starts with the same subtitle
                        // choice.
                        if(!brand_new){
                            previousSubtitle=enableSubtitle;
                            PlayerStop();
                        }
                        String streaminfo=nextpvrClient.StartTimeshift(jsonobject.getString("channel_id"));
                        // Anything other than an http URL is treated as a server message. It is
                        // passed back with the stop command, and playback stops.
                        if(streaminfo==null || !streaminfo.startsWith("http")) {
                            GlideNextPvr(nextpvrClient.SetMediaCommand("stop&message="+streaminfo));
                            nextpvrClient.GetActionActivity();
                            PlayerStop();
                            return;
                        }
                        mediaMode = MEDIA_TIMESHIFT;
                        timeshift = 0;
                        timeshiftState=0;
                        // "&range=0-" makes the timeshift stream start from byte 0.
                        item = MediaItem.fromUri(streaminfo + "&range=0-");
                        brand_new = true;
                    } else {
                        if (jsonobject.has("recording_id")) {
                            mediaMode=MEDIA_VIDEO;
                            seek_to=0;
                            // A resume point takes priority over skip_to. Both are in seconds and
                            // become ms, and a range is kept only when there is a positive seek.
                            if (jsonobject.has("recording_resume")){
                                seek_to=jsonobject.getLong("recording_resume");
                                seek_to*=1000L;
                            } else if (jsonobject.has("skip_to")){
                                seek_to=jsonobject.getLong("skip_to");
                                seek_to*=1000L;
                            }
                            if (jsonobject.has("thumbnails")) {
                                hasThumbnails=jsonobject.getBoolean("thumbnails");
                            }
                            if(seek_to>0 && jsonobject.has("range")){
                                range=jsonobject.getString("range");
                            }
                            brand_new = true;
                            String recording=jsonobject.getString("recording_id");
                            if (jsonobject.has("recording_status")){
                                // A recording still in progress gets "&growing=true" added to its
                                // URL.
                                if(jsonobject.get("recording_status").equals("recording")) {
                                    recording+="&growing=true";
                                }
                            }
                            item = MediaItem.fromUri(nextpvrClient.GetRecordingUrl(recording));
                        } else {
                            if(jsonobject.has("skip_to")) {
                                // A skip that arrives while a range or seek is still pending is
                                // dropped. When only headers are pending, the current seek target
                                // is issued again.
                                if(range!=null || seek_to!=0){
                                    Log.d("dorvavel-skip",String.format("Waiting for header %s %d %b",range,seek_to,stackSeek.empty()));
                                    if(range==null) {
                                        if (!stackSeek.empty()) {
                                            player.seekTo(seek_to);
                                            Log.d("dorvavel-skip", "Another skip");
                                        }
                                    }
                                    return;
                                }
                                // A timeshift skip builds a new live URL from the server's stream
                                // info for the offset. The URL is appended, the player moves to it
                                // and the previous item is removed, so the existing player is
                                // reused. The offset is kept in ms for the timer's position
                                // reports.
                                if(mediaMode==MEDIA_TIMESHIFT){
                                    timeshift=jsonobject.getLong("skip_to");
                                    String newSeek=nextpvrClient.seekStreamInfo(timeshift);
                                    Log.d("uiclient-streaminfo",newSeek);
                                    item = MediaItem.fromUri(nextpvrClient.GetLiveUrl(channel_id)+newSeek);
                                    player.addMediaItem(item);
                                    player.seekToNextMediaItem();
                                    player.removeMediaItem(player.getPreviousMediaItemIndex());
                                    timeshift*=1000;
                                    brand_new = false;
                                } else {
                                    if(mediaMode==MEDIA_LIVETV){
                                        showToast("Not in timeshift mode");
                                    } else {
                                        mediaMode = MEDIA_VIDEO;
                                        seek_to = jsonobject.getLong("skip_to");
                                        seek_to *= 1000L;
                                        // A ts skip with a range on a running player pushes the
                                        // Range header and seeks. The seek opens a new request,
                                        // and getCustomHeaders pops the header for it. A target of
                                        // 0 becomes 1 so that the timer's seek check still runs.
                                        if (jsonobject.has("range")&&isMpegTs) {
                                            if(player!=null) {
                                                if (!stackSeek.empty()) {
                                                    Log.d("dorvavel-skip", "Quick seek ignored");
                                                    return;
                                                } else {
                                                    Log.d("dorvavel-skip",String.format("Range skip %s %d",range,seek_to));
                                                    Map<String, String> mSeek=new HashMap<>();
                                                    mSeek.put("Range",jsonobject.getString("range"));
                                                    stackSeek.push(mSeek);
                                                    if(seek_to==0){
                                                        seek_to=1;
                                                    }
                                                    player.seekTo(seek_to);
                                                }
                                            } else {
                                                // With no player yet, the range waits in the field
                                                // until onEvents applies it once the new player is
                                                // ready.
                                                brand_new = true;
                                                range = jsonobject.getString("range");
                                                // Takes the f query parameter and URL-decodes it, so
                                                // "?f=a%20b.mkv&s=1" gives "a b.mkv".
                                                pattern = Pattern.compile("[?&]f=([^&]+)");
                                                matcher = pattern.matcher(jsonobject.getString("url"));
                                                if (matcher.find()) {
                                                    String martin = matcher.group(1);
                                                    item = MediaItem.fromUri(nextpvrClient.GetVideoUrl(URLDecoder.decode(martin, "utf-8")));
                                                }
                                            }
                                        } else {
                                            if(player==null){
                                                mediaMode = MEDIA_VIDEO;
                                                brand_new = true;
                                                if (jsonobject.has("file")) {
                                                    item = MediaItem.fromUri(nextpvrClient.GetVideoUrl(jsonobject.getString("file")));
                                                } else {
                                                    pattern = Pattern.compile("[?&]f=([^&]+)");
                                                    matcher = pattern.matcher(jsonobject.getString("url"));
                                                    if (matcher.find()) {
                                                        String martin = matcher.group(1);
                                                        item = MediaItem.fromUri(nextpvrClient.GetVideoUrl(URLDecoder.decode(martin, "utf-8")));
                                                    }
                                                }
                                                // A ts file offered without a range cannot be
                                                // resumed, so it starts from the beginning.
                                                if (isMpegTs) {
                                                    showToast("Cannot resume library ts file");
                                                    seek_to = 0;
                                                }
                                            } else {
                                                if (!isMpegTs) {
                                                    // On a running non-ts player the jump is direct. A
                                                    // target more than 4 ms from the current position is
                                                    // seeked, and seek_to is cleared either way.
                                                    if((Math.abs(player.getContentPosition()  -seek_to)>4)) {
                                                        player.seekTo(seek_to);
                                                    }
                                                    seek_to = 0;
                                                } else if(seek_to!=0) {
                                                    showToast("ts file without range");
                                                    seek_to=0;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (jsonobject.has("file")) {
                                    String file = jsonobject.getString("file");
                                        mediaMode = MEDIA_VIDEO;
                                        if (jsonobject.has("recording_resume")) {
                                            seek_to = jsonobject.getLong("recording_resume");
                                            seek_to *= 1000L;
                                            // A non-ts resume on a running player seeks at once.
                                            // Otherwise seek_to waits for the new player, and a ts
                                            // resume needs a range.
                                            if (!isMpegTs) {
                                                if(player!=null){
                                                    player.seekTo(seek_to);
                                                    seek_to=0;
                                                }
                                            } else if(seek_to!=0) {
                                                if(jsonobject.has("range")){
                                                    Log.d("dorvavel-skip",String.format("File based skip %s %d",range,seek_to));
                                                    range = jsonobject.getString("range");
                                                } else {
                                                    // The toast shows the lost resume point in whole
                                                    // minutes, so 1800000 ms shows as 30.
                                                    showToast("Cannot resume ts file without range "+Long.toString(seek_to/60000));
                                                    seek_to=0;
                                                }
                                            }
                                        }
                                        if (jsonobject.has("thumbnails")) {
                                            hasThumbnails=jsonobject.getBoolean("thumbnails");
                                        }
                                        brand_new = true;
                                        item = MediaItem.fromUri(nextpvrClient.GetVideoUrl(file));
                                } else {
                                    mediaMode = MEDIA_NOT_PLAYING;
                                    // A plain url with no file is played as music, but only once a
                                    // play key has set the "playbutton" preference.
                                    if (prefs.getBoolean("playbutton", false) == true) {
                                        item = MediaItem.fromUri(nextpvrClient.GetEncodedVideoUrl(jsonobject.getString("url")));
                                        playMusicItem(item);
                                    } else {
                                        showToast("Music files need a Play button");
                                    }
                                    return;
                                }
                            }
                        }
                    }

                    if(brand_new) {
                        // The timer is removed while the new player is built so that no position
                        // report runs against the old one. Every branch below posts it again.
                        if (isVideo()) {
                            timerHandler.removeCallbacks(timerRunnable);
                            osdActive=true;
                        }
                        Log.d("dorvavel-play", "Start");
                        // Requests use a 15 s read timeout and follow cross-protocol redirects.
                        // ResolvingDataSource runs getCustomHeaders for each data spec, which is
                        // how pending Range entries reach the server.
                        HttpDataSource.Factory httpDataSourceFactory =
                                new DefaultHttpDataSource.Factory()
                                        .setReadTimeoutMs(15000)
                                        .setAllowCrossProtocolRedirects(true);
                        DataSource.Factory dataSourceFactory =
                                new ResolvingDataSource.Factory(httpDataSourceFactory,
                                        dataSpec -> dataSpec.withRequestHeaders(getCustomHeaders(dataSpec.uri)));

                        // Extension decoders are on; the ffmpeg preference prefers them over
                        // platform decoders.
                        int extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
                        // Extension decoders are always on; the "ffmpeg" preference makes them
                        // preferred.
                        if (prefs.getBoolean("ffmpeg", false) == true) {
                            extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
                        }

                        RenderersFactory renderersFactory = new DefaultRenderersFactory(context).setExtensionRendererMode(extensionRendererMode);



                        trackSelector = new DefaultTrackSelector(this);
                        DefaultTrackSelector.Parameters.Builder builder = new DefaultTrackSelector.Parameters.Builder(this);
                        // Text tracks are enabled when the preference asks for them and no state
                        // was saved, or when the saved state is TRUE. The saved state is then used
                        // up.
                        if((prefs.getBoolean("subtitles",false) == true && previousSubtitle==null) || previousSubtitle==Boolean.TRUE){
                            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false);
                            builder.setPreferredTextLanguage(Locale.getDefault().getLanguage());
                            builder.setSelectUndeterminedTextLanguage(true);
                            enableSubtitle = true;
                            previousSubtitle=null;
                        }
                        DefaultTrackSelector.Parameters trackSelectionParameters = builder.build();
                        trackSelector.setParameters(trackSelectionParameters);


                        if (player != null) {
                            // The static player is released before it is replaced, so only one
                            // video player holds decoders.
                            player.release();
                        }
                        player = new ExoPlayer.Builder(context, renderersFactory).setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).setAudioAttributes(AudioAttributes.DEFAULT, true).setReleaseTimeoutMs(1000).setTrackSelector(trackSelector).build();


                        surfaceView = findViewById(R.id.video_view);
                        player.addListener(new Player.Listener() {

                            @Override
                            @OptIn(markerClass = UnstableApi.class)
                            public void onPlayerError(PlaybackException error) {
                                Log.e("dorvavel-player", error.toString());
                                // Audio track init and write failures only show a toast. Other
                                // errors tell the server to stop with the error name and then stop
                                // locally.
                                if (error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED || error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED) {
                                    showToast(error.getErrorCodeName());

                                } else {
                                    GlideNextPvr(nextpvrClient.SetMediaCommand("stop&message=" + error.getErrorCodeName()));
                                    nextpvrClient.GetActionActivity();
                                    PlayerStop();
                                }
                            }

                            @OptIn(markerClass = UnstableApi.class)
                            @Override
                            public void onEvents(Player player, Player.Events events) {
                                // Applies a deferred range once the player is ready or playing. It
                                // pushes the header, toggles mute, clears range and seeks so that
                                // the next open carries the range. The surface is hidden during
                                // the jump.
                                if (range != null && (player.isPlaying() || player.getPlaybackState() == Player.STATE_READY)) {
                                    if(stackSeek.empty()) {
                                        surfaceView.setVisibility(View.INVISIBLE);
                                        Log.d("dorvavel-skip", String.format("Deferred range skip %s %d", range, seek_to));
                                        Map<String,String> mSeek=new HashMap<>();
                                        mSeek.put("Range",range);
                                        stackSeek.push(mSeek);
                                        PlayerMute(2);
                                        range = null;
                                        player.seekTo(seek_to);
                                        player.play();
                                        surfaceView.setVisibility(View.VISIBLE);
                                    } else {
                                        Log.d("dorvavel-skip","Skip seek ignored");
                                    }
                                } else {
                                    if(range!=null) {
                                        Log.d("dorvavel-test", Integer.toString(player.getPlaybackState()));
                                    }
                                }
                            }

                            @Override
                            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
                                Player.Listener.super.onTrackSelectionParametersChanged(parameters);
                            }

                            @OptIn(markerClass = UnstableApi.class)
                            @Override
                            public void onTracksChanged(Tracks tracks) {

                                // Warns about unsupported audio or video. If a selected text group
                                // contains a CEA-608 track, an override selects the first
                                // supported text track with another MIME type, and at most one
                                // override is applied.
                                if (lastSeenTracks != tracks) {
                                    boolean unsupportedVideo=false;
                                    boolean unsupportedAudio=false;
                                    if(tracks.containsType(C.TRACK_TYPE_VIDEO)) {
                                        unsupportedVideo=!tracks.isTypeSupported(C.TRACK_TYPE_VIDEO,true);
                                        if(unsupportedVideo){
                                            showToast("Unsupported Video");
                                        }
                                    }
                                    if(tracks.containsType(C.TRACK_TYPE_AUDIO)) {
                                        unsupportedAudio=!tracks.isTypeSupported(C.TRACK_TYPE_AUDIO,true);
                                        if(unsupportedAudio){
                                            showToast("Unsupported Audio");
                                        }
                                    }
                                    boolean disableCC=false;
                                    lastSeenTracks = tracks;
                                    for (Tracks.Group trackGroup : lastSeenTracks.getGroups()) {
                                        @C.TrackType int trackType = trackGroup.getType();
                                        boolean trackInGroupIsSelected = trackGroup.isSelected();
                                        boolean trackInGroupIsSupported = trackGroup.isSupported();
                                        if(trackType==C.TRACK_TYPE_TEXT && trackInGroupIsSelected) {
                                            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                                boolean trackIsSupported = trackGroup.isTrackSupported(trackIndex);
                                                boolean trackIsDecoded = trackGroup.isTrackSelected(trackIndex);
                                                Format format = trackGroup.getTrackFormat(trackIndex);
                                                if (format.sampleMimeType.equals("application/cea-608")) {
                                                    disableCC=true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if(disableCC){
                                        for (Tracks.Group trackGroup : lastSeenTracks.getGroups()) {
                                            if(!disableCC){
                                                break;
                                            }
                                            @C.TrackType int trackType = trackGroup.getType();
                                            boolean trackInGroupIsSelected = trackGroup.isSelected();
                                            boolean trackInGroupIsSupported = trackGroup.isSupported();
                                            if(trackType==C.TRACK_TYPE_TEXT && trackInGroupIsSupported) {
                                                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                                    boolean trackIsSupported = trackGroup.isTrackSupported(trackIndex);
                                                    boolean trackIsDecoded = trackGroup.isTrackSelected(trackIndex);
                                                    Format format = trackGroup.getTrackFormat(trackIndex);
                                                    if(!format.sampleMimeType.equals("application/cea-608")){
                                                        player.setTrackSelectionParameters(
                                                                player
                                                                        .getTrackSelectionParameters()
                                                                        .buildUpon()
                                                                        .setOverrideForType(
                                                                                new TrackSelectionOverride(trackGroup.getMediaTrackGroup(), trackIndex))
                                                                        .build());
                                                        disableCC=false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                Player.Listener.super.onTracksChanged(tracks);
                            }

                            @Override
                            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                                Log.d("dorvavel-videosize", String.format("w%d h%d %f", videoSize.width,videoSize.height, videoSize.pixelWidthHeightRatio));
                            }

                        });

                        // The "debug" preference adds an EventLogger that logs player events.
                        if(prefs.getBoolean("debug",false)) {
                            EventLogger logger = new EventLogger() {
                            };
                            player.addAnalyticsListener(logger);
                        }

                        // The surface stays hidden while the player is attached and prepared, and
                        // is shown once prepare is called. The built-in controller is off, because
                        // the server draws the OSD.
                        emulateView.setBackgroundColor(0);
                        surfaceView.setVisibility(View.INVISIBLE);
                        surfaceView.setKeepScreenOn(true);
                        surfaceView.setPlayer(player);
                        surfaceView.setUseController(false);
                        surfaceView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                        player.setMediaItem(item, false);
                        player.setAudioAttributes(AudioAttributes.DEFAULT, false);
                        player.prepare();
                        surfaceView.setVisibility(View.VISIBLE);
                        if (seek_to != 0) {
                            // A non-ts start plays and seeks at once. A ts start is muted and
                            // paused on a black background, the target is reported to the server,
                            // and the timer runs after 200 ms to follow the range path.
                            if(!isMpegTs) {
                                player.play();
                                player.seekTo(seek_to);
                                seek_to = 0;
                                timerHandler.postDelayed(timerRunnable, 1000);
                            } else {
                                PlayerMute(1);
                                surfaceView.setBackgroundColor(0xff000000);

                                player.setPlayWhenReady(false);
                                player.pause();
                                GlideNextPvr(nextpvrClient.SetMediaPosition(seek_to));
                                timerHandler.postDelayed(timerRunnable, 200);
                            }
                        } else {
                            player.setPlayWhenReady(true);
                            timerHandler.postDelayed(timerRunnable, 1000);
                        }
                    }
                    Log.d("uidroidl",key);

                }
            } else {
                if(jsonobject.has("action")) {
                    Log.d("dorvavel",jsonobject.toString());
                    String action=jsonobject.getString("action");

                    Log.d("dorvavel",action);
                    // A server stop clears the saved subtitle state and the player, restores the
                    // background and confirms the stop. It then processes whatever activity
                    // follows, by recursion.
                    if(action.equals("stop")) {
                        previousSubtitle=null;
                        PlayerStop();
                        mediaMode = MEDIA_NOT_PLAYING;
                        if(nextpvrClient.background!=null) {
                            emulateView.setBackground(nextpvrClient.background);
                        }
                        GlideNextPvr(nextpvrClient.SetMediaCommand("stop"));
                        ProcessJsonActivity(nextpvrClient.GetActionActivity());
                    } else if(action.equals("pause")){
                        Log.d("dorvavel-format",jsonobject.toString());
                        // A pause the server sends in reply to a tap toggles local playback. For
                        // audio, PlayPause returns 0, which the key handler ignores.
                        if(mouseTap){
                            SendKey(PlayPause(0));
                        }
                    } else if(action.equals("subtitle")){
                            Log.d("dorvavel-format",jsonobject.toString());
                            // Subtitle and audio actions select a track through listFormats, using
                            // the id and type in the object.
                            listFormats(jsonobject);
                    } else if(action.equals("audio")){
                        Log.d("dorvavel-format",jsonobject.toString());
                        listFormats(jsonobject);
                    }
                } else {
                    if(jsonobject.has("playlistType")) {
                        Log.d("dorvavel",jsonobject.toString());
                        // A playlist is played only once a play key has set the "playbutton"
                        // preference, and any current audio is stopped first.
                        if (prefs.getBoolean("playbutton", false) == true) {
                            if (mediaMode == MEDIA_AUDIO) {
                                PlayerStop();
                            }
                            pattern = Pattern.compile("[?&]f=([^&]+)");
                            JSONObject entry;
                            JSONArray jsonArray = jsonobject.getJSONArray("playlist");
                            List<MediaItem> mediaItems = new ArrayList<MediaItem>();
                            final int[] currentItemId = new int[1];
                            currentItemId[0] = 0;
                            player = new ExoPlayer.Builder(context).setUseLazyPreparation(true).build();
                            // Servers older than 60106 get the whole list and a metadata listener
                            // that fills the title label. Newer servers get only the first item,
                            // and the listener loads the next item each time one ends.
                            // currentItemId is an array so that the inner listener can change it.
                            if (nextpvrClient.version < 60106) {
                                player.addListener(new Player.Listener() {
                                    @Override
                                    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                                        musicMetadata(mediaMetadata);
                                    }
                                });
                            } else {
                            player.addListener(new Player.Listener() {
                                @Override
                                public void onPlaybackStateChanged(int playbackState) {
                                    if (playbackState == Player.STATE_ENDED) {
                                        if (currentItemId[0] < mediaItems.size()-1) {
                                            currentItemId[0]++;
                                            player.setMediaItem(mediaItems.get(currentItemId[0]));
                                        }
                                    }
                                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                                }
                            });
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {
                                entry = jsonArray.getJSONObject(i);
                                // m.group(0) covers the whole f value, so the item uses the raw,
                                // still-encoded value. A value ending in a dot has no match and is
                                // left out.
                                matcher = pattern.matcher(entry.getString("url"));
                                if (matcher.find()) {
                                    Pattern p = Pattern.compile("(.*?)([^.]+$)");
                                    String martin = matcher.group(1);
                                    Matcher m = p.matcher(martin);
                                    if (m.find()) {
                                        item = MediaItem.fromUri(nextpvrClient.GetEncodedVideoUrl(m.group(0)));
                                        mediaItems.add(item);
                                    }
                                }
                                // setMediaItems runs on every pass once the list is not empty, so
                                // the last pass sets the full list or its first item.
                                if (!mediaItems.isEmpty()) {
                                    player.setMediaItems(nextpvrClient.version < 60106 ? mediaItems : mediaItems.subList(0, 1));
                                    mediaMode = MEDIA_AUDIO;
                                }
                            }

                            // mediaMode only becomes MEDIA_AUDIO inside the loop, once an entry
                            // gave an item. A playlist with none therefore leaves mediaMode
                            // unchanged, and the player is released here.
                            if (mediaMode == MEDIA_AUDIO) {
                                player.prepare();
                                player.play();
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                player.release();
                                player = null;
                            }
                        } else {
                            showToast("Music playlists need a Play button");
                        }
                    } else {
                        showToast(jsonobject.toString());
                    }
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows "artist - title", or the title alone, in the title label. Metadata without a title
     * hides the label.
     */
    private void musicMetadata(MediaMetadata mediaMetadata) {
        if(mediaMetadata.title!=null){
            StringBuilder message = new StringBuilder(60);
            if(mediaMetadata.artist!=null){
                message.append(mediaMetadata.artist);
                message.append(" - ");
            }
            message.append(mediaMetadata.title);
            title.setText(message.toString());
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.INVISIBLE);
        }
    }

    void playMusicItem(MediaItem item) {
        playMusicItem(item,false);
    }

    /**
     * Replaces any player with a plain player for one audio or live item and sets mediaMode to
     * MEDIA_AUDIO. Older servers and live TV get a metadata listener for the title, and the screen
     * is kept on during playback.
     */
    void playMusicItem(MediaItem item, boolean livetv) {

        if(player!=null) {
            player.stop();
            player.release();
            player=null;
        }
        player = new ExoPlayer.Builder(context).build();
        player.setMediaItem(item,false);
        mediaMode = MEDIA_AUDIO;

        if (nextpvrClient.version < 60106||livetv) {
            player.addListener(new Player.Listener() {
                @Override
                public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                    musicMetadata(mediaMetadata);
                }
            });
        }
        player.prepare();
        player.play();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



    /**
     * Headers for each HTTP open. A pending Range map is popped and used, and seek_to is cleared
     * because the range now does the seeking. With nothing pending, the map briefly holds "Range:
     * 0" but is cleared before return, so no header is added.
     */
    private Map<String, String> getCustomHeaders(Uri uri) {

        Log.d("dorvavel-skip",String.format("Custom Header %s %d %b",range,seek_to,stackSeek.empty()));
        if(!stackSeek.empty()){
            seek_to=0;
            Log.d("dorvavel-skip",stackSeek.peek().toString());
            return stackSeek.pop();
        } else {

            Map<String, String> customHeaders = new HashMap<>();
            customHeaders.put("Range", "0");
            // In timeshift, each open without a pending Range header is counted. The timer treats
            // more than 2 such opens before its next position report as a reason to send MEDIA_STOP
            // to the server.
            if (mediaMode == MEDIA_TIMESHIFT) {
                timeshiftState++;
            }
            customHeaders.clear();
            return customHeaders;
        }
    }


    /**
     * Replaces the player layout with settings from any thread. The timer stops because its views
     * are gone, and onFragmentResult restores the layout and restarts it.
     */
    public void OpenSettings() {
        runOnUiThread(() -> {
            timerHandler.removeCallbacks(timerRunnable);
            setContentView(R.layout.activity_settings);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.settings_container, new PreferencesFragment()).commit();
        });
    }

    public void showToast(String message) {
        // Can be called from any thread, because the toast is posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }


    private void OpenSettingsFragment() {
        // Posting to the main looper defers the layout swap until the current callback or dialog
        // click has finished.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                timerHandler.removeCallbacks(timerRunnable);
                setContentView(R.layout.activity_settings);
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.settings_container, new PreferencesFragment()).commit();
            }
        });
    }

    /**
     * Queues the key on timerHandler instead of sending it directly, so sends happen one at a time
     * on the main looper in the order received.
     */
    void SendKey(int keycode){
        Bundle b = new Bundle();
        b.putInt("key", keycode);
        Message m = new Message();
        m.setData(b);
        timerHandler.sendMessage(m);
        Log.d("dorvavel-handler","key sent to handler");
    }

    /**
     * Toggles mute. A volume of 0 restores the saved volume; otherwise the volume is saved and set
     * to 0. During video, muting turns subtitles on when they were off, and unmuting turns them
     * off again only if muting turned them on.
     */
    void PlayerMute(int keycode){
        if(player!=null) {
            if (player.getVolume() == 0) {
                player.setVolume(volume);
                if(isVideo()) {
                    if (muteSubtitle) {
                        muteSubtitle = false;
                        ToggleSubtitle();
                    }
                }

            } else {
                volume = player.getVolume();
                player.setVolume(0);
                if(isVideo()) {
                    if (!muteSubtitle) {
                        if (!enableSubtitle) {
                            muteSubtitle = true;
                            ToggleSubtitle();
                        }
                    }
                }
            }
            Log.d("dorvavel-mute", "Toggled mute");
        }
    }

    /**
     * Toggles local playback and returns the key to forward to the server. Audio returns 0,
     * because it is handled locally. Video returns MEDIA_PLAY_PAUSE after pausing and Space after
     * resuming. With no player it returns MEDIA_PLAY.
     */
    int PlayPause(int keyCode){
        int continueKey=MVP.MEDIA_PLAY;
        if(player!=null) {
            if (player.isPlaying()) {
                player.pause();
                if (mediaMode == MEDIA_AUDIO) {
                    // The paused label is shown only for audio, since for video the server draws
                    // the paused state.
                    paused.setVisibility(View.VISIBLE);
                    continueKey=0;
                } else {
                    continueKey=MVP.MEDIA_PLAY_PAUSE;
                }
            } else {
                player.setPlayWhenReady(true);
                if (mediaMode == MEDIA_AUDIO) {
                    paused.setVisibility(View.INVISIBLE);
                    continueKey=0;
                } else {
                    continueKey=MVP.Space;
                }
            }
        }
        return continueKey;
    }

    /**
     * Full stop: stops the player, ends a server timeshift session and clears the thumbnails flag,
     * then releases everything through PlayerStop(false).
     */
    int PlayerStop(){
        if(player!=null) {
            player.stop();
        }
        if (mediaMode == MEDIA_TIMESHIFT) {
            nextpvrClient.StopTimeshift();
        }
        hasThumbnails=false;
        return PlayerStop(false);
    }

    /**
     * With keyPressed true a video player is kept alive and MEDIA_STOP is returned for the caller
     * to send. Audio is always released and sends MEDIA_STOP itself. With keyPressed false a
     * video's surface is hidden and the resize mode goes back to FIT.
     */
    int PlayerStop(boolean keyPressed){
        int key=MVP.MEDIA_STOP;
        if(player!=null) {
            if(!keyPressed||mediaMode==MEDIA_AUDIO) {
                player.stop();
                player.release();
                player = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            enableSubtitle = false;
            muteSubtitle = false;
            volume = 0;
            if (mediaMode == MEDIA_AUDIO) {
                mediaMode = MEDIA_NOT_PLAYING;
                paused.setVisibility(View.INVISIBLE);
                title.setVisibility(View.INVISIBLE);
                GlideNextPvr(nextpvrClient.SendKey(key));
            } else {
                if(!keyPressed) {
                    surfaceView.setVisibility(View.INVISIBLE);
                    surfaceView.setKeepScreenOn(false);
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                    surfaceView.setResizeMode(resizeMode);
                }
            }
        }
        return key;
    }

    int StopPlay(int keyCode){
        // Returns its argument unchanged.
        return keyCode;
    }

    /**
     * Maps a touch to percent coordinates of a 1280x720 server screen scaled to fit the view. For
     * example, a 1920x1200 view gives ratio 1.5 and startY 60, so a tap at (960, 600) maps to 640
     * x 360 and then to 50 x 50. Taps in the bars give values outside 0 to 100.
     */
    private Point GetNextPVRCoordinates(MotionEvent event) {

        int nextPVRWidth=1280;
        int nextPVRHeight=720;

        int clientWidth=emulateView.getWidth();
        int clientHeight=emulateView.getHeight();

        float ratioX=(float)clientWidth/ (float)nextPVRWidth;
        float ratioY=(float)clientHeight/ (float)nextPVRHeight;
        float ratio=Math.min(ratioX,ratioY);

        int startX=0;
        int startY=0;
        if(ratioX>ratioY) {
            startX = (int) (clientWidth / 2 - (nextPVRWidth * ratio) / 2);
        } else {
            startY = (int) (clientHeight / 2 - (nextPVRHeight * ratio) / 2);
        }

        int finalX=(int)((event.getX()-startX)/ratio);
        int finalY=(int)((event.getY()-startY)/ratio);

        finalX=100*finalX/nextPVRWidth;
        finalY=100*finalY/nextPVRHeight;

        Point point=new Point(finalX,finalY);
        Log.d("dorvavel","Touch coordinates : " + String.valueOf(point.x) + " x " + String.valueOf(point.y));

        return point;
    }

    /**
     * Fetches an action URL on the calling thread. A 200 reply's image is drawn; a non-OK reply
     * during video clears the overlay so the video shows. For servers above 50205, a base64
     * X-Activity header is decoded and processed by recursion. It returns true only in that case,
     * so callers fetch the activity themselves otherwise; IO errors return false.
     */
    private boolean GlideNextPvr(String action) {
        boolean processed=false;
        try {
            Log.d("dorvavel-glide",action);
            Object lock=new Object();
            synchronized(lock) {
			    Bitmap bmp;
			    long startRender=System.currentTimeMillis();
                HttpURLConnection con = (HttpURLConnection) new URL(action).openConnection();
                // getResponseCode sends the request and waits for the reply.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    bmp = BitmapFactory.decodeStream(con.getInputStream());
                    if (bmp != null) {
                        emulateView.setImageBitmap(bmp);
                    } else {
                        Log.e("dorvavel-bmp", "bad image");
                    }
                    if (isVideo()) {
                        osdActive = true;
                    } else {
                        if(con.getHeaderField("X-PlaybackActive")!=null){
                            osdActive=true;
                        }
                    }
                    Log.d("dorvavel-glide",String.valueOf(System.currentTimeMillis()-startRender));
                } else {
                    if (isVideo()) {
                        if(osdActive) {
                            surfaceView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.empty, this.getTheme()));
                            emulateView.setImageResource(0);
                            osdActive = false;
                        }
                    }
                }

                if (nextpvrClient.version > 50205) {
                    String bjson = con.getHeaderField("X-Activity");
                    if (bjson != null) {
                        // Line separators are removed only for the log line; the decoded JSON is
                        // passed on unchanged.
                        String json = new String(Base64.decode(bjson.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                        Log.d("dorvavel-xactivity", json.replaceAll(System.getProperty("line.separator"), ""));
                        ProcessJsonActivity(nextpvrClient.createObject(json));
                        processed=true;
                    }
                }
                con.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return processed;
    }

    /**
     * Chooses a track from a server subtitle or audio request. For audio, the id is matched as a
     * substring of the format id. For subtitles, type "None" disables text, "ClosedCaptions" picks
     * the n-th track whose MIME type ends in "08" counting from 1 (id "2" takes the second), and
     * other types need a format id ending in "/" plus the id.
     */
    void listFormats(JSONObject jsonobject) {
        String action=null;
        try {
            int subtitle_cnt=1;
            action=jsonobject.getString("action");
            TrackGroupArray trackGroups = lastSeenTrackGroupArray;
            for (Tracks.Group trackGroup : lastSeenTracks.getGroups()) {
                @C.TrackType int trackType = trackGroup.getType();
                boolean trackInGroupIsSelected = trackGroup.isSelected();
                boolean trackInGroupIsSupported = trackGroup.isSupported();
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    boolean trackIsSupported = trackGroup.isTrackSupported(trackIndex);
                    boolean trackIsDecoded = trackGroup.isTrackSelected(trackIndex);
                    Format format = trackGroup.getTrackFormat(trackIndex);
                    if(format.sampleMimeType!=null) {
                        if (action.equals("audio") && format.sampleMimeType.contains("audio")) {
                            DefaultTrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());
                            String trackName = trackNameProvider.getTrackName(format);
                            Log.d("dorvavel-format",trackName);
                            Log.d("dorvavel-format",Format.toLogString(format));
                            if(format.id.contains(jsonobject.getString("id"))){
                                setAudioTrack(C.TRACK_TYPE_AUDIO,format.id);
                                return;
                            }
                        }
                        if (action.equals("subtitle") && format.sampleMimeType.contains("application")) {
                            DefaultTrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());
                            String trackName = trackNameProvider.getTrackName(format);
                            if (jsonobject.getString("type").equals("None")) {
                                setAudioTrack(C.TRACK_TYPE_TEXT,"Disable");
                                return;
                            }
                            if (jsonobject.getString("type").equals("ClosedCaptions") && format.sampleMimeType.endsWith("08")) {
                                Log.d("dorvavel-format", jsonobject.getString("id"));
                                if(subtitle_cnt==Integer.parseInt(jsonobject.getString("id"))){
                                    Log.d("dorvavel-format", format.id);
                                    setAudioTrack(C.TRACK_TYPE_TEXT,format.id);
                                    return;
                                }
                                subtitle_cnt++;
                            }
                            else {
                                if(format.id!=null && format.id.endsWith("/"+jsonobject.getString("id"))){
                                    setAudioTrack(C.TRACK_TYPE_TEXT,format.id);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // For a subtitle request, a JSON error is reported as "No matching subtitle found".
            if(action.equals("subtitle")){
                showToast("No matching subtitle found");
            }
        }
    }


    private boolean isVideo(){
        // True only when the 256 bit of mediaMode is set, so MEDIA_VIDEO (256), MEDIA_LIVETV (257)
        // and MEDIA_TIMESHIFT (258) all count as video, while MEDIA_NOT_PLAYING (0) and
        // MEDIA_AUDIO (1) do not. For example 258 & 256 = 256, and 256 << 1 = 512 matches 512. Any
        // new video mode must keep the 256 bit set.
        if((mediaMode&MEDIA_VIDEO)<<1== (MEDIA_VIDEO<<1)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives "[X]" when the selection covers this group and contains the track index, and "[ ]"
     * otherwise.
     */
    private String getTrackStatusString(@Nullable TrackSelection selection, TrackGroup group,
                                        int trackIndex) {
        return getTrackStatusString(
                selection != null
                        && selection.getTrackGroup() == group
                        && selection.indexOf(trackIndex) != C.INDEX_UNSET);
    }

    private static String getTrackStatusString(boolean enabled) {
        return enabled ? "[X]" : "[ ]";
    }

    /**
     * "Disable" and "Enable" switch text tracks off, or on with the device language preferred. Any
     * other id must exactly match a supported track of the given type that is not already
     * selected; that track becomes an override. A track that is already playing changes nothing.
     */
    public void setAudioTrack(int type,String id){
        Log.d("dorvavel-format",Integer.toString(type)+" "+id);
        player.getTrackSelector();
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
        if(id.equals("Disable")){
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true);
            trackSelector.setParameters(builder);
            enableSubtitle=false;
            return;
        }

        if(id.equals("Enable")){
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            builder.setPreferredTextLanguage(Locale.getDefault().getLanguage());
            builder.setSelectUndeterminedTextLanguage(true);
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false);
            trackSelector.setParameters(builder);
            enableSubtitle=true;
            return;
        }

        for (Tracks.Group trackGroup : lastSeenTracks.getGroups()) {
            @C.TrackType int trackType = trackGroup.getType();
            boolean trackInGroupIsSelected = trackGroup.isSelected();
            boolean trackInGroupIsSupported = trackGroup.isSupported();
            if(trackType==type && trackInGroupIsSupported) {
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    boolean trackIsSupported = trackGroup.isTrackSupported(trackIndex);
                    boolean trackIsDecoded = trackGroup.isTrackSelected(trackIndex);
                    Format format = trackGroup.getTrackFormat(trackIndex);
                    if(format.id.equals(id) && trackIsSupported && !trackIsDecoded ){
                        Log.d("dorvavel-format","found format for change");
                        Log.d("dorvavel-format",Format.toLogString(format));
                        player.setTrackSelectionParameters(
                                player
                                        .getTrackSelectionParameters()
                                        .buildUpon()
                                        .setTrackTypeDisabled(trackGroup.getType(), false)
                                        .setOverrideForType(
                                                new TrackSelectionOverride(
                                                        trackGroup.getMediaTrackGroup(), trackIndex))
                                        .build());
                                        if(type==C.TRACK_TYPE_TEXT){
                                            enableSubtitle=true;
                                        }
                        // The break leaves only the inner loop, so later groups are still scanned
                        // but nothing more matches the same id.
                        break;
                    }
                }
            }
        }
    }

    void ToggleSubtitle(){
        // Subtitles can be toggled only during video.
        if(isVideo()) {
            if (enableSubtitle) {
                setAudioTrack(C.TRACK_TYPE_TEXT,"Disable");
            } else {
                setAudioTrack(C.TRACK_TYPE_TEXT,"Enable");
            }
        }
    }

    int ToggleAspect(){
        if(isVideo()) {
            // Cycles through the five AspectRatioFrameLayout resize modes, 0 to 4, and wraps back
            // to FIT.
            resizeMode = (resizeMode + 1) % 5;
            surfaceView.setResizeMode(resizeMode);
        }
        return 0;
    }


    /**
     * Selects the audio track after the one playing; from the last track it wraps to the first
     * track that was not playing. For example, with A playing and B after it, B is chosen; with B
     * playing, A is chosen. Nothing changes when no audio track is playing.
     */
    void cycleAudio(){
        boolean selectat=false;
        boolean nextTrack=false;
        String nextGroup=null;
        for (Tracks.Group trackGroup : lastSeenTracks.getGroups()) {
            @C.TrackType int trackType = trackGroup.getType();
            boolean trackInGroupIsSelected = trackGroup.isSelected();
            boolean trackInGroupIsSupported = trackGroup.isSupported();
            if(trackType==C.TRACK_TYPE_AUDIO && trackInGroupIsSupported) {
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    boolean trackIsSupported = trackGroup.isTrackSupported(trackIndex);
                    boolean trackIsDecoded = trackGroup.isTrackSelected(trackIndex);
                    Format format = trackGroup.getTrackFormat(trackIndex);
                    if(trackIsDecoded){
                        selectat=true;
                    } else {
                        if(selectat){
                            nextTrack=true;
                            nextGroup=format.id;
                            break;
                        } else {
                            if (nextGroup == null) {
                                nextGroup = format.id;
                            }
                        }
                    }
                }
            }
            if(selectat && nextTrack){
                break;
            }
        }
        if(selectat && nextGroup!=null){
            setAudioTrack(C.TRACK_TYPE_AUDIO,nextGroup);
        }
        return;
    }

    /**
     * Steps through subtitles in the order off, default, each following track, then off again.
     * When they are off it enables them. From the last selected track it turns them off, and if no
     * text track is playing nothing changes.
     */
    void cycleSubtitles(){
        boolean selectat=false;
        boolean nextTrack=false;
        String nextGroup=null;
        if(!enableSubtitle) {
            ToggleSubtitle();
            return;
        }
        for (Tracks.Group trackGroup : lastSeenTracks.getGroups()) {
            @C.TrackType int trackType = trackGroup.getType();
            boolean trackInGroupIsSelected = trackGroup.isSelected();
            boolean trackInGroupIsSupported = trackGroup.isSupported();
            if(trackType==C.TRACK_TYPE_TEXT && trackInGroupIsSupported) {
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    boolean trackIsSupported = trackGroup.isTrackSupported(trackIndex);
                    boolean trackIsDecoded = trackGroup.isTrackSelected(trackIndex);
                    Format format = trackGroup.getTrackFormat(trackIndex);
                    if(trackIsDecoded){
                        selectat=true;
                    } else {
                        if(selectat){
                            nextTrack=true;
                            nextGroup=format.id;
                            break;
                        }
                    }
                }
            }
            if(selectat && nextTrack){
                break;
            }
        }
        if(selectat){
            if(nextGroup!=null) {
                setAudioTrack(C.TRACK_TYPE_TEXT, nextGroup);
            } else {
                ToggleSubtitle();
            }
        }
        return;
    }

    /**
     * Parses the built-in key mapping XML, walks the keys of the VideoPlayback subsystem and joins
     * each command and code into a string local to the loop. Any parse error is caught and
     * printed.
     */
    void loadClientStore(){
        try {
            String xml = "<Mapping>\n   <Subsystem name=\"General\">\n      <Key code=\"{CTRL}P\" command=\"Play\"/>\n      <Key code=\"Escape\" command=\"Escape\"/>\n      <Key code=\"PageUp\" command=\"PageUp\"/>\n      <Key code=\"PageDown\" command=\"PageDown\"/>\n      <Key code=\"Delete\" command=\"Delete\"/>\n\n      <Key code=\"{CTRL}S\" command=\"Stop\"/>\n      <Key code=\"{CTRL}Q\" command=\"Pause\"/>\n      <Key code=\"{CTRL}P\" command=\"Play\"/>\n      <Key code=\"{CTRL}K\" command=\"Record\"/>\n      <Key code=\"{CTRL}O\" command=\"PausePlay\"/>\n\n      <Key code=\"{CTRL}I\" command=\"Info\"/>\n      \n      <Key code=\"R\" command=\"PageUp\"/>\n      <Key code=\"F\" command=\"PageDown\"/>\n\n      <Key code=\"{CTRL}Right\" command=\"SkipForward\"/>\n      <Key code=\"{CTRL}Left\" command=\"SkipBack\"/>\n      <Key code=\"{CTRL}R\" command=\"Rewind\"/>\n      <Key code=\"{CTRL}F\" command=\"FastForward\"/>\n\n      <Key code=\"F7\" command=\"ToggleAspectRatio\"/>\n      <Key code=\"{CTRL}B\" command=\"ShowOSD\"/>\n\n      <Key code=\"{ALT}B\" command=\"Blue\"/>\n      <Key code=\"{ALT}G\" command=\"Green\"/>\n      <Key code=\"{ALT}Y\" command=\"Yellow\"/>\n      <Key code=\"{ALT}R\" command=\"Red\"/>     \n\n      <Key code=\"{CTRL}E\" command=\"SelectAudio\"/>  \n\n      <Key code=\"{CTRL}A\" command=\"FastPlayBackwards\"/>     \n      <Key code=\"{CTRL}Z\" command=\"FastPlayForward\"/>     \n\t\n      <Key code=\"{SHIFT}D8\" command=\"PIP\"/>  \n      <Key code=\"{SHIFT}D3\" command=\"SwapPIP\"/>  \n      <Key code=\"{SHIFT}D4\" command=\"MovePIP\"/> \n      <Key code=\"{SHIFT}D5\" command=\"SizePIP\"/> \n\n      <Key code=\"F9\" command=\"MainMenu\"/>       \n\n      <Key code=\"Home\" command=\"Home/Inset\"/>\n\n   </Subsystem>\n   <Subsystem name=\"MusicPlayback\">\n      <Key code=\"{CTRL}S\" command=\"Stop\"/>\n      <Key code=\"{CTRL}Q\" command=\"Pause\"/>\n      <Key code=\"{CTRL}P\" command=\"Play\"/>\n      <Key code=\"{CTRL}Right\" command=\"NextTrack\"/>\n      <Key code=\"{CTRL}Left\" command=\"PreviousTrack\"/>\n   </Subsystem>\n   <Subsystem name=\"LiveTV\">\n      <Key code=\"Add\" command=\"Channel+\"/>\n      <Key code=\"Subtract\" command=\"Channel-\"/>\n      <Key code=\"Next\" command=\"Channel-\"/>\n      <Key code=\"Prior\" command=\"Channel-\"/>\n      <Key code=\"PageUp\" command=\"Channel-\"/>\n      <Key code=\"PageDown\" command=\"Channel+\"/>\n      <Key code=\"Return\" command=\"ChangeChannel\"/>\t\n\n      <Key code=\"{CTRL}X\" command=\"SelectSubtitles\"/>\n      <Key code=\"{CTRL}W\" command=\"PreviousChannel\"/>\n      <Key code=\"{CTRL}T\" command=\"ToggleTeletext\"/>\n      <Key code=\"{CTRL}D\" command=\"SetSubtitleDelay\"/>          \n      \n      <Key code=\"Space\" command=\"PausePlay\"/>\n      <Key code=\"F\" command=\"FastForward\"/>\n      <Key code=\"R\" command=\"Rewind\"/>      \n      <Key code=\"S\" command=\"Stop\"/>\n      <Key code=\"Right\" command=\"Right\"/>\n      <Key code=\"Left\" command=\"Left\"/>      \n   </Subsystem>\n   <Subsystem name=\"VideoPlayback\">\n      <Key code=\"{CTRL}X\" command=\"SelectSubtitles\"/>\n      <Key code=\"{CTRL}T\" command=\"ToggleTeletext\"/>\n      <Key code=\"{CTRL}D\" command=\"SetSubtitleDelay\"/>  \n      \n      <Key code=\"Space\" command=\"PausePlay\"/>\n      <Key code=\"F\" command=\"FastForward\"/>\n      <Key code=\"R\" command=\"Rewind\"/>      \n      <Key code=\"S\" command=\"Stop\"/>\n      <Key code=\"Right\" command=\"Right\"/>\n      <Key code=\"Left\" command=\"Left\"/>\n              \n   </Subsystem>\n   <Subsystem name=\"Recordings\">\n      <Key code=\"{CTRL}S\" command=\"ToggleSortMode\"/>\n   </Subsystem>\n   <Subsystem name=\"TVGuide\">\n      <Key code=\"{CTRL}G\" command=\"SelectGroup\"/>\n   </Subsystem>\n</Mapping>";
            InputStream is = new ByteArrayInputStream(xml.getBytes());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            Element element = doc.getDocumentElement();
            element.normalize();
            NodeList subsystems = doc.getElementsByTagName("Subsystem");
            for (int i = 0; i < subsystems.getLength(); i++) {
                Node node = subsystems.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getAttribute("name").equals("VideoPlayback")) {
                    NodeList keys = ((Element) node).getElementsByTagName("Key");
                    for (int j = 0; j < keys.getLength(); j++) {
                        Node keyNode = keys.item(j);
                        Element keyElement = (Element) keyNode;
                        String command = keyElement.getAttribute("command");
                        String code = keyElement.getAttribute("code");
                        String mapping = command + code;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the built-in media info XML. It reads stream_duration and stream_length, and from
     * each "file" element its offset and start_ms, so the last element's values are logged. Any
     * parse or number error is caught and printed.
     */
    void loadMediaInfo(){
        String xml = "<map><stream_length>42704952</stream_length><stream_duration>106591</stream_duration><live>true</live><complete>false</complete><files>< file><filename>C:\\temp\\live-CBOT-DT-1.ts</filename><offset>100000</offset><start_ms>20000</start_ms><end_ms>0</end_ms>< /file>< file><filename>C:\\temp\\live-CBOT-DT-0.ts</filename><offset>10</offset><start_ms>20</start_ms><end_ms>0</end_ms>< /file></files></map>";
        try {
            InputStream is = new ByteArrayInputStream(xml.getBytes());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            int duration = Integer.parseInt(doc.getElementsByTagName("stream_duration").item(0).getTextContent());
            long length = Long.parseLong(doc.getElementsByTagName("stream_length").item(0).getTextContent());
            int start_ms = 0;
            long offset = 0;
            NodeList files = doc.getElementsByTagName("file");
            for (int i = 0; i < files.getLength(); i++) {
                Node node = files.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element fileElement = (Element) node;
                    offset = Long.parseLong(fileElement.getElementsByTagName("offset").item(0).getTextContent());
                    start_ms = Integer.parseInt(fileElement.getElementsByTagName("start_ms").item(0).getTextContent());
                }
            }
            Log.d("dorvavel-mediainfo", String.format("%d %d %d %d", length, duration, start_ms, offset));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
