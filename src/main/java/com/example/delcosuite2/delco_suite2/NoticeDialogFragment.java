/*
 * A shared dialog lets the user pick a transport from two rows built from the bt and usb strings.
 * On OK, the checked row is mapped to Constants.UseBT or UseUSB and passed to the host activity.
 * Cancel reports to the same listener. onAttach requires the host activity to implement
 * NoticeDialogListener, so the buttons always have a listener while attached.
 */
package com.example.delcosuite2.delco_suite2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class NoticeDialogFragment extends DialogFragment {

    NoticeDialogListener mListener;
    /**
     * newInstance fills this lazily, so every caller in the process gets the same fragment.
     */
    private static NoticeDialogFragment mDialog;

    interface NoticeDialogListener {
        public void OnNoticeDialogPositiveClick(DialogFragment dialog, int selectedItem);

        public void OnNoticeDialogNegativeClick(DialogFragment dialog);
    }

    static NoticeDialogFragment newInstance() {
        if (mDialog == null)
            mDialog = new NoticeDialogFragment();
        return mDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here, with a message naming the
            // activity.
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * The shared instance outlives its activity, so it lets go of the listener when detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String[] mItems = {getResources().getString(R.string.bt), getResources().getString(R.string.usb)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Row 0 is checked at first and no item listener is set, so the choice is read from the
        // list view only when OK is pressed.
        builder.setTitle(R.string.dialog_choosedev).setSingleChoiceItems(mItems, 0, null)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int selectedItem;

                        switch (((AlertDialog) dialog).getListView().getCheckedItemPosition()) {
                            case 0:
                                selectedItem = Constants.UseBT;
                                break;
                            case 1:
                                selectedItem = Constants.UseUSB;
                                break;
                            // This gives -1 when no row is checked, and the listener gets that
                            // value unchanged.
                            default:
                                selectedItem = -1;
                                break;
                        }

                        mListener.OnNoticeDialogPositiveClick(NoticeDialogFragment.this, selectedItem);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.OnNoticeDialogNegativeClick(NoticeDialogFragment.this);
                    }
                });
        return builder.create();
    }
}
