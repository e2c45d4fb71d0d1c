/*
 * Starts activities and shows toasts without throwing: a null context or an unanswered intent
 * yields false or the fallback instead. All are @JvmStatic, so Java calls them as plain static
 * methods.
 */
package c.c.a.a

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.evrabex.fpsswitcher.FSApp

object a {
    /** The code's targets are hidden; they are handed on as they are. */
    @JvmStatic
    fun a(s: String): String = s

    /** Starts [intent]; false where no activity answers it. */
    @JvmStatic
    fun startActivity(context: Context?, intent: Intent, options: Bundle?): Boolean = try {
        // A null context skips the call and gives false; otherwise the Unit result is non-null, so
        // true.
        context?.startActivity(intent, options) != null
    } catch (e: ActivityNotFoundException) {
        false
    }

    /** Opens [uri]; runs [fallback] where nothing can open it. */
    @JvmStatic
    fun openUri(context: Context?, uri: String, fallback: () -> Unit) {
        // A null context also counts as failure, so the fallback runs.
        if (!startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), null)) fallback()
    }

    /** Opens the web address [url] in the browser. */
    @JvmStatic
    fun openBrowser(context: Context?, url: String, options: Bundle?, flags: Int) {
        // The result of startActivity is dropped, so a missing browser passes silently.
        startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags), options)
    }

    @JvmStatic
    fun toast(resId: Int) = Toast.makeText(FSApp.getContext(), resId, Toast.LENGTH_SHORT).show()

    @JvmStatic
    fun isFinishingOrDestroyed(activity: Activity): Boolean = activity.isFinishing || activity.isDestroyed
}
