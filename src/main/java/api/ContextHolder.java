/*
 * Wraps an Android Context and declares the method-less callback type taken by the ContextHolder
 * listeners.
 */
package api;

import android.content.Context;

/**
 * Holds context
 */
public final class ContextHolder {
  public Context context;

  public interface EmptyCallback {
  }

  public ContextHolder(Context context) {
    this.context = context;
  }
}
