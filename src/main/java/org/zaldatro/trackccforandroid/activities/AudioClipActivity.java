/*
 * Records a microphone clip of up to sixty seconds into the path from Message.getAudioPath(), lets
 * the user play it back, and returns it to the caller as a content URI. The record and play
 * buttons each toggle between start and stop through a boolean flag. Each one disables the other
 * while it runs, so recording and playback do not run together. One CountDownTimer shows the
 * seconds left for whichever is running, and when it ends during a recording it stops the recorder
 * through the same toggle. onStop releases whatever recorder, player or timer is still held.
 */
package org.zaldatro.trackccforandroid.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Message;

public class AudioClipActivity extends BaseActivity
{
  /**
   * Request code checked in onRequestPermissionsResult to recognise the answer to the RECORD_AUDIO
   * prompt.
   */
  private static final int REQUEST_RECORD_AUDIO_PERMISSION = 6876;

  private static final String LOG_TAG = "AudioClip";
  private String mFilePath;
  private MediaRecorder mRecorder = null;
  private MediaPlayer   mPlayer = null;

  private Button mRecordButton;
  /**
   * True means the next tap on record starts a recording; it is flipped only after a toggle
   * succeeds.
   */
  private boolean mStartRecording = true;
  private TextView mRecordLabel;

  private Button mPlayButton;
  /**
   * True means the next tap on play starts playback, with the same flip rule as mStartRecording.
   */
  private boolean mStartPlaying = true;
  private TextView mPlayLabel;

  private TextView mTimeView;
  private CountDownTimer mTimer = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (!shouldCreate())
      return;

    // The recorder writes this path, the player reads it, and the send button returns it.
    mFilePath = Message.getAudioPath();

    setContentView(R.layout.activity_audio_clip);

    mNavBar.setTitle(getString(R.string.audio_clip_title));
    mNavBar.createLeftCancelButton();
    mNavBar.createRightButton(getString(R.string.send));
    setLeftButtonOnClickListener(view ->
    {
      // Cancelling clears the app's pending message file name and data before reporting
      // RESULT_CANCELED.
      _cancel(new Intent(Intent.ACTION_ATTACH_DATA));
      stopActivity();
      return false;
    });

    setRightButtonOnClickListener(view ->
    {
      Intent returnIntent = new Intent(Intent.ACTION_ATTACH_DATA);
      File file = new File(mFilePath);
      // The authority must be the package name plus ".provider", and the read-grant flag lets the
      // receiving activity open the URI.
      Uri fileUri = FileProvider.getUriForFile(AudioClipActivity.this,
          getApplicationContext().getPackageName() + ".provider", file);
      returnIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      returnIntent.setData(fileUri);
      setResult(Activity.RESULT_OK, returnIntent);
      stopActivity();
      return false;
    });

    mTimeView = (TextView) findViewById(R.id.time);
    mTimeView.setText(":60");

    mRecordButton = (Button) findViewById(R.id.record);
    mRecordButton.setOnClickListener(view -> _onRecord());
    mRecordLabel = (TextView) findViewById(R.id.record_label);
    mRecordLabel.setText(R.string.record);

    mPlayButton = (Button) findViewById(R.id.play);
    mPlayButton.setOnClickListener(view -> _onPlay());
    // Play stays disabled until a recording has been stopped, because nothing exists to play
    // before that.
    _enable(mPlayButton, false);

    mPlayLabel = (TextView) findViewById(R.id.play_label);
    mPlayLabel.setText(R.string.play);

