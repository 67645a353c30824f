package io.fpt.lib;

/**
 * Calls the page's logout() function and must run on the UI thread.
 */
public final class FCallActivity$3
  implements Runnable
{
  final FCallActivity activity;
  
  public FCallActivity$3(FCallActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.getAppView().getEngine().evaluateJavascript("javascript:logout()", null);
  }
}
