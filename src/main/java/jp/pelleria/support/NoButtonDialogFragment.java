/*
 * Builds an alert dialog with only a title and a message, taken from the arguments DialogManager
 * attaches. The user cannot cancel it, and it is dismissed whenever the fragment pauses.
 */
package jp.pelleria.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class NoButtonDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is created; a missing bundle throws here.
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(bundle.getString(DialogManager.TITLE, ""))
                .setMessage(bundle.getString(DialogManager.MESSAGE, ""));
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onPause(){
        super.onPause();
        dismiss();
    }
}
