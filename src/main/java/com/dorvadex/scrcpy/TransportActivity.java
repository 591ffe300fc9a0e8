/*
 * Runs a two-step screen for copying a set of files into a folder under the public Downloads
 * directory, and drives a started and bound TransportService that does the copying. After the
 * storage permissions are granted, onCreate starts and binds the service. Once connected, the
 * layout is inflated and shows either the setup step (folder name and file type) or the progress
 * step, depending on the service's TransferTask. Start builds a TransferTask and asks the service
 * to begin. Later updates arrive through onMessage and redraw the views from the service's task.
 * exitRequested decides whether onDestroy only unbinds or also shuts the service down.
 */
package com.dorvadex.scrcpy;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import transfer.TransferItem;
import transfer.TransferTask;

/**
 * Acts as the service's MessageListener while bound, so each service update comes back into
 * onMessage on this activity.
 */
public class TransportActivity extends AppCompatActivity implements TransportService.MessageListener {
    /**
     * Set on connect and cleared on disconnect; releaseService only unbinds while it is true.
     * Disconnect leaves the service reference itself in place.
     */
    public boolean serviceBound;
    public TransportService service;
    /**
     * Built by the start button and held here until message 37 hands it to the service.
     */
    public TransferTask transferTask;
    public Toast toast;
    /**
     * Read from the launching intent; here it only decides whether count and size must be
     * positive.
     */
    public int step;
    public int count;
    public long size;
    /**
     * When true at destroy time, releaseService also calls service.shutdown(); otherwise the
     * started service keeps running after unbinding.
     */
    public boolean exitRequested;
    /**
     * Last enable state reported by messages 8 or 7.
     */
    public boolean actionEnabled;

    public View fileProgressBar;          // 当前文件进度条
    public View totalProgressBar;         // 全部文件进度条
    public TextView detailText;           // 所选文件类型
    public TextView summaryText;          // 文件总数和总大小
    public TextView fileInfoText;         // 当前文件序号/大小/名称
    public Button actionButton;           // 取消/确认按钮
    public EditText nameEdit;
    public TextView savePathText;

    public ViewGroup setupLayout;
    public TextView sizeText;
    public TextView pathText;
    public RadioGroup typeGroup;
    public Button startButton;
    public View clearView;

