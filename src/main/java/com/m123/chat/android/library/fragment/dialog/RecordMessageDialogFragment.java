/*
 * A dialog that lets the user record a voice message of up to 15 seconds for a chosen user, play
 * it back, and upload it. newInstance puts the user in the arguments, onCreate reads them, and
 * onCreateView binds the views, the handler and the click listeners. Record, stop, play and send
 * each lead to one private method, and each of those sets the buttons through
 * enableAndVisibilityViews. The recording path is held in a static field, so it outlives a single
 * instance and onResume uses it to restore the buttons. The upload runs on a worker thread, and
 * its result comes back to the main thread through WeakRefHandler into updateView.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.HtmlTextHelper;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PermissionUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class RecordMessageDialogFragment extends DialogFragment {
    /**
     * Constants
     */
    private static final String RECORD_FILE_PREFIX = "Audio";
    private static final String RECORD_FILE_EXTENSION = ".mp4";
    /**
     * Maximum length in milliseconds. Both the recorder's own limit and the on-screen countdown
     * use it, so they end together.
     */
    private static final int RECORD_MAX_DURATION = 15000;

    /**
     * Handler message type
     */
    private static final int MSG_TYPE_TOAST_ERROR = 1;
    /**
     * Values placed in Message.arg1 by the upload thread; updateView switches on them.
     */
    private static final int MSG_TYPE_SOUND_UPLOADED = 2;
    /**
     * Static, so the last recording path is shared by every instance. mediaRecorderReady deletes
     * the file it names before making a new one, and onResume checks whether it still exists.
     */
    private static String recorderFileName;
    /**
     * Weak references
     */
    private WeakRefHandler weakRefHandler;
    /**
     * Managers
     */
    private Manager manager;
    private PictureLoader pictureLoader;
    private User selectedUser;
    private Handler seekBarHandler = null;
    /**
     * Polls the player every 100 ms while playback runs; it is made once and reused by later plays
     * through its pause flag.
     */
    RunnableUpdateSeekBarProgress runnableUpdateSeekBarProgress = null;
    /**
     * Countdown display state. showTimer lowers second on each tick, while minute is never changed
     * and so always prints as 00.
     */
    int second = 0, minute = 0;
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    /**
     * Playback position and length in milliseconds, read from MediaPlayer and used as the seek
     * bar's progress and max.
     */
    double current_pos, total_duration;
    CountDownTimer countDownTimer;

    ImageView R_image_picture;

    TextView R_text_pseudo_age;

    TextView R_text_location;

    ImageView R_image_stop;

    ImageView R_image_record;

    ImageView R_image_play;

    LinearLayout R_linear_progress_play;

    TextView R_text_current_progress_play;

    TextView R_text_total_progress_play;

    TextView R_text_stop;

    TextView R_text_record;

    TextView R_text_play;

    TextView R_text_timer;

    TextView R_button_send;

    ProgressBar R_progressbar;

    SeekBar R_seekbar_progress_play;

    public RecordMessageDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * The "USER" key must match the one read in onCreate, or selectedUser stays null.
     */
    public static RecordMessageDialogFragment newInstance(User user) {
        RecordMessageDialogFragment frag = new RecordMessageDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("USER", user);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Delete all record files in cache folder
     */
    private void deleteAllFiles() {
        // Uses the external cache when storage is mounted, else the internal cache. This is the
        // same rule mediaRecorderReady uses, so the scan looks in the folder the recordings were
        // written to.
        String path = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED) ? getActivity().getExternalCacheDir().getAbsolutePath() : getActivity().getCacheDir().getAbsolutePath();
        // Keeps only names such as Audio12A34A1700000.mp4, the pattern built in
        // mediaRecorderReady, so other cache files stay untouched.
        FilenameFilter filter = (file, name) -> name.startsWith(RECORD_FILE_PREFIX) && name.endsWith(RECORD_FILE_EXTENSION);

        File audioFiles = new File(path);
        File[] records = audioFiles.listFiles(filter);
        if (records != null) {
            for (File file : records) {
                // The boolean result is ignored; a file that cannot be deleted is just left in
                // place.
                file.delete();
            }
        }
    }

    /**
     * Single place that sets the state of the record, stop and play buttons, each with a matching
     * enabled or disabled background. It also sets whether send, the countdown and the playback
     * bar are visible. Each UI step (idle, recording, stopped, playing, uploading) calls it with
     * its own set of six flags.
     */
    private void enableAndVisibilityViews(final boolean recordEnable,
                                          final boolean stopEnable,
                                          final boolean playEnable,
                                          final boolean sendVisible,
                                          final boolean timerVisible,
                                          final boolean seekBarVisible) {
        this.R_image_record.setEnabled(recordEnable);
        this.R_image_record.setBackgroundResource(recordEnable ?
                R.drawable.record_enable :
                R.drawable.record_disable);
        this.R_image_stop.setEnabled(stopEnable);
        this.R_image_stop.setBackgroundResource(stopEnable ?
                R.drawable.stop_enable :
                R.drawable.stop_disable);
        this.R_image_play.setEnabled(playEnable);
        this.R_image_play.setBackgroundResource(playEnable ?
                R.drawable.play_enable :
                R.drawable.play_disable);
        this.R_button_send.setVisibility(sendVisible ? View.VISIBLE : View.INVISIBLE);
        this.R_text_timer.setVisibility(timerVisible ? View.VISIBLE : View.GONE);
        this.R_linear_progress_play.setVisibility(seekBarVisible ? View.VISIBLE : View.GONE);

        // When neither the timer nor the progress row is shown, the timer is set to INVISIBLE
        // instead of GONE. INVISIBLE keeps its space, so that area holds its place instead of
        // collapsing.
        if (this.R_text_timer.getVisibility() == View.GONE
                && this.R_linear_progress_play.getVisibility() == View.GONE) {
            this.R_text_timer.setVisibility(View.INVISIBLE);
        }
    }

    private void initComponents(@NonNull View root) {
        this.R_image_picture = (ImageView) root.findViewById(R.id.R_image_picture);
        this.R_text_pseudo_age = (TextView) root.findViewById(R.id.R_text_pseudo_age);
        this.R_text_location = (TextView) root.findViewById(R.id.R_text_location);
        this.R_text_timer = (TextView) root.findViewById(R.id.R_text_timer);
        this.R_linear_progress_play = (LinearLayout) root.findViewById(R.id.R_linear_progress_play);
        this.R_text_current_progress_play = (TextView) root.findViewById(R.id.R_text_current_progress_play);
        this.R_seekbar_progress_play = (SeekBar) root.findViewById(R.id.R_seekbar_progress_play);
        this.R_text_total_progress_play = (TextView) root.findViewById(R.id.R_text_total_progress_play);
        this.R_image_stop = (ImageView) root.findViewById(R.id.R_image_stop);
        this.R_image_record = (ImageView) root.findViewById(R.id.R_image_record);
        this.R_image_play = (ImageView) root.findViewById(R.id.R_image_play);
        this.R_text_stop = (TextView) root.findViewById(R.id.R_text_stop);
        this.R_text_record = (TextView) root.findViewById(R.id.R_text_record);
        this.R_text_play = (TextView) root.findViewById(R.id.R_text_play);
        this.R_button_send = (TextView) root.findViewById(R.id.R_button_send);
        this.R_progressbar = (ProgressBar) root.findViewById(R.id.R_progressbar);
        HtmlTextHelper.setHtmlText(ChatApplication.getInstance(), R.string.send, 0, this.R_button_send);

        // Shows the full length before recording starts: 15000 ms gives 15 seconds, so "00:15".
        this.R_text_timer.setText(this.timeConversion(RECORD_MAX_DURATION));
        // Starts one above 15 because onTick lowers it before printing, so the first tick shows
        // 00:15.
        this.second = 16;

        // Set custom fonts
        List<TextView> textViews = Arrays.asList(R_text_pseudo_age,
                R_text_location,
                R_text_current_progress_play,
                R_text_total_progress_play,
                R_text_stop,
                R_text_record,
                R_text_play,
                R_text_timer,
                R_button_send);
        ViewUtils.updateTypeFace(new ArrayList<>(textViews));
    }

    private void initHandler() {
        // On the first view creation a new handler is made. Later calls on the same instance only
        // point the existing handler's weak reference back at this fragment.
        if (this.weakRefHandler == null) {
            this.weakRefHandler = new WeakRefHandler(this);
        } else {
            this.weakRefHandler.setTarget(this);
        }
    }

    /**
     * Needs selectedUser from onCreate and the views from initComponents; the signed-in user from
     * manager is passed so the location text can be built relative to them.
     */
    private void loadUser() {
        // Picture
        if (this.selectedUser.getContent() != null) {
            UserUtils.updateProfilePictureImageView(this.selectedUser,
                    Constants.USERS_PICTURE_XSIZEDP,
                    Constants.USERS_PICTURE_YSIZEDP,
                    this.pictureLoader,
                    this.R_image_picture);
        } else {
            UserUtils.updateProfileWithAvatarImageView(this.selectedUser,
                    this.R_image_picture);
        }

        // Pseudo and age
        UserUtils.updatePseudoAndAgeTextView(this.selectedUser, this.R_text_pseudo_age);

        // Location
        UserUtils.updateLocationInformationTextView(this.selectedUser,
                this.manager.getUser(),
                this.R_text_location);
    }

    /**
     * Builds a fresh recorder for each take. Audio source, output format and encoder are set in
     * the order MediaRecorder requires, then the output file, and prepare comes later in
     * startRecord.
     */
    private void mediaRecorderReady() {
        this.mediaRecorder = new MediaRecorder();
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        this.mediaRecorder.setMaxDuration(RECORD_MAX_DURATION);

        // Delete the previous record file
        if (!TextUtils.isEmpty(recorderFileName)) {
            File file = new File(recorderFileName);
            if (file.exists()) {
                file.delete();
            }
        }
        recorderFileName = null;
        recorderFileName = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED) ? getActivity().getExternalCacheDir().getAbsolutePath() + "/" : getActivity().getCacheDir().getAbsolutePath() + "/";
        // Name pattern: prefix, own profile id, "A", selected user's profile id, "A", the epoch
        // time in seconds, then ".mp4". For example ids 12 and 34 give Audio12A34A1700000000.mp4
        // in the cache folder.
        recorderFileName += RECORD_FILE_PREFIX + this.manager.getUser().getProfileId() + "A" + this.selectedUser.getProfileId() + "A"
                + System.currentTimeMillis() / 1000 + RECORD_FILE_EXTENSION;
        this.mediaRecorder.setOutputFile(recorderFileName);
    }

    private void onClickListener() {
        // Start record
        this.R_image_record.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startRecord();
                    }
                }
        );
        // Stop record
        this.R_image_stop.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopRecord();
                    }
                }
        );
        // Play record
        this.R_image_play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playRecord();
                    }
                }
        );
        // Send record
        this.R_button_send.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateRecord();
                    }
                }
        );
    }

    /**
     * Plays the file at recorderFileName. Every button is disabled and only the progress row is
     * shown until the completion listener restores record, play and send.
     */
    private void playRecord() {
        enableAndVisibilityViews(false,
                false,
                false,
                false,
                false,
                true);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(recorderFileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The listener is set after start, and it both resets the buttons and stops the seek
            // bar loop through releaseMediaPlayer.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(@NonNull MediaPlayer mp) {
                    enableAndVisibilityViews(true,
                            false,
                            true,
                            true,
                            false,
                            false);
                    releaseMediaPlayer();
                }
            });
        } catch (IOException exception) {
            Timber.e("mediaPlayer.prepare() failed");
        }
        // Called after the try block, so the seek bar setup runs even when prepare has thrown.
        setAudioProgress();
    }

    /**
     * Stops the seek bar loop first, then stops and releases the player. Nulling the field lets
     * the later calls from onPause or onDestroyView skip the player.
     */
    private void releaseMediaPlayer() {
        // Stop update progress bar
        if (this.seekBarHandler != null) {
            this.seekBarHandler.removeCallbacks(this.runnableUpdateSeekBarProgress);
        }
        if (this.runnableUpdateSeekBarProgress != null) {
            // Pausing matters as well as removing callbacks, because the runnable reposts itself
            // and a run already under way would otherwise schedule another update.
            this.runnableUpdateSeekBarProgress.setPause(true);
        }

        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Safe to call repeatedly (from stopRecord, validateRecord, onPause and onDestroyView) because
     * the recorder field is nulled after release.
     */
    private void releaseMediaRecorder() {
        if (this.countDownTimer != null) {
            // Cancelling the countdown first keeps its onFinish from calling stopRecord again
            // after the recorder is gone.
            this.countDownTimer.cancel();
        }
        // stop throws IllegalStateException if the recorder was never started, or a
        // RuntimeException if no audio was captured. The exception is logged here.
        if (this.mediaRecorder != null) {
            try {
                this.mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            this.mediaRecorder.release();
            this.mediaRecorder = null;
        }
    }

    /**
     * Resets the playback display and starts polling. The seek bar max is the duration in
     * milliseconds, so the player position can be used directly as progress; a 9500 ms clip gives
     * max 9500 and a total label of 00:09.
     */
    private void setAudioProgress() {
        this.current_pos = 0;
        this.total_duration = mediaPlayer.getDuration();
        this.R_seekbar_progress_play.setProgress(0);
        this.R_text_total_progress_play.setText(timeConversion((long) total_duration));
        this.R_text_current_progress_play.setText(timeConversion((long) current_pos));
        this.R_seekbar_progress_play.setMax((int) total_duration);
        // A new main-looper handler on each play. The runnable always reposts through the current
        // seekBarHandler field.
        this.seekBarHandler = new Handler(Looper.getMainLooper());
        if (this.runnableUpdateSeekBarProgress != null) {
            this.runnableUpdateSeekBarProgress.setPause(false);
        } else {
            this.runnableUpdateSeekBarProgress = new RunnableUpdateSeekBarProgress();
        }
        // The first poll runs 100 ms after start; the runnable then reposts itself every 100 ms
        // until releaseMediaPlayer removes it.
        this.seekBarHandler.postDelayed(this.runnableUpdateSeekBarProgress, 100);
    }

    private void showTimer() {
        // The countdown runs for RECORD_MAX_DURATION, which also caps the recorder
        // itself. When the countdown ends it stops the recording through stopRecord.
        this.countDownTimer = new CountDownTimer(RECORD_MAX_DURATION, 1000) {
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                // Steps down from the 16 set in startRecord: 15, 14, and so on, one step per
                // second.
                second--;
                R_text_timer.setText(String.format(Locale.getDefault(), "%02d:%02d", minute, second));
            }

            @Override
            public void onFinish() {
                stopRecord();
            }
        }.start();
    }

    private void startRecord() {
        // Without the microphone permission, this only requests it with
        // RECORD_AUDIO_PERMISSION_REQUEST and returns. The user has to tap record again.
        if (!PermissionUtils.isSelfPermissionGranted(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            PermissionUtils.requestRecordAudioPermission(getActivity(),
                    PermissionUtils.RECORD_AUDIO_PERMISSION_REQUEST,
                    false,
                    false);
            return;
        }
        // Recording state: only stop is enabled and the countdown is shown. Play and send stay off
        // until stopRecord.
        enableAndVisibilityViews(false,
                true,
                false,
                false,
                true,
                false);
        // Creates the recorder and deletes the previous recording before prepare, so only one take
        // exists on disk at a time.
        mediaRecorderReady();
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException exception) {
            Timber.e("mediaRecorder.start() is called before mediaRecorder.prepare()");
            exception.printStackTrace();
        } catch (IOException exception) {
            Timber.e("mediaRecorder.prepare() failed");
            exception.printStackTrace();
        }
        // Resets the countdown text and counter for this take; showTimer then starts a new
        // 15-second timer.
        this.second = 16;
        this.R_text_timer.setText(this.timeConversion(RECORD_MAX_DURATION));
        showTimer();
    }

    /**
     * Reached from the stop button or from the countdown's onFinish. It enables record, play and
     * send again and then finalizes the file by releasing the recorder.
     */
    private void stopRecord() {
        enableAndVisibilityViews(true,
                false,
                true,
                true,
                false,
                false);
        releaseMediaRecorder();
    }

    @NonNull
    private String timeConversion(long value) {
        // Only seconds within one minute are kept and the minutes are always printed as 0: 15000
        // ms gives 15000, then 15, so "00:15". Recordings are capped at 15 s, so this range is
        // enough here.
        value = value % (60 * 1000);
        value = value / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", 0, value);
    }

    /**
     * Runs on the main thread, fed by WeakRefHandler with messages from the upload thread. Both
     * results hide the progress bar and restore record, play and send.
     */
    private void updateView(Message msg) {
        if (msg != null) {
            switch (msg.arg1) {
                case MSG_TYPE_TOAST_ERROR:
                    ViewUtils.activeProgressBar(this.R_progressbar, false);
                    enableAndVisibilityViews(true,
                            false,
                            true,
                            true,
                            false,
                            false);
                    // The error text is set in msg.obj by validateRecord from the httpFailure
                    // string.
                    String message = (String) msg.obj;
                    ViewUtils.customNegativeAlert(getActivity(), message);
                    break;
                case MSG_TYPE_SOUND_UPLOADED:
                    ViewUtils.activeProgressBar(this.R_progressbar, false);
                    enableAndVisibilityViews(true,
                            false,
                            true,
                            true,
                            false,
                            false);
                    // Broadcast with no extras so other parts of the app can react to the finished
                    // upload; it is sent only while an activity is attached.
                    Intent intent = new Intent("com.m123.chat.android.library.SoundUploadedEvent");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    // After a successful upload the cached recordings are removed and the dialog
                    // closes. Any exception from either step is swallowed, so the handler keeps
                    // working.
                    try {
                        deleteAllFiles();
                        dismiss();
                    } catch (Exception exception) {
                        // Empty
                    }
                    break;
                default:
                    // Empty
            }
        }
    }

    /**
     * Disables every control, including send, so it cannot be tapped twice during the upload. The
     * recorder is released first so a recording still in progress is stopped and its file finished
     * before it is read.
     */
    private void validateRecord() {
        enableAndVisibilityViews(false,
                false,
                false,
                false,
                false,
                false);
        releaseMediaRecorder();

        final File recorderFile = new File(recorderFileName);
        ViewUtils.activeProgressBar(this.R_progressbar, true);
        // The upload runs off the main thread. Its result is posted back with sendMessage, because
        // views may only be touched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int resultCode = manager.uploadSound(recorderFile.getName(), recorderFile);
                Message msg = new Message();
                // Only the HTTP OK constant counts as success; any other result code is shown as
                // the failure message.
                if (resultCode == Constants.HTTP_RESPONSE_CODE_OK) {
                    msg.arg1 = MSG_TYPE_SOUND_UPLOADED;
                } else {
                    msg.arg1 = MSG_TYPE_TOAST_ERROR;
                    msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
                }
                sendMessage(msg);
            }
        }).start();
    }

    /*
     ****************************
     * Android methods override *
     ****************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the manager
        this.manager = ChatApplication.getInstance().getManager();

        // Picture loader
        this.pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());

        // Retrieve user from arguments
        if (getArguments() != null) {
            this.selectedUser = getArguments().getParcelable("USER");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_record_message, container, false);
        // With the views bound first, the handler, user info and listeners can use them. The final
        // call leaves only record enabled.
        setHasOptionsMenu(true);

        initComponents(root);
        initHandler();
        loadUser();
        onClickListener();
        enableAndVisibilityViews(true,
                false,
                false,
                false,
                false,
                false);

        return root;
    }

    @Override
    public void onDestroy() {
        // Only IllegalStateException is caught here, for a recorder that was never started, and
        // release runs after it.
        if (this.mediaRecorder != null) {
            try {
                this.mediaRecorder.stop();
            } catch (IllegalStateException e) {
                //  it is called before start()
            }
            this.mediaRecorder.release();
            this.mediaRecorder = null;
        }
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (this.runnableUpdateSeekBarProgress != null) {
            this.runnableUpdateSeekBarProgress = null;
        }
        this.seekBarHandler = null;
        // With the handler nulled, a late result from the upload thread is dropped in sendMessage
        // instead of being delivered.
        this.weakRefHandler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pending seek bar polls and upload results are removed first, so nothing touches the view
        // fields after they are nulled below.
        if (this.seekBarHandler != null) {
            this.seekBarHandler.removeCallbacksAndMessages(null);
        }
        if (this.weakRefHandler != null) {
            this.weakRefHandler.removeCallbacksAndMessages(null);
        }
        releaseMediaRecorder();
        releaseMediaPlayer();
        // Leaving the view removes every cached recording, not only the current one.
        deleteAllFiles();
        if (this.R_button_send != null) {
            this.R_button_send.setOnClickListener(null);
        }
        if (this.R_image_play != null) {
            this.R_image_play.setOnClickListener(null);
        }
        if (this.R_image_stop != null) {
            this.R_image_stop.setOnClickListener(null);
        }
        if (this.R_image_record != null) {
            this.R_image_record.setOnClickListener(null);
        }
        // Dropping the view references lets the destroyed view hierarchy be collected while the
        // fragment instance lives on.
        this.R_button_send = null;
        this.R_image_picture = null;
        this.R_image_stop = null;
        this.R_image_record = null;
        this.R_image_play = null;
        this.R_linear_progress_play = null;
        this.R_text_pseudo_age = null;
        this.R_text_location = null;
        this.R_text_stop = null;
        this.R_text_record = null;
        this.R_text_play = null;
        this.R_text_timer = null;
        this.R_text_current_progress_play = null;
        this.R_text_total_progress_play = null;
        this.R_seekbar_progress_play = null;
        this.R_progressbar = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaving the screen stops any recording or playback. A recording stopped this way keeps
        // its file, which onResume then detects.
        releaseMediaRecorder();
        releaseMediaPlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Force ad invisible
        ((MenuActivity) getActivity()).forceBannerAdInvisible();

        // Track current screen name
        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "Voice Record",
                    this.getClass().getSimpleName());
        }

        // If a recording file from an earlier take still exists, play and send are enabled again;
        // otherwise only record is.
        if (!TextUtils.isEmpty(recorderFileName) && new File(recorderFileName).exists()) {
            enableAndVisibilityViews(true,
                    false,
                    true,
                    true,
                    false,
                    false);
        } else {
            enableAndVisibilityViews(true,
                    false,
                    false,
                    false,
                    false,
                    false);
        }
    }

    /*
     *****************************
     * Handler message interface *
     *****************************
     */

    public void sendMessage(Message msg) {
        if (this.weakRefHandler != null) {
            this.weakRefHandler.sendMessage(msg);
        }
    }

    /**
     * Static, holding the fragment only through a weak reference, so a pending upload result does
     * not keep a destroyed fragment in memory.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<RecordMessageDialogFragment> weakReference;

        private WeakRefHandler(RecordMessageDialogFragment listenerFragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(listenerFragment);
        }

        /**
         * Points the handler at a new target; initHandler calls it when the view is created again
         * on the same instance.
         */
        private void setTarget(RecordMessageDialogFragment target) {
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            weakReference.get().updateView(msg);
        }
    }

    /**
     * Inner class that reads the player and views of the enclosing fragment directly. The pause
     * flag skips the update but not the repost, so only removeCallbacks ends the loop.
     */
    public class RunnableUpdateSeekBarProgress implements Runnable {
        private boolean pause;

        public void setPause(boolean pause) {
            this.pause = pause;
        }

        @Override
        public void run() {
            if (mediaPlayer != null && !this.pause) {
                try {
                    // getCurrentPosition can throw once the player has been stopped or released
                    // between polls; the catch keeps the loop alive.
                    current_pos = mediaPlayer.getCurrentPosition();
                    R_text_current_progress_play.setText(timeConversion((long) current_pos));
                    R_seekbar_progress_play.setProgress((int) current_pos);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            seekBarHandler.postDelayed(this, 100);
        }
    }
}
