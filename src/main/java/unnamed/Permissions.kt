/*
 * Static wrappers over AppOpsManager for Java callers: one notes a proxy operation, and the others
 * fetch the manager, check an operation for a uid and package, and read the context's op package
 * name.
 */
package unnamed

import android.app.AppOpsManager
import android.content.Context

object AppOpsCompatBase {
    /**
     * Throws NullPointerException when appOpsManager is null, where checkOpNoThrow answers
     * MODE_IGNORED instead.
     */
    @JvmStatic
    fun noteProxyOpNoThrow(appOpsManager: AppOpsManager?, op: String, proxiedPackageName: String): Int =
        appOpsManager!!.noteProxyOpNoThrow(op, proxiedPackageName)
}

object AppOpsCompatQ {
    @JvmStatic
    fun getAppOpsManager(context: Context): AppOpsManager? = context.getSystemService(AppOpsManager::class.java)

    /** MODE_IGNORED where there is no AppOpsManager. */
    @JvmStatic
    fun checkOpNoThrow(appOpsManager: AppOpsManager?, op: String, uid: Int, packageName: String): Int =
        appOpsManager?.checkOpNoThrow(op, uid, packageName) ?: AppOpsManager.MODE_IGNORED

    @JvmStatic
    fun getOpPackageName(context: Context): String = context.opPackageName
}
