package io.fpt.lib;

/**
 * Evaluates the given script in the activity's web view and must run on the UI thread.
 */
public final class FCallActivity$1
  implements Runnable
{
  final FCallActivity activity;
  final String script;
  
  public FCallActivity$1(FCallActivity activity, String script)
  {
    this.activity = activity;
    this.script = script;
  }
  
  @Override
  public final void run()
  {
    this.activity.getAppView().getEngine().evaluateJavascript(this.script, null);
  }
}
