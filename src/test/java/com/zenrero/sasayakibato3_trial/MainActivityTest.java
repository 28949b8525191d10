/*
 * Drives MainActivity under Robolectric from its launcher intent, then checks the track title,
 * seek bar, play button image, MediaPlayer state, back-key dialog and error toast. Each test taps
 * buttons and advances the main looper clock to move between these states. setUp installs shadow
 * hooks before each test: every media source reports a 10-second length, each new player is kept
 * in a field, and asset descriptors are named by their offset. The helpers read views from the
 * activity that launch() sets, so every test calls launch first.
 */
package com.zenrero.sasayakibato3_trial;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Reassigned whenever a MediaPlayer is constructed, so assertSame against an earlier value tells
   * whether a new player was made.
   */
  private MediaPlayer player;  //最後に作られたメディアプレイヤー

  @Before
  public void setUp() {
    //Robolectricのメディアプレイヤーに曲の長さ(各10秒)を渡す、データソースはAPK内のオフセットで区別
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    // Asset descriptors become data sources keyed only by their APK offset; the unreadable-mp3
    // test registers its failure under such a key.
    DataSource.setFileDescriptorTransform((fd, offset) -> "offset:" + offset);
  }

  /**
   * マニフェストのランチャーから起動
   */
  private void launch() {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.zenrero.sasayakibato3_trial");
    // Proves the manifest's launcher entry points at MainActivity.
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    // setup() runs create, start and resume, so the views are ready to read.
    controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    activity = controller.get();
  }

  private void tap(int id) {
    activity.findViewById(id).performClick();
  }

  private String title() {
    return ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString();
  }

  private SeekBar seekBar() {
    return activity.findViewById(R.id.seekBar1);
  }

  private int playButtonImage() {
    // Compares by the resource id the drawable was created from, matched against R.drawable ids.
    return shadowOf(((ImageButton) activity.findViewById(R.id.imgbtn_play)).getDrawable()).getCreatedFromResId();
  }

  private void back() {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void launchShowsFirstTrack() {
    launch();
    assertEquals("Track 1", title());
    // Max 10 matches the 10-second length given in setUp.
    assertEquals(10, seekBar().getMax());
    assertEquals(R.drawable.btn_play, playButtonImage());
  }

  @Test
  public void playPausesAndResumesWhileSeekBarFollows() {
    launch();
    tap(R.id.imgbtn_play);
    assertTrue(player.isPlaying());
    assertEquals(R.drawable.btn_stop, playButtonImage());
    // Advancing the clock 3 s runs the activity's scheduled updates; progress is in whole seconds.
    idleMainLooper(3, SECONDS);
    assertEquals(3, seekBar().getProgress());

    tap(R.id.imgbtn_play);
    assertFalse(player.isPlaying());
    assertEquals(R.drawable.btn_play, playButtonImage());
    idleMainLooper(2, SECONDS);
    // While paused the progress stays at 3.
    assertEquals(3, seekBar().getProgress());

    tap(R.id.imgbtn_play);
    assertTrue(player.isPlaying());
    assertEquals(R.drawable.btn_stop, playButtonImage());

    //終了後にシークバーの更新が残らない
    controller.pause().stop().destroy();
    // Any seek bar update still posted would run here against the destroyed activity.
    idleMainLooper(2, SECONDS);
  }

  @Test
  public void nextPlaysOnAndWrapsToFirst() {
    launch();
    tap(R.id.imgbtn_play);
    tap(R.id.imgbtn_next);
    assertEquals("Track 2", title());
    assertTrue(player.isPlaying());
    tap(R.id.imgbtn_next);
    // From Track 2, two taps give Track 3 then Track 1, so the list wraps after three tracks.
    tap(R.id.imgbtn_next);
    assertEquals("Track 1", title());
    assertTrue(player.isPlaying());
  }

  @Test
  public void prevRestartsTrackThenGoesBack() {
    launch();
    MediaPlayer first = player;
    tap(R.id.imgbtn_prev);
    assertEquals("Track 1", title());
    // On the first track at its start, prev neither changes track nor makes a new player.
    assertSame(first, player);

    tap(R.id.imgbtn_next);
    tap(R.id.imgbtn_play);
    idleMainLooper(3, SECONDS);
    tap(R.id.imgbtn_prev);
    // 3 s into Track 2, prev restarts it instead of going back; idling lets the seek to 0
    // complete.
    idleMainLooper();
    assertEquals("Track 2", title());
    assertEquals(0, player.getCurrentPosition());
    assertEquals(0, seekBar().getProgress());

    // Now at position 0, prev goes back to Track 1 and keeps playing.
    tap(R.id.imgbtn_prev);
    assertEquals("Track 1", title());
    assertTrue(player.isPlaying());
  }

  @Test
  public void releasingSeekBarMovesPlayer() {
    launch();
    tap(R.id.imgbtn_play);
    SeekBar seek = seekBar();
    // The shadow exposes the listener so a drag can be simulated without touch events.
    SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
    listener.onStartTrackingTouch(seek);
    seek.setProgress(7);
    listener.onStopTrackingTouch(seek);
    idleMainLooper(2, SECONDS);
    // Seek to 7 s plus 2 s of play gives 9000 ms and progress 9.
    assertEquals(9000, player.getCurrentPosition());
    assertEquals(9, seek.getProgress());
  }

  @Test
  public void trackEndPlaysNextUntilLast() {
    launch();
    tap(R.id.imgbtn_play);
    // 11 s passes Track 1's 10 s end, and completion starts Track 2.
    idleMainLooper(11, SECONDS);
    assertEquals("Track 2", title());
    assertTrue(player.isPlaying());

    tap(R.id.imgbtn_next);
    idleMainLooper(11, SECONDS);
    assertEquals("Track 3", title());
    // Track 3 is the last, so its end stops playback instead of wrapping.
    assertFalse(player.isPlaying());

    //最終トラックの終了で停止状態に戻る
    assertEquals(R.drawable.btn_play, playButtonImage());
    // A zero next task time means nothing is left on the main looper, so seek bar updates have
    // stopped.
    assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    back();
    assertTrue(activity.isFinishing());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void backKeyClosesOrAsksWhilePlaying() {
    launch();
    back();
    assertTrue(activity.isFinishing());
    assertNull(ShadowDialog.getLatestDialog());

    launch();
    tap(R.id.imgbtn_play);
    back();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The negative button sends the task to the back and leaves playback running.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idleMainLooper();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertTrue(player.isPlaying());
    assertFalse(activity.isFinishing());

    back();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idleMainLooper();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void infoButtonOpensInfoActivity() {
    launch();
    tap(R.id.imgbtn_info);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
    // Resolving the intent shows InfoActivity is declared in the manifest.
    assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
    InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
    assertEquals(1, ((ViewGroup) info.findViewById(android.R.id.content)).getChildCount());
  }

  @Test
  public void unreadableMp3ShowsToastAndCloses() throws IOException {
    launch();
    // The offset of 2.mp3 in the APK forms the data source key made by setUp's transform.
    long offset = activity.getAssets().openFd("2.mp3").getStartOffset();
    ShadowMediaPlayer.addException(DataSource.toDataSource("offset:" + offset), new IOException());
    // Next loads 2.mp3, which now fails with the registered IOException.
    tap(R.id.imgbtn_next);
    assertEquals("mp3ファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }
}
