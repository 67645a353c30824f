package io.fpt.lib;

/**
 * Calls the page's accept() function and must run on the UI thread.
 */
public final class FCallActivity$7
  implements Runnable
{
  final FCallActivity activity;
  
  public FCallActivity$7(FCallActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.getAppView().getEngine().evaluateJavascript("javascript:accept()", null);
  }
}
