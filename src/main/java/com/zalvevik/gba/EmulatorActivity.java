/*
 * Hosts the emulator on Android: a VIEW intent supplies a ROM path, a background LoadRomTask loads
 * it into a Console held by the shared Link, and an EmulatorThread draws frames onto a SurfaceView
 * through a Renderer and plays sound through an AudioTrack. Every input controller reports a key
 * bitmask; the masks are ORed, the low 16 bits go to the emulator, and changes in higher bits
 * trigger activity actions such as quick save or the menu. A choice menu and several dialog
 * fragments drive save states, cheats, settings, extra local consoles and a remote link, whose
 * events arrive through a Handler into handleLinkMessage. Most steps that touch console or
 * emulator state are bracketed by emulator.waitForPause and waitForResume. Preferences reach the
 * running emulator through onPreferenceChanged, both at startup and whenever a value changes.
 */
package com.zalvevik.gba;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevik.gba.gl.GlRenderer;
import com.zalvevik.gba.gl.ProgrammablePipeline;
import com.zalvevik.gba.gl.Renderer;
import com.zalvevik.gba.gl.SoftwareRenderer;
import com.zalvevik.gba.input.BaseInput;
import com.zalvevik.gba.input.GamepadInput;
import com.zalvevik.gba.input.KeyEventMapper;
import com.zalvevik.gba.input.KeyInput;
import com.zalvevik.gba.input.SensorInput;
import com.zalvevik.gba.input.touch.TouchOverlay;
import com.zalvevik.gba.controls.ConfiguredVideoLayout;
import com.zalvevik.gba.controls.ControlBitmaps;
import com.zalvevik.gba.controls.ControlScale;
import com.zalvevik.gba.peripheral.Effect;
import com.zalvevik.gba.peripheral.GyroController;
import com.zalvevik.gba.peripheral.RumbleController;
import com.zalvevik.gba.peripheral.SensitivityEffect;
import com.zalvevik.gba.peripheral.SolarLevelController;
import com.zalvevik.gba.peripheral.SolarSensor;
import com.zalvevik.gba.platform.NfcPushProvider;
import com.zalvevik.gba.platform.PlatformCompat;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.LayoutsActivity;
import com.zalvevik.gbafree.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ChoiceDialog calls back into onOpen to fill its entries and into onChoose when one is picked; a
 * parentId of R.id.menu_link_remote means the remote link submenu, any other value means the
 * top-level menu.
 */
public class EmulatorActivity extends FragmentActivity implements ChoiceDialog.ChoiceListener {

    /**
     * Null whenever the on-screen keypad is disabled, so every use (back key, layout, drawing,
     * release) checks for null first.
     */
    TouchOverlay virtualKeypad;
    /**
     * Passed to the control layout in updateLayout; onConfigurationChanged refreshes it and
     * relayouts only when it flips.
     */
    boolean keyboardHidden;

    /**
     * Makes completeSetup run its body once per activity, although startRomLoad and every
     * successful ROM load call it.
     */
    private boolean setupDone;
    /**
     * Set by onActivityResult when a located ROM was cancelled or did not match; onResume clears
     * it and shows LocateRomDialog again.
     */
    private boolean showLocateDialogOnResume;

    private SharedPreferences prefs;
    /**
     * Mirrors FLAG_FULLSCREEN on the window; it starts false, so the first applyPreferences with
     * the default value true sets the flag.
     */
    private boolean fullScreen;

    /**
     * Created once by createEmulator and set to null by releaseResources during onDestroy.
     */
    private EmulatorThread emulator;
    /**
     * Null while sound is off or when createAudioTrack could not initialise a track;
     * setActiveConsole and setAudioTrack turn console sound on only when it is non-null.
     */
    private AudioTrack audioTrack;

    /**
     * Static, so each of these three warnings is shown at most once per process, across all
     * instances of the activity.
     */
    private static boolean rendererWarningShown;
    private static boolean gyroWarningShown;
    private static boolean solarWarningShown;

    /**
     * True when the fast forward trigger preference is "hold"; handleButtonState then toggles on
     * both press and release of the button.
     */
    private boolean holdFastForward;
    /**
     * Whether fast forward is on; kept across recreation under the "inFastForward" key.
     */
    private boolean fastForward;

    /**
     * Non-null only while a connection attempt is pending; handleLinkMessage uses this to tell a
     * failed connect from a link that dropped later.
     */
    private ProgressDialog progressDialog;
    /**
     * Hash of the ROM the peer asked for, kept while the user is asked to locate it so the chosen
     * file can be checked against it.
     */
    private String pendingRomHash;

    /**
     * Non-null while a remote link exists; it hides fast forward, cheats and local linking in the
     * menu and keeps cheats detached.
     */
    private LinkConnection link;

    private NfcPushProvider nfcHelper;

