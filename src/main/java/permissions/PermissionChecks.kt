/*
 * One entry point for checking a single runtime permission through androidx's compatibility call.
 */
package permissions

import android.content.Context

import androidx.core.content.ContextCompat

object PermissionChecks {
    // PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
    fun check(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)
}
