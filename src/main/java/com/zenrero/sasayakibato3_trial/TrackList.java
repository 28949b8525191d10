/*
 * Holds the state that MainActivity shares across its handlers: a status code, the current 1-based
 * track number, and track titles read line by line from the tracklist.txt asset. The constructor
 * loads the titles and records any load failure in an error flag for the caller to check. It then
 * sets status INIT and track 1. The other methods format the track number for file names and turn
 * MediaPlayer durations and positions into mm:ss strings.
 */
package com.zenrero.sasayakibato3_trial;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TrackList {

  /**
   * INIT lasts until the first player setup; after that the status moves between STOP, PLAY and
   * BLEAK (paused).
   */
  public static final int STATUS_STOP = 0;
  public static final int STATUS_PLAY = 1;
  public static final int STATUS_BLEAK = 2;
  public static final int STATUS_INIT = 3;

  private Context context;
  /**
   * Equals the number of lines read; it stays 0 if the file could not be read.
   */
  private int max_track_num;            //最終トラック
  /**
   * 1-based, so the title lookup uses list index currentNum-1.
   */
  private int currentNum;               //現在のトラック

  private int status;                   //音声再生のステータス
  private boolean err_flg;              //制御用エラーフラグ
  private ArrayList<String> trackList;  //トラックリスト

  //コンストラクタ
  public TrackList(Context c){
    context = c;
    Log.d("sasayakibato3_trial","TrackList コンストラクタ");
    err_flg = false;
    if(!initTracklistData()){
      err_flg=true;
    }
    status = STATUS_INIT;
    currentNum = 1;
  }

  //Getter, Setter
  public boolean getErrFlg(){return err_flg;}
  public int getMaxNum(){return max_track_num;}
  public int getCurrentNum(){return currentNum;}
  public void setCurrentNum(int num){currentNum = num;}
  public int getStatus(){return status;}
  public void setStatus(int s){status = s;}


  /**
   * カレントトラックナンバーを取得
   */
  public String getCurrentNumString(boolean flg){
    // true zero-pads to two digits (3 becomes "03", 12 stays "12"); false gives the plain number
    // used for asset names.
    String currentTrackNum = "";
    if(flg){
    //0詰め二桁
      currentTrackNum = String.format("%1$02d", currentNum);
    } else {
    //0詰めなし
      currentTrackNum = String.valueOf(currentNum);
    }
    return currentTrackNum;
  }


  /**
   * 現在のトラック名を返す
   */
  public String getCurrentTrackName(){
    if(trackList==null){
      return "";
    }
    // Track n maps to line n of tracklist.txt.
    return trackList.get(currentNum-1);
  }


  /**
   * 分秒文字列に変換
   */
  public String transPlayTime(int time_sec){
    // Splits seconds into minutes and a remainder, so 185 gives "03:05". Minutes are not capped:
    // 6000 gives "100:00".
    int sec = time_sec%60;
    int min = time_sec/60;
    return String.format("%1$02d", min) + ":" + String.format("%1$02d", sec);
  }


  /**
   * 再生時間の読み込みと文字列への変換
   */
  public String getTrackTime(MediaPlayer mp){
    // Integer division drops partial seconds, so 185,900 ms shows as "03:05".
    return transPlayTime(mp.getDuration()/1000);
  }


  /**
   * 再生位置の読み込みと文字列変換
   */
  public String getPlayingTime(MediaPlayer mp){
    return transPlayTime(mp.getCurrentPosition()/1000);
  }


  /**
   * トラックリストの読込
   */
  private boolean initTracklistData() {
    trackList = new ArrayList<String>();
    try {
      //tracklist.txtを読み込む
      InputStream inputS = context.getResources().getAssets().open("tracklist.txt");
      // Each line, including blank ones, becomes one title in file order.
      BufferedReader br = new BufferedReader(new InputStreamReader(inputS));
      String str;
      //データが無いところまで読み続ける
      while ( (str = br.readLine()) != null ){
        trackList.add(str);
      }
      br.close();
    } catch (Exception e) {
      // A read failure shows a long toast and returns false, which the constructor turns into the
      // error flag.
      Toast.makeText(context, "トラックリストファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
      return false;
    }

    max_track_num = trackList.size();
    return true;
  }
}
