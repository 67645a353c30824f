/*
 * Shows a message with a positive and a negative button in DialogUtil.alertDialog. It first closes
 * the dialog that field already holds, whether that came from this class or from
 * SingleButtonDialogTask. DialogUtil.showTwoButtonDialog posts it to the UI thread. The
 * constructor sets negativeListener to null and cancelable to true, so the negative button only
 * closes the dialog and back also dismisses it.
 */
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

final class TwoButtonDialogTask implements Runnable {

    final Context context;
    final String positiveText;
    final DialogInterface.OnClickListener positiveListener;
    final String negativeText;
    final DialogInterface.OnClickListener negativeListener;
    final String title;
    final String message;
    final boolean cancelable;

    TwoButtonDialogTask(Context context, String positiveText, DialogInterface.OnClickListener positiveListener,
                        String negativeText, String title, String message) {

        this.context = context;
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
        this.negativeText = negativeText;
        this.negativeListener = null;
        this.title = title;
        this.message = message;
        this.cancelable = true;
    }

    @Override
    public final void run() {
        // The finally block frees the field for the new dialog even when dismissing the old one
        // throws.
        try {
            if (DialogUtil.alertDialog != null && DialogUtil.alertDialog.isShowing()) {
                DialogUtil.alertDialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            DialogUtil.alertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Each button dismisses the stored dialog itself, then passes the click to its listener if
        // one is set.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                DialogUtil.alertDialog.dismiss();
                if (positiveListener != null)
                    positiveListener.onClick(dialogInterface, i);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                DialogUtil.alertDialog.dismiss();
                if (negativeListener != null)
                    negativeListener.onClick(dialogInterface, i);
            }
        });

        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);

        builder.setMessage(message);
        builder.setCancelable(cancelable);
        DialogUtil.alertDialog = builder.show();
    }
}
