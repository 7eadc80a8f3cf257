/*
 * Configures this activity's window before the base onCreate runs, then passes the activity to
 * ProbeTask.setContent with composable content that wraps a DialogContentLambda bound to this
 * activity.
 */
package tts.vocalizer.ui;

import composable.ComposableContent;

import android.os.Bundle;

import app.voice.ui.DialogContentLambda;
import app.voice.ui.WindowSetup;

import activity.BaseActivity;

import content.ProbeTask;

public final class TtsPreferenceActivity extends BaseActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    WindowSetup.configure(this);
    super.onCreate(savedInstanceState);
    ProbeTask.setContent(this, new ComposableContent(-905297034, new DialogContentLambda(1, this), true));
  }
}