    public ViewGroup transferLayout;
    public TextView fileNameText;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            service = ((TransportService.ServiceBinder) iBinder).getService();
            serviceBound = true;
            // The service's task, not this.step, picks the screen, so reopening during or after a
            // failed copy lands on the progress view.
            TransferTask task = service.getFileListState();
            //恢复界面
            setContentView(R.layout.activity_transport);
            if (task.isStarted() || task.isFailed()) {
                // Forces the progress view for a running or failed task, even if its stored state
                // said otherwise.
                task.state = 2;
                service.setMessageListener(TransportActivity.this);
                initViews(task.state);
            } else {
                service.setMessageListener(TransportActivity.this);
                initViews(1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.uhf_file_transfer_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        step = getIntent().getIntExtra("step", 1);
        count = getIntent().getIntExtra("count", 0);
        size = getIntent().getLongExtra("size", 0);
        // A setup launch with nothing to copy, for example count 0 or size 0, leaves at once,
        // which also returns to ScrcpyActivity through finish().
        if (step == 1 && (count <= 0 || size <= 0)) {
            finish();
            return;
        }
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        boolean allOk = true;
        // Every permission is checked; one denial is enough to request both under request code 1.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                allOk = false;
            }
        }
        if (!allOk) {
            requestPermissions(permissions, 1);
        } else {
            startAndBindService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. Any denied permission shows a toast and leaves;
        // otherwise the service is started as in onCreate.
        if (1 == requestCode) {
            boolean allOk = true;
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allOk = false;
                    break;
                }
            }
            if (!allOk) {
                showToast(getString(R.string.uhf_file_permission));
                finish();
            } else {
                startAndBindService();
            }
        }
    }


    public final void startAndBindService() {
        Intent startIntent = new Intent(this, TransportService.class);
        // Starting before binding keeps the service alive after unbindService, so a copy can
        // outlive this activity unless exitRequested triggers shutdown.
        startService(startIntent);
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseService();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The Up arrow goes through the same confirm logic as a back request.
            onBackRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Every exit path, permission denial included, reopens ScrcpyActivity with connect=true.
        super.finish();
        //跳回主页面
        Intent intent = new Intent(TransportActivity.this, ScrcpyActivity.class);
        intent.putExtra("connect", true);
        startActivity(intent);
    }

    public final void onBackRequested() {
        // Not yet bound, so there is no task to protect and leaving needs no confirmation.
        if (service == null) {
            finish();
            return;
        }
        TransferTask task = service.getFileListState();
        // In these states Back leaves without asking and sets exitRequested, so onDestroy shuts
        // the service down. Other states, a running copy among them, ask first.
        if (task.isFinished() || task.isDone()) {
            exitRequested = true;
            finish();
        } else {
            confirmExit();
        }
    }

    public final void releaseService() {
        if (service != null) {
            // The unbind sits in a try, because unbinding a connection that is not registered
            // throws. The listener is cleared in finally so the service stops calling into a
            // destroyed activity.
            try {
                if (serviceBound) {
                    unbindService(serviceConnection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                service.setMessageListener(null);
            }
            if (exitRequested) {
                // The flag is reset before shutdown, so a repeated release does not shut the
                // service down twice.
                exitRequested = false;
                service.shutdown();
            }
        }
    }

    /**
     * Returns the first checked RadioButton among the group's direct children, skipping other
     * views, or null if none is checked.
     */
    public final RadioButton getCheckedRadio() {
        int childCount = typeGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = typeGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton btn = (RadioButton) child;
                if (btn.isChecked()) {
                    return btn;
                }
            }
        }
        return null;
    }

    public final void updatePathPreview() {
        // The trimmed name is what the start button validates too, so the preview matches the
        // folder that will be used.
        String name = nameEdit.getText().toString().trim();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (TextUtils.isEmpty(name)) {
            // INVISIBLE rather than GONE keeps the clear button's space, so the path text does not
            // shift while typing.
            clearView.setVisibility(View.INVISIBLE);
            String path = dir.getAbsolutePath();
            // Drops the primary shared storage prefix for display. For example, if Downloads
            // resolves under /storage/emulated/0, a name abc is shown as /Download/abc. The
            // pattern has no regex metacharacters, so it matches literally.
            pathText.setText(getString(R.string.uhf_file_save_path, path).replaceFirst("/storage/emulated/0", ""));
        } else {
            File file = new File(dir, name);
            String path = file.getAbsolutePath();
            pathText.setText(getString(R.string.uhf_file_save_path, path).replaceFirst("/storage/emulated/0", ""));
            clearView.setVisibility(View.VISIBLE);
        }
    }

    public final void initViews(int step) {
        // Views for both steps are looked up on every call because setContentView in
        // onServiceConnected inflates a fresh layout each time.
        setupLayout = findViewById(R.id.setup_layout);
        transferLayout = findViewById(R.id.transfer_layout);

        // ---------- 准备步骤 ----------
        sizeText = findViewById(R.id.file_summary_text);
        nameEdit = findViewById(R.id.name_edit);
        pathText = findViewById(R.id.path_text);
        typeGroup = findViewById(R.id.file_type_group);

        startButton = findViewById(R.id.start_button);

        clearView = findViewById(R.id.btn_clear);

        // ---------- 传输步骤 ----------
        fileNameText = findViewById(R.id.file_name_text);
        savePathText = findViewById(R.id.save_path_text);
        detailText = findViewById(R.id.detail_text);
        actionButton = findViewById(R.id.action_button);
        fileProgressBar = findViewById(R.id.file_progress_bar);
        totalProgressBar = findViewById(R.id.total_progress_bar);
        summaryText = findViewById(R.id.transfer_summary_text);
        fileInfoText = findViewById(R.id.file_info_text);

        if (step == 1) {
            setupLayout.setVisibility(View.VISIBLE);
            transferLayout.setVisibility(View.GONE);

            clearView.setOnClickListener(v -> nameEdit.setText(""));

            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Posting defers the preview until the current edit has been fully applied.
                    nameEdit.post(() -> updatePathPreview());
                }
            });

            typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // Restyles the buttons and enables Start only while one type is checked.
                boolean anyChecked = updateRadioStyles();
                startButton.setEnabled(anyChecked);
            });

            startButton.setOnClickListener(view -> {
                String name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToast(getString(R.string.uhf_enter_filename_prompt));
                    return;
                }
                // 只允许字母、数字、下划线、中文
                if (!name.matches("^[\\d\\w\\u4e00-\\u9fa5]+$")) {
                    showToast(getString(R.string.uhf_filename_hint));
                    return;
                }
                RadioButton checked = getCheckedRadio();
                if (checked == null) {
                    showToast(getString(R.string.uhf_select_transfer_file_hint));
                    return;
                }
                // The button's tag must be a String holding an integer, or parseInt or the cast
                // throws.
                transferTask = new TransferTask(Integer.parseInt((String) checked.getTag()),
                        checked.getText().toString(), name, count, size);
                transferTask.state = 1;
                // The service is only asked to start or connect here. The task reaches the service
                // when message 37 arrives.
                service.startOrConnect();
            });

            String info = String.format(Locale.getDefault(), getString(R.string.uhf_file_summary),
                    count, Formatter.formatFileSize(this, size));
            sizeText.setText(info);
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm", Locale.getDefault());
            // The default name is YN followed by month, day, hour and minute, two digits each,
            // which the name pattern accepts.
            String defaultName = "YN" + sdf.format(new Date());
            nameEdit.setText(defaultName);
            nameEdit.selectAll();
            updatePathPreview();
            ((RadioButton) typeGroup.getChildAt(0)).setChecked(true);
        } else if (step == 2) {
            setupLayout.setVisibility(View.GONE);
            transferLayout.setVisibility(View.VISIBLE);

            actionButton.setOnClickListener(v -> {
                TransferTask task = service.getFileListState();
                // Cancelling sets the cancelled flag and resets currentIndex to -1 before calling
                // the service again. In any other state the button acts like Back, where finished
                // or done states leave at once.
                if (task.isTransferring()) {
                    task.cancelled = true;
                    task.currentIndex = -1;
                    service.startOrConnect();
                } else {
                    onBackRequested();
                }
            });

            TransferTask task = service.getFileListState();
            // If the task is already finished when this view opens, it is marked for shutdown and
            // the screen closes straight away.
            if (task.isFinished()) {
                exitRequested = true;
                showToast(getString(R.string.uhf_copy_finished));
                finish();
            } else {
                refreshTransferUi();
            }
        }
    }

    public final boolean updateRadioStyles() {
        boolean anyChecked = false;
        int childCount = typeGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = typeGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton btn = (RadioButton) child;
                // The checked button gets the green mark on its right and the checked text style.
                // The others get no drawable (0) and the plain style.
                int drawableRight;
                if (btn.isChecked()) {
                    drawableRight = R.mipmap.ic_checked_green;
                    btn.setTextAppearance(R.style.ChecBtnedRadioStyle);
                    anyChecked = true;
                } else {
                    drawableRight = 0;
                    btn.setTextAppearance(R.style.RadioBtnStyle);
                }
                btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
            }
        }
        return anyChecked;
    }

    public final void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.uhf_file_trans_warning));
        // A null listener makes Cancel just dismiss the dialog and keep the transfer going.
        builder.setNegativeButton(getString(R.string.cancel_hint), null);
        builder.setPositiveButton(getString(R.string.confirm_hint), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming marks the exit so onDestroy shuts the service down, which ends a
                // running copy.
                exitRequested = true;
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public final void showToast(String msg) {
        // Cancelling the previous toast makes a new message replace it at once instead of queuing
        // behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public final void showCompleted() {
        showToast(getString(R.string.uhf_copy_finished));
        actionButton.setText(getString(R.string.confirm_hint));
        // After completion, leaving by any route also stops the service.
        exitRequested = true;
    }

    public final void refreshTransferUi() {
        TransferTask task = service.getFileListState();
        //保存名称
        fileNameText.setText(task.folderName);
        detailText.setText(task.label);
        //保存路径
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, task.folderName);
        String path = file.getAbsolutePath();
        savePathText.setText(getString(R.string.uhf_file_save_path, path).replaceFirst("/storage/emulated/0", ""));
        //显示文件总数和总大小
        String info = String.format(Locale.getDefault(), getString(R.string.uhf_file_summary),
                task.fileCount, Formatter.formatFileSize(this, task.totalSize));
        summaryText.setText(info);
        //设置总进度
        ViewGroup.LayoutParams params = totalProgressBar.getLayoutParams();
        // Both bars restart from zero width on each refresh. While currentIndex is -1, after a
        // cancel for example, they stay empty.
        params.width = 0;
        if (task.fileCount > 0 && task.currentIndex >= 0) {
            if (task.isDone()) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                float progress = task.getProgressFraction();
                ViewGroup totalContainer = (ViewGroup) totalProgressBar.getParent();
                // The bar's width is the fraction times its parent's width. For example, 0.25 in
                // an 800 px container gives 200 px. Before layout the parent width is 0, so the
                // bar stays empty.
                params.width = (int) (progress * totalContainer.getWidth());
            }
        }
        totalProgressBar.setLayoutParams(params);
        //设置分步进度
        ViewGroup.LayoutParams fileParams = fileProgressBar.getLayoutParams();
        fileParams.width = 0;
        if (task.fileCount > 0 && task.currentIndex >= 0) {
            TransferItem item = task.items[task.currentIndex];
            // A null entry leaves the file bar at zero and the previous file info text unchanged.
            if (item != null) {
                String fileInfo = String.format(Locale.getDefault(), getString(R.string.uhf_file_info),
                        task.currentIndex + 1, Formatter.formatFileSize(this, item.size), item.name);
                fileInfoText.setText(fileInfo);
                if (item.isCompleted()) {
                    fileParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    float fileProgress = item.getProgressFraction();
                    ViewGroup fileContainer = (ViewGroup) fileProgressBar.getParent();
                    fileParams.width = (int) (fileProgress * fileContainer.getWidth());
                }
            }
        }
        fileProgressBar.setLayoutParams(fileParams);
        // Checked in this order, a failed task shows the complete label even if other flags are
        // set, and showCompleted runs only when neither failed nor transferring.
        if (task.isFailed()) {
            actionButton.setText(getString(R.string.uhf_status_complete));
        } else if (task.isTransferring()) {
            actionButton.setText(getString(R.string.uhf_status_cancel));
        } else if (task.isDone()) {
            showCompleted();
        }
    }

    @Override
    public void onMessage(Message message) {
        // Updates that arrive while the activity is closing are dropped, so no view is touched
        // during teardown.
        if (isFinishing()) {
            return;
        }

        switch (message.what) {
            case 41:
                showToast(getString(R.string.uhf_toast_copy_exit));
                break;
            case 40:
                showCompleted();
                break;
            case 39:
                refreshTransferUi();
                break;
            case 37:
                // The task is given to the service before initViews(2), because the progress view
                // reads it back through getFileListState. Scheduling the next file comes last,
                // once the progress views exist.
                this.transferTask.state = 2;
                service.setTransferState(this.transferTask);
                initViews(this.transferTask.state);
                service.scheduleNextFile();
                break;
            case 8:
                // message.obj must be a non-null Boolean, or the unboxing cast throws. Both
                // buttons exist after initViews, so both are toggled together.
                actionEnabled = (boolean) message.obj;
                startButton.setEnabled(actionEnabled);
                actionButton.setEnabled(actionEnabled);
                break;
            case 7:
                // Only records the flag from arg2 equal to 1. No view is changed here.
                actionEnabled = message.arg2 == 1;
                break;
        }
    }
}