    // Permission is requested on every create; a denial ends the activity in
    // onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO_PERMISSION);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION)
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        stopActivity();
  }

  private void _enable(Button button, boolean enable)
  {
    button.setEnabled(enable);
    button.setClickable(enable);
    button.setAlpha(enable ? 1.0f : 0.2f);
  }

  private void _cancel(Intent returnIntent)
  {
    mApp.setMessageFileName(null);
    mApp.setMessageData(null);
    setResult(Activity.RESULT_CANCELED, returnIntent);
  }

  private void _onRecord()
  {
    if (mStartRecording)
    {
      // On failure the flag is left unflipped, so the next tap tries to start again.
      if (!_startRecording()) return;
      _enable(mPlayButton, false);
      mRecordButton.setBackgroundResource(R.drawable.icon_36x36_record_stop);
      mRecordLabel.setText(R.string.stop);
    }
    else
    {
      _stopRecording();
      _enable(mPlayButton, true);
      mRecordButton.setBackgroundResource(R.drawable.icon_36x36_record);
      mRecordLabel.setText(R.string.re_record);
    }
    mStartRecording = !mStartRecording;
  }

  private boolean _startRecording()
  {
    mRecorder = new MediaRecorder();
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    mRecorder.setOutputFile(mFilePath);
    // MediaRecorder requires the output format to be set before the output file and encoder, and
    // all three before prepare.
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);

    try
    {
      mRecorder.prepare();
      mRecorder.start();
      _startTimer();
    }
    catch (IOException e)
    {
      Log.e(LOG_TAG, "Failed to record");
      Utils.wtf();
      mRecorder.release();
      mRecorder = null;
      return false;
    }
    return true;
  }

  private void _stopRecording()
  {
    if (mRecorder != null)
    {
      try
      {
        // stop() throws if no valid audio was captured, for example when stopped right away;
        // catching it lets release still run.
        mRecorder.stop();
      }
      catch (RuntimeException e)
      {
        Log.e(LOG_TAG, "Failed to stop recording");
      }
      mRecorder.release();
      mRecorder = null;
      _enable(mPlayButton, true);
    }
    _stopTimer();
  }

  private void _onPlay()
  {
    if (mStartPlaying)
    {
      if (!_startPlaying()) return;
      _enable(mRecordButton, false);
      mPlayButton.setBackgroundResource(R.drawable.icon_36x36_playback_stop);
      mPlayLabel.setText(R.string.stop);
    }
    else
    {
      _stopPlaying();
      _enable(mRecordButton, true);
      mPlayButton.setBackgroundResource(R.drawable.icon_36x36_playback);
      mPlayLabel.setText(R.string.play);
    }
    mStartPlaying = !mStartPlaying;
  }

  private boolean _startPlaying()
  {
    mPlayer = new MediaPlayer();
    try
    {
      // On completion _onPlay runs with mStartPlaying false, so it takes the stop branch and
      // restores the buttons and label.
      mPlayer.setOnCompletionListener(mediaPlayer ->  _onPlay());
      mPlayer.setDataSource(mFilePath);
      mPlayer.prepare();
      mPlayer.start();
      _startTimer();
    }
    catch (IOException e)
    {
      Log.e(LOG_TAG, "Failed to play");
      Utils.wtf();
      mPlayer.release();
      mPlayer = null;
      return false;
    }
    return true;
  }

  private void _stopPlaying()
  {
    if (mPlayer != null)
    {
      mPlayer.release();
      mPlayer = null;

    }
    _stopTimer();
  }

  private void _startTimer()
  {
    mTimeView.setText(":60");
    // Sixty seconds with one-second ticks; integer division shows whole seconds, so 42700 ms left
    // displays ":42".
    mTimer = new CountDownTimer(60000, 1000)
    {
      public void onTick(long millisUntilFinished)
      {
        mTimeView.setText(":" + millisUntilFinished / 1000);
      }

      public void onFinish()
      {
        // The timer is shared with playback, and only a held recorder makes its end stop the
        // recording and beep.
        if (null != mRecorder)
        {
          _onRecord();
          mApp.getSpp().playNegativeBeep();
        }
      }
    }.start();
  }

  private void _stopTimer()
  {
    if (mTimer != null)
    {
      mTimer.cancel();
      mTimer = null;
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    if (mRecorder != null)
    {
      // Stopping through _onRecord keeps the flag, buttons and label in the stopped state.
      _onRecord();
    }
    if (mPlayer != null)
    {
      // The player is released directly here, without going through _onPlay.
      mPlayer.release();
      mPlayer = null;
    }
    if (mTimer != null)
    {
      mTimer.cancel();
      mTimer = null;
    }
  }
}
