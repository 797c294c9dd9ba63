/*
 * A DialogFragment that builds an AlertDialog with one message and one positive button, and sends
 * that button's clicks to the listener given to setOnClickListener.
 */
package cn.pelnevo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import cn.pelnevo.activity.R;

/**
 * 操作成功的提示框: 一条消息和一个按钮
 */
public class SuccessDialog extends DialogFragment {

    private View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.success_dialog_message)
                .setPositiveButton(R.string.success_dialog_button, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The button view can be fetched only once the dialog is shown, which is why the
                // listener is attached here and not right after create.
                final View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickListener != null) {
                            onClickListener.onClick(v);
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
