/*
 * Checks TrackList's formatting of track length, play position and track number against a shadow
 * player 125 s long, seeked to 61 s.
 */
package com.zenrero.sasayakibato3_trial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

  @Test
  public void playTimesAndTrackNumbers() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    MediaPlayer mp = new MediaPlayer();
    mp.setDataSource("track");
    mp.prepare();
    mp.seekTo(61000);
    // Idling completes the seek so the position reads 61000.
    idleMainLooper();

    TrackList trackList = new TrackList(RuntimeEnvironment.getApplication());
    // 125000 ms is 2 min 5 s, giving "02:05".
    assertEquals("02:05", trackList.getTrackTime(mp));
    assertEquals("01:01", trackList.getPlayingTime(mp));
    // true pads to two digits; 12 needs no padding.
    assertEquals("01", trackList.getCurrentNumString(true));
    assertEquals("1", trackList.getCurrentNumString(false));
    trackList.setCurrentNum(12);
    assertEquals("12", trackList.getCurrentNumString(true));
  }
}
