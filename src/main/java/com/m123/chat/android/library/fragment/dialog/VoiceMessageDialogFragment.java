/*
 * Shows a dialog that plays the first content of a chat message from its external URL and displays
 * the message date, shifted into the device time zone. onCreate reads the message from the
 * arguments. onCreateView binds the views, formats the date, starts async preparation of a
 * MediaPlayer and then wires the play/pause button. Once the player is prepared, playback starts
 * and a Runnable reposts itself every 100 ms on a main-looper Handler, copying the player position
 * into the seek bar and the elapsed/total label. Completion, onPause and onDestroy all release the
 * player, and completion and onPause also dismiss the dialog, so playback stops once the dialog
 * leaves the foreground.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class VoiceMessageDialogFragment extends DialogFragment {

    /**
     * Argument key under which newInstance stores the parcelable Message and onCreate reads it
     * back.
     */
    private static final String EXTRA_MESSAGE = "message";

    TextView textDate;
    TextView textProgressPlay;
    Button buttonPlay;
    SeekBar seekbarProgressPlay;

    private   Message                                   message;
    private   Content                                   content;
    private   MediaPlayer                               mediaPlayer;
    private   Handler                                   seekBarHandler;
    /**
     * The shared progress loop: it is created on the first onPrepared and reused after that,
     * releaseMediaPlayer pauses it, and onDestroy drops it.
     */
    RunnableUpdateSeekBarProgress runnableUpdateSeekBarProgress = null;
    /**
     * Last player position in milliseconds, sampled by the progress loop; the play button restores
     * the seek bar from it when playback resumes.
     */
    private double currentPositionTime = 0;
    /**
     * Player duration in milliseconds, captured in onPrepared and used as the right-hand part of
     * the progress label.
     */
    long durationTime;
    private FirebaseAnalytics   firebaseAnalytics;

    private void initComponents(View view) {

        textDate = view.findViewById(R.id.textDate);
        buttonPlay = view.findViewById(R.id.buttonPlay);
        seekbarProgressPlay = view.findViewById(R.id.seekbarProgressPlay);
        textProgressPlay = view.findViewById(R.id.textProgressPlay);

        // Button extends TextView, so all three views fit in one list for the typeface update; the
        // seek bar is not included.
        final List<TextView> views = Arrays.asList(
                textDate,
                buttonPlay,
                textProgressPlay
        );
        final List<TextView> copyViews = new ArrayList<>(views);
        ViewUtils.updateTypeFace(copyViews);
        copyViews.clear();
    }

    /**
     * Load all necessary datas.
     */
    private void loadContentInformations() {
        if(message != null && message.getDate() != null){
            try{
                // The round trip formats the stored date as wall-clock text in the device zone,
                // reads that text back as Paris time, then formats it in the device zone, so the
                // stored value is treated as Paris local time. For example, with the device one
                // hour behind Paris, a stored 14:00 is shown as 13:00.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = dateFormat.format(message.getDate());
                DateFormat parisDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone parisTimezone  = TimeZone.getTimeZone("Europe/Paris");
                TimeZone currentTimeZone = TimeZone.getDefault();
                parisDateFormat.setTimeZone(parisTimezone);
                Date parisDate = parisDateFormat.parse(date);
                Objects.requireNonNull(parisDate);
                parisDateFormat.setTimeZone(currentTimeZone);
                Date currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(parisDateFormat.format(parisDate));
                Objects.requireNonNull(currentDate);
                // US language gets a 12-hour clock whose hours run from 0 to 11, so 13:05 shows as
                // 01:05 PM; other languages get a day-first 24-hour format.
                DateFormat format = MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage()) ?  new  SimpleDateFormat("MM/dd/yyyy KK:mm a") : new SimpleDateFormat("dd/MM/yyyy HH:mm");
                textDate.setText(format.format(currentDate));

                textDate.setVisibility(View.VISIBLE);
            }catch (Exception e){
                textDate.setVisibility(View.GONE);
            }
        }
        if(content != null && content.getExternalUrl() != null){
            // The player is prepared asynchronously. If the source cannot be set there is no
            // playback and no progress loop.
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(getActivity(), Uri.parse(content.getExternalUrl()));
            } catch (Exception e) {
                // Releasing here frees the half-initialised player; the null then skips all player
                // wiring below.
                mediaPlayer.release();
                mediaPlayer = null;
            }
            seekbarProgressPlay.setClickable(false);
            if(mediaPlayer != null){
                // Play stays disabled until onPrepared, so the click handler cannot start an
                // unprepared player.
                buttonPlay.setEnabled(false);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the loop stops, the player is freed and the dialog closes.
                        releaseMediaPlayer();
                        dismiss();
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Ignores callbacks from a player that has already been replaced or
                        // released, and callbacks that arrive after onDestroyView has cleared the
                        // views.
                        if(mp != mediaPlayer || seekbarProgressPlay == null){
                            return;
                        }
                        buttonPlay.setEnabled(true);
                        mediaPlayer.start();
                        seekbarProgressPlay.setProgress(0);
                        // getDuration is in milliseconds, so the seek bar maximum and the progress
                        // values share that unit.
                        durationTime =  mediaPlayer.getDuration();
                        seekbarProgressPlay.setMax(
                                mediaPlayer.getDuration()
                        );
                        seekBarHandler = new Handler(Looper.getMainLooper());
                        // Reuses the existing loop and clears the pause flag that
                        // releaseMediaPlayer set, so ticks update the views again.
                        if(runnableUpdateSeekBarProgress != null){
                            runnableUpdateSeekBarProgress.setPause(false);
                        }else{
                            runnableUpdateSeekBarProgress = new RunnableUpdateSeekBarProgress();
                        }

                        if(seekBarHandler != null){
                            // The first tick runs 100 ms after playback starts; after that the
                            // runnable reschedules itself.
                            seekBarHandler.postDelayed(runnableUpdateSeekBarProgress, 100);
                        }
                    }
                });
                mediaPlayer.prepareAsync();
            }
        }
    }

    /**
     * Instantiate a new instance of {@link VoiceMessageDialogFragment}.
     * @param message Message
     * @return VoiceMessageDialogFragment.
     */
    public static VoiceMessageDialogFragment newInstance(Message message){
        // Passing the message through the arguments bundle lets the fragment read it again when it
        // is recreated.
        VoiceMessageDialogFragment frag = new VoiceMessageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Click listener for the play/pause button
     */
    private void onClickListener(){
        final Resources resources = ChatApplication.getInstance().getResources();
        final Resources.Theme theme = ChatApplication.getInstance().getTheme();
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // A paused or stopped player resumes, and any other state pauses. With no
                    // player, each click only resets the icon to play.
                    if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        buttonPlay.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.sound_pause, theme));
                        seekbarProgressPlay.setProgress( (int) currentPositionTime);
                        // Restarts ticking through the seek bar's own posting; from its next run
                        // the runnable reschedules itself on seekBarHandler.
                        seekbarProgressPlay.postDelayed(runnableUpdateSeekBarProgress, 100);
                    } else {
                        if(mediaPlayer != null){
                            mediaPlayer.pause();
                        }
                        buttonPlay.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.sound_play, theme));
                    }
            }
        });
    }

    /**
     * Method to release the media player object.
     */
    private void releaseMediaPlayer(){
        // Unschedules pending ticks and sets the pause flag, so any tick that still runs skips the
        // player.
        if(seekBarHandler != null){
            seekBarHandler.removeCallbacks(runnableUpdateSeekBarProgress);
        }
        if(runnableUpdateSeekBarProgress != null){
            runnableUpdateSeekBarProgress.setPause(true);
        }
        if(mediaPlayer != null){
            // If stop throws, release and the null assignment are skipped and mediaPlayer stays
            // set; onDestroy covers that case.
            try{
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Method for format the time player
     * @param duration duration of music.
     * @return String
     */
    private String timeConversion(long duration) {
        // The cast binds to duration before the modulo. For example, 42000 ms gives 42000 % 60000
        // = 42000, then / 1000 = 42, so "00:42". The minutes field is the literal 00.
        return String.format(Locale.getDefault(), "00:%02d",
                ((int) duration % 60000 / 1000));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        // Get the message from the bundle and save it in a local variable
        if (getArguments() != null) {
            this.message = getArguments().getParcelable(EXTRA_MESSAGE);
            // Only the first content is used. A message without contents leaves content null, so
            // loadContentInformations creates no player.
            if (message != null && message.getContents() != null && !message.getContents().isEmpty()) {
                this.content = message.getContents().get(0);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Remove dialog fragment title bar
        try{
            if(getDialog() != null && getDialog().getWindow() != null){
                // This runs before inflation because requestFeature must be called before the
                // window content is set.
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }catch (NullPointerException npe){
        }
        // Reference to the layout
        final View rootView = inflater.inflate(R.layout.dialog_fragment_voice_message, container);
        // Initialize components in the layout
        initComponents(rootView);
        // Load all necessary datas
        loadContentInformations();
        // Click listener for the play/pause button
        onClickListener();
        // An analytics event is logged each time the view is created.
        AnalyticsUtils.trackVoiceMessageListenedEvent(firebaseAnalytics);
        return rootView;
    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        // This second release only matters when stop threw inside releaseMediaPlayer and left the
        // player set.
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Nulling the handler ends the self-rescheduling loop, because run only reposts while
        // seekBarHandler is non-null.
        seekBarHandler = null;
        runnableUpdateSeekBarProgress = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if(seekBarHandler != null){
            // Drops every pending tick before the view fields below are nulled, since run reads
            // those views.
            seekBarHandler.removeCallbacksAndMessages(null);
        }
        if(buttonPlay != null){
            buttonPlay.setOnClickListener(null);
        }
        textDate = null;
        textProgressPlay = null;
        buttonPlay = null;
        seekbarProgressPlay = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaving the foreground ends playback and closes the dialog, with no resume later.
        releaseMediaPlayer();
        dismiss();
        super.onPause();
    }

    /**
     * A non-static inner class, so it reads the fragment's player, views, duration and handler
     * directly.
     */
    public class RunnableUpdateSeekBarProgress implements Runnable{

        private boolean pause;

        @Override
        public void run() {
            // While paused or without a player, a tick touches nothing but still reschedules
            // below.
            if (mediaPlayer != null && !pause) {
                try {
                    currentPositionTime = mediaPlayer.getCurrentPosition();
                    seekbarProgressPlay.setProgress((int) (currentPositionTime));
                    String time = timeConversion((long) currentPositionTime) + "/" + timeConversion(durationTime);
                    textProgressPlay.setText(time);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }

            // The loop continues until its callbacks are removed or seekBarHandler is set to null.
            if(seekBarHandler != null){
                seekBarHandler.postDelayed(this, 100);
            }
        }

        public void setPause(boolean pause) {
            this.pause = pause;
        }
    }

}
