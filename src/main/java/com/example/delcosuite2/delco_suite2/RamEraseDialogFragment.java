/*
 * newInstance hands out one lazily created, process-wide instance of an indeterminate spinner
 * dialog. The title and wait message come from resources, and an OK button only dismisses it.
 */
package com.example.delcosuite2.delco_suite2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class RamEraseDialogFragment extends DialogFragment {

    private static RamEraseDialogFragment mDialog;

    static RamEraseDialogFragment newInstance() {
        if (mDialog == null)
            mDialog = new RamEraseDialogFragment();
        return mDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog uses the fragment's theme so it matches getTheme().
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setTitle(getString(R.string.bootstrap));
        dialog.setMessage(getString(R.string.message_wait5));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return dialog;
    }


}
