/*
 * Hosts the UI for a screen-mirroring session run by ScrcpyService. The activity binds to the
 * service only once its TextureView surface is available, registers itself as the message
 * listener, and then either restores a running stream or shows the idle layout and polls for a USB
 * device. The start and transport buttons push the resolution and bitrate chosen in the spinners
 * into the service before asking it to connect. Service messages then drive layout switches, the
 * surface handoff and fullscreen. videoWidth and videoHeight are shared state:
 * readSelectedResolution fills them, swapDimensions flips them on orientation changes, and
 * updateTextureSize and isLandscape read them.
 */
package com.dorvadex.scrcpy;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import orientation.RotationListener;

/**
 * Main screen that drives ScrcpyService. It shows an idle layout with the start controls and a
 * stream layout with the TextureView, and switches between them when the service reports events
 * through handleMessage.
 */
public class ScrcpyActivity extends AppCompatActivity implements ScrcpyService.MessageHandler {
    public Button startButton;
    public Button transportButton;
    public TextView statusText;
    public DragButton2 dragButton;
    public FloatButtonDragLayout floatLayout;
    public TextureView textureView;
    public AlertDialog dialog;

    public View loadingView;
    /**
     * Taken from the "connect" intent extra in onCreate. usbCheckRunnable consumes it by clicking
     * start once, when USB is present and no session exists. Messages 5 and 6 clear it.
     */
    public boolean connectPending;

    public Toast toast;

    /**
     * Created once by createSurface from the TextureView and reused for every later session.
     */
    public SurfaceTexture surfaceTexture;
    public Surface surface;

    public Intent serviceIntent;
    public ScrcpyService service;
    /**
     * When true, disconnectService also calls shutdown on the service. terminate sets it, and so
     * does message 38 before finishing.
     */
    public boolean exitRequested;
    /**
     * Guards both the bindService call in onResume and the unbindService call in
     * disconnectService, so neither runs twice.
     */
    public boolean serviceBound;

    public ViewGroup idleLayout;
    public ViewGroup streamLayout;

    public RotationListener rotationListener;

    public SwitchCompat backSwitch;
    public boolean showBackButton = false;

    public SwitchCompat systemUiSwitch;
    public boolean showSystemUi = false;

    /**
     * Every call to setDimensions passes these as (videoHeight, videoWidth, bitrate), with the
     * height first.
     */
    public int videoWidth;
    public int videoHeight;
    public int bitrate;

