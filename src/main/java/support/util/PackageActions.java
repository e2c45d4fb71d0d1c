/*
 * Starts another installed app's launcher activity, doing nothing when the package has none.
 */
package support.util;

import android.content.Context;
import android.content.Intent;

import com.evrabex.fpsswitcher.FSApp;

public final class PackageActions {

    /** Starts the launch activity of the installed app {@code packageName}. */
    public static void openPackage(String packageName) {
        Context context = FSApp.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is required because an application context, not an activity, starts it.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
