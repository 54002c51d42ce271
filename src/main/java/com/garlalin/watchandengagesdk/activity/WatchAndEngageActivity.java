/*
 * Plays a video ad full screen in landscape, then turns to portrait and asks a question whose
 * typed answer is checked against a stored answer; a correct answer shows a success message with
 * buttons to open the ad's click URL or to close. onCreate builds every view in code inside one
 * RelativeLayout. It takes colors, font, icon and publisher text from the "ZWE" shared
 * preferences, falling back to DefaultManager defaults, and takes the media path, question, answer
 * and click URL from SQLHelper, keyed by DefaultManager.AdId. DefaultManager event ids go to
 * DAO.hasOccurred at creation, start, pause, resume, replay, each answer attempt and click, and in
 * onDestroy. The playback position, duration, completion flag and answer result are fields that
 * the listeners write and that onPause, onResume and onDestroy read.
 */
package com.garlalin.watchandengagesdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlalin.watchandengagesdk.DefaultManager;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;
import com.garlalin.watchandengagesdk.database.SQLHelper;

/**
 * The anonymous listeners built in onCreate share state through these package-private fields, so
 * each view field must be assigned before any listener that touches it can run.
 */
public class WatchAndEngageActivity extends Activity {
    RelativeLayout rLayout;
    VideoView watchAndEngageVideoView;
    TextView marqueeMsgTileTextView;
    TextView questionTextView;
    EditText answerFieldEditText;
    Button submitAnswerButton;
    Button visitAdvertiserButton;
    Button replayButton;
    Button continueToGameButton;
    TextView onSuccessMessageShowView;
    TextView onErrorMessageShowView;
    String questionText;
    String videoPath;
    String correctAnswerText;
    String wrongAnswerText;
    String advertiserLandingPage;
    String continueToGameText;
    String visitAdvertiserText;
    String marqueeMsgTileText;
    /**
     * Ad id copied from DefaultManager.AdId in onCreate; it is the key for every DAO lookup and
     * event in this activity.
     */
    int Ad_played;
    /**
     * Delay in milliseconds before the marquee title is hidden, so 10000 is ten seconds after
     * onCreate posts it.
     */
    int closeMessageAfterMillis = 10000;
    /**
     * Wrong submits since the last reset; the submit handler compares it with the
     * "maxAttemptCounter" preference before judging a new answer.
     */
    int localMaxAttemptCounter;
    /**
     * Playback position in milliseconds. onCompletion sets it to the full duration, onPause copies
     * it from the player before completion, onResume seeks to it, and onDestroy picks progress and
     * quartile events from it.
     */
    int currentVideoPosition;
    /**
     * Duration in milliseconds, taken from the player in onPrepared; it stays 0 until that
     * callback runs.
     */
    int totalVideoDuration;
    /**
     * Only baseFont is read in this activity, as the base text size; performMath sets these from
     * the display density and size.
     */
    int baseFont, bdHeight, bdWidth, imgHeight, imgWidth, api_version;
    /**
     * Set once onCompletion runs. It stops onPause from reporting a pause or overwriting the
     * position, and makes onDestroy pass CompleteId.
     */
    boolean videoCompletionState = false;
    boolean onCompletionCalled = false;
    SQLHelper DAO;
    /**
     * Result of the latest submit; onDestroy passes closeId only while it is false, so a correct
     * answer in this instance suppresses the close event.
     */
    boolean isCorrectAnswer = false;

