/*
 * A press first checks the permission, then startRecording sets up a MediaRecorder on a temp file
 * and posts timerRunnable, which updates the label twice a second. Release inside the key's bounds
 * calls finishRecording, release outside calls cancelRecording, and a cancelled gesture also
 * cancels. recorder, file and startTime hold valid values only while isRecording is true.
 * stopRecorder clears that flag and the timer before either path reports to the listener.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.logger.Log;

import java.io.File;
import java.io.IOException;

/**
 * The record key of the chat's input bar. Holding it records a voice message (AAC in an MPEG-4
 * file in the temp folder) while it shows the seconds; letting go on the key prepares and sends
 * the recording, letting go after sliding off the key cancels it. Without the RECORD_AUDIO
 * permission a press only asks the listener to get it.
 */
public class RecordVoiceView extends FrameLayout {

    public interface VoiceRecordingListener {
        void onPermissionNeedListener();

        void onRecordStarted();

        void onRecordCanceled();

        void onVoicePrepared(File file, int duration);

        void onSendVoice();
    }

    private static final String TAG = "RecordVoiceView";
    private static final int TIMER_INTERVAL = 500;
    private static final int KEY_COLOR = 0xFFE53935;

    /**
     * True from a successful start until stopRecorder; the timer and the touch handling both
     * depend on it.
     */
    public boolean isRecording;

    private VoiceRecordingListener listener;
    /**
     * Cached result of the permission check, checked again on each press while it is false.
     */
    private boolean permissionGranted;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private TextView label;

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                // Whole seconds since the start, cut down, so 1.9 s shows as 1.
                int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
                label.setText(VoicePlayer.formatTime(seconds));
                // Posts itself again only while recording; it stops when isRecording is false or
                // stopRecorder removes it.
                postDelayed(this, TIMER_INTERVAL);
            }
        }
    };

    public RecordVoiceView(Context context) {
        super(context);
        init();
    }

    public RecordVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordVoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        label.setBackgroundColor(KEY_COLOR);
        label.setText(R.string.voice_record);
        // 4dp converted to pixels, used as the margin around the label on every side.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(margin, margin, margin, margin);
        addView(label, lp);
        // In the layout editor the permission is not checked and stays false.
        if (!isInEditMode())
            permissionGranted = ApplicationContext.checkGroupPermissions(ApplicationContext.AUDIO_RECORD_PERMISSION);
    }

    public void setVoiceRecordingListener(VoiceRecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Called once the user has granted RECORD_AUDIO; the next press records.
     */
    public void setPermissionGranted() {
        permissionGranted = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Granted in the system settings meanwhile counts too.
                if (!permissionGranted)
                    permissionGranted = ApplicationContext.checkGroupPermissions(ApplicationContext.AUDIO_RECORD_PERMISSION);
                if (!permissionGranted) {
                    if (listener != null)
                        listener.onPermissionNeedListener();
                    // Returning false on ACTION_DOWN means this view gets no further events of the
                    // gesture.
                    return false;
                }
                startRecording();
                // If starting failed, isRecording is false and the rest of the gesture is ignored.
                return isRecording;
            case MotionEvent.ACTION_UP:
                if (isRecording) {
                    // Bounds in the view's own coordinates; for example, with width 120 a release
                    // at x = -30 means the finger slid off, so the recording is cancelled.
                    boolean onKey = event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight();
                    if (onKey)
                        finishRecording();
                    else
                        cancelRecording();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (isRecording)
                    cancelRecording();
                return true;
        }
        // Move and other events are consumed only while recording.
        return isRecording;
    }

    private void startRecording() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        File outputFile = null;
        try {
            ApplicationContext.getInstance().prepareDirectories();
            // Directories are prepared first so that the temp folder exists; the file is named
            // VOICE_ plus a unique part plus .m4a.
            outputFile = File.createTempFile("VOICE_", ".m4a", new File(ApplicationContext.getInstance().getTempPath()));
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // all before prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to start recording: " + e);
            mediaRecorder.release();
            if (outputFile != null)
                outputFile.delete();
            return;
        }
        // The state is stored only after start succeeded.
        recorder = mediaRecorder;
        file = outputFile;
        startTime = SystemClock.elapsedRealtime();
        isRecording = true;
        // post runs the timer soon on the UI thread, so the label shows 0 seconds right away.
        post(timerRunnable);
        if (listener != null)
            listener.onRecordStarted();
    }

    /**
     * Stops the recorder; false when it had recorded nothing it could close (too short a press).
     */
    private boolean stopRecorder() {
        isRecording = false;
        removeCallbacks(timerRunnable);
        label.setText(R.string.voice_record);
        boolean stopped = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example after a very short press.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to stop recording: " + e);
            stopped = false;
        }
        // The recorder is released even when stop failed.
        recorder.release();
        recorder = null;
        return stopped;
    }

    private void finishRecording() {
        // Measured before stopping; 2.7 s of recording gives a duration of 2.
        int duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (!stopRecorder()) {
            // A recording that could not be closed is deleted and reported as a cancel.
            file.delete();
            if (listener != null)
                listener.onRecordCanceled();
            return;
        }
        if (listener != null) {
            // The file is kept for the listener, which first gets the file and duration and then
            // the send call.
            listener.onVoicePrepared(file, duration);
            listener.onSendVoice();
        }
    }

    private void cancelRecording() {
        stopRecorder();
        // The file is deleted whether or not the recorder stopped cleanly.
        file.delete();
        if (listener != null)
            listener.onRecordCanceled();
    }
}
