package io.fpt.lib;

/**
 * Calls the page's hidden() function and must run on the UI thread.
 */
public final class FCallActivity$4
  implements Runnable
{
  final FCallActivity activity;
  
  public FCallActivity$4(FCallActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.getAppView().getEngine().evaluateJavascript("javascript:hidden()", null);
  }
}
