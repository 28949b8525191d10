/*
 * Plays the bundled album one track at a time through a single MediaPlayer. The user drives it
 * with play/pause, previous, next and info buttons and a seek bar. Play state and the current
 * track number live in the shared TrackList, and each handler reads that state before acting.
 * init() rebuilds the player for the current track and starts it at once only when the state is
 * already PLAY. While playing, the activity posts itself as a Runnable on a Handler every second
 * to move the seek bar, and paths that change track or leave the screen remove that callback
 * first. Finished tracks advance automatically until the last one.
 */
package com.zenrero.sasayakibato3_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener,Runnable,MediaPlayer.OnCompletionListener {

  //メンバ変数
  private MediaPlayer mp;  //メディアプレイヤー
  /**
   * Shared play state and track position, created once in onCreate and read by the button,
   * lifecycle and completion handlers.
   */
  private TrackList trackList; //トラックリスト
  /**
   * Main-thread handler that reschedules run() every second while the status is PLAY.
   */
  private Handler handler; //ハンドラ(インナースレッド経由で画面操作する為)

  /**
   * Activity初期化
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    //ボタン
    this.findViewById(R.id.imgbtn_info).setOnClickListener(this);
    this.findViewById(R.id.imgbtn_play).setOnClickListener(this);
    this.findViewById(R.id.imgbtn_next).setOnClickListener(this);
    this.findViewById(R.id.imgbtn_prev).setOnClickListener(this);

    //シークバー
    ((SeekBar)this.findViewById(R.id.seekBar1)).setOnSeekBarChangeListener(this);

    //CDトラックリスト設定
    trackList = new TrackList(this);
    // A failed read of tracklist.txt, already reported by a toast inside TrackList, closes the
    // activity.
    if(trackList.getErrFlg()){
      finish();
    }

    //ハンドラ
    this.handler = new Handler();
  }


  /**
   * MediaPlayer初期化
   */
  private void init(){
    try {
      // Any previous player is stopped, reset and released before a new one is built, so its
      // resources are freed before the next track loads.
      if (this.mp == null){
        this.mp = new MediaPlayer();
      } else {
        this.mp.stop();
        this.mp.reset();
        this.mp.release();
        this.mp = new MediaPlayer();
      }
      // The asset name uses the unpadded track number, so track 3 opens "3.mp3", not "03.mp3".
      AssetFileDescriptor afdescripter = getAssets().openFd(trackList.getCurrentNumString(false) + ".mp3");
      this.mp.setDataSource(afdescripter.getFileDescriptor(),afdescripter.getStartOffset(),afdescripter.getLength());
      afdescripter.close();
      // The player is prepared synchronously, so getDuration() below is already valid when the
      // seek bar is sized.
      this.mp.prepare();

      //音楽再生が終了した時のリスナ
      this.mp.setOnCompletionListener(this);

      //処理再生中なら即再生
      if(trackList.getStatus()==TrackList.STATUS_PLAY){
        // Only PLAY restarts playback. After STOP or BLEAK the new track waits for the play
        // button, and on the first call from onStart the status is still INIT.
        Log.d("sasayakibato3_trial","再生中なのですぐに再生開始");
        mp.start();
        // Starts the once-per-second seek bar refresh in run().
        handler.post(this);
      }
    } catch (IOException e){
      // A failure opening or preparing the mp3 shows a long toast and closes the activity; the
      // return skips the UI updates below.
      Toast.makeText(this, "mp3ファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    //UI
    ((TextView)this.findViewById(R.id.trackTitletextView)).setText(trackList.getCurrentTrackName());
    final SeekBar seek = this.findViewById(R.id.seekBar1);
    // Seek bar units are whole seconds, so a 185,000 ms track gives a max of 185.
    seek.setMax(mp.getDuration()/1000);
    seek.setProgress(0);
  }


  /**
   * ボタンイベント
   */
  public void onClick(View v) {
    // Dispatches by view id to the four buttons registered in onCreate; any other id is ignored.
    switch(v.getId()){
      case R.id.imgbtn_info:
        tapInfoBtn();
        break;
      case R.id.imgbtn_play:
        tapPlayBtn();
        break;
      case R.id.imgbtn_next:
        tapNextBtn();
        break;
      case R.id.imgbtn_prev:
        tapPrevBtn();
        break;
    }
  }


  /**
   * 情報ボタン
   */
  private void tapInfoBtn() {
    // Opens the info screen on top of this one; the MediaPlayer is not paused by this.
    Intent infoIntent = new Intent(getApplication(),InfoActivity.class);
    startActivity(infoIntent);
  }


  /**
   * ▶→■ ボタン
   */
  private void tapPlayBtn() {
    // mp is null before the first init() and after onDestroy.
    if (this.mp == null){
      Log.d("sasayakibato3_trial","mp is null");
      return;
    }
    Log.d("sasayakibato3_trial","now status " + trackList.getStatus());

    // Three-way toggle: STOP starts, PLAY pauses into BLEAK, and BLEAK resumes. The icon shows
    // what the next tap will do, so the stop icon appears while playing. A tap while the status is
    // still INIT matches no branch and does nothing.
    if(trackList.getStatus()==TrackList.STATUS_STOP){
      trackList.setStatus(TrackList.STATUS_PLAY);
      Log.d("sasayakibato3_trial","mp play start");
      this.mp.start();
      handler.post(this);
      ((ImageButton)this.findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_stop);

    } else if(trackList.getStatus()==TrackList.STATUS_PLAY){
    //一時停止
      trackList.setStatus(TrackList.STATUS_BLEAK);
      Log.d("sasayakibato3_trial","mp break");
      mp.pause();
      ((ImageButton)this.findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_play);

    } else if(trackList.getStatus()==TrackList.STATUS_BLEAK){
    //一時停止から再生再開
      trackList.setStatus(TrackList.STATUS_PLAY);
      mp.start();
      handler.post(this);
      ((ImageButton)this.findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_stop);

    }
  }


  /**
   * |◀◀ ボタン
   */
  private void tapPrevBtn() {
    if (this.mp == null){
      return;
    }
    Log.d("sasayakibato3_trial","now status " + trackList.getStatus());

    // Chooses between rewinding and going back a track. While playing, a position past 1000 ms
    // rewinds; when not playing, any nonzero position rewinds. For example, playing at 800 ms or
    // paused at 0 ms moves to the previous track instead.
    if(trackList.getStatus()==TrackList.STATUS_PLAY && mp.getCurrentPosition()>1000
       || trackList.getStatus()!=TrackList.STATUS_PLAY && mp.getCurrentPosition()!=0){
      // 再生中、もしくは再生停止中で且つトラックの先頭以外の場合(シークバーを0に)
      ((SeekBar)this.findViewById(R.id.seekBar1)).setProgress(0);
      // seekTo only moves playback, so the bar is zeroed separately above.
      mp.seekTo(0);

    } else {
      // 上記以外の場合（一つ前のトラックへ）
      if(trackList.getCurrentNum()==1){
        // Track 1 has no predecessor, so the tap is ignored rather than wrapping, unlike the next
        // button.
        Log.d("sasayakibato3_trial","先頭トラックなので何もしない");
      } else {
        trackList.setCurrentNum(trackList.getCurrentNum()-1);
        // The pending refresh is cleared first, so init() can post its own when the status is PLAY
        // and only one refresh chain stays queued.
        handler.removeCallbacks(this);
        init();
      }
    }
  }


  /**
   * ▶▶| ボタン
   */
  private void tapNextBtn() {
    Log.d("sasayakibato3_trial","tapNextBtn");
    // Wraps from the last track back to 1. With 5 tracks, 5 becomes 1 and 2 becomes 3.
    if(trackList.getCurrentNum()==trackList.getMaxNum()){
      Log.d("sasayakibato3_trial","終端トラックなのでトラック1を設定する");
      trackList.setCurrentNum(1);
    } else {
      trackList.setCurrentNum(trackList.getCurrentNum()+1);
    }
    // Same ordering as in tapPrevBtn: clear the refresh chain, then let init() repost it if
    // playing.
    handler.removeCallbacks(this);
    init();
  }


  /**
   * シークバーイベント
   */
  public void onProgressChanged(SeekBar seekBar, int progress,
    boolean fromUser) {
  // A change in progress is only logged; the actual seek waits until the drag ends in
  // onStopTrackingTouch.
  Log.d("sasayakibato3_trial","seekbar changed:" + progress);
}
  public void onStartTrackingTouch(SeekBar seekBar) {
    Log.d("sasayakibato3_trial","seekbar touch");
    // Stops the refresh loop so that run() does not pull the thumb back while the user drags it.
    handler.removeCallbacks(this);
  }
  public void onStopTrackingTouch(SeekBar seekBar) {
    Log.d("sasayakibato3_trial","seekbar stop");
    // The loop restarts only while playing; a paused or stopped player keeps the bar still.
    if(trackList.getStatus()==TrackList.STATUS_PLAY){
      handler.post(this);
    }
    if (this.mp != null){
      // Progress is in seconds, so thumb position 42 seeks to 42,000 ms.
      mp.seekTo(seekBar.getProgress()*1000);
    }
  }


  /**
   * 再開時イベント目付け
   */
  protected void onStart() {
    super.onStart();
    // onStart runs on every return to the screen. Only the first call, with status INIT, builds
    // the player and then sets STOP, so that init() does not auto-play. Returning while PLAY
    // restarts the refresh loop that onPause removed.
    if(trackList.getStatus()==TrackList.STATUS_INIT){
    //起動時はPlayerを初期化
      init();
      trackList.setStatus(TrackList.STATUS_STOP);
    } else if (trackList.getStatus()==TrackList.STATUS_PLAY){
    //インナースレッド再開(再生中はインナースレッドいれておく)
        handler.post(this);
    }
  }


  /**
   * 中断時イベント目付け
   */
  protected void onPause() {
    Log.d("sasayakibato3_trial","onPause");
    super.onPause();
    if(handler!=null){
      // Only the seek bar refresh stops here. The MediaPlayer keeps playing, which is what lets
      // the dialog's background option work.
      handler.removeCallbacks(this);// ハンドラのクリア
    }
  }


  /**
   * 非表示時イベント目付け
   */
  protected void onStop() {
    Log.d("sasayakibato3_trial","onStop");
    super.onStop();
  }


  /**
   * 終了時のMediaPlayer解放
   */
  protected void onDestroy() {
    Log.d("sasayakibato3_trial","onDestroy");
    super.onDestroy();
    if (this.mp != null){
      Log.d("sasayakibato3_trial","mp release");
      // The player is stopped only if playing, then released and nulled to match the null checks
      // in the button handlers.
      if(mp.isPlaying()){
        mp.stop();
      }
      this.mp.release();
      this.mp = null;
    }
  }


  //インナースレッド
  /**
   * 再生中のタイマー処理
   */
  public void run() {
    ((SeekBar)this.findViewById(R.id.seekBar1)).setProgress(this.mp.getCurrentPosition()/1000);
    // Sets the bar to whole elapsed seconds (61,500 ms gives 61) and reschedules itself one second
    // later. The chain ends only through removeCallbacks(this).
    handler.postDelayed(this, 1000L);
  }


  /**
   * バックボタン制御
   */
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
      // Back is always consumed. While playing it asks whether to quit or keep playing in the
      // background; otherwise it finishes the activity directly.
      if( keyCode == KeyEvent.KEYCODE_BACK ) {
        Log.d("sasayakibato3_trial","ontap KEYCODE_BACK");
        if(trackList.getStatus()==TrackList.STATUS_PLAY){
          //再生中ならダイアログ表示
          Log.d("sasayakibato3_trial","ダイアログ表示");
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
          alertDialog.setTitle("選択してください");
          alertDialog.setMessage("音声が再生中です、バックグラウンドで再生し続けますか？");
          // Both buttons share one listener class that tells them apart by the which code.
          alertDialog.setPositiveButton("終了する", new BackKeyDialogClick());
          alertDialog.setNegativeButton("再生を続ける", new BackKeyDialogClick());
          alertDialog.show();
          return true;
        } else {
          //ダイアログ表示せずにアプリ終了
          finish();
          return true;
        }
      }
      return super.onKeyDown(keyCode, event);
    }
    //ボタンイベントクラス
    class BackKeyDialogClick implements DialogInterface.OnClickListener {
      /**
       * Positive ends the activity, whose onDestroy releases the player. Negative sends the task
       * to the background and leaves the player running.
       */
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            finish();
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            moveTaskToBack( true );
            break;
        }
      }
    }


  /**
   * MediaPlayer再生終了イベント
   */
    public void onCompletion(MediaPlayer mp) {
      Log.d("sasayakibato3_trial","mp onCompletion");
      // Before the last track, tapNextBtn advances and init() starts the next track at once
      // because the status is still PLAY. At the last track playback stops without wrapping,
      // unlike a manual next tap.
      if(trackList.getCurrentNum()!=trackList.getMaxNum()){
      //終端ではない場合は次の曲を再生
        tapNextBtn();
      } else {
      //終端の場合は再生停止
        trackList.setStatus(TrackList.STATUS_STOP);
        handler.removeCallbacks(this);
        ((ImageButton)this.findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_play);
      }
    }
}
