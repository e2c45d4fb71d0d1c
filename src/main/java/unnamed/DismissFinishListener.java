/*
 * Handles a dialog button press by running one of two actions chosen at construction, dismissing
 * the dialog, then finishing the supplied activity if there is one.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import support.util.PackageActions;

import core.dialog.host.DialogOwner;

public final class DismissFinishListener implements DialogInterface.OnClickListener {

    /**
     * Picks the branch in onClick: 0 confirms through the payload, 1 opens a fixed package.
     */
    public final int action;
    /**
     * Cast to DialogOwner without a check when action is 0, so it must be one there.
     */
    public final Object payload;
    public final int requestCode;
    /**
     * May be null, in which case nothing is finished; otherwise it must be an Activity.
     */
    public final Object activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only actions 0 and 1 are handled; any other value raises a NullPointerException.
        switch (this.action) {
            case 0:
                DialogOwner.onConfirm((DialogOwner) this.payload);
                dialog.dismiss();
                if (activity != null) {
                    ((Activity) activity).finish();
                }
                return;
            case 1:
                PackageActions.openPackage("moe.shizuku.privileged.api");
                dialog.dismiss();
                if (activity != null) {
                    ((Activity) activity).finish();
                }
                return;
            default:
                throw new NullPointerException();
        }
    }

    /**
     * Parameter order differs from field order: requestCode comes second, before payload.
     */
    public DismissFinishListener(int action, int requestCode, Object payload, Object activity) {
        this.action = action;
        this.requestCode = requestCode;
        this.payload = payload;
        this.activity = activity;
    }
}
