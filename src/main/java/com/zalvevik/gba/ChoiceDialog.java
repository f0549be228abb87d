package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import java.util.Arrays;

/**
 * A dialog allowing multiple choice popups that behave as DialogFragments.
 */
public class ChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    /**
     * Interface for classes interested in receiving choices.
     */
    public interface ChoiceListener {
        /**
         * Called while the dialog is created.
         *
         * @param dialog the dialog that is created
         * @param parentId the parent id passed in {@link ChoiceDialog#newInstanceForParent(int)}
         */
        void onOpen(ChoiceDialog dialog, int parentId);

        /**
         * Notifies the choice of the user.
         *
         * @param id the chosen id passed in {@link ChoiceDialog#addChoice(int, int)}
         */
        void onChoose(int id);
    }

    /**
     * Room for at most 20 choices; the 21st addChoice throws ArrayIndexOutOfBoundsException.
     */
    private int[] ids = new int[20];
    private CharSequence[] labels = new CharSequence[20];
    private int count;

    /**
     * Creates a dialog with parent id 0.
     */
    public static ChoiceDialog newInstance() {
        return newInstanceForParent(0);
    }

    /**
     * Creates a dialog with the given parent id, which is passed to
     * {@link ChoiceListener#onOpen(ChoiceDialog, int)}.
     */
    public static ChoiceDialog newInstanceForParent(int parentId) {
        ChoiceDialog dialog = new ChoiceDialog();
        Bundle args = new Bundle();
        args.putInt("parent", parentId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Adds an option to show in the dialog.
     * These calls must be made in {@link ChoiceListener#onOpen(ChoiceDialog, int)}.
     *
     * @param id the id to select
     * @param resId the string resource id to show for the choice
     */
    public void addChoice(int id, int resId) {
        ids[count] = id;
        // getString needs the fragment attached, which holds inside onOpen.
        labels[count] = getString(resId);
        count++;
    }

    /**
     * Dialog creation handler.
     *
     * @param savedInstanceState the saved state
     * @return a dialog with the given list of choices
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Choices are rebuilt on each creation, including after rotation, because the arrays are
        // not saved.
        count = 0;
        ((ChoiceListener) getActivity()).onOpen(this, getArguments().getInt("parent", 0));
        // Only the first count labels are shown, so leftover labels from earlier runs are hidden.
        return new AlertDialog.Builder(getActivity())
        .setItems(Arrays.copyOf(labels, count), this)
        .setOnKeyListener(this)
        .create();
    }

    /**
     * On click callback.
     *
     * @param dialog the choice dialog the user clicked
     * @param which 0 to count - 1
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ChoiceListener) getActivity()).onChoose(ids[which]);
    }

    /**
     * Pressing the menu key when the dialog is active closes the dialog.
     *
     * @param dialog the dialog being shown
     * @param keyCode the key that was pressed
     * @param event the ACTION_UP or ACTION_DOWN event
     * @return whether the key was consumed for this operation
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-down event closes the dialog, so the matching key-up does not reopen a
        // menu.
        if (keyCode == KeyEvent.KEYCODE_MENU &&
            event.getAction() == KeyEvent.ACTION_DOWN) {
            // close on menu key press
            dismiss();
            return true;
        }
        return false;
    }
}
