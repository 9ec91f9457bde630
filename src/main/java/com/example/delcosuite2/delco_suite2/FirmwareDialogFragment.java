package com.example.delcosuite2.delco_suite2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

public class FirmwareDialogFragment extends  DialogFragment{

    private static FirmwareDialogFragment mDialog;

    /**
     * Returns one shared instance kept in a static field, so every caller gets the same fragment.
     */
    static FirmwareDialogFragment newInstance(){
        if (mDialog==null){

            mDialog = new FirmwareDialogFragment();
        }
        return mDialog;
    }

    // Use this instance of the interface to deliver action events
    FirmwareDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the FirmwareDialogListener
    @Override
    public void onAttach(Activity activity) {
        // Attaching to an activity that does not implement FirmwareDialogListener throws
        // ClassCastException.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the FirmwareDialogListener so we can send events to the host
            mListener = (FirmwareDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement FirmwareDialogListener");
        }
    }

    // The shared instance outlives its activity, so it lets go of the listener when detached.
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // The file list is read once, when the dialog is built. Files added later show up only in
        // a new dialog.
        final String[] data = ALDL.getFirmwareFileNames();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_firmware)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView lv = ((AlertDialog) dialog).getListView();
                        // With no files, the listener receives an empty file name.
                        String filename = data.length!=0 ?
                                data[lv.getCheckedItemPosition()]:"";
                        mListener.OnFirmwareDialogPositiveClick(FirmwareDialogFragment.this, filename);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.OnFirmwareDialogNegativeClick(FirmwareDialogFragment.this);
                    }
                });

        // With no files, a message takes the place of the choice list.
        if(data.length==0){
            builder.setMessage("Нет файлов для загрузки");
        }else {

            // Row 0 is preselected, so a row is checked even if the user taps nothing before OK.
            builder.setSingleChoiceItems(data, 0, null);
        }

        return builder.create();
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    interface FirmwareDialogListener {
        void OnFirmwareDialogPositiveClick(DialogFragment dialog, String filename);
        void OnFirmwareDialogNegativeClick(DialogFragment dialog);
    }
}
