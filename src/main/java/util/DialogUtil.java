/*
 * Shows and closes the app's modal dialogs: a progress spinner, one- and two-button alerts, a
 * result dialog that closes itself, a notification dialog, and a star-rating dialog that posts the
 * chosen rating as JSON. Each kind keeps its one live instance in a static field, and a new
 * request first dismisses whatever that field holds before storing the new dialog. Most entry
 * points need an Activity that is not finishing and do their work through runOnUiThread.
 * SingleButtonDialogTask, TwoButtonDialogTask and NotificationDialogTask build three of the kinds
 * and write back into these fields.
 */
package util;

import api.ContextHolder;
import api.ContextHolderErrorListener;
import api.ContextHolderResponseListener;
import application.ActivityLifecycleTracker;
import network.JsonRequestSender;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class DialogUtil {

    /**
     * Each dialog field holds the one dialog of its kind being tracked, and null means none is
     * tracked.
     */
    public static AlertDialog progressDialog;
    public static Dialog ratingDialog;
    /**
     * English labels, used until showRatingDialog replaces them with localised strings. The rating
     * code indexes this array from 0 to 4 by star count, so it must keep five entries in that
     * order.
     */
    public static String[] ratingLabels = new String[]{"Poor", "Fair", "Good", "Very Good", "Excellent"};
    /**
     * Created from the first activity that opens the rating dialog and reused after that, so later
     * rating requests go out with that first activity's context through api.context.
     */
    public static ContextHolder callRatingApi;
    public static AlertDialog notificationDialog;
    public static AlertDialog alertDialog;
    /**
     * Each showResultDialog call replaces this with a new Handler. Only the newest one is
     * referenced, and it drives the 5 second auto-close.
     */
    public static Handler dismissHandler;
    public static AlertDialog resultDialog;

    /**
     * A non-Activity context or a finishing activity is ignored because a dialog needs a live
     * activity window. The dialog itself is built on the UI thread.
     */
    public static final void showProgress(final Context context) {
        if (!(context instanceof Activity)) return;

        Activity host = (Activity) context;
        if (host.isFinishing()) return;

        host.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Closing the old spinner also nulls the field, so the show condition below is
                // then true and a new dialog is created.
                DialogUtil.dismissProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_progress, null, false);
                builder.setView(layout);
                // Not cancelable, so back presses and outside taps leave the spinner up until
                // dismissProgress runs.
                builder.setCancelable(false);
                String loadingText = context.getString(R.string.loading_dialog);
                TextView message = (TextView) layout.findViewById(R.id.txtMessage);
                message.setText(loadingText);

                if (DialogUtil.progressDialog == null || !DialogUtil.progressDialog.isShowing())
                    DialogUtil.progressDialog = builder.show();

                // A transparent window background lets the custom layout show without the default
                // dialog frame.
                if (DialogUtil.progressDialog != null)
                    DialogUtil.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
    }

    /**
     * Works like showProgress, except the text is the caller's message instead of the loading
     * string.
     */
    public static final void showProgressWithMessage(final Context context, final String message) {
        if (!(context instanceof Activity)) return;

        Activity host = (Activity) context;
        if (host.isFinishing()) return;

        host.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                DialogUtil.dismissProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_progress, null, false);
                builder.setView(layout);
                builder.setCancelable(false);
                TextView messageView = (TextView) layout.findViewById(R.id.txtMessage);
                messageView.setText(message);

                if (DialogUtil.progressDialog == null || !DialogUtil.progressDialog.isShowing())
                    DialogUtil.progressDialog = builder.show();

                if (DialogUtil.progressDialog != null)
                    DialogUtil.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
    }

    /**
     * Can be called when nothing is showing. A dismiss error, such as the window already being
     * detached, is swallowed, and finally nulls the field in every case.
     */
    public static final void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (Exception e) {
            // ignore
        } finally {
            progressDialog = null;
        }
    }

    /**
     * The dialog is not cancelable and has no title. Its one button closes it first and then calls
     * the listener.
     */
    public static final void showSingleButtonDialog(String message, String buttonTitle, DialogInterface.OnClickListener listener, Context context) {
        if (!(context instanceof Activity)) return;

        Activity host = (Activity) context;
        if (host.isFinishing()) return;

        host.runOnUiThread(new SingleButtonDialogTask(context, buttonTitle, listener, message));
    }

    /**
     * Only the first button gets the listener; the second button just closes the dialog. Back can
     * also cancel it.
     */
    public static final void showTwoButtonDialog(String title, String message, String buttonTitle1, String buttonTitle2, DialogInterface.OnClickListener listener1, Context context) {
        if (!(context instanceof Activity)) return;

        Activity host = (Activity) context;
        if (host.isFinishing()) return;

        host.runOnUiThread(new TwoButtonDialogTask(context, buttonTitle1, listener1, buttonTitle2, title, message));
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard for. Errors are printed, not thrown.
     */
    public static final void hideKeyboard(Activity context) {
        if (context == null) return;

        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (context.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early for a null, finishing or destroyed activity, or when
     * ActivityLifecycleTracker.isVisible() is false. Every exception in the method is swallowed,
     * so a failure shows no dialog and throws nothing.
     */
    public static final void showRatingDialog(Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (!ActivityLifecycleTracker.isVisible() || activity.isDestroyed()) {
                return;
            }

            // Reloaded on each call so the labels follow the current resources. Index 0 to 4 must
            // match 1 to 5 stars.
            ratingLabels = new String[]{activity.getString(R.string.rate_poor), activity.getString(R.string.rate_fair), activity.getString(R.string.rate_good), activity.getString(R.string.rate_very_good), activity.getString(R.string.rate_excellent)};

            if (callRatingApi == null) {
                callRatingApi = new ContextHolder(activity);
            }

            // The old rating dialog is dismissed and the field is nulled even if dismiss throws,
            // so only the new one is tracked.
            try {
                if (ratingDialog != null && ratingDialog.isShowing()) {
                    ratingDialog.dismiss();
                }
            } catch (Exception e) {
                // ignore
            } finally {
                ratingDialog = null;
            }

            ratingDialog = new Dialog(activity, android.R.style.Theme_Light);
            ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ratingDialog.setContentView(R.layout.dialog_rating);
            Button submitButton = (Button) ratingDialog.findViewById(R.id.btn_send);

            final RatingBar ratingBar = (RatingBar) ratingDialog.findViewById(R.id.ratingBar);
            // A RatingBar's progress drawable is a layer list. Layer 0 is the background stars and
            // layers 1 and 2 are secondary and filled progress, so the two progress layers share
            // one tint and the background gets another.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(activity.getResources().getColor(R.color.organe_btn), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(activity.getResources().getColor(R.color.organe_btn), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(activity.getResources().getColor(R.color.color_picker_border_color), PorterDuff.Mode.SRC_ATOP);

            final TextView ratingDesc = (TextView) ratingDialog.findViewById(R.id.txt_rating_des);

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // A rating below one star is raised to one. setRating fires this listener
                    // again with 1, and both passes then set the label from ratingLabels[0]. For
                    // 3.5, Math.round gives 4 and the label is ratingLabels[3].
                    if (rating < 1.0f) {
                        ratingBar.setRating(1f);
                    }

                    int index = Math.round(ratingBar.getRating());
                    ratingDesc.setText(ratingLabels[index - 1]);
                }
            });
            ratingBar.requestFocus();
            ratingBar.setFocusable(true);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // A rating of 0 skips the request, but the dialog still closes below.
                    if (ratingBar.getRating() > 0) {
                        try {
                            ContextHolder api = DialogUtil.callRatingApi;
                            // Rounding the rating minus one maps 1 to 5 stars onto indexes 0 to 4,
                            // the same slot the label listener picked.
                            int index = Math.round(ratingBar.getRating() - 1f);
                            String description = ratingLabels[index];
                            // The anonymous callback adds nothing to ContextHolder.EmptyCallback,
                            // and both listeners wrap it together with the same api.
                            ContextHolder.EmptyCallback callback = new ContextHolder.EmptyCallback() {
                            };
                            ContextHolderResponseListener responseListener = new ContextHolderResponseListener(api, callback);
                            ContextHolderErrorListener errorListener = new ContextHolderErrorListener(api, callback);
                            // For 4 stars, rating_desc is ratingLabels[3] and rating_point is "8".
                            // The star count is rounded as the label is, so 3.5 sends
                            // ratingLabels[3] and "8".
                            String ratingPoint = String.valueOf((index + 1) * 2);
                            // If filling the body throws JSONException, the trace is printed and
                            // the partly filled body is still passed on.
                            JSONObject body = new JSONObject();
                            try {
                                body.put("username", CallState.userLogin);
                                body.put("platform", "ANDROID");
                                body.put("rating_desc", description);
                                body.put("rating_point", ratingPoint);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The sender object is not kept, and the dialog closes right after
                            // without waiting for a reply.
                            new JsonRequestSender(api.context, "https://voice.example/call-rating/new", null, body,
                                    responseListener, errorListener, false, "call-rating/new");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs whether the request was sent, skipped or failed, so submit always
                    // closes the dialog.
                    ratingDialog.dismiss();
                    CallState.ratingShown = false;
                }
            });

            // Returning true consumes every key, so back, handled here, is the only key that
            // closes the dialog; other keys do nothing.
            ratingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialogInterface.dismiss();
                        CallState.ratingShown = false;
                    }

                    return true;
                }
            });

            // The conditions are checked again right before show. If they fail, the dialog stays
            // built but unshown and still sits in ratingDialog.
            if (!activity.isFinishing() && ActivityLifecycleTracker.isVisible() && !activity.isDestroyed()) {
                ratingDialog.show();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Shows a done or error icon with the message and closes after 5 seconds unless closed first.
     * dismissListener is called whenever the dialog closes.
     */
    public static final void showResultDialog(final Context context, final boolean isSuccess, final String message, final DialogInterface.OnDismissListener dismissListener) {
        if (!(context instanceof Activity)) return;

        Activity host = (Activity) context;
        if (host.isFinishing()) return;

        host.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (DialogUtil.resultDialog != null && DialogUtil.resultDialog.isShowing()) {
                        DialogUtil.resultDialog.dismiss();
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    DialogUtil.resultDialog = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_change_pass_noti, null, false);
                builder.setView(layout);
                builder.setCancelable(true);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                        // Clearing pending callbacks on dismiss stops the 5 s timer from acting
                        // after the user has already closed the dialog. An older dialog closed
                        // to make room leaves the newer one's timer alone.
                        if (dialog == DialogUtil.resultDialog && DialogUtil.dismissHandler != null) {
                            DialogUtil.dismissHandler.removeCallbacksAndMessages(null);
                        }
                        dismissListener.onDismiss(dialog);
                    }
                });

                // Each call makes a new Handler on the UI thread's looper and stores it, so the
                // dismiss listener's cleanup acts on the newest one.
                DialogUtil.dismissHandler = new Handler();
                DialogUtil.dismissHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Clears anything else still queued on this handler before closing the
                        // dialog.
                        if (DialogUtil.dismissHandler != null) {
                            DialogUtil.dismissHandler.removeCallbacksAndMessages(null);
                        }

                        try {
                            if (DialogUtil.resultDialog != null && DialogUtil.resultDialog.isShowing()) {
                                DialogUtil.resultDialog.dismiss();
                                DialogUtil.resultDialog = null;
                            }
                        } catch (IllegalArgumentException e) {
                            // ignore
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            DialogUtil.resultDialog = null;
                        }
                    }
                }, 5000L);

                TextView messageView = (TextView) layout.findViewById(R.id.txtMessage);
                ImageView imageView = (ImageView) layout.findViewById(R.id.image);

                if (isSuccess) {
                    imageView.setImageResource(R.drawable.ic_done_100dp);
                } else {
                    imageView.setImageResource(R.drawable.ic_error_100dp);
                }

                messageView.setText(message);

                // The field was nulled above, so this always creates the dialog. The timer was
                // posted first, so the 5 seconds count from just before show.
                if (DialogUtil.resultDialog == null || !DialogUtil.resultDialog.isShowing())
                    DialogUtil.resultDialog = builder.show();

                if (DialogUtil.resultDialog != null)
                    DialogUtil.resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
    }

    /**
     * NotificationDialogTask builds this one with the error icon and no extra dismiss listener.
     */
    public static final void showNotificationDialog(Context context, String message) {
        if (!(context instanceof Activity)) return;

        Activity host = (Activity) context;
        if (host.isFinishing()) return;

        host.runOnUiThread(new NotificationDialogTask(context, message));
    }

    /**
     * Closes only the rating and notification dialogs and leaves the progress, alert and result
     * dialogs as they are. Each block nulls its field even if dismiss throws.
     */
    public static void dismissAllDialogs() {
        try {
            if (ratingDialog != null && ratingDialog.isShowing()) {
                ratingDialog.dismiss();
                ratingDialog = null;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            ratingDialog = null;
        }

        try {
            if (notificationDialog != null && notificationDialog.isShowing()) {
                notificationDialog.dismiss();
                notificationDialog = null;
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (Exception e) {
            // ignore
        } finally {
            notificationDialog = null;
        }
    }
}