    /**
     * Counts live instances of this activity across recreation; onCreate, onStop and onDestroy
     * read it to decide whether the shared consoles belong to this instance alone.
     */
    private static int activeInstances;
    /**
     * The consoles and currentConsole held here are shared with any other instance of this
     * activity, which is why onCreate and onDestroy check activeInstances before closing them.
     */
    final Link sharedLink = Link.getInstance();
    /**
     * Keyed by effect name; createEffect removes and detaches any previous effect of the same
     * name, so at most one effect per name is active.
     */
    private final HashMap<String, Effect> activeEffects = new HashMap<String, Effect>();
    /**
     * Controllers are polled in list order and their masks ORed, so the order does not change the
     * combined key state.
     */
    private ArrayList<BaseInput> inputControllers = new ArrayList<BaseInput>();
    private KeyInput keyController;
    private SensorInput sensorController;
    private final KeyEventMapper keyMapper = KeyEventMapper.create();
    /**
     * Delivers link events to handleLinkMessage on the thread that created the activity.
     */
    private final Handler handler = new MessageHandler(this);
    private SurfaceView surfaceView;
    /**
     * Every controller gets this listener through addInputController and calls onKeysChanged when
     * its keys change.
     */
    private final BaseInput.InputListener inputListener = new BaseInput.InputListener() {
        // Combined key state from the previous call. Only the bits that changed since that call
        // are passed on to handleButtonState.
        private int previousState;

        @Override
        public void onKeysChanged() {
            int state = 0;

            // Each controller reports its own bitmask; ORing them means a key held on any device
            // counts as held.
            for (BaseInput input : inputControllers) {
                state |= input.poll();
            }

            // the bits above the game keys are extra buttons handled by the activity
            int stateChange = previousState ^ state;
            previousState = state;
            // For example previousState 0x00001 and state 0x20001 give stateChange 0x20000, so
            // handleButtonState runs; a change only in bit 0 skips it.
            if ((stateChange & ~0xffff) != 0) {
                handleButtonState(state, stateChange);
            }

            // The emulator gets the low 16 bits on every call, even when only extra buttons
            // changed.
            emulator.setKeys(state & 0xffff);
        }
    };
    /**
     * One instance is registered with the surface holder in onCreate, removed in onDestroy and
     * also called directly by releaseResources.
     */
    private final SurfaceCallback surfaceCallback = new SurfaceCallback();

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The emulator thread is held paused while the change is applied, so it never runs
            // with a half-updated setting.
            emulator.waitForPause();
            onPreferenceChanged(prefs, key);
            emulator.waitForResume();
        }
    };

    // smallest audio buffer size in bytes
    private static final int MIN_AUDIO_BUFFER_SIZE = 8820;

    // time in ms of the grace period after viewing an interstitial ad
    private static long adGracePeriodMs = 20000;

    /**
     * Created in onCreate; loadSaveSlot shows it before a slot 0 load outside the grace period,
     * and closing it starts the grace period and loads slot 0.
     */
    private InterstitialAd interstitialAd;
    /**
     * Time the last ad was closed; 0 means no grace period, and saving slot 0 resets it to 0.
     */
    private long lastAdTime;
    /**
     * Non-null only while the ad wait dialog is open; its dismiss listener clears it, and
     * onAdLoaded shows the ad only in that case.
     */
    private AlertDialog adLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Incremented before any early return so it always matches the decrement in onDestroy.
        activeInstances += 1;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // start the emulator only when the user requests to open a rom
        String action = intent.getAction();
        // Any other action, or a VIEW intent without data, finishes at once, leaving prefs, the
        // emulator and the surface unset.
        if (!Intent.ACTION_VIEW.equals(action) || intent.getData() == null) {
            finish();
            return;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered in onDestroy, which checks prefs for null because the early finish above
        // never sets it.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // another instance still holds consoles: save and close them
        if (sharedLink.currentConsole != null && activeInstances > 1) {
            // Saving battery data before closeAll keeps in-game saves of the consoles owned by the
            // other instance; this instance then starts with no consoles and loads its own ROM.
            for (Console console : sharedLink.getConsoles()) {
                console.saveBattery();
            }
            sharedLink.currentConsole = null;
            sharedLink.closeAll();
        }

        // Must come before the saved-state restore below, because applyFastForwardSpeed calls
        // emulator.setSpeed.
        createEmulator();

        if (savedInstanceState != null) {
            fastForward = savedInstanceState.getBoolean("inFastForward", false);
            applyFastForwardSpeed();
        }

        android.content.res.Configuration config = getResources().getConfiguration();
        keyboardHidden = PlatformCompat.isHardKeyboardHidden(config);

        // The surface takes focus in touch mode so key events reach this activity while the game
        // is shown.
        SurfaceView view = new SurfaceView(this);
        surfaceView = view;
        view.getHolder().addCallback(surfaceCallback);
        view.setKeepScreenOn(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        setContentView(view);

        // Needs surfaceView, because the key controller and touch overlay attach to it.
        createInputs(prefs);
        // Applied here so the emulator runs with the right settings during loading; completeSetup
        // applies them again once a console exists.
        applyPreferences();
        // LoadRomTask runs asynchronously, so the ROM result arrives on the UI thread after
        // onCreate returns.
        startRomLoad();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_load_state));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing the ad starts the grace period first, so loadAutoSave runs with
                // lastAdTime already fresh.
                lastAdTime = System.currentTimeMillis();
                loadAutoSave();
            }

            @Override
            public void onAdLoaded() {
                // if the loading dialog is still open, show the ad
                if (adLoadingDialog != null) {
                    adLoadingDialog.dismiss();
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The wait dialog stays open with a failure message; no ad is shown and no state
                // is loaded.
                if (adLoadingDialog != null) {
                    adLoadingDialog.setMessage(getString(R.string.buy_full_ads_failed));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The count drops before the check below, so the last instance sees 0.
        activeInstances -= 1;
        super.onDestroy();

        for (BaseInput input : inputControllers) {
            input.detach();
        }

        // Disconnecting uses the emulator, so it has to happen before releaseResources stops the
        // thread.
        disconnectLink();
        releaseResources();

        detachNfcHelper();

        // Consoles are closed only when the activity is really finishing and no other instance
        // remains; a recreated instance keeps them through sharedLink.
        if (isFinishing() && activeInstances == 0) {
            setActiveConsole(null);
            sharedLink.closeAll();
        }
        Console.setGameSaveListener(null);

        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading each controller's settings here lets changes made in other screens, such as
        // the settings activity, take effect on return.
        for (BaseInput input : inputControllers) {
            input.loadPreferences(prefs);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save battery when switching to another activity
        if (activeInstances == 1) {
            for (Console console : sharedLink.getConsoles()) {
                console.saveBattery();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the emulator and every controller stops input and emulation while the activity
        // is hidden.
        emulator.pause();
        for (BaseInput input : inputControllers) {
            input.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (BaseInput input : inputControllers) {
            input.resume();
        }

        if (showLocateDialogOnResume) {
            showLocateDialogOnResume = false;
            // Shown here instead of from onActivityResult; see showLocateDialogOnResume.
            showFragment(new LocateRomDialog());
        }

        // Without window focus emulation stays paused; onWindowFocusChanged resumes it once focus
        // returns.
        if (hasWindowFocus()) {
            emulator.resume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        boolean keyboardHidden = PlatformCompat.isHardKeyboardHidden(config);
        // The layout is recomputed only when the keyboard state actually flips.
        if (this.keyboardHidden != keyboardHidden) {
            this.keyboardHidden = keyboardHidden;
            surfaceCallback.updateLayout();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate and applied through applyFastForwardSpeed.
        outState.putBoolean("inFastForward", fastForward);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyMapper != null) {
            // The mapper may rewrite the event or return null; a null result consumes the event so
            // it reaches no other handler.
            event = keyMapper.translate(event);
            if (event == null) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
                // consume these keys
                return true;

            // Back never finishes the activity; it always returns true and opens the menu only
            // when neither the touch overlay nor the key controller shows a menu of its own.
            case KeyEvent.KEYCODE_BACK:
                // only open the options menu when no ui controls are visible
                if ((virtualKeypad == null || !virtualKeypad.hasMenu()) && !keyController.isMenuActive()) {
                    openOptionsMenu();
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball motion feeds the emulator's move rate instead of key bits.
        emulator.setMoveRate(event.getX(), event.getY());
        return true;
    }

    @Override
    public void openOptionsMenu() {
        // Nothing opens while no console is active, for example while LoadRomTask has detached it
        // during a load.
        if (sharedLink.currentConsole != null) {
            // because the user is interacting, wait for the emulator to stop
            emulator.waitForPause();
            showFragment(ChoiceDialog.newInstance());
        }
    }

    @Override
    public void onOpen(ChoiceDialog dialog, int parentId) {
        // Bluetooth entries are added only when the platform reports Bluetooth as available.
        if (parentId == R.id.menu_link_remote) {
            dialog.addChoice(R.id.menu_wifi_server, R.string.wifi_server);
            dialog.addChoice(R.id.menu_wifi_client, R.string.wifi_client);
            if (PlatformCompat.isBluetoothAvailable()) {
                dialog.addChoice(R.id.menu_bluetooth_server, R.string.bluetooth_server);
                dialog.addChoice(R.id.menu_bluetooth_client, R.string.bluetooth_client);
            }
        } else {
            // For example, one console with no link yields switch absent, load, save, fast
            // forward, cheats, settings, remote link, local link, screenshot, reset and close,
            // with no disconnect or close-all entry.
            int consoleCount = sharedLink.getConsoles().size();
            boolean linked = link != null;

            if (consoleCount > 1) {
                dialog.addChoice(R.id.menu_switch_console, R.string.switch_console);
            }

            dialog.addChoice(R.id.menu_load_state, R.string.load_state);
            dialog.addChoice(R.id.menu_save_state, R.string.save_state);

            if (!linked) {
                dialog.addChoice(R.id.menu_fast_forward,
                        fastForward ? R.string.no_fast_forward : R.string.fast_forward);
                dialog.addChoice(R.id.menu_cheats, R.string.cheats);
            }

            dialog.addChoice(R.id.menu_settings, R.string.settings);

            if (canStartLink()) {
                dialog.addChoice(R.id.menu_link_remote, R.string.link_remote);
            }

            // Local linking stops at four consoles and is not offered while a remote link exists.
            if (consoleCount < 4 && !linked) {
                dialog.addChoice(R.id.menu_link_local, R.string.link_local);
            }
            dialog.addChoice(R.id.menu_screenshot, R.string.screenshot);
            dialog.addChoice(R.id.menu_reset, R.string.reset_game);

            if (linked) {
                dialog.addChoice(R.id.menu_link_disconnect, R.string.link_disconnect);
            }

            dialog.addChoice(R.id.menu_close, R.string.close);

            if (consoleCount > 1) {
                dialog.addChoice(R.id.menu_close_all, R.string.close_all);
            }
        }
    }

    @Override
    public void onChoose(int id) {
        switch (id) {
            case R.id.menu_reset:
                // The same confirmOnClose preference governs both reset and close;
                // CloseConfirmDialog can turn it off.
                if (prefs.getBoolean("confirmOnClose", true)) {
                    showFragment(new ResetDialog());
                } else {
                    resetConsole();
                }
                break;

            case R.id.menu_cheats:
                startActivity(new Intent(this, CheatsActivity.class));
                break;

            case R.id.menu_settings:
                startActivity(new Intent(this, EmulatorSettings.class));
                break;

            case R.id.menu_screenshot:
                takeScreenshot();
                break;

            case R.id.menu_wifi_server:
                startWifiServer();
                break;

            case R.id.menu_wifi_client:
                showFragment(new WifiClientDialog());
                break;

            case R.id.menu_bluetooth_server:
                startBluetoothServer();
                break;

            case R.id.menu_bluetooth_client:
                // If Bluetooth is already on the picker opens now; otherwise the picker opens
                // after the REQUEST_BLUETOOTH_FOR_PICKER result comes back OK.
                if (requestBluetoothEnable(REQUEST_BLUETOOTH_FOR_PICKER)) {
                    startBluetoothPicker();
                }
                break;

            case R.id.menu_link_disconnect:
                disconnectLink();
                break;

            case R.id.menu_link_remote:
                showFragment(ChoiceDialog.newInstanceForParent(R.id.menu_link_remote));
                break;

            case R.id.menu_link_local:
                // Offers a copy of an open console or another ROM from the file browser.
                createLoadRomDialog().show();
                break;

            case R.id.menu_load_state:
                openLoadStateSlots();
                break;

            case R.id.menu_save_state:
                openSaveStateSlots();
                break;

            case R.id.menu_switch_console:
                createSwitchConsoleDialog().show();
                break;

            case R.id.menu_fast_forward:
                setFastForward(!fastForward);
                break;

            case R.id.menu_close:
                if (prefs.getBoolean("confirmOnClose", true)) {
                    showFragment(new CloseConfirmDialog());
                } else {
                    closeActiveConsole();
                }
                break;

            case R.id.menu_close_all:
                showFragment(new CloseAllDialog());
                break;
        }
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must be
     * distinct.
     */
    private static final int REQUEST_LOAD_STATE = 1;
    private static final int REQUEST_SAVE_STATE = 2;
    private static final int REQUEST_LOAD_ROM = 3;
    private static final int REQUEST_BLUETOOTH_FOR_PICKER = 5;
    private static final int REQUEST_PICK_BLUETOOTH_DEVICE = 6;
    private static final int REQUEST_LOCATE_ROM = 7;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_LOAD_STATE:
                if (resultCode == RESULT_OK) {
                    // A result without a saveSlot extra falls back to slot 0.
                    int pos = intent.getIntExtra("saveSlot", 0);
                    loadSaveSlot(sharedLink.currentConsole, pos);
                }
                break;

            case REQUEST_SAVE_STATE:
                if (resultCode == RESULT_OK) {
                    int pos = intent.getIntExtra("saveSlot", 0);
                    saveToSlot(sharedLink.currentConsole, pos);
                }
                break;

            case REQUEST_LOAD_ROM:
                if (resultCode == RESULT_OK) {
                    // The chosen file is loaded as an extra console alongside those already open.
                    new LoadRomTask().execute(new String[]{intent.getData().getPath()});
                }
                break;

            case REQUEST_BLUETOOTH_FOR_PICKER:
                if (resultCode == RESULT_OK) {
                    startBluetoothPicker();
                }
                break;

            case REQUEST_PICK_BLUETOOTH_DEVICE:
                if (resultCode == RESULT_OK) {
                    String address = intent.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    connectBluetoothClient(address);
                }
                break;

            case REQUEST_LOCATE_ROM:
                // The result is ignored when the link has gone in the meantime.
                if (link != null) {
                    // if user canceled or if the file does not match, show the dialog again
                    if (resultCode != RESULT_OK
                            || loadRomIfMatches(pendingRomHash, intent.getData().getPath()) == null) {
                        showLocateDialogOnResume = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // enable/disable fullscreen immersive mode
        if (hasFocus) {
            // Immersive mode is reapplied each time focus returns, and only when both full screen
            // and the immersive preference are on.
            PlatformCompat.setHardwareLayer(surfaceView,
                    fullScreen && prefs.getBoolean("fullScreenImmersive", false));
        }
        // The emulator can be null here after releaseResources in onDestroy.
        if (emulator != null) {
            if (hasFocus) {
                emulator.resume();
            } else {
                emulator.pause();
            }
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // An NFC message carries a URI whose host and port start a Wi-Fi client connection; only
        // the first record of the first message is read.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] messages = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            Uri uri = nfcHelper.fromParcelable(messages[0]).getUri(0);
            if (uri != null) {
                connectWifiClient(uri.getHost(), uri.getPort());
            }
        } else if (intent.getData() != null && sharedLink.currentConsole != null) {
            // The current intent's path is compared with the new one; an equal file is ignored, so
            // the running game keeps its state.
            File curFile = new File(getIntent().getData().getPath());
            File newFile = new File(intent.getData().getPath());
            // prevent reloading the same file
            if (newFile.compareTo(curFile) != 0) {
                setActiveConsole(null);
                sharedLink.closeAll();
                // Replacing the intent makes later comparisons and startRomLoad use the new path.
                setIntent(intent);
                new LoadRomTask().execute(new String[]{newFile.getAbsolutePath()});
            }
        }
    }

    /**
     * Requests a new interstitial; onAdLoaded shows it only if the wait dialog is still open.
     */
    private void buildAdRequest() {
        AdRequest ar = new AdRequest.Builder().build();
        interstitialAd.loadAd(ar);
    }

    public void startRomLoad() {
        // A console already exists, for example after recreation, so only the setup is needed.
        if (sharedLink.currentConsole != null) {
            // completeSetup returns early if setup was already done.
            completeSetup();
        } else {
            // A BIOS path is passed only when useBios is on; otherwise loadBios gets null.
            String biosFile = prefs.getBoolean("useBios", false) ? prefs.getString("biosFile", null) : null;
            if (!sharedLink.loadBios(biosFile)) {
                // A failed BIOS load only shows a toast; the ROM load below still runs.
                Toast.makeText(this, R.string.load_bios_failed, Toast.LENGTH_LONG).show();
            }

            new LoadRomTask().execute(new String[]{getIntent().getData().getPath()});
        }
    }

    private void createInputs(SharedPreferences prefs) {
        // The key controller is always present; onKeyDown relies on it not being null.
        keyController = new KeyInput(surfaceView);
        addInputController(keyController);

        // next is the virtual keypad
        if (prefs.getBoolean("enableVKeypad", true)) {
            virtualKeypad = new TouchOverlay(surfaceView);
            addInputController(virtualKeypad);
        }

        // A sensor controller is created for any sensor setting other than "none".
        if (!"none".equals(prefs.getString("useSensor", "none"))) {
            sensorController = new SensorInput(this);
            addInputController(sensorController);
        }

        try {
            // Creating the gamepad input may throw; any Throwable is logged and the activity
            // carries on without it.
            addInputController(new GamepadInput(this));
        } catch (Throwable error) {
            Log.d("myboy", "Cannot create MOGA controller: " + error.getMessage());
        }
    }

    private void completeSetup() {
        if (setupDone) {
            return;
        }

        // Posting through the view runs the toast on the UI thread whichever thread reports the
        // failed save.
        Console.setGameSaveListener(new Console.GameSaveListener() {
            @Override
            public void onGameSaved(boolean success) {
                if (!success) {
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EmulatorActivity.this, R.string.game_save_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        applyPreferences();
        attachNfcHelper();
        setupDone = true;
    }

    private void attachNfcHelper() {
        // A null provider leaves NFC unused; detachNfcHelper only clears the field.
        nfcHelper = PlatformCompat.createNfcProvider(this);
        if (nfcHelper != null) {
            nfcHelper.pushMessage(null, this);
        }
    }

    private void detachNfcHelper() {
        nfcHelper = null;
    }

    private void addInputController(BaseInput controller) {
        // Every controller shares the one listener, which polls all of them each time any reports
        // a change.
        controller.setListener(inputListener);
        inputControllers.add(controller);
    }

    private void removeInputController(BaseInput controller) {
        // Detached before removal so the controller stops reporting to the listener.
        controller.detach();
        inputControllers.remove(controller);
    }

    private void handleButtonState(int state, int stateChange) {
        // Keeping only bits that changed and are now set reacts to presses, not releases; for
        // example state 0x30000 with change 0x20000 gives 0x20000, a quick save without a quick
        // load.
        state &= stateChange;

        // Save, load, screenshot and menu buttons need an active console and are ignored without
        // one.
        if (sharedLink.currentConsole != null) {
            // quick save
            if ((state & 0x20000) != 0) {
                quickSave(sharedLink.currentConsole);
            }

            // quick load
            if ((state & 0x10000) != 0) {
                quickLoad(sharedLink.currentConsole);
            }

            // screenshot
            if ((state & 0x80000) != 0) {
                takeScreenshot();
            }

            // main menu
            if ((state & 0x100000) != 0) {
                openOptionsMenu();
            }
        }

        // fast forward is not available while connected to a link
        if (((holdFastForward ? stateChange : state) & 0x40000) != 0 && link == null) {
            // In hold mode the raw change is tested, so pressing 0x40000 turns fast forward on and
            // releasing it turns it off; in toggle mode only a press flips it.
            setFastForward(!fastForward);
        }
    }

    private void syncCheats() {
        CheatManager cheats = sharedLink.currentConsole.getCheats();

        // first, check if cheats was enabled/disabled
        boolean enable = prefs.getBoolean("enableCheats", true);
        // When the preference already matches whether cheats have consoles nothing changes;
        // otherwise all are detached and, if enabled, every open console is attached again.
        if (enable != cheats.hasConsoles()) {
            cheats.detachAllConsoles();

            // when cheats are re-enabled, add the active roms back
            if (enable) {
                for (Console console : sharedLink.getConsoles()) {
                    cheats.attachConsole(console);
                }
            }
        }
    }

    private void configureConsole(Console console) {
        // Config from the app's assets is loaded before the options below so those options are
        // applied on top of it.
        console.loadConfig(getAssets());

        if (prefs.getBoolean("enableCheats", true)) {
            console.getCheats().attachConsole(console);
        }

        console.setOption("cpuCore", prefs.getString("cpuCore", "auto"));
        console.setOption("forceSaveType", prefs.getString("saveType", "auto"));
        // The stored value is offset by 8, so the default 2 gives smcCheck 10.
        console.setIntOption("smcCheck", 8 + prefs.getInt("smcCheck", 2));
        console.setBoolOption("speedHack", prefs.getBoolean("speedHack", true));
        console.setBoolOption("enableMosaic", prefs.getBoolean("enableMosaic", true));
    }

    private void applyPreferences() {
        // Only these keys are replayed at startup; others, such as soundVolume, are read where
        // they are used, for example in createAudioTrack.
        String[] keys = {
                "maxFrameSkips",
                "fullScreenMode",
                "screenOrientation",
                "enableSound",
                "fastForwardTrigger"};

        for (String key : keys) {
            onPreferenceChanged(prefs, key);
        }

        // enable/disable fullscreen immersive mode
        PlatformCompat.setHardwareLayer(surfaceView,
                fullScreen && prefs.getBoolean("fullScreenImmersive", false));
    }

    private void closeActiveConsole() {
        // Closing the last console finishes the activity; onDestroy then closes the link if no
        // other instance remains.
        if (sharedLink.getConsoles().size() <= 1) {
            finish();
        } else {
            Console activeConsole = sharedLink.currentConsole;
            // The console is detached from input, screen, sound and effects before it is removed
            // from the Link.
            setActiveConsole(null);
            sharedLink.removeConsole(activeConsole);

            // switch to the next instance
            setActiveConsole(sharedLink.getConsoles().get(0));
        }
    }

    /**
     * Applies preferences before the reset so the first frame runs with them; bootBios decides
     * whether the reset boots through the BIOS.
     */
    void startConsole(Console console) {
        configureConsole(console);
        console.reset(prefs.getBoolean("bootBios", false));
    }

    void setActiveConsole(Console console) {
        // Setting the console that is already active does nothing, so effects are not rebuilt.
        if (sharedLink.currentConsole == console) {
            return;
        }

        if (sharedLink.currentConsole != null) {
            // detach the previous console from input, screen and sound
            sharedLink.currentConsole.setKeys(0);
            sharedLink.currentConsole.setScreenBuffer(null);
            sharedLink.currentConsole.enableSound(false);

            // stop any effects of the previous console
            for (Effect effect : activeEffects.values()) {
                effect.detach();
            }
            activeEffects.clear();
        }

        // Set before the effects below are built, because createEffect runs with the new console
        // active.
        sharedLink.currentConsole = console;

        if (console != null) {
            // Sound follows whether a track exists; any audio still buffered from the previous
            // console is flushed.
            console.enableSound(audioTrack != null);
            AudioTrack at = this.audioTrack;
            if (at != null) {
                at.flush();
            }
            // Each add-on named by the console gets its effect, built with the current
            // preferences.
            for (String effectName : console.addons) {
                createEffect(effectName, prefs);
            }
        }
    }

    @SuppressLint("InlinedApi")
    boolean requestBluetoothEnable(int requestCode) {
        // Returns true when Bluetooth is already on; otherwise asks the system to enable it and
        // returns false, with the outcome arriving in onActivityResult under requestCode.
        if (PlatformCompat.isBluetoothEnabled()) {
            return true;
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, requestCode);
            return false;
        }
    }

    private void createEmulator() {
        // Runs at most once per activity, starting the emulator thread and the foreground service
        // together.
        if (emulator == null) {
            emulator = new EmulatorThread(sharedLink);
            startService(new Intent(this, EmulatorService.class));
        }
    }

    private void releaseResources() {
        // release the renderer before the emulator thread is stopped
        if (surfaceView != null) {
            // Calling the callback directly releases the renderer even if the surface has not been
            // destroyed yet.
            surfaceCallback.surfaceDestroyed(surfaceView.getHolder());
        }
        if (emulator != null) {
            // The thread is stopped and the service stopped with it; the field is cleared so later
            // calls skip this block.
            emulator.stop();
            emulator = null;
            stopService(new Intent(this, EmulatorService.class));
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private static File screenshotFile(String romName) {
        // For a ROM named "game" this gives game_<current millis>.png in the screenshot folder, so
        // repeated shots do not overwrite each other.
        return new File(AppDirs.getScreenshotDir(),
                romName + "_" + System.currentTimeMillis() + ".png");
    }

    private void takeScreenshot() {
        File screenshotFile = screenshotFile(sharedLink.currentConsole.getRomName());
        if (savePng(screenshotFile.getAbsolutePath())) {
            // The scan broadcast is sent only when the PNG was written, so the media store indexes
            // just complete files.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(screenshotFile));
            sendBroadcast(intent);
        }
    }

    void onCloseDialogResult(boolean confirm) {
        // The checkbox arrives unchecked when the user opts out of confirmation; the preference is
        // then switched off for later closes and resets.
        if (!confirm) {
            prefs.edit().putBoolean("confirmOnClose", false).commit();
        }
        closeActiveConsole();
    }

    private void openLoadStateSlots() {
        String romName = sharedLink.currentConsole.getRomName();
        // The slot list opens only when the ROM has saves; otherwise a toast explains that none
        // exist.
        if (SaveSlotsActivity.hasSaves(romName)) {
            startActivityForResult(new Intent(this, SaveSlotsActivity.class).putExtra(
                    "romName", romName), REQUEST_LOAD_STATE);
        } else {
            Toast.makeText(this, R.string.savestate_not_avail, Toast.LENGTH_SHORT).show();
        }
    }

    private void openSaveStateSlots() {
        String romName = sharedLink.currentConsole.getRomName();
        // saveMode tells the slot screen to pick a slot to write instead of one to read.
        startActivityForResult(new Intent(this, SaveSlotsActivity.class).putExtra(
                "romName", romName).putExtra("saveMode", true), REQUEST_SAVE_STATE);
    }

    void resetConsole() {
        // Without a link the bootBios preference applies; with a link the reset skips the BIOS and
        // the peer is told to reset as well.
        if (link == null) {
            boolean bios = prefs.getBoolean("bootBios", false);
            sharedLink.currentConsole.reset(bios);
        } else {
            // never use bios when connected to a link session
            sharedLink.currentConsole.reset(false);
            try {
                link.sendReset();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The flag is set first so applyFastForwardSpeed reads the new value while the emulator is
     * paused.
     */
    private void setFastForward(boolean enabled) {
        fastForward = enabled;

        emulator.waitForPause();
        applyFastForwardSpeed();
        emulator.waitForResume();
    }

    void handleLinkMessage(Message msg) {
        // Messages that arrive after disconnectLink cleared the link are dropped.
        if (link == null) {
            return;
        }

        // because the user is interacting, wait for the emulator to stop
        emulator.waitForPause();

        try {
            switch (msg.what) {
                // Case 1 means the connection is up: the connecting dialog closes and the link
                // becomes the emulator's input source.
                case 1:
                    // connection established
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    onLinkConnected();
                    break;

                // A failure while connecting shows a dialog chosen by msg.arg1; a failure
                // afterwards shows a toast; both end in disconnectLink.
                case 2:
                    if (progressDialog != null) {
                        createConnectFailedDialog(msg.arg1).show();
                    } else {
                        // error occurred after connect
                        Toast.makeText(this, R.string.link_disconnected, Toast.LENGTH_SHORT).show();
                    }
                    disconnectLink();
                    break;

                // Cheats are detached from every console for the link session, and the peer gets
                // this ROM's hash and file name.
                case 3:
                    // notify the other side about the exact rom we are trying to load
                    Console currentConsole = sharedLink.currentConsole;
                    currentConsole.getCheats().detachAllConsoles();
                    link.sendStringPair(currentConsole.getRomHash(), currentConsole.getRomFile().getName());
                    break;

                case 4:
                    // romInfo holds the requested hash first and the file name second.
                    String[] romInfo = (String[]) msg.obj;
                    Console console = loadLinkRom(romInfo[0]);
                    if (console == null) {
                        // otherwise try the file with the same name in the current rom's folder
                        if (isPlainFileName(romInfo[1])) {
                            File path = new File(sharedLink.currentConsole.getRomFile().getParentFile(), romInfo[1]);
                            console = loadRomIfMatches(romInfo[0], path.getAbsolutePath());
                        }
                        if (console == null) {
                            // allow the user to locate the rom
                            pendingRomHash = romInfo[0];
                            showFragment(new LocateRomDialog());
                        }
                    }
                    break;

                // Case 5 sends the current console state to the peer from memory.
                case 5:
                    link.sendState(sharedLink.currentConsole.saveStateToMemory());
                    break;
            }
        } catch (IOException e) {
            // send errors are ignored here
        }

        // the user has finished interaction
        emulator.waitForResume();
    }

    boolean canStartLink() {
        // A remote link needs exactly one open console and no existing link.
        return sharedLink.getConsoles().size() == 1 && link == null;
    }

    private static boolean isPlainFileName(String name) {
        // For example "game.gba" passes, while "", ".", "..", "dir/game.gba" and "dir\game.gba"
        // all fail.
        return name != null && name.length() > 0
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0;
    }

    private void onLinkConnected() {
        // Link data becomes the emulator's input source for as long as the link exists.
        emulator.setInputSource(link);

        // fast forward is not available while linked
        if (fastForward) {
            setFastForward(false);
        }
    }

    void disconnectLink() {
        if (link == null) {
            return;
        }

        // A pending connect dialog is closed first so it cannot stay on screen after the link is
        // gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        link.disconnect(sharedLink);
        link = null;

        // The emulator goes back to local input, and the pending hash is dropped so a late locate
        // result is not matched.
        emulator.setInputSource(null);
        pendingRomHash = null;
        // Cheats detached for the session are reattached if the preference allows.
        syncCheats();
    }

    private Console loadLinkRom(String romHash) {
        // Opens the console with 1 in server mode and 0 otherwise, where a normal ROM load passes
        // -1.
        Console console = sharedLink.openConsole(romHash, link.isServerMode() ? 1 : 0);
        if (console != null) {
            console.loadConfig(getAssets());
            // Link consoles use the asset config with speedHack forced on and always reset without
            // the BIOS, whatever the preferences say.
            console.setBoolOption("speedHack", true);
            console.reset(false);

            try {
                // A failed attach leaves the console open but unlinked; the returned console is
                // still non-null.
                link.attachConsole(console);
            } catch (IOException e) {
                // lost link
            }
        }
        return console;
    }

    /**
     * Returns null when the file fails to load or its hash differs from romHash. A ROM that does
     * not match is unloaded again.
     */
    private Console loadRomIfMatches(String romHash, String path) {
        // attempt to load the game
        String loadedHash = sharedLink.loadRom(path, prefs.getBoolean("autoIPS", true));
        if (loadedHash == null) {
            return null;
        }

        // check the rom hash
        if (!loadedHash.equals(romHash)) {
            sharedLink.unloadRom(loadedHash);
            return null;
        }

        // rom information matches, start the console
        return loadLinkRom(loadedHash);
    }

    @SuppressLint("InlinedApi")
    void startBluetoothServer() {
        // No server is started; only the paid-feature dialog is shown.
        showPaidFeatureDialog(R.string.buy_full_link_remote);
    }

    void startBluetoothPicker() {
        startActivityForResult(new Intent(this, BluetoothDeviceListActivity.class),
                REQUEST_PICK_BLUETOOTH_DEVICE);
    }

    private void connectBluetoothClient(String address) {
        if (!canStartLink()) {
            return;
        }

        // Assigned before connecting so canStartLink reports false meanwhile; on an IOException it
        // is reset to null, so a new attempt is allowed.
        link = new LinkConnection(handler);

        try {
            link.connectBluetooth(address);
        } catch (IOException error) {
            link = null;
            return;
        }

        createConnectingDialog(getText(R.string.bluetooth_client),
                getText(R.string.client_connecting)).show();
    }

    void startWifiServer() {
        // No server is started; only the paid-feature dialog is shown.
        showPaidFeatureDialog(R.string.buy_full_link_remote);
    }

    void connectWifiClient(String host, int port) {
        if (!canStartLink()) {
            return;
        }

        InetAddress address = null;

        // only attempt to resolve the host when the string is a valid address
        if (AddressUtils.isValidAddress(host)) {
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
            }
        }

        if (address == null) {
            Toast.makeText(this, R.string.invalid_ip_address, Toast.LENGTH_SHORT).show();
            return;
        }

        // Any port outside 1 to 65535 falls back to 6374; for example 0 from an empty field or
        // 70000 both become 6374.
        if (port <= 0 || port > 65535) {
            port = 6374;
        }

        link = new LinkConnection(handler);
        // The connect result arrives later as a handler message, so the connecting dialog is shown
        // right after starting.
        link.connectSocket(address, port);
        createConnectingDialog(getText(R.string.wifi_client), getText(R.string.client_connecting)).show();
    }

    private void applyFastForwardSpeed() {
        float speed;
        String speedValue = prefs.getString("fastForwardSpeed", null);
        speed = EmulatorSettings.parseFastForwardSpeed(speedValue);

        // A parsed speed above 2, for example 4, is stored back as "2x", the paid-feature dialog
        // is shown and 2 is used.
        if (speed > 2) {
            prefs.edit().putString("fastForwardSpeed", "2x").commit();
            showPaidFeatureDialog(R.string.buy_full_fast_forward);
            speed = 2;
        }

        // With fast forward off the emulator always runs at speed 1, whatever the stored speed is.
        emulator.setSpeed(fastForward ? speed : 1);
    }

    private void loadStateFromFile(Console console, File path) {
        emulator.waitForPause();
        int error = console.loadState(path.getAbsolutePath());
        // Error 0 means the state loaded; with a link the peer gets the same state so both sides
        // stay in step.
        if (error == 0) {
            if (link != null) {
                try {
                    link.sendState(console.saveStateToMemory());
                } catch (IOException e) {
                }
            }

            if (audioTrack != null) {
                // stop any pending audio before the emulation thread resumes
                audioTrack.flush();
            }
        } else {
            // Negative errors are mapped to specific messages by getSaveStateErrorRes.
            Toast.makeText(this, getSaveStateErrorRes(error), Toast.LENGTH_LONG).show();
        }
        emulator.waitForResume();
    }

    private void saveStateToFile(Console console, File path) {
        emulator.waitForPause();

        String pathStr = path.getAbsolutePath();
        // A thumbnail is written next to the state, as the state path plus ".png", only when the
        // save returned 0.
        if (console.saveState(pathStr) == 0) {
            savePng(pathStr + ".png");
        }
        emulator.waitForResume();
    }

    private void loadSaveSlot(Console console, int pos) {

        File f = SaveSlotsActivity.slotFile(console.getRomName(), pos);
        // A missing slot file is ignored without any message.
        if (!f.exists()) {
            return;
        }

        // Slots other than 0 only show the paid-feature dialog; no state is loaded for them.
        if (pos != 0) {
            // For example a load 15000 ms after the ad closed is inside the 20000 ms grace period
            // and loads at once.
            showPaidFeatureDialog(R.string.buy_full_load_state);
        } else if (System.currentTimeMillis() - lastAdTime < adGracePeriodMs) {
            // loading is ok during grace period after the user has seen ad
            loadStateFromFile(console, f);
        } else {
            if (interstitialAd.isLoaded()) {
                // The load itself happens in onAdClosed through loadAutoSave.
                interstitialAd.show();
            } else {
                // A new request is made only when no ad is loaded or loading, so repeated presses
                // do not stack requests.
                if (!interstitialAd.isLoading()) {
                    buildAdRequest();
                }
                // One wait dialog is reused while it is open; onAdLoaded dismisses it and shows
                // the ad.
                if (adLoadingDialog == null) {
                    adLoadingDialog = Dialogs.createBuyFullDialog(
                            this, R.string.buy_full_ads_loading);
                    adLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            adLoadingDialog = null;
                        }
                    });
                }
                adLoadingDialog.show();
            }
        }
    }

    private void saveToSlot(Console console, int pos) {
        File f = SaveSlotsActivity.slotFile(console.getRomName(), pos);
        // The state file is written for every slot, before the paid-feature dialog for slots other
        // than 0 is shown.
        saveStateToFile(console, f);

        if (pos != 0) {
            showPaidFeatureDialog(R.string.buy_full_load_state);
        } else {
            // reset grace period if the user saves the game again
            lastAdTime = 0;
        }
    }

    private void quickSave(Console console) {
        // Quick save and quick load both use slot 0, so they go through the same ad and
        // grace-period rules as the menu.
        saveToSlot(console, 0);
    }

    private void quickLoad(Console console) {
        loadSaveSlot(console, 0);
    }

    void loadAutoSave() {
        // Called after the ad closes; loadSaveSlot already checked that the slot 0 file exists.
        Console console = sharedLink.currentConsole;
        if (console != null) {
            File f = SaveSlotsActivity.slotFile(console.getRomName(), 0);
            loadStateFromFile(console, f);
        }
    }

    private boolean savePng(String path) {
        // The captured frame bitmap is recycled after compressing, so each call captures a fresh
        // one.
        Bitmap bitmap = emulator.captureFrame();
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    private void setAudioTrack(AudioTrack audioTrack) {
        emulator.setAudioTrack(audioTrack);
        // While sound is on the volume keys control the music stream; otherwise the default stream
        // applies.
        setVolumeControlStream(audioTrack != null ? AudioManager.STREAM_MUSIC
                : AudioManager.USE_DEFAULT_STREAM_TYPE);

        if (sharedLink.currentConsole != null) {
            sharedLink.currentConsole.enableSound(audioTrack != null);
        }
    }

    void onPreferenceChanged(SharedPreferences prefs, String key) {
        if ("maxFrameSkips".equals(key)) {
            // The default limit is 2 frame skips.
            emulator.setFrameSkipLimit(prefs.getInt(key, 2));

        } else if ("enableSound".equals(key)) {
            boolean enableSound = prefs.getBoolean(key, true);

            // A track is created only when sound turns on and none exists; turning sound off
            // releases it; in every case the emulator and console are updated.
            if (enableSound && audioTrack == null) {
                audioTrack = createAudioTrack(prefs);
            } else if (!enableSound && audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            setAudioTrack(audioTrack);

        } else if ("soundVolume".equals(key)) {
            if (audioTrack != null) {
                int volume = prefs.getInt(key, 100);
                // The 0 to 100 preference is scaled to a gain, so 75 becomes 0.75.
                PlatformCompat.setTrackVolume(audioTrack, volume / 100f);
            }

        } else if ("soundFrequency".equals(key)) {
            // The track is rebuilt for the new sample rate only while sound is on; with sound off
            // the rate is read when sound turns on again.
            if (prefs.getBoolean("enableSound", true)) {
                if (audioTrack != null) {
                    audioTrack.release();
                }
                audioTrack = createAudioTrack(prefs);
                setAudioTrack(audioTrack);
            }

        } else if ("useSensor".equals(key)) {
            // Adding or removing the sensor controller keeps the input list in line with the
            // setting without a restart.
            String type = prefs.getString(key, null);
            if (type == null || type.equals("none")) {
                if (sensorController != null) {
                    removeInputController(sensorController);
                    sensorController = null;
                }
            } else {
                if (sensorController == null) {
                    sensorController = new SensorInput(this);
                    addInputController(sensorController);
                }
            }

        } else if ("enableVKeypad".equals(key)) {
            // The touch overlay is created or removed the same way as the sensor controller.
            if (!prefs.getBoolean(key, true)) {
                if (virtualKeypad != null) {
                    removeInputController(virtualKeypad);
                    virtualKeypad = null;
                }
            } else {
                if (virtualKeypad == null) {
                    virtualKeypad = new TouchOverlay(surfaceView);
                    addInputController(virtualKeypad);
                }
            }

        } else if ("enableRumble".equals(key)) {
            // The rumble effect is rebuilt only when the active console has the rumble add-on;
            // createEffect reads enableRumble itself.
            if (sharedLink.currentConsole.addons.contains("rumble")) {
                createEffect("rumble", prefs);
            }

        } else if ("gyroSensitivity".equals(key)) {
            // The new sensitivity reaches every active SensitivityEffect at once.
            for (Effect effect : activeEffects.values()) {
                if (effect instanceof SensitivityEffect) {
                    ((SensitivityEffect) effect).setSensitivity(prefs.getInt(key, 5));
                }
            }

        } else if ("solarEmulation".equals(key)) {
            // Rebuilding the solar effect picks the light sensor or the manual level according to
            // the new value.
            if (sharedLink.currentConsole.addons.contains("solar")) {
                createEffect("solar", prefs);
            }

        } else if ("fullScreenMode".equals(key)) {
            boolean fullScreen = prefs.getBoolean("fullScreenMode", true);
            // Window flags change only when the value actually differs from the current state.
            if (this.fullScreen != fullScreen) {
                this.fullScreen = fullScreen;

                final Window window = getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                if (fullScreen) {
                    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                } else {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }

                window.setAttributes(params);
            }

        } else if ("screenOrientation".equals(key)
                || "lockScreenOrientation".equals(key)) {
            // Both keys lead to the same computation, because locking depends on the orientation
            // setting too.
            setRequestedOrientation(getScreenOrientation(prefs));

        } else if ("enableCheats".equals(key)) {
            // While linked cheats stay detached; disconnectLink syncs them afterwards.
            if (link == null) {
                syncCheats();
            }

        } else if ("fastForwardSpeed".equals(key)) {
            // A new speed matters only while fast forward is on; otherwise it is read when fast
            // forward starts.
            if (fastForward) {
                applyFastForwardSpeed();
            }

        } else if ("fastForwardTrigger".equals(key)) {
            // Switching to hold mode turns off a running fast forward, because hold mode expects
            // the button to be held down.
            holdFastForward = "hold".equals(prefs.getString(key, null));
            if (holdFastForward && fastForward) {
                setFastForward(false);
            }
        }
    }

    private Effect createEffect(String name, SharedPreferences prefs) {
        // Any previous effect of the same name is detached first, so rebuilding never leaves two
        // effects running.
        Effect effect = activeEffects.remove(name);
        if (effect != null) {
            effect.detach();
            effect = null;
        }

        // enable support for the current console
        if ("rumble".equals(name)) {
            // Rumble is built only when enabled and the vibrator reports that it can vibrate;
            // otherwise no effect is stored.
            if (prefs.getBoolean("enableRumble", true)) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (PlatformCompat.canVibrate(vibrator)) {
                    effect = new RumbleController(vibrator, emulator);
                }
            }

        } else if ("gyro".equals(name)) {
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            // With a gyroscope the paid-feature dialog is shown, without one a one-time warning; a
            // GyroController is created in both cases.
            if (sm.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0) {
                showPaidFeatureDialog(R.string.buy_full_gyro_sensor);
            } else if (!gyroWarningShown) {
                gyroWarningShown = true;
                showErrorDialog(R.string.gyro_warning);
            }
            effect = new GyroController(emulator);

        } else if ("tilt".equals(name)) {
            // check if the user has the sensor before showing the dialog
            // saying we cant find it
            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            // No tilt effect is created in either branch, so this name returns null.
            if (sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
                showPaidFeatureDialog(R.string.buy_full_tilt_sensor);
            } else {
                showErrorDialog(R.string.tilt_warning);
            }

        } else if ("solar".equals(name)) {
            // The light sensor is used only when chosen and present on the device.
            if ("light_sensor".equals(prefs.getString("solarEmulation", null))) {
                SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                if (sm.getSensorList(Sensor.TYPE_LIGHT).size() > 0) {
                    effect = new SolarSensor(sm, emulator);
                }
            }

            // Without a light sensor effect the manual solar level is used, with a one-time
            // warning.
            if (effect == null) {
                effect = new SolarLevelController(emulator);
                if (!solarWarningShown) {
                    solarWarningShown = true;
                    showErrorDialog(R.string.solar_warning);
                }
            }
        }

        if (effect != null) {
            activeEffects.put(name, effect);
            // New sensitivity effects start with the stored gyroSensitivity, default 5.
            if (effect instanceof SensitivityEffect) {
                ((SensitivityEffect) effect).setSensitivity(
                        prefs.getInt("gyroSensitivity", 5));
            }
        }

        return effect;
    }

    Renderer createRenderer(SurfaceHolder holder) {
        // The GL renderer is the default; turning enableGl off selects the software renderer.
        if (prefs.getBoolean("enableGl", true)) {
            return new GlRenderer(holder);
        } else {
            return new SoftwareRenderer(holder);
        }
    }

    Renderer.RenderConfig configureRenderer(Renderer renderer) {
        // A 240 by 160 texture is allocated, with linear filtering unless turned off.
        Renderer.RenderConfig config = renderer.allocateTexture(240, 160,
                prefs.getBoolean("linearFiltering", true));
        ProgrammablePipeline pipeline = renderer.getProgrammablePipeline();
        if (pipeline != null) {
            String shaderName = prefs.getString("shader", "none");
            if (!"none".equals(shaderName)) {
                try {
                    // Shaders are read from the assets of a separate package; when it is not
                    // installed the stack trace is printed and rendering goes on without a shader.
                    Context shaderContext = createPackageContext(
                            "com.zalvevik.shaderpack", 0);
                    pipeline.loadShader(config, shaderName, shaderContext.getAssets());
                } catch (PackageManager.NameNotFoundException e) {
                    // no package installed - ignore
                    e.printStackTrace();
                }
            }
        }
        return config;
    }

    /**
     * Owns the renderer and surface size: the renderer is created, laid out and released on the
     * emulator thread, and onDrawFrame is called back by the emulator to draw each frame.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback,
            EmulatorThread.DrawListener {
        Renderer renderer;
        SurfaceHolder holder;

        /**
         * Zero means no known size, which makes updateLayout return early.
         */
        int surfaceWidth;
        int surfaceHeight;
        /**
         * Holds the computed layout only during updateLayout; it is set to null once the emulator
         * task has been queued.
         */
        Map<String, Rect> layoutRects;

        private ControlBitmaps layout;
        private boolean letterboxed;

        public void updateLayout() {
            if (surfaceWidth == 0 || surfaceHeight == 0) {
                return;
            }

            layoutRects = layout.computeLayout(surfaceWidth, surfaceHeight,
                    keyboardHidden);

            final Rect videoRect;
            // Stretching applies only when the surface is at least as wide as it is tall; in
            // portrait the layout's video rect is used.
            if (surfaceWidth >= surfaceHeight &&
                    prefs.getBoolean("stretchToFit", false)) {
                videoRect = new Rect(0, 0, surfaceWidth, surfaceHeight);
            } else {
                // Removing "video" leaves only control rects in the map passed to the keypad
                // layout.
                videoRect = layoutRects.remove("video");
            }
            // For example a 1280x720 surface with a 960x640 video rect is letterboxed, so
            // onDrawFrame clears the borders.
            letterboxed = videoRect.width() < surfaceWidth
                    || videoRect.height() < surfaceHeight;
            // Viewport, render target and keypad layout change on the emulator thread, the thread
            // that uses the renderer.
            emulator.runOnEmulatorThread(new Runnable() {
                @Override
                public void run() {
                    renderer.setViewport(surfaceWidth, surfaceHeight);
                    emulator.updateRenderTarget(renderer, videoRect);
                    if (virtualKeypad != null) {
                        virtualKeypad.layout(renderer, layoutRects);
                    }
                }
            });
            layoutRects = null;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The layout profile is rebuilt on every surface creation, so layout changes apply
            // when the surface comes back.
            layout = createVideoLayout();
            this.holder = holder;

            // create the renderer on the emulator thread
            emulator.runOnEmulatorThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed renderer creation leaves renderer null, which makes
                        // surfaceChanged and surfaceDestroyed return early.
                        renderer = createRenderer(SurfaceCallback.this.holder);
                    } catch (Throwable error) {
                        error.printStackTrace();
                        return;
                    }
                    Renderer.RenderConfig config = configureRenderer(renderer);
                    emulator.setRenderConfig(config, SurfaceCallback.this);
                    if (virtualKeypad != null) {
                        virtualKeypad.onRendererAttached(renderer);
                    }
                }
            });
            this.holder = null;

            // The software-renderer warning is checked only once per process.
            if (!rendererWarningShown && renderer instanceof GlRenderer) {
                rendererWarningShown = true;
                if (((GlRenderer) renderer).isSoftwareRenderer()) {
                    showErrorDialog(R.string.opengl_renderer_warning);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (renderer == null) {
                // renderer creation failed
                return;
            }
            // The size is stored before updateLayout, which returns early while either dimension
            // is 0.
            surfaceWidth = width;
            surfaceHeight = height;
            updateLayout();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (renderer == null) {
                // renderer creation failed
                return;
            }

            // let the emulator thread know that it should not use the current renderer
            emulator.runOnEmulatorThread(new Runnable() {
                @Override
                public void run() {
                    // The emulator and keypad let go of the renderer before it is released.
                    emulator.release(renderer);
                    if (virtualKeypad != null) {
                        virtualKeypad.release(renderer);
                    }
                    renderer.release();
                }
            });

            // Cleared on the UI thread right after queuing, so updateLayout does nothing until the
            // next surfaceChanged.
            renderer = null;
            layout = null;
            surfaceWidth = 0;
            surfaceHeight = 0;
        }

        @Override
        public void onDrawFrame() {
            // Order matters: clear (borders when letterboxed), draw the frame, draw the overlay,
            // then swap.
            renderer.clearScreen(letterboxed);
            emulator.renderTo(renderer);

            // draw the overlay on top of the frame
            if (virtualKeypad != null) {
                virtualKeypad.draw(renderer);
            }

            renderer.swapBuffers();
        }
    }

    private Dialog showErrorDialog(int messageRes) {
        return new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showFragment(DialogFragment fragment) {
        // No tag is given, so several dialogs of one type can be shown at once.
        fragment.show(getSupportFragmentManager(), null);
    }

    void showFileBrowser(int requestCode, int titleRes) {
        Intent intent = new Intent(this, FileBrowserActivity.class);
        intent.putExtra("title", getString(titleRes));
        intent.putExtra("filters", getResources().getStringArray(R.array.gba_rom_filters));
        // The browser starts at the current ROM file, so it needs an active console.
        intent.setData(Uri.fromFile(sharedLink.currentConsole.getRomFile()));
        startActivityForResult(intent, requestCode);
    }

    private static AudioTrack createAudioTrack(SharedPreferences prefs) {
        int sampleRate = EmulatorSettings.parseSampleRate(prefs.getString("soundFrequency", null));

        // A smaller result, including a negative error code from getMinBufferSize, is raised to
        // 8820 bytes.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize < MIN_AUDIO_BUFFER_SIZE) {
            bufferSize = MIN_AUDIO_BUFFER_SIZE;
        }

        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        // A track that fails to initialise is released and null is returned, so sound stays off.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            return null; // audio probably not supported
        }

        int volume = prefs.getInt("soundVolume", 100);
        // Volume is applied at creation, so a rebuilt track keeps the stored volume.
        PlatformCompat.setTrackVolume(track, volume / 100f);
        return track;
    }

    @SuppressLint("InlinedApi")
    private int getScreenOrientation(SharedPreferences prefs) {
        String value = prefs.getString("screenOrientation", "sensor");
        int orientation = EmulatorSettings.parseOrientation(value);

        // Landscape, portrait and reverse landscape are returned as parsed, whatever the gyro
        // state.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                // fixed orientations are used as they are
                break;

            default:
                // only lock the orientation while a gyro effect is active
                boolean gyroEnabled = false;
                for (Effect effect : activeEffects.values()) {
                    if (effect instanceof SensitivityEffect) {
                        gyroEnabled = true;
                        break;
                    }
                }
                if (gyroEnabled) {
                    // lock orientation to the current screen rotation
                    if (prefs.getBoolean("lockScreenOrientation", false)) {
                        switch (getResources().getConfiguration().orientation) {
                            case Configuration.ORIENTATION_LANDSCAPE:
                                switch (getWindowManager().getDefaultDisplay().getOrientation()) {
                                    // Display rotations 180 and 270 map to the reverse orientation
                                    // on GINGERBREAD and later, and to the normal orientation
                                    // before it.
                                    case Surface.ROTATION_180:
                                    case Surface.ROTATION_270:
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                        } else {
                                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                        }
                                        break;

                                    default:
                                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                }
                                break;

                            case Configuration.ORIENTATION_PORTRAIT:
                                switch (getWindowManager().getDefaultDisplay().getOrientation()) {
                                    case Surface.ROTATION_180:
                                    case Surface.ROTATION_270:
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                        } else {
                                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                        }
                                        break;

                                    default:
                                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                }
                                break;
                        }
                    }
                }
                break;
        }
        return orientation;
    }

    ControlBitmaps createVideoLayout() {
        // The control scale depends on this context, and the profile name comes from the saved
        // layout preference.
        ControlScale controlScale = new ControlScale(this);
        String layoutName = LayoutsActivity.getLayoutProfile(prefs);
        return new ConfiguredVideoLayout(layoutName, controlScale);
    }

    private void showConsoleNumber(Console console) {
        int consoleNumber = sharedLink.getConsoles().indexOf(console);
        // Index 0 shows no toast; index 1 shows console number 2.
        if (consoleNumber > 0) {
            Toast.makeText(this,
                    getString(R.string.console_number, consoleNumber + 1),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private Dialog createLoadRomDialog() {
        ArrayAdapter<Console> adapter = new ArrayAdapter<Console>(
                this, android.R.layout.select_dialog_item, sharedLink.getConsoles());
        return new AlertDialog.Builder(this)
                .setTitle(R.string.load_rom)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an open console starts a copy of it as a new console, configured
                        // from preferences and made active.
                        Console next = sharedLink.getConsoles().get(which);
                        next = next.copy();
                        startConsole(next);
                        setActiveConsole(next);
                        showConsoleNumber(next);
                    }
                })
                .setNeutralButton(R.string.another_game, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen file comes back as REQUEST_LOAD_ROM and is loaded by
                        // LoadRomTask.
                        showFileBrowser(REQUEST_LOAD_ROM, R.string.load_rom);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private Dialog createSwitchConsoleDialog() {
        ArrayAdapter<Console> adapter = new ArrayAdapter<Console>(
                this, android.R.layout.select_dialog_singlechoice,
                sharedLink.getConsoles());
        return new AlertDialog.Builder(this)
                .setTitle(R.string.switch_console)
                .setSingleChoiceItems(adapter, sharedLink.currentIndex(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setActiveConsole(sharedLink.getConsoles().get(which));
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private Dialog createConnectFailedDialog(int error) {
        int message;
        // msg.arg1 selects the message: 2 and 3 have their own messages, any other value the
        // generic one.
        switch (error) {
            case 2:
                message = R.string.link_error_protocol_incompatible;
                break;
            case 3:
                message = R.string.link_error_use_bios;
                break;
            default:
                message = R.string.link_error_generic;
        }

        return new AlertDialog.Builder(this)
                .setTitle(R.string.connect_failed)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private ProgressDialog createConnectingDialog(CharSequence title, CharSequence message) {
        // dismiss any previous connecting dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by back; the cancel button is the only way out.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE,
                getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is cleared first so disconnectLink does not dismiss the dialog
                        // a second time.
                        progressDialog = null;
                        disconnectLink();
                    }
                });
        return progressDialog;
    }

    private void showPaidFeatureDialog(int message) {
        Dialogs.createBuyFullDialog(this, message).show();
    }

    private static int getSaveStateErrorRes(int error) {
        // -5, -4 and -3 get specific messages; any other non-zero code the generic one.
        switch (error) {
            case -5:
                return R.string.savestate_error_use_bios;
            case -4:
                return R.string.savestate_error_rom_mismatch;
            case -3:
                return R.string.savestate_error_version;
            default:
                return R.string.savestate_error;
        }
    }

    public static class LocateRomDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Not cancelable, so the user must either locate the ROM or disconnect.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.link_remote)
                    .setMessage(R.string.link_load_rom_message)
                    .setPositiveButton(R.string.locate_game, this)
                    .setNegativeButton(R.string.link_disconnect, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            EmulatorActivity act = (EmulatorActivity) getActivity();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The picked file returns as REQUEST_LOCATE_ROM and is checked against
                    // pendingRomHash.
                    act.showFileBrowser(REQUEST_LOCATE_ROM, R.string.locate_game_title);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    act.disconnectLink();
                    break;
            }
        }
    }

    public static class WifiClientDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        /**
         * Static fields keep the last address and port for the next time the dialog opens, within
         * the same process.
         */
        private static CharSequence lastIpAddress;
        private static CharSequence lastPort;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.wifi_connect, null);
            EditText port = (EditText) view.findViewById(R.id.port);
            port.setHint(getActivity().getString(R.string.port_hint, 6374));

            if (lastIpAddress != null) {
                TextView address = (TextView) view.findViewById(R.id.ip_address);
                address.setText(lastIpAddress);
            }
            if (lastPort != null) {
                port.setText(lastPort);
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.wifi_client)
                    .setView(view)
                    .setPositiveButton(R.string.connect, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Dialog wifiClientDialog = (Dialog) dialog;
            lastIpAddress = ((TextView) wifiClientDialog.findViewById(R.id.ip_address)).getText();
            lastPort = ((TextView) wifiClientDialog.findViewById(R.id.port)).getText();

            // A blank or non-numeric port stays 0, which connectWifiClient turns into 6374.
            int port = 0;
            try {
                port = Integer.parseInt(lastPort.toString());
            } catch (NumberFormatException e) {
                // keep default
            }

            ((EmulatorActivity) getActivity()).connectWifiClient(
                    lastIpAddress.toString(), port);
        }
    }

    public static class CloseAllDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.close_all)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.confirm_close_all)
                    .setPositiveButton(R.string.close_all, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finishing the activity closes every console through onDestroy when no other instance
            // remains.
            getActivity().finish();
        }
    }

    public static class CloseConfirmDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.close_rom_dialog, null);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.close)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setView(view)
                    .setPositiveButton(R.string.close, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The checkbox state is passed on; unchecked turns off future confirmations before
            // closing.
            CheckBox checkBox = (CheckBox) ((Dialog) dialog).findViewById(
                    R.id.confirm_on_close);
            ((EmulatorActivity) getActivity()).onCloseDialogResult(checkBox.isChecked());
        }
    }

    public static class ResetDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reset)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.confirm_reset)
                    .setPositiveButton(R.string.reset, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((EmulatorActivity) getActivity()).resetConsole();
        }
    }

    /**
     * The weak reference lets a destroyed activity be collected while messages are pending;
     * messages arriving after that are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<EmulatorActivity> activityRef;

        public MessageHandler(EmulatorActivity activity) {
            this.activityRef = new WeakReference<EmulatorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EmulatorActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleLinkMessage(msg);
            }
        }
    }

    /**
     * onPreExecute pauses the emulator and detaches the active console, doInBackground loads and
     * starts the new one, and onPostExecute restores or replaces the active console and resumes.
     */
    private class LoadRomTask extends AsyncTask {
        private Console previousConsole;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRomInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRomLoaded((Console) result);
        }

        protected Console loadRomInBackground(String... params) {
            File file = new File(params[0]);

            // The autoIPS preference is passed to loadRom; a null hash means the file failed to
            // load.
            String romHash = sharedLink.loadRom(params[0], prefs.getBoolean("autoIPS", true));
            if (romHash == null) {
                return null;
            }

            // A normal load passes -1, unlike the link loads in loadLinkRom.
            Console console = sharedLink.openConsole(romHash, -1);
            console.setRomFile(file);
            startConsole(console);
            return console;
        }

        @Override
        protected void onPreExecute() {
            // pause emulation and detach the active console while the rom loads
            emulator.waitForPause();
            // The active console is remembered and detached so the emulator has no console while
            // loading.
            previousConsole = sharedLink.currentConsole;
            sharedLink.currentConsole = null;
        }

        protected void onRomLoaded(Console console) {
            // restore the previous console unless another one became active meanwhile
            if (sharedLink.currentConsole == null) {
                sharedLink.currentConsole= previousConsole;
            }

            // Zero consoles means this load was the first, so its failure ends the activity.
            int originalCount = sharedLink.getConsoles().size();
            if (console == null) {
                Toast.makeText(EmulatorActivity.this, R.string.load_rom_failed,
                        Toast.LENGTH_LONG).show();
                // show an error and exit if we just started the activity
                if (originalCount == 0) {
                    finish();
                    return;
                }
            } else {
                // The new console joins the list and becomes active, and setup completes if it had
                // not yet.
                sharedLink.getConsoles().add(console);
                setActiveConsole(console);
                showConsoleNumber(console);
                completeSetup();
            }

            // Pairs with the pause in onPreExecute; it is skipped when the activity finishes after
            // a failed first load.
            emulator.waitForResume();
        }
    }
}
