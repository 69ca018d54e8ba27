/*
 * Builds a non-cancelable alert dialog with one positive button, from the title and message
 * arguments set by DialogManager. It is dismissed when the fragment pauses.
 */
package jp.pelleria.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class OKDialogFragment extends DialogFragment {
    public static final String OK_TEXT = "OKText";
    /**
     * The listener is held only in this instance, not in the arguments, so it must be set before
     * onCreateDialog. A fragment recreated by the system gets a null listener, and the button then
     * just closes the dialog.
     */
    DialogInterface.OnClickListener onClickListener;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(bundle.getString(DialogManager.TITLE, ""))
                .setMessage(bundle.getString(DialogManager.MESSAGE, ""));
        setCancelable(false);
        // The label comes from an OK_TEXT argument if present, otherwise from the
        // "dialog.select.ok" message.
        builder.setPositiveButton(bundle.getString(OK_TEXT, getMessage("dialog.select.ok")), onClickListener);
        return builder.create();
    }

    private String getMessage(String key){
        return new MessageManager(getActivity()).get(key);
    }

    @Override
    public void onPause(){
        super.onPause();
        dismiss();
    }
}