    /**
     * Player handed over by VideoView in onPrepared; it is null until then, which is why onPause
     * checks it before reading a position.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * Full screen without the status and navigation bars, which stay hidden until swiped in.
     */
    private static final int IMMERSIVE_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Builds the whole screen and starts playback; views stay hidden until completion or answering
     * makes them visible.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One shared helper, taken from the application context so it does not hold this activity.
        DAO = SQLHelper.getInstance(getApplicationContext());
        Ad_played = DefaultManager.AdId;
        mediaPlayer = null;
        // Both impression ids are passed before any view exists, so each creation reports them
        // even if the video later fails to load.
        DAO.hasOccurred(Ad_played, DefaultManager.impressionURLId);
        DAO.hasOccurred(Ad_played, DefaultManager.impressionTuuidURLId);
        // requestWindowFeature must come before setContentView, which is only called near the end
        // of this method.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        baseFont = 0;
        api_version = Build.VERSION.SDK_INT;
        // Must run before any view is built, because every text size below is derived from
        // baseFont; at medium density baseFont is 18, giving marquee 10, answer 14, submit 12 and
        // the result messages 24.
        performMath();
        // Immersive sticky mode exists only from API 19, so older devices keep just the fullscreen
        // window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
        }
        final SharedPreferences preferenceFile = getApplicationContext().getSharedPreferences(
                "ZWE", Context.MODE_PRIVATE);
        rLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        String layoutBackgroundColor = preferenceFile.getString("layoutBackgroundColor", DefaultManager.layoutBackgroundColor);
        // Color.parseColor throws IllegalArgumentException for a malformed stored color, and the
        // catch then uses a fixed near-opaque white.
        try{
            rLayout.setBackgroundColor(Color.parseColor(layoutBackgroundColor));
        }catch (Exception e){
            e.printStackTrace();
            rLayout.setBackgroundColor(Color.parseColor("#F2FFFFFF"));
        }
        // Stays true until onDestroy clears it.
        DefaultManager.isActivityOn=true;
        videoCompletionState = false;
        onCompletionCalled = false;
        currentVideoPosition = 0;
        localMaxAttemptCounter = 0;

        // This call sits outside the try blocks, so an exception here ends onCreate before the
        // video view is created.
        final Typeface typeFace =
                Typeface.createFromFile(preferenceFile.getString("fontFilePath", DefaultManager.fontFilePath));
        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);


        // Only IllegalStateException is caught here; the view is still added below after such a
        // failure.
        try {
            watchAndEngageVideoView = new VideoView(this);
            watchAndEngageVideoView.setId(View.generateViewId());
            videoPath = DAO.getMediaPath(Ad_played);
            watchAndEngageVideoView.setVideoPath(videoPath);
            watchAndEngageVideoView.setLayoutParams(videoViewLayoutParams);
            // The player and its duration are only known once preparation finishes; onPause and
            // onDestroy rely on both.
            watchAndEngageVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    totalVideoDuration = mp.getDuration();
                    Log.d("ZWE_SDK", "mpDuration is " + String.valueOf(totalVideoDuration));
                }
            });
            // Playback is stopped here, and returning false lets VideoView go on with its own
            // error handling.
            watchAndEngageVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The player belongs to the view, so the view releases it.
                    watchAndEngageVideoView.stopPlayback();
                    return false;
                }
            });

            //Flag telling whether the onCompletion block has been reached or not.
            DefaultManager.onCompletionReached = false;
            // When the video ends, the position is set to the full length, the question views are
            // shown through portraitConfig and replay appears. This callback fires after onCreate
            // has built the views it touches.
            watchAndEngageVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // With a 30000 ms video, the position becomes 30000, so onDestroy passes every
                    // time-based progress id and all three quartile ids.
                    currentVideoPosition = totalVideoDuration;
                    Log.d("ZWE_SDK", "WnE Activity setOnCompletionListener: Current Video Position is: " + currentVideoPosition);
                    Log.d("ZWE_SDK", "WnE Activity setOnCompletionListener: totalVideoDuration is: " + totalVideoDuration);
                    portraitConfig();
                    replayButton.setVisibility(View.VISIBLE);
                    DefaultManager.onCompletionReached = true;
                    videoCompletionState = true;
                }

            });
            watchAndEngageVideoView.requestFocus();
            // start only sets the target state here; playback begins once the view is attached and
            // the media is prepared.
            watchAndEngageVideoView.start();

            ZedoWatchAndEngage.onVideoStarted();

            // StartId and fullscreenId are passed once per creation, right after start is
            // requested, not when frames actually appear.
            DAO.hasOccurred(Ad_played, DefaultManager.StartId);
            DAO.hasOccurred(Ad_played, DefaultManager.fullscreenId);

        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }
        // The video fills the parent, and the other views are laid out over or relative to it.
        rLayout.addView(watchAndEngageVideoView, videoViewLayoutParams);

        //Replay Button

        try {
            // A 100 by 100 pixel button drawn with the stored replay icon; it stays hidden until
            // completion or a wrong answer.
            replayButton = new Button(this);
            replayButton.setId(View.generateViewId());

            Drawable replayDrawable = Drawable.createFromPath(preferenceFile.getString("replayIconPath",
                    DefaultManager.replayIconPath));
            replayButton.setBackground(replayDrawable);
            RelativeLayout.LayoutParams replayButtonParams = new RelativeLayout.LayoutParams(100, 100);
            replayButtonParams.addRule(RelativeLayout.ALIGN_LEFT);
            replayButtonParams.setMargins(0, 10, 0, 0);
            replayButton.setVisibility(View.GONE);
            replayButton.setOnClickListener(new View.OnClickListener() {
                // Replay rewinds to the start and passes RewindId. videoCompletionState is not
                // cleared, so a later onPause still skips the pause event.
                @Override
                public void onClick(View v) {
                    watchAndEngageVideoView.seekTo(0);
                    watchAndEngageVideoView.start();
                    DAO.hasOccurred(Ad_played, DefaultManager.RewindId);
                }
            });
            rLayout.addView(replayButton, replayButtonParams);

            //Marquee Text view
            marqueeMsgTileTextView = new TextView(this);
            marqueeMsgTileTextView.setId(View.generateViewId());
            // Eight points below the base size, so 16 at xhigh density.
            marqueeMsgTileTextView.setTextSize(baseFont - 8);
            RelativeLayout.LayoutParams marqueeMsgTileTextViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            //Margin: Left Top Right Bottom
            marqueeMsgTileTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            marqueeMsgTileTextViewParams.setMargins(0, 50, 0, 30);
            marqueeMsgTileTextView.setTypeface(typeFace);
            // The stored publisher text becomes the title shown over the video until the delayed
            // hide or portraitConfig removes it.
            marqueeMsgTileText = preferenceFile.getString("publisherText", DefaultManager.publisherText);
            marqueeMsgTileTextView.setText(marqueeMsgTileText);
            marqueeMsgTileTextView.setPadding(25, 15, 25, 15); //Left Top Right Bottom
            marqueeMsgTileTextView.setTextColor(Color.parseColor("#D7D7D7"));
            marqueeMsgTileTextView.setGravity(Gravity.RIGHT);
            marqueeMsgTileTextView.setBackgroundColor(Color.parseColor("#CC2B2B2B"));
            marqueeMsgTileTextView.setVisibility(View.VISIBLE);
            rLayout.addView(
                    marqueeMsgTileTextView,
                    marqueeMsgTileTextViewParams);

            //Question Text view
            questionTextView = new TextView(this);
            questionTextView.setId(View.generateViewId());
            questionTextView.setTextSize(baseFont);

            RelativeLayout.LayoutParams questionTextViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            //Margin: Left Top Right Bottom
            questionTextViewParams.addRule(RelativeLayout.BELOW, watchAndEngageVideoView.getId());
            questionTextViewParams.setMargins(20, 10, 10, 10);
            // The question comes from the database for this ad; it stays hidden until playback
            // completes.
            questionText = DAO.getQuestion(Ad_played);
            questionTextView.setTypeface(typeFace);
            String qTextColor = preferenceFile.getString("qTextColor", DefaultManager.qTextColor);
            questionTextView.setTextColor(Color.parseColor(qTextColor));
            questionTextView.setText(questionText);
            questionTextView.setVisibility(View.GONE);
            rLayout.addView(questionTextView, questionTextViewParams);

            answerFieldEditText = new EditText(this);
            answerFieldEditText.setId(View.generateViewId());
            // The answer field, like the question and submit button, is made visible only by
            // portraitConfig or by a wrong answer.
            answerFieldEditText.setTextSize(baseFont - 4);
            String aTextColor = preferenceFile.getString("aTextColor", DefaultManager.aTextColor);
            answerFieldEditText.setTextColor(Color.parseColor(aTextColor));
            answerFieldEditText.setTypeface(null, Typeface.BOLD);
            answerFieldEditText.setBackgroundColor(Color.parseColor("#33000000"));

            answerFieldEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(answerFieldEditText, InputMethodManager.SHOW_IMPLICIT);

            RelativeLayout.LayoutParams answerFieldEditTextParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            //Margin: Left Top Right Bottom
            answerFieldEditTextParams.addRule(RelativeLayout.BELOW, questionTextView.getId());
            // A 200 pixel right margin keeps the full-width field clear of the right edge.
            answerFieldEditTextParams.setMargins(20, 10, 200, 10);
            answerFieldEditText.setVisibility(View.GONE);
            rLayout.addView(answerFieldEditText, answerFieldEditTextParams);

            submitAnswerButton = new Button(this);
            submitAnswerButton.setId(View.generateViewId());
            submitAnswerButton.setTextSize(baseFont - 6);
            submitAnswerButton.setTypeface(typeFace);
            submitAnswerButton.setText("Submit");
            submitAnswerButton.setBackgroundColor(Color.parseColor("#BF357180"));

            RelativeLayout.LayoutParams submitAnswerButtonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            //Margin: Left Top Right Bottom
            submitAnswerButtonParams.addRule(RelativeLayout.BELOW, answerFieldEditText.getId());
            submitAnswerButtonParams.setMargins(20, 10, 10, 10);
            submitAnswerButton.setPadding(20, 20, 20, 20); //Left Top Right Bottom

            submitAnswerButton.setTextColor(Color.WHITE);
            submitAnswerButton.setVisibility(View.GONE);
            // Each submit checks the attempt limit first, then compares the trimmed input with the
            // stored answer and switches the screen to the success or retry state.
            submitAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The attempt id is passed on every submit, including the one that ends
                        // the activity at the limit.
                        DAO.hasOccurred(Ad_played, DefaultManager.answersAttemptId);

                        // The limit is stored as a string; a non-numeric value makes
                        // Integer.valueOf throw, and the outer catch then ends this submit with
                        // nothing changed.
                        int maxAttemptCounterFromCloud = Integer.valueOf(preferenceFile.getString("maxAttemptCounter", String.valueOf(DefaultManager.maxAttemptCounter)));

                        // Example with a limit of 3: three wrong answers raise
                        // localMaxAttemptCounter to 3, and the fourth submit sees 3 >= 3, resets
                        // the count and finishes the activity without judging that answer.
                        if (localMaxAttemptCounter >= maxAttemptCounterFromCloud)
                        {
                            localMaxAttemptCounter = 0;
                            // This path finishes without the onAdClosed callback that the two
                            // result buttons call.
                            finish();
                            return;
                        }

                        hideKeyboard(WatchAndEngageActivity.this);

                        // The input is trimmed, so "  pa " is judged as "pa", and input of only
                        // spaces counts as empty.
                        String submittedAnswer = answerFieldEditText.getText().toString().trim();
                        String answer = DAO.getAnswer(Ad_played);
                        if (submittedAnswer != null && submittedAnswer.trim().length() > 0) {
                            //Validation modifications for First 2 letters matching
                            if (submittedAnswer.trim().length() >= 2) {//Submitted answer has at least 2 characters.
                                //Now we will extract first 2 letters to compare.
                                String cSubmitted = submittedAnswer.substring(0, 2);
                                // Only the first two letters are compared, case ignored. With
                                // answer "Paris", "pa" and "Pancake" both match and "pr" does not.
                                // Math.min keeps a one-letter answer from throwing, and a null
                                // answer throws here and is caught below.
                                String cReceived = answer.substring(0, Math.min(2, answer.length()));
                                Log.d("Strings are:", submittedAnswer + "  " + answer);
                                Log.d("New strings are", cSubmitted + "  " + cReceived);
                                if (cSubmitted.equalsIgnoreCase(cReceived)) {
                                    Log.d("Strings", "Same");
                                    isCorrectAnswer = true;
                                } else {
                                    isCorrectAnswer = false;
                                    Log.d("Strings", "No Match");
                                }

                            } else {//Submitted answer has less than 2 characters.
                                //In this case, we will check with whatever characters are present
                                Log.d("Strings", "Less than 2 chars");
                                // A one-character input must equal the whole stored answer,
                                // ignoring case: "b" matches "B" but not "Bob".
                                if (submittedAnswer.equalsIgnoreCase(answer)) {
                                    Log.d("Strings", "Same");
                                    isCorrectAnswer = true;
                                } else {
                                    isCorrectAnswer = false;
                                    Log.d("Strings", "No Match");
                                }

                            }
                        } else {
                            Log.d("Strings", "Empty");
                            isCorrectAnswer = false;
                        }
                        // Success hides the question group and replay, shows the message and both
                        // buttons, passes correctAnswersId and calls onRewarded. The submit button
                        // is hidden, so this runs only once per instance.
                        if (isCorrectAnswer) {
                            hideKeyboard(WatchAndEngageActivity.this);
                            questionTextView.setVisibility(View.GONE);
                            answerFieldEditText.setVisibility(View.GONE);
                            submitAnswerButton.setVisibility(View.GONE);
                            onErrorMessageShowView.setVisibility(View.GONE);
                            onSuccessMessageShowView.setVisibility(View.VISIBLE);
                            visitAdvertiserButton.setVisibility(View.VISIBLE);
                            continueToGameButton.setVisibility(View.VISIBLE);
                            replayButton.setVisibility(View.GONE);
                            DAO.hasOccurred(Ad_played, DefaultManager.correctAnswersId);
                            ZedoWatchAndEngage.onRewarded();
                        } else {
                            // A wrong or empty answer counts one attempt and keeps the question on
                            // screen with the error text and replay; with a limit of 3, the next
                            // submit after the third wrong one finishes the activity.
                            localMaxAttemptCounter++;
                            rLayout.invalidate();
                            questionTextView.setVisibility(View.VISIBLE);
                            answerFieldEditText.setVisibility(View.VISIBLE);
                            submitAnswerButton.setVisibility(View.VISIBLE);
                            onErrorMessageShowView.setVisibility(View.VISIBLE);
                            replayButton.setVisibility(View.VISIBLE);
                            onSuccessMessageShowView.setVisibility(View.GONE);
                            visitAdvertiserButton.setVisibility(View.GONE);
                            continueToGameButton.setVisibility(View.GONE);

                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure in the submit handler is only printed, and the attempt
                        // already passed to hasOccurred stays reported.
                        e.printStackTrace();
                    }
                }
            });

            rLayout.addView(submitAnswerButton, submitAnswerButtonParams);

            onSuccessMessageShowView = new TextView(this);
            onSuccessMessageShowView.setId(View.generateViewId());
            // Six points above the base size, so 30 at xhigh density.
            onSuccessMessageShowView.setTextSize(baseFont + 6);
            RelativeLayout.LayoutParams onSuccessMessageShowViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            onSuccessMessageShowViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            onSuccessMessageShowViewParams.setMargins(10, 20, 10, 10);
            correctAnswerText = "Congratulations!!";
            onSuccessMessageShowView.setText(correctAnswerText);
            onSuccessMessageShowView.setTextColor(Color.parseColor("#357180"));
            onSuccessMessageShowView.setTypeface(Typeface.DEFAULT_BOLD);
            onSuccessMessageShowView.setVisibility(View.GONE);
            rLayout.addView(onSuccessMessageShowView, onSuccessMessageShowViewParams);

            onErrorMessageShowView = new TextView(this);
            onErrorMessageShowView.setId(View.generateViewId());
            onErrorMessageShowView.setTextSize(baseFont + 6);
            RelativeLayout.LayoutParams onErrorMessageShowViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The error text sits under the submit button and shows only after a wrong or empty
            // answer.
            onErrorMessageShowViewParams.addRule(RelativeLayout.BELOW, submitAnswerButton.getId());
            onErrorMessageShowViewParams.setMargins(10, 20, 10, 10);
            wrongAnswerText = "Oops..Incorrect Answer. Please Try Again";
            onErrorMessageShowView.setTextColor(Color.parseColor("#e65b5e"));
            onErrorMessageShowView.setTypeface(typeFace);
            onErrorMessageShowView.setText(wrongAnswerText);
            onErrorMessageShowView.setVisibility(View.GONE);
            rLayout.addView(onErrorMessageShowView, onErrorMessageShowViewParams);


            visitAdvertiserButton = new Button(this);
            visitAdvertiserButton.setId(View.generateViewId());
            visitAdvertiserText = "Visit Advertiser";
            visitAdvertiserButton.setText(visitAdvertiserText);
            RelativeLayout.LayoutParams visitAdvertiserButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            visitAdvertiserButtonParams.addRule(RelativeLayout.BELOW, onSuccessMessageShowView.getId());
            visitAdvertiserButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            visitAdvertiserButton.setBackgroundColor(Color.parseColor("#9933B5E5"));
            visitAdvertiserButton.setPadding(20, 20, 20, 20); //Left Top Right Bottom
            visitAdvertiserButtonParams.setMargins(0, 100, 20, 20);
            visitAdvertiserButton.setVisibility(View.GONE);

            // The click URL is read once at creation and used when the button is pressed.
            advertiserLandingPage = DAO.getClickURL(Ad_played);
            visitAdvertiserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL opens in whichever app handles ACTION_VIEW. Then ClickTrackingId is
                    // passed, the clicked and closed callbacks run and the activity finishes;
                    // isCorrectAnswer is already true, so onDestroy skips closeId.
                    Intent openLinkInBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(advertiserLandingPage));
                    startActivity(openLinkInBrowserIntent);
                    DAO.hasOccurred(Ad_played, DefaultManager.ClickTrackingId);
                    ZedoWatchAndEngage.onAdClicked();
                    ZedoWatchAndEngage.onAdClosed();
                    finish();
                }
            });

            rLayout.addView(visitAdvertiserButton, visitAdvertiserButtonParams);

            continueToGameButton = new Button(this);
            continueToGameButton.setId(View.generateViewId());
            continueToGameText = "Continue To Game";
            continueToGameButton.setText(continueToGameText);
            RelativeLayout.LayoutParams continueToGameButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            continueToGameButtonParams.addRule(RelativeLayout.BELOW, onSuccessMessageShowView.getId());
            continueToGameButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            continueToGameButtonParams.setMargins(20, 100, 0, 20);
            continueToGameButton.setBackgroundColor(Color.parseColor("#9933B5E5"));
            continueToGameButton.setPadding(20, 20, 20, 20); //Left Top Right Bottom

            continueToGameButton.setVisibility(View.GONE);
            continueToGameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing from the success screen calls onAdClosed before finish.
                    ZedoWatchAndEngage.onAdClosed();
                    WatchAndEngageActivity.this.finish();
                }
            });
            rLayout.addView(continueToGameButton, continueToGameButtonParams);
            // The window gets the layout only here, after every view is added; any exception above
            // this point leaves the activity without content.
            setContentView(rLayout, rLayoutParams);
            ZedoWatchAndEngage.onAdOpened();
            // Runs on the main thread ten seconds after creation and hides the title even if
            // portraitConfig has already hidden it.
            watchAndEngageVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    marqueeMsgTileTextView.setVisibility(View.GONE);
                }
            }, closeMessageAfterMillis);
        }
        catch (Exception e)
        {
            // Any failure while building the overlay views is only printed, so later views and
            // setContentView are skipped.
            e.printStackTrace();
        }

    }

    /**
     * Turns the finished video screen into the question screen. performMath runs again before the
     * orientation request, and text sizes already set on views are not changed by its new values.
     */
    void portraitConfig() {

        performMath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive flags are set again so the system bars stay hidden through the orientation
            // change.
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        questionTextView.setVisibility(View.VISIBLE);
        answerFieldEditText.setVisibility(View.VISIBLE);
        submitAnswerButton.setVisibility(View.VISIBLE);
        marqueeMsgTileTextView.setVisibility(View.GONE);
    }


    /**
     * Closes the soft keyboard for the focused view's window. With nothing focused, a new
     * unattached View is used; it has no window token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Reads the display size and density and sets baseFont and the box and image sizes. A density
     * not listed, such as 420 dpi, falls to the default case, giving 24 there or 18 below 240 dpi,
     * and leaves the other sizes unchanged.
     */
    private void performMath() {
        Display dd = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int width = 0, height = 0;

        // Display.getSize exists from API 13; older devices use the deprecated getWidth and
        // getHeight.
        if (api_version >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            dd.getSize(size);
            width = size.x;
            height = size.y;
        } else if (api_version < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = dd.getWidth();
            height = dd.getHeight();
        }
        DisplayMetrics bnmetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(bnmetrics);
        switch (bnmetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                baseFont = 16;
                bdHeight = 30;
                imgWidth = 30;
                imgHeight = 30;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                baseFont = 18;
                // Box sizes are an eighth of the screen, so a 1280 by 800 landscape display gives
                // bdWidth 160 and bdHeight 100.
                bdHeight = height / 8;
                bdWidth = width / 8;
                imgWidth = 45;
                imgHeight = 45;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;

            case DisplayMetrics.DENSITY_TV:
                baseFont = 24;
                bdHeight = height / 8;
                bdWidth = width / 8;
                imgWidth = 120;
                imgHeight = 120;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;

            case DisplayMetrics.DENSITY_HIGH:
                baseFont = 22;
                bdHeight = height / 8;
                bdWidth = width / 8;
                imgWidth = 60;
                imgHeight = 60;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                baseFont = 24;
                bdHeight = height / 8;
                bdWidth = width / 8;
                imgWidth = 75;
                imgHeight = 75;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                baseFont = 24;
                bdHeight = height / 8;
                bdWidth = width / 8;
                imgWidth = 100;
                imgHeight = 100;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                baseFont = 24;
                bdHeight = height / 8;
                bdWidth = width / 8;
                imgWidth = 120;
                imgHeight = 120;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;

            // Densities not listed here take the size of the listed ones around them.
            default:
                baseFont = bnmetrics.densityDpi < DisplayMetrics.DENSITY_HIGH ? 18 : 24;
                Log.i("BN_Log", "Screen Density : " + bnmetrics.densityDpi);
                break;
        }
        // Width and height are only used for the box sizes and this log line.
        Log.i("From Library", "Width :" + width + " Height:" + height);
    }

    /**
     * Pauses playback every time. Before completion it also passes PauseId, calls
     * onAdLeftApplication and saves the position so onResume can continue from it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        watchAndEngageVideoView.pause();
        // After completion the position already equals the duration, so it is not overwritten
        // here.
        if (!videoCompletionState) {

            DAO.hasOccurred(Ad_played, DefaultManager.PauseId);

            ZedoWatchAndEngage.onAdLeftApplication();
            if (mediaPlayer != null) {
                // If the player was never prepared, the position keeps its earlier value, 0 on a
                // first pause.
                currentVideoPosition = mediaPlayer.getCurrentPosition();
            }
        }
        Log.d("ZWE_SDK", "WnE Activity onPause: Current Video Position is: " + String.valueOf(currentVideoPosition));
    }

    /**
     * Also runs right after onCreate, when the position is 0, so a first start neither seeks nor
     * passes resumeId.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Any saved position above 2 ms counts as a resume; after completion the position equals
        // the duration, so the view seeks to the end and resumeId is passed again.
        if (currentVideoPosition > 2) {
            watchAndEngageVideoView.seekTo(currentVideoPosition);
            watchAndEngageVideoView.start();

            //Resume URL
            DAO.hasOccurred(Ad_played, DefaultManager.resumeId);
        }
    }


    /**
     * Passes the end-of-session events once per instance: completion, time-based progress,
     * quartiles and close, all derived from the saved position and duration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag set in onCreate and sets urlFireState.
        DefaultManager.isActivityOn = false;
        DefaultManager.urlFireState = true;
        Log.i("ZWE_SDK", "WnE Activity onDestroy: Current Video Position is: " + String.valueOf(currentVideoPosition));
        Log.i("ZWE_SDK", "WnE Activity onDestroy: totalVideoDuration is: " + String.valueOf(totalVideoDuration));
        Log.d("ZWE_SDK", "Video on Completion called: " + String.valueOf(videoCompletionState));
        if (videoCompletionState) {
            Log.d("ZWE_SDK", "Video on Completion called");
            DAO.hasOccurred(Ad_played, DefaultManager.CompleteId);
        }

        // The time checks are cumulative, not exclusive: a position of 22000 ms passes the 20, 15
        // and 10 second ids but not the one gated at 29000.
        if (currentVideoPosition >= 29000)
        {
            DAO.hasOccurred(Ad_played, DefaultManager.ThirtySecondsProgressId);
        }

        //Add progress URL for 20 seconds
        if (currentVideoPosition >= 20000)
        {
            DAO.hasOccurred(Ad_played, DefaultManager.TwentySecondsProgressId);
        }

        //Add progress URL for 15 seconds
        if (currentVideoPosition >= 15000)
        {
            DAO.hasOccurred(Ad_played, DefaultManager.FifteenSecondsProgressId);
        }

        //Add progress URL for 10 seconds
        if (currentVideoPosition >= 10000)
        {
            DAO.hasOccurred(Ad_played, DefaultManager.TenSecondsProgressId);
        }

        // Integer percentages of the duration pick how many quartile ids pass. For a 30000 ms
        // video the bounds are 22500, 15000 and 7500, so a position of 16000 passes first and mid.
        // With a duration of 0 every bound is 0 and all three pass.
        if (currentVideoPosition >= totalVideoDuration * 75 / 100) {
            DAO.hasOccurred(Ad_played, DefaultManager.FirstQuartileId);
            DAO.hasOccurred(Ad_played, DefaultManager.MidQuartileId);
            DAO.hasOccurred(Ad_played, DefaultManager.ThirdQuartileId);
            Log.d("Quartiles to be fired", "First,Mid and Third occurred");
        } else if (currentVideoPosition >= totalVideoDuration / 2) {
            DAO.hasOccurred(Ad_played, DefaultManager.FirstQuartileId);
            DAO.hasOccurred(Ad_played, DefaultManager.MidQuartileId);
            Log.d("Quartiles to be fired", "First and Mid occurred");
        } else if (currentVideoPosition >= totalVideoDuration * 25 / 100) {
            DAO.hasOccurred(Ad_played, DefaultManager.FirstQuartileId);
        }
        // closeId is passed whenever no correct answer was given in this instance, including after
        // the attempt limit finishes the activity.
        if (!isCorrectAnswer) {
            DAO.hasOccurred(Ad_played, DefaultManager.closeId);
        }
    }
}
