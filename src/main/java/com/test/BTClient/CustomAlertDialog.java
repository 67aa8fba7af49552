/*
 * Static builders for two standard dialogs that report the user's choice through the small
 * listener interfaces declared here; neither keeps a reference to the dialog it shows.
 */
package com.test.BTClient;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 通用对话框：列表选择框和升级确认框
 */
public class CustomAlertDialog {

    public interface IAlertListDialogItemClickListener {
        void onItemClick(int position);
    }

    public interface IAlertDialogListener {
        void onSure();
    }

    public static void showListDialog(Context context, String title, String[] items,
                                      final IAlertListDialogItemClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the zero-based index of the tapped item, passed on unchanged, so
                // position 0 means items[0].
                listener.onItemClick(which);
            }
        }).show();
    }

    public static void showUpdataDialog(Context context, String message, final IAlertDialogListener listener) {
        // Only the positive button calls onSure; the negative button has no listener and just
        // closes the dialog.
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.app_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSure();
                    }
                }).setNegativeButton(R.string.app_button_cancel, null).show();
    }
}
