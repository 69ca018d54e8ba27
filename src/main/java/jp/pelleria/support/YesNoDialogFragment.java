/*
 * Builds a non-cancelable two-button alert dialog from the fragment's argument bundle. The title
 * and message come from the DialogManager keys, and the button labels come from YES_TEXT and
 * NO_TEXT or fall back to MessageManager lookups. setOnClickListeners must run before the dialog
 * is created, because onCreateDialog reads the listener fields once. The dialog dismisses itself
 * when the fragment pauses.
 */
package jp.pelleria.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class YesNoDialogFragment extends DialogFragment {

    public static final String YES_TEXT = "YesText";
    public static final String NO_TEXT = "NoText";
    /**
     * These listeners live only in fields and not in the arguments, so a recreated instance starts
     * with both set to null. A null listener still lets its button close the dialog, but no
     * callback runs.
     */
    DialogInterface.OnClickListener onYesClickListener;
    DialogInterface.OnClickListener onNoClickListener;

    public void setOnClickListeners(DialogInterface.OnClickListener onYesClickListener, DialogInterface.OnClickListener onNoClickListener) {
        this.onYesClickListener = onYesClickListener;
        this.onNoClickListener = onNoClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must have been set, or the getString calls below throw on null.
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(DialogManager.TITLE, ""))
                .setMessage(args.getString(DialogManager.MESSAGE, ""));
        // Turns off back-button and outside-touch dismissal, so only the two buttons close the
        // dialog.
        setCancelable(false);

        // The MessageManager default is looked up even when the key is present, because Java
        // evaluates the argument before the call.
        String yesText = args.getString(YES_TEXT, getMessage("dialog.select.yes"));
        String noText = args.getString(NO_TEXT, getMessage("dialog.select.no"));

        builder.setPositiveButton(yesText, onYesClickListener);
        builder.setNegativeButton(noText, onNoClickListener);

        return builder.create();
    }

    private String getMessage(String code) {
        return new MessageManager(getActivity()).get(code);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving a trip to the background.
        dismiss();
    }
}
