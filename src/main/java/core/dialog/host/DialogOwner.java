/*
 * Callback through which a dialog's confirm action reaches the dialog's owner.
 */
package core.dialog.host;

/** The owner of a dialog whose confirm button is a {@code DismissFinishListener} with action 0. */
public interface DialogOwner {

    void confirm();

    static void onConfirm(DialogOwner owner) {
        owner.confirm();
    }
}
