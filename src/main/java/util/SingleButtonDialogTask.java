/*
 * Shows a message with one positive button in DialogUtil.alertDialog, replacing whatever dialog
 * that field held; DialogUtil.showSingleButtonDialog runs it on the UI thread. The constructor
 * sets title to null and cancelable to false, so the title branch is skipped and only the button
 * closes the dialog.
 */
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

final class SingleButtonDialogTask implements Runnable {

    final Context context;
    final String buttonText;
    final DialogInterface.OnClickListener listener;
    final String title;
    final String message;
    final boolean cancelable;

    SingleButtonDialogTask(Context context, String buttonText, DialogInterface.OnClickListener listener, String message) {
        this.context = context;
        this.buttonText = buttonText;
        this.listener = listener;
        this.title = null;
        this.message = message;
        this.cancelable = false;
    }

    @Override
    public final void run() {
        // TwoButtonDialogTask uses the same DialogUtil.alertDialog field, so opening either kind
        // closes a dialog of the other kind.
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
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // The dialog is closed before the caller's listener runs, so the listener sees it
                // already dismissed. A null listener just closes it.
                DialogUtil.alertDialog.dismiss();
                if (listener != null)
                    listener.onClick(dialogInterface, i);
            }
        });

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setCancelable(cancelable);
        DialogUtil.alertDialog = builder.show();
    }
}
