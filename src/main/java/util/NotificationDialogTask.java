/*
 * Builds and shows the notification dialog on the UI thread for DialogUtil.showNotificationDialog
 * and keeps it in DialogUtil.notificationDialog. It first closes any dialog already in that field,
 * then inflates the icon-and-message layout, picks the icon from the success flag and lets a tap
 * on the icon close it. The only constructor sets success to false and the extra dismiss listener
 * to null, so this path always shows the error icon and calls no outside listener.
 */
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

final class NotificationDialogTask implements Runnable {

    final Context context;
    final DialogInterface.OnDismissListener dismissListener;
    final boolean success;
    final String message;

    NotificationDialogTask(Context context, String message) {
        this.context = context;
        this.dismissListener = null;
        this.success = false;
        this.message = message;
    }

    @Override
    public final void run() {
        try {
            // The old dialog is dismissed and the field is nulled even if dismiss throws, so the
            // show check below builds a new dialog.
            if (DialogUtil.notificationDialog != null && DialogUtil.notificationDialog.isShowing()) {
                DialogUtil.notificationDialog.dismiss();
                DialogUtil.notificationDialog = null;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            DialogUtil.notificationDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_change_pass_noti, null, false);
        builder.setView(layout);
        // Cancelable, so back or an outside tap also closes it, and the dismiss listener below
        // then releases the field.
        builder.setCancelable(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                // However it was closed, the slot lets go of it, unless a newer dialog took it.
                if (DialogUtil.notificationDialog == dialog) {
                    DialogUtil.notificationDialog = null;
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });

        TextView messageView = (TextView) layout.findViewById(R.id.txtMessage);
        ImageView imageView = (ImageView) layout.findViewById(R.id.image);

        if (success) {
            imageView.setImageResource(R.drawable.ic_done_100dp);
        } else {
            imageView.setImageResource(R.drawable.ic_error_100dp);
        }

        // A tap on the icon closes the dialog, and finally clears the field even when dismiss
        // fails.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    if (DialogUtil.notificationDialog != null && DialogUtil.notificationDialog.isShowing()) {
                        DialogUtil.notificationDialog.dismiss();
                        DialogUtil.notificationDialog = null;
                    }
                } catch (IllegalArgumentException e) {
                    // ignore
                } catch (Exception e) {
                    // ignore
                } finally {
                    DialogUtil.notificationDialog = null;
                }
            }
        });

        messageView.setText(message);

        if (DialogUtil.notificationDialog == null || !DialogUtil.notificationDialog.isShowing())
            DialogUtil.notificationDialog = builder.show();

        // The transparent window background leaves only the custom layout visible.
        if (DialogUtil.notificationDialog != null)
            DialogUtil.notificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
