/*
 * Shows the static information screen by inflating the activity_info layout when the activity is
 * created.
 */
package com.zenrero.sasayakibato3_trial;

import android.app.Activity;
import android.os.Bundle;

public class InfoActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info);
  }

}