    public SharedPreferences preferences;
    /**
     * One shared editor. Every preference write goes through it and calls apply at once.
     */
    public SharedPreferences.Editor editor;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        // Callbacks from ServiceConnection
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            serviceBound = true;
            service = ((ScrcpyService.LocalBinder)serviceBinder).getService();
            service.setListener(ScrcpyActivity.this);
            // When the service already holds a session, the stream layout and surface are restored
            // directly instead of showing the idle controls.
            if (service.isConnected()) {
                streamLayout.setVisibility(View.VISIBLE);
                readSelectedResolution();
                service.setDimensions(videoHeight,videoWidth, bitrate);
                createSurface();
                setupStreamingUi();
            } else {
                readSelectedResolution();
                idleLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // Removing before posting keeps a single usbCheckRunnable chain in the queue.
                idleLayout.removeCallbacks(usbCheckRunnable);
                idleLayout.post(usbCheckRunnable);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Zero means no first press is pending.
     */
    public long backPressTime = 0;

    @Override
    public void onBackPressed() {
        // Example: a first press at 5000 ms stores 5000 and shows the toast. A second press at
        // 5600 is below 6000, so the app terminates. A second press at 6500 only resets to 0, so
        // the next press starts over.
        if (backPressTime == 0) {
            backPressTime = SystemClock.uptimeMillis();
            showToast(getString(R.string.double_click_back));
        } else {
            if (SystemClock.uptimeMillis() < backPressTime + 1000L) {
                backPressTime = 0;
                terminate();
            }
            backPressTime = 0;
        }
    }

    /**
     * Polls the service every 10 s while the idle layout is visible. The chain ends when that
     * layout is hidden or when USB is present and a session is connected.
     */
    public Runnable usbCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(idleLayout.getVisibility()!= View.VISIBLE){
                return;
            }
            boolean usb = false;
            boolean reschedule = true;
            if(service!=null){
                usb = service.hasUsbDevice();
                // Both buttons follow USB presence, so they stay disabled while no device is
                // attached.
                startButton.setEnabled(usb);
                transportButton.setEnabled(usb);
                if(usb && service.isConnected()){
                    reschedule = false;
                }
                if(connectPending && usb && !service.isConnected()){
                    connectPending = false;
                    loadingView.setVisibility(View.VISIBLE);
                    // The click is delayed 500 ms after the loading spinner appears, and it fires
                    // only once because connectPending is cleared first.
                    startButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startButton.performClick();
                        }
                    }, 500);
                }
            }
            Log.d("ScrcpyActivity", "delay check usb state "+usb);
            if(reschedule) {
                idleLayout.removeCallbacks(usbCheckRunnable);
                idleLayout.postDelayed(usbCheckRunnable, 10 * 1000);
            }
        }
    };

    /**
     * Sets the same three visibility bits that resetToIdleState clears.
     */
    public final void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = this.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * disconnectService runs with exitRequested already set, so the service is shut down before
     * the process is killed.
     */
    public final void terminate() {
        exitRequested = true;
        disconnectService();
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    public void dismissDialog() {
        if(dialog!=null){
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Unlike enterFullscreen, this replaces all system UI visibility bits instead of OR-ing them
     * in, and it does not touch the window FLAG_FULLSCREEN.
     */
    public final void applyImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Must run after preferences and editor are set, because the spinners and switches read and
     * write them here.
     */
    public void initViews() {
        setContentView(R.layout.activity_main);

        idleLayout = findViewById(R.id.main_layout);
        streamLayout = findViewById(R.id.full_layout);
        // Stays hidden until the service connection decides between the idle and stream layouts.
        idleLayout.setVisibility(View.INVISIBLE);
        loadingView = findViewById(R.id.progress_circle);
        statusText = findViewById(R.id.status_text);
        textureView = findViewById(R.id.textureView);
        floatLayout = findViewById(R.id.float_layout);

        setupSpinner(R.array.resolutions,R.id.spinner_resolution, "spinner_resolution");
        setupSpinner(R.array.bitrates,R.id.spinner_bitrate, "spinner_bitrate");

        startButton = findViewById(R.id.usb_btn);
        // Debounced to one click per second through the listener's own lastClickTime. It starts at
        // 0, so the first click always passes.
        startButton.setOnClickListener(new View.OnClickListener() {
            public long lastClickTime;
            @Override
            public void onClick(View v) {
                if(SystemClock.elapsedRealtime()-lastClickTime>1000) {
                    lastClickTime =SystemClock.elapsedRealtime();
                    showConnectingDialog();
                    readSelectedResolution();
                    service.setDimensions(videoHeight,videoWidth, bitrate);
                    service.requestMessageType(5006);
                    service.connectToDevice();
                }
            }

        });

        transportButton = findViewById(R.id.transport_btn);
        transportButton.setOnClickListener(new View.OnClickListener() {
            public long lastClickTime;
            @Override
            public void onClick(View v) {
                if(SystemClock.elapsedRealtime()-lastClickTime>1000) {
                    lastClickTime =SystemClock.elapsedRealtime();
                    // If the system property "IsRunTransport" is "true", only an informational
                    // dialog is shown and no connection is started.
                    if("true".equals( System.getProperty("IsRunTransport", "false"))){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ScrcpyActivity.this);
                        builder.setMessage(R.string.already_transport);
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.btn_done, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else{
                        showConnectingDialog();
                        readSelectedResolution();
                        service.setDimensions(videoHeight,videoWidth, bitrate);
                        service.requestMessageType(5006);
                        // The transport path differs from the start button only by also requesting
                        // message type 5003 before connecting.
                        service.requestMessageType(5003);
                        service.connectToDevice();
                    }
                }
            }
        });

        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminate();
            }
        });

        // A missing preference yields true, which replaces the field initializer's false.
        showBackButton = preferences.getBoolean("showBack",true);
        backSwitch =  findViewById(R.id.back_switch);
        backSwitch.setChecked(showBackButton);
        backSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showBackButton = isChecked;
                editor.putBoolean("showBack", isChecked).apply();
            }
        });

        showSystemUi = preferences.getBoolean("showSystemUi",true);
        systemUiSwitch =  findViewById(R.id.system_ui_switch);
        systemUiSwitch.setChecked(showSystemUi);
        systemUiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showSystemUi = isChecked;
                editor.putBoolean("showSystemUi", isChecked).apply();
            }
        });

        dragButton = findViewById(R.id.drag_btn);
        dragButton.setOnButtonClickListener(new DragButton2.ClickListener() {
            @Override
            public void onButtonClick(int buttonId) {
                // Any id other than 1, 2 or 3 is ignored.
                switch (buttonId) {
                    case 1:
                        sendSettingOrReset();
                        break;
                    case 2:
                        resetConnection();
                        break;
                    case 3:
                        notifyFile();
                        break;
                }
            }

            // Sends command 4 only while connected. Otherwise it falls back to a full reset.
            public final void sendSettingOrReset(){
                ScrcpyService svc = service;
                if(svc!=null&&svc.isConnected()){
                    svc.sendCommand(4);
                }else{
                    resetConnection();
                }
            }

            public final void resetConnection() {
                ScrcpyService svc = service;
                if(svc!=null){
                    // handleMessage drops every message for the next 300 ms, so messages arriving
                    // right after stopSession do not drive the UI again.
                    ignoreMessagesUntil = SystemClock.elapsedRealtime() + 300;
                    svc.stopSession();
                    resetToIdleState();
                    final boolean usb = svc.hasUsbDevice();
                    startButton.setEnabled(usb);
                    transportButton.setEnabled(usb);
                    statusText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    }, 30);
                }
            }

            public final void notifyFile() {
                ScrcpyService svc = service;
                if(svc!=null){
                    svc.restartFileTransfer();
                }
            }
        });
    }

    /**
     * Each resolution entry is split on "x", so an entry like "1280x720" gives videoWidth 1280 and
     * videoHeight 720. An entry without that form makes parseInt throw. Both arrays are indexed by
     * spinner position, so their order must match the spinner entries.
     */
    public final void readSelectedResolution(){
        Spinner spinnerResolution = findViewById(R.id.spinner_resolution);
        Spinner spinnerBitrate = findViewById(R.id.spinner_bitrate);
        int index = spinnerResolution.getSelectedItemPosition();
        String[] resolutions = getResources().getStringArray(R.array.resolutions);
        String[] split = resolutions[index].split("x");
        videoWidth = Integer.parseInt(split[0]);
        videoHeight = Integer.parseInt(split[1]);
        int bitrateIndex = spinnerBitrate.getSelectedItemPosition();
        // integer bitrate values matching the entries of the bitrate spinner
        int[] bitrates = getResources().getIntArray(2130903041);
        bitrate = bitrates[bitrateIndex];
    }

    /**
     * Returns the UI to the idle controls. Both buttons stay disabled until the usbCheckRunnable
     * restarted here re-enables them after 500 ms.
     */
    public final void resetToIdleState() {
        dismissDialog();
        startButton.setEnabled(false);
        transportButton.setEnabled(false);
        statusText.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);

        Runnable showStartButtonRunnable = new Runnable() {
            @Override
            public void run() {
                idleLayout.setVisibility(View.VISIBLE);
                streamLayout.setVisibility(View.GONE);
                idleLayout.removeCallbacks(usbCheckRunnable);
                idleLayout.postDelayed(usbCheckRunnable, 500);
            }
        };
        // The switch is posted to whichever layout is currently visible, so it runs on the UI
        // thread after the current message is handled.
        if (streamLayout.getVisibility() == View.VISIBLE) {
            streamLayout.post(showStartButtonRunnable);
        } else {
            idleLayout.post(showStartButtonRunnable);
        }

        // Restores the order where videoWidth is not smaller than videoHeight. For example, width
        // 720 and height 1280 is landscape here, so the swap gives width 1280 and height 720.
        if(isLandscape()) {
            swapDimensions();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView =getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                & ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupStreamingUi() {
        // Each touch is sent with the view's current size. The service's return value decides
        // whether the event counts as consumed.
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ScrcpyService svc = service;
                if(svc!=null){
                    return svc.sendTouchEvent(event, textureView.getWidth(), textureView.getHeight());
                }
                return false;
            }
        });
        dragButton.setShowBackButton(showBackButton);
        dragButton.setShowSystemUiButton(showSystemUi);
        floatLayout.show();
        updateTextureSize();
    }

    /**
     * The selected position is stored under the given tag key. A cleared selection stores 0, and 0
     * is also the default when restoring.
     */
    public final void setupSpinner(int arrayRes, int spinnerId, final String tag) {
        Spinner spinner = findViewById(spinnerId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,arrayRes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putInt(tag, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                editor.putInt(tag, 0).apply();
            }
        });
        spinner.setSelection(preferences.getInt(tag,0));
    }

    /**
     * Scales the view so the video's shorter side fills the window's shorter side; nothing happens
     * while either dimension is 0. Example: a 1080x2340 window with width 1280 and height 720
     * gives scale 1080/720 = 1.5, so lp.width = 720*1.5 = 1080 and lp.height = 1280*1.5 = 1920.
     */
    public final void updateTextureSize() {
        if(videoHeight!=0&&videoWidth!=0) {
            int pWidth = getWindow().getDecorView().getWidth();
            int pHeight = getWindow().getDecorView().getHeight();
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            float scale = Math.min(pWidth, pHeight) * 1.0f / Math.min(videoHeight, videoWidth);
            lp.width = (int) (videoHeight * scale);
            lp.height = (int) (videoWidth * scale);
            textureView.setLayoutParams(lp);
        }
    }

    /**
     * Shows a full-screen, transparent, non-cancelable dialog. Any earlier dialog is dismissed
     * first, because the dialog field holds only one.
     */
    public void showConnectingDialog() {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).create();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.1f);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setStatusBarColor(Color.RED);
        dialog.setCancelable(false);
        dialog.show();
        // An AlertDialog installs its own content while showing, so the custom layout is set after
        // show to replace it.
        dialog.setContentView(R.layout.layout_connecting);
    }

    /**
     * Cancelling the previous toast makes a new message replace it instead of queueing behind it.
     */
    public final void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Requires the TextureView's SurfaceTexture to exist. onResume binds the service only after
     * that texture becomes available.
     */
    public final void createSurface() {
        dismissDialog();
        if(surfaceTexture==null){
            surfaceTexture = textureView.getSurfaceTexture();
            surface = new Surface(surfaceTexture);
        }
        service.setSurface(surface);
        enterFullscreen();
    }

    /**
     * An elapsedRealtime deadline. handleMessage ignores everything that arrives before it.
     */
    public long ignoreMessagesUntil;

    @Override
    public void handleMessage(Message msg) {
        if (isFinishing()) {
            return;
        }
        if(ignoreMessagesUntil > SystemClock.elapsedRealtime()){
            return;
        }
        // message codes sent by ScrcpyService
        switch (msg.what) {
            // The layout switch is posted, but the surface is handed to the service immediately.
            case 33:
                idleLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        idleLayout.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        streamLayout.setVisibility(View.VISIBLE);
                    }
                });
                createSurface();
                break;
            case 3:
                resetToIdleState();
                showToast(getString(R.string.lost_connection));
                break;
            case 4:
                resetToIdleState();
                statusText.setVisibility(View.VISIBLE);
                break;
            case 5: {
                connectPending = false;
                resetToIdleState();
                // msg.obj must carry a Boolean here. A missing value fails on unboxing.
                boolean usb = (Boolean)msg.obj;
                startButton.setEnabled(usb);
                transportButton.setEnabled(usb);
                statusText.setVisibility(usb ? View.INVISIBLE : View.VISIBLE);
                break;
            }
            case 7: {
                // Attachment is read from arg2, where 1 means attached.
                boolean attached = msg.arg2 == 1;
                if (!attached) {
                    resetToIdleState();
                }
                statusText.setVisibility(attached ? View.INVISIBLE : View.VISIBLE);
                break;
            }
            case 8: {
                boolean connected = (Boolean)msg.obj;
                startButton.setEnabled(connected);
                transportButton.setEnabled(connected);
                statusText.setVisibility(connected ? View.INVISIBLE : View.VISIBLE);
                break;
            }
            // The rotation is applied before clearPausePending is called on the service.
            case 1:
                applyRotation((Boolean)msg.obj);
                service.clearPausePending();
                break;
            case 6:
                resetToIdleState();
                startButton.setEnabled((Boolean)msg.obj);
                transportButton.setEnabled((Boolean)msg.obj);
                connectPending = false;
                break;
            case 34:
                showToast(getString(R.string.unsupported_os));
                resetToIdleState();
                break;
            // Finishes the streaming UI after the surface handoff done by message 33.
            case 35:
                dismissDialog();
                setupStreamingUi();
                break;
            case 36:
                showToast(getString(2131689610));
                resetToIdleState();
                break;
            case 9:
                // Acts only when msg.obj is false. A true value leaves the UI as it is.
                if(!((boolean)msg.obj)) {
                    resetToIdleState();
                    startButton.setEnabled(true);
                    transportButton.setEnabled(true);
                    showToast(getString(R.string.start_scrcpy));
                }
                break;
            case 38:
                // Only arg1 5000 is handled. arg2 is the count and msg.obj a Long size, both
                // forwarded to TransportActivity. exitRequested is set first so onDestroy's
                // disconnectService shuts the service down.
                if(msg.arg1==5000){
                    int count = msg.arg2;
                    long size = (Long)msg.obj;
                    Log.d("ScrcpyActivity", "count="+count+", size= "+ size);
                    Intent intent = new Intent(this, TransportActivity.class);
                    intent.putExtra("step", 1);
                    intent.putExtra("count", count);
                    intent.putExtra("size", size);
                    exitRequested = true;
                    finish();
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * The listener is cleared first so no later message reaches this activity. unbindService is
     * wrapped because it throws when the connection is not registered. exitRequested is reset
     * after use, so shutdown runs once per request.
     */
    public final void disconnectService() {
        ScrcpyService svc = service;
        if (svc != null) {
            svc.setListener(null);
            try {
                if(serviceBound){
                    unbindService(serviceConnection);
                    serviceBound = false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            if(exitRequested) {
                exitRequested = false;
                svc.shutdown();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a device whose Build.MODEL equals this value, ErrorInstallActivity is opened and all
        // setup below is skipped.
        if("YN433".equals(Build.MODEL)){
            startActivity(new Intent(this, ErrorInstallActivity.class));
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.hide();
        }
        connectPending = getIntent().getBooleanExtra("connect",false);
        preferences = getSharedPreferences("default",Context.MODE_PRIVATE);
        editor = preferences.edit();
        serviceIntent = new Intent(this, ScrcpyService.class);
        // Starting the service as well as binding keeps it running after the activity unbinds,
        // until shutdown stops it.
        startService(serviceIntent);
        initViews();
        // Only the drag button follows device rotation. The video transform is handled by
        // applyRotation.
        rotationListener = new RotationListener(this) {
            @Override
            public void onRotationChanged(int rotation) {
                ScrcpyActivity.this.dragButton.setRotation(rotation);
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnectService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            terminate();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing the service, the rotation listener and the USB polling here is undone step by step
     * in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        ScrcpyService svc = service;
        if(svc!=null) {
            service.pause();
        }
        rotationListener.disable();
        idleLayout.removeCallbacks(usbCheckRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the texture is not ready, so binding is deferred to
        // onSurfaceTextureAvailable.
        if(!textureView.isAvailable()) {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if(!serviceBound) {
                        streamLayout.setVisibility(View.INVISIBLE);
                        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
        final ScrcpyService svc = service;
        if(svc!=null){
            // After returning to a live session, immersive mode and the device's current
            // orientation are applied again.
            if(textureView.isAvailable() && svc.isConnected()) {
                applyImmersiveMode();
                applyRotation(service.getDeviceInfo().isLandscape());
            }
            service.resume();
        }
        if(idleLayout.getVisibility()==View.VISIBLE){
            idleLayout.removeCallbacks(usbCheckRunnable);
            idleLayout.post(usbCheckRunnable);
        }
        rotationListener.enable();
    }

    /**
     * Synchronized so the two fields are always swapped as a pair.
     */
    public final synchronized void swapDimensions(){
        int w = videoHeight;
        int h = videoWidth;
        videoHeight = h;
        videoWidth = w;
    }

    /**
     * Example: for a 1080x1920 view, the center is (540, 960), mx = 0.5625 and my ≈ 1.778. The
     * 90-degree rotation followed by that scale maps the rotated frame back onto the view bounds.
     * Afterwards the dimensions are ordered so isLandscape equals rotate.
     */
    public final void applyRotation(boolean rotate) {
        Matrix matrix = textureView.getTransform(null);
        matrix.reset();
        if(rotate) {
            float centerX = textureView.getWidth() / 2.0f;
            float centerY = textureView.getHeight() / 2.0f;
            float mx = textureView.getWidth()*1.0f / textureView.getHeight();
            float my = textureView.getHeight()*1.0f / textureView.getWidth();
            matrix.postRotate(90.0f, centerX, centerY);
            matrix.postScale(mx,my, centerX,centerY);
        }
        textureView.setTransform(matrix);
        if(rotate){
            if(!isLandscape()) {
                swapDimensions();
            }
        }else{
            if(isLandscape()) {
                swapDimensions();
            }
        }
    }

    /**
     * Landscape means the stored height is larger than the stored width, the reverse of how
     * readSelectedResolution parses entries.
     */
    public final boolean isLandscape(){
        return videoHeight > videoWidth;
    }

}
