/*
 * Gathers static helpers: color math that linearizes sRGB and judges luminance,
 * collection-to-array conversion, bounded system-property parsing, binary search, permission and
 * app-op checks, building a canonical string for request signing, font metadata lookup, coroutine
 * frame and error helpers, and view utilities. The largest path is buildDeviceIntegrityJson. It
 * reads the keystore public key and collects fingerprints and an attestation chain. It then runs
 * checkEmulator, checkRootIndicators and checkHookFrameworks, which all append labels to one
 * shared JSONArray, before native, sensor and signature results are merged into a risk object. The
 * instance method setViewVisibilityFlags writes View visibility bits through a reflective field
 * that the companion looks up on first use and caches.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.core.app.AppOpsManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.talreria.network.NativeRisk
import com.talreria.open.http.WebParams
import com.tencent.mmkv.MMKV
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.reflect.KClass
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The base class acts as a view callback that ignores its events and as a factory that returns a
 * fresh TreeSet. The base applyCorner and setFlag always throw NullPointerException, so those
 * calls only work on a subclass that overrides them. fromType returns such a subclass.
 */
@SuppressLint("RestrictedAPI")
open class DeviceIntegrity : InstanceFactory, ViewCallback {

    override fun onComplete() {
    }

    override fun onView(view: View?) {
    }

    /**
     * Writes the visibility bits of mViewFlags through reflection without calling setVisibility.
     * visibility is expected to fit in mask 0xC (VISIBLE 0, INVISIBLE 4, GONE 8).
     */
    open fun setViewVisibilityFlags(view: View, visibility: Int) {
        // The lookup result is cached in the companion. viewFlagsFetched is set even when the
        // lookup fails, so a missing field is never looked up again and later calls simply skip
        // the write.
        if (!viewFlagsFetched) {
            try {
                viewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                // mViewFlags is a private field of View, so without isAccessible the getInt and
                // setInt calls below would throw IllegalAccessException.
                viewFlagsField!!.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsBase", "fetchViewFlagsField: ")
            }
            viewFlagsFetched = true
        }
        if (viewFlagsField != null) {
            try {
                // Example: oldFlags 0x4010 with GONE (8) gives (0x4010 and not 0xC) = 0x4010, then
                // or 8 gives 0x4018. The argument itself is not masked, so its bits outside 0xC
                // would reach the other flags.
                val oldFlags = viewFlagsField!!.getInt(view)
                // 0xC masks the visibility bits of mViewFlags
                val newFlags = (oldFlags and 0xc.inv()) or visibility
                // The value goes straight into the field, so none of setVisibility's own work,
                // such as invalidation, layout requests or listener calls, takes place here.
                viewFlagsField!!.setInt(view, newFlags)
            } catch (ignored: IllegalAccessException) {
            }
        }
    }

    /**
     * Each call returns a new, empty set. Elements added later must be mutually comparable, or
     * TreeSet throws ClassCastException on insertion.
     */
    override fun construct(): Any {
        return TreeSet<Any>()
    }

    open fun setClipEnabled(clipEnabled: Boolean) {}

    open fun applyCorner(start: Float, end: Float, path: CornerPath) {
        throw NullPointerException()
    }

    open fun setFlag(value: Boolean) {
        throw NullPointerException()
    }

    companion object {
        @JvmField
        var current: DeviceIntegrity? = null
        /**
         * The reflective handle to View.mViewFlags. It stays null until the first
         * setViewVisibilityFlags call, and stays null for good if that lookup failed.
         * viewFlagsFetched records that the lookup was attempted.
         */
        @JvmField
        var viewFlagsField: Field? = null
        @JvmField
        var viewFlagsFetched: kotlin.Boolean = false

        /**
         * A row-major 3×3 matrix from XYZ to LMS cone responses. lmsToXyz below is its inverse:
         * for example, row 1 of lmsToXyz times column 1 of this matrix gives 1.0000.
         */
        @JvmField
        val xyzToLms = arrayOf(
            floatArrayOf(0.401288f, 0.650173f, -0.051461f),
            floatArrayOf(-0.250268f, 1.204414f, 0.045854f),
            floatArrayOf(-0.002079f, 0.048952f, 0.953127f)
        )
        @JvmField
        val lmsToXyz = arrayOf(
            floatArrayOf(1.8620678f, -1.0112547f, 0.14918678f),
            floatArrayOf(0.38752654f, 0.62144744f, -0.00897398f),
            floatArrayOf(-0.0158415f, -0.03412294f, 1.0499644f)
        )
        /**
         * The D65 reference white in XYZ, scaled so that Y = 100. labToColor multiplies its
         * normalized X, Y and Z by these three values.
         */
        @JvmField
        val whitePoint = floatArrayOf(95.047f, 100f, 108.883f)
        /**
         * Converts linear sRGB to XYZ. The middle row holds the luminance weights 0.2126, 0.7152
         * and 0.0722, which isColorLight repeats inline instead of reading this array.
         */
        @JvmField
        val rgbToXyz = arrayOf(
            floatArrayOf(0.41233894f, 0.35762063f, 0.18051042f),
            floatArrayOf(0.2126f, 0.7152f, 0.0722f),
            floatArrayOf(0.01932141f, 0.11916382f, 0.9503448f)
        )
        /**
         * A zero-length array has no slots to write, so one shared instance serves as every empty
         * result of collectionToArray.
         */
        @JvmField
        val emptyCollectionArray: Array<kotlin.Any?> = arrayOfNulls(0)
        @JvmField
        val emptyIntArray = IntArray(0)
        @JvmField
        val emptyObjectArray: Array<kotlin.Any?> = arrayOfNulls(0)
        @JvmField
        val UNDEFINED = NamedMarker("UNDEFINED")
        @JvmField
        val REMOVED_TASK = NamedMarker("REMOVED_TASK")
        @JvmField
        val CLOSED_EMPTY = NamedMarker("CLOSED_EMPTY")
        @JvmField
        val COMPLETING_ALREADY = NamedMarker("COMPLETING_ALREADY")
        @JvmField
        val COMPLETING_WAITING_CHILDREN = NamedMarker("COMPLETING_WAITING_CHILDREN")
        @JvmField
        val COMPLETING_RETRY = NamedMarker("COMPLETING_RETRY")
        @JvmField
        val TOO_LATE_TO_CANCEL = NamedMarker("TOO_LATE_TO_CANCEL")
        @JvmField
        val SEALED = NamedMarker("SEALED")
        @JvmField
        val instance = DeviceIntegrity()

        /**
         * A value of 1 gives CutTreatment. Every other value, including 0 and negatives, gives
         * RoundedTreatment. Each call builds a new object.
         */
        @JvmStatic
        fun fromType(type: kotlin.Int): DeviceIntegrity {
            return if (type == 1) CutTreatment() else RoundedTreatment()
        }

        /**
         * Inverts the sRGB transfer curve and scales the result to 0–100. Example: 255 gives c =
         * 1, so (1.055 / 1.055)^2.4 = 1 and the result is 100. An input of 10 gives c ≈ 0.0392,
         * which is on the linear segment, so 0.0392 / 12.92 × 100 ≈ 0.30. Inputs outside 0..255
         * are not clamped.
         */
        @JvmStatic
        fun channelToLinear(srgb: kotlin.Int): kotlin.Float {
            val c: kotlin.Float = srgb / 255f
            return (if (c <= 0.04045f) c / 12.92f else Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4000000953674316)
                .toFloat()) * 100f
        }

        /**
         * The Y value for CIE lightness L* = 50: ((50 + 16) / 116)^3 ≈ 0.1842, times 100 ≈ 18.42.
         */
        @JvmStatic
        fun getMidGrayY(): kotlin.Float {
            return Math.pow((50.0f + 16.0) / 116.0, 3.0).toFloat() * 100f
        }

        /**
         * The argument is treated as CIE lightness L*, and fx, fy and fz are equal, so the result
         * is always a neutral gray. Example: 50 gives fy ≈ 0.569 and cube ≈ 0.1842, so X ≈ 17.5, Y
         * ≈ 18.4 and Z ≈ 20.1, which XYZToColor turns into a gray of about 119 per channel.
         */
        @JvmStatic
        fun labToColor(y: kotlin.Float): kotlin.Int {
            if (y < 1f) return Color.BLACK
            if (y > 99f) return Color.WHITE

            val fy = (y + 16f) / 116f
            val fx = fy
            val fz = fy
            // 0.008856452 and 903.2963 are the CIE Lab epsilon and kappa constants. L* = 8 maps
            // exactly to a cube of epsilon, so the L* > 8 test and the cube tests below choose the
            // same branch, and all three components stay equal.
            val yHat = if (y > 8f) fy * fy * fy else y / 903.2963f
            val tmp1 = fx * fx * fx
            val fx2 = if (tmp1 > 0.008856452f) tmp1 else (fx * 116f - 16f) / 903.2963f
            val tmp2 = fz * fz * fz
            val fz2 = if (tmp2 > 0.008856452f) tmp2 else (fz * 116f - 16f) / 903.2963f

            return ColorUtils.XYZToColor((fx2 * whitePoint[0]).toDouble(), (yHat * whitePoint[1]).toDouble(), (fz2 * whitePoint[2]).toDouble())
        }

        /**
         * Only the exact value Color.TRANSPARENT (0) is rejected. Alpha is otherwise ignored, so
         * 0x00FFFFFF is judged as white and counts as light. The XYZ buffer comes from
         * ColorMath.xyzBuffer and is created and stored there the first time it is found null.
         */
        @JvmStatic
        fun isColorLight(backgroundColor: kotlin.Int): kotlin.Boolean {
            if (backgroundColor != Color.TRANSPARENT) {
                var xyz = ColorMath.xyzBuffer.get()
                if (xyz == null) {
                    xyz = DoubleArray(3)
                    ColorMath.xyzBuffer.set(xyz)
                }
                val red = Color.red(backgroundColor)
                val green = Color.green(backgroundColor)
                val blue = Color.blue(backgroundColor)
                if (xyz.size != 3) {
                    throw IllegalArgumentException("outXyz must have a length of 3.")
                }
                val redScaled = red / 255.0
                val redLinear = if (redScaled < 0.04045) {
                    redScaled / 12.92
                } else {
                    Math.pow((redScaled + 0.055) / 1.055, 2.4)
                }
                val greenScaled = green / 255.0
                val greenLinear = if (greenScaled < 0.04045) {
                    greenScaled / 12.92
                } else {
                    Math.pow((greenScaled + 0.055) / 1.055, 2.4)
                }
                val blueScaled = blue / 255.0
                val blueLinear = if (blueScaled < 0.04045) {
                    blueScaled / 12.92
                } else {
                    Math.pow((blueScaled + 0.055) / 1.055, 2.4)
                }
                // Only xyz[1], the relative luminance Y scaled to 0–100, decides the result. The X
                // and Z values are written to the buffer but not used here.
                xyz[0] = (0.1805 * blueLinear + (0.3576 * greenLinear + 0.4124 * redLinear)) * 100.0
                xyz[1] = (0.0722 * blueLinear + (0.7152 * greenLinear + 0.2126 * redLinear)) * 100.0
                val luminance = xyz[1]
                xyz[2] = (blueLinear * 0.9505 + (greenLinear * 0.1192 + redLinear * 0.0193)) * 100.0
                // A color is light when Y is above 50. Example: 0x808080 linearizes each channel
                // to about 0.216, so Y ≈ 21.6 and the result is false. White gives Y = 100, so the
                // result is true.
                if (luminance / 100.0 > 0.5) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun lastIndex(list: MutableList<*>): kotlin.Int {
            return list.size - 1
        }

        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: kotlin.Any?, transform: ((kotlin.Any?) -> kotlin.Any?)?) {
            when {
                transform != null -> builder.append(transform.invoke(element) as CharSequence?)
                element == null || element is CharSequence -> builder.append(element as CharSequence?)
                element is Char -> builder.append(element)
                else -> builder.append(element.toString())
            }
        }

        @JvmStatic
        fun singletonList(element: kotlin.Any?): kotlin.collections.List<kotlin.Any?> = java.util.Collections.singletonList(element)

        /**
         * Returns the last value that start + k·step reaches without passing end. Example: (0, 10,
         * 3) gives differenceModulo(10, 0, 3) = 1, so the result is 9 (0, 3, 6, 9). Example: (10,
         * 0, -3) gives 0 + differenceModulo(10, 0, 3) = 1 (10, 7, 4, 1). An empty progression
         * returns end unchanged.
         */
        @JvmStatic
        fun progressionLastElement(start: kotlin.Int, end: kotlin.Int, step: kotlin.Int): kotlin.Int {
            return when {
                step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
                step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
                else -> throw IllegalArgumentException("Step is zero.")
            }
        }

        /**
         * The style numbers follow java.text.DateFormat: 0 FULL, 1 LONG, 2 MEDIUM, 3 SHORT. FULL
         * and LONG share a time pattern that includes the zone. The locale is always US, whatever
         * the device setting. Example: (2, 3) gives "MMM d, yyyy h:mm a". A new formatter is built
         * on every call.
         */
        @JvmStatic
        fun getDateTimeFormat(dateStyle: kotlin.Int, timeStyle: kotlin.Int): SimpleDateFormat {
            val datePattern = when (dateStyle) {
                0 -> "EEEE, MMMM d, yyyy"
                1 -> "MMMM d, yyyy"
                2 -> "MMM d, yyyy"
                3 -> "M/d/yy"
                else -> throw IllegalArgumentException("Unknown DateFormat style: $dateStyle")
            }

            val timePattern = when (timeStyle) {
                0, 1 -> "h:mm:ss a z"
                2 -> "h:mm:ss a"
                3 -> "h:mm a"
                else -> throw IllegalArgumentException("Unknown DateFormat style: $timeStyle")
            }

            return SimpleDateFormat("$datePattern $timePattern", Locale.US)
        }

        /**
         * Bit 4 of defaultsMask replaces min with 1, and bit 8 replaces max with Int.MAX_VALUE.
         * Other bits are ignored. Example: mask 12 with min 5 and max 10 accepts 1..Int.MAX_VALUE.
         * The bounds are always Int values, so the final toInt cannot truncate.
         */
        @JvmStatic
        fun getIntProperty(
            name: kotlin.String,
            default: kotlin.Int,
            min: kotlin.Int,
            max: kotlin.Int,
            defaultsMask: kotlin.Int
        ): kotlin.Int {
            return getLongProperty(
                name,
                default.toLong(),
                (if ((defaultsMask and 4) != 0) 1 else min).toLong(),
                (if ((defaultsMask and 8) != 0) kotlin.Int.MAX_VALUE else max).toLong()
            ).toInt()
        }

        /**
         * A missing property, or one the SecurityException path hides, returns default without a
         * range check. A non-numeric value, or a value outside min..max, throws
         * IllegalStateException. Example: "abc" fails the parse, and "20" with max 10 fails the
         * range check.
         */
        @JvmStatic
        fun getLongProperty(name: kotlin.String, default: kotlin.Long, min: kotlin.Long, max: kotlin.Long): kotlin.Long {
            val value: kotlin.String = try {
                System.getProperty(name)
            } catch (e: SecurityException) {
                null
            } ?: return default
            val parsedValue = value.toLongOrNull()
                ?: error("System property '$name' has unrecognized value '$value'")
            if (min > parsedValue || parsedValue > max) {
                throw IllegalStateException("System property '$name' should be in range $min..$max, but is '$parsedValue'")
            }
            return parsedValue
        }

        /**
         * fromIndex works as the exclusive upper bound, and the search starts at index 0. The
         * range must be sorted ascending. A hit returns its index, and with duplicates any
         * matching index may be returned. A miss returns -(insertion point + 1). Example: [1, 3,
         * 5], 3, 4 goes low = 2, high = 1 and returns -3. The ushr keeps the midpoint correct when
         * low + high overflows.
         */
        @JvmStatic
        fun binarySearchInts(array: kotlin.IntArray, fromIndex: kotlin.Int, value: kotlin.Int): kotlin.Int {
            var low = 0
            var high = fromIndex - 1
            while (low <= high) {
                val mid = (low + high) ushr 1
                val midVal = array[mid]
                when {
                    midVal < value -> low = mid + 1
                    midVal > value -> high = mid - 1
                    else -> return mid
                }
            }
            return -(low + 1)
        }

        /**
         * Same search and return encoding as binarySearchInts, over longs.
         */
        @JvmStatic
        fun binarySearchLongs(array: kotlin.LongArray, fromIndex: kotlin.Int, value: kotlin.Long): kotlin.Int {
            var low = 0
            var high = fromIndex - 1
            while (low <= high) {
                val mid = (low + high) ushr 1
                val midVal = array[mid]
                when {
                    midVal < value -> low = mid + 1
                    midVal > value -> high = mid - 1
                    else -> return mid
                }
            }
            return -(low + 1)
        }

        /**
         * Returns (a − b) mod c in 0 until c, built from each operand's own remainder so a − b is
         * never computed and cannot overflow. Example: (1, 5, 3) gives 1 − 2 = −1, which is
         * shifted to 2, and (1 − 5) mod 3 is indeed 2.
         */
        private fun differenceModulo(a: kotlin.Int, b: kotlin.Int, c: kotlin.Int): kotlin.Int {
            val remainder = (a % c - b % c) % c
            return if (remainder >= 0) remainder else remainder + c
        }

        /**
         * Uses the identity hash, so an overridden hashCode has no effect. Distinct objects can
         * still share a value.
         */
        @JvmStatic
        fun toHexIdentity(`obj`: kotlin.Any?): String {
            return Integer.toHexString(System.identityHashCode(`obj`))
        }

        /**
         * Anonymous classes have an empty simpleName, so the fallback takes the binary name after
         * its last dot, for example "Outer$1". The output stops after the opening brace and the
         * hex identity, such as "Foo{1a2b3c"; nothing here closes the brace.
         */
        @JvmStatic
        fun appendClassAndIdentity(`this`: Describable?, sb: StringBuilder) {
            if (`this` == null) {
                sb.append("null")
                return
            }

            var name = `this`::class.java.simpleName
            if (name.length <= 0) {
                name = `this`::class.java.name
                val start = name.lastIndexOf('.')
                if (start > 0) {
                    name = name.substring(start + 1)
                }
            }

            sb.append(name)
            sb.append('{')
            sb.append(Integer.toHexString(System.identityHashCode(`this`)))
        }

        /**
         * Only the upper bound is checked. toIndex equal to size is allowed, since it is an
         * exclusive end.
         */
        @JvmStatic
        fun checkToIndex(toIndex: kotlin.Int, size: kotlin.Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        /**
         * Returns PERMISSION_GRANTED, PERMISSION_DENIED or -2. A plain permission denial wins
         * first. A permission with no app op counts as granted. With no package name, the first
         * package of the uid is used, and a uid without packages is denied.
         */
        @JvmStatic
        fun checkPermissionWithAppOps(context: android.content.Context, permission: kotlin.String): kotlin.Int {
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()
            var packageName = context.packageName
            if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED
            }
            val op = AppOpsManagerCompat.permissionToOp(permission) ?: return PackageManager.PERMISSION_GRANTED
            if (packageName == null) {
                val packages = context.packageManager.getPackagesForUid(uid)
                if (packages == null || packages.size <= 0) {
                    return PackageManager.PERMISSION_DENIED
                }
                packageName = packages[0]
            }

            // On API 29 and above, the op is checked for Binder.getCallingUid() first. Only when
            // that gives MODE_ALLOWED is it checked again for the own uid and the op package name.
            // Below API 29, and on the other branch, noteProxyOpNoThrow decides the result.
            val mode = if (android.os.Process.myUid() == uid && context.packageName == packageName) {
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    val appOpsManager = AppOpsCompatQ.getAppOpsManager(context)
                    var modes = AppOpsCompatQ.checkOpNoThrow(appOpsManager, op, Binder.getCallingUid(), packageName)
                    if (modes == AppOpsManager.MODE_ALLOWED) {
                        val myPackageName = AppOpsCompatQ.getOpPackageName(context)
                        modes = AppOpsCompatQ.checkOpNoThrow(appOpsManager, op, uid, myPackageName)
                    }
                    modes
                } else {
                    val appOpsManager = ContextCompat.getSystemService(context, AppOpsManager::class.java)
                    AppOpsCompatBase.noteProxyOpNoThrow(appOpsManager, op, packageName)
                }
            } else {
                val appOpsManager = ContextCompat.getSystemService(context, AppOpsManager::class.java)
                AppOpsCompatBase.noteProxyOpNoThrow(appOpsManager, op, packageName)
            }

            // -2: permission granted but denied by app op
            return if (mode != AppOpsManager.MODE_ALLOWED) -2 else PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun buildSigningString(method: String, url: HttpUrl, body: ByteArray?, ts: kotlin.Long, nonce: kotlin.String?): String {
            val kvList = ArrayList<Array<String>>()
            val querySize = url.querySize()
            for (i in 0 until querySize) {
                // A parameter without a value, such as ?flag, is signed as "flag=".
                val key = url.queryParameterName(i) ?: ""
                val value = url.queryParameterValue(i) ?: ""
                kvList.add(arrayOf(key, value))
            }

            var path = url.encodedPath()
            if (path.isNullOrEmpty()) {
                path = "/"
            } else {
                var effectiveLen = path.length
                // Trailing slashes are removed, but at least one character stays, so "/" remains
                // "/" and "/a//" becomes "/a".
                while (effectiveLen > 1 && path[effectiveLen - 1] == '/') {
                    effectiveLen--
                }
                path = path.substring(0, effectiveLen)
            }

            val sortedList = ArrayList(kvList)
            java.util.Collections.sort(sortedList, QueryParamComparator())

            val canonicalQuery = StringBuilder()
            for (i in sortedList.indices) {
                if (i > 0) canonicalQuery.append('&')
                // Names and values come from HttpUrl already decoded and are re-encoded here with
                // percentEncode. The signed form therefore does not depend on how the URL was
                // escaped. Pairs are ordered by QueryParamComparator.
                canonicalQuery.append(percentEncode(sortedList[i][0])).append('=').append(percentEncode(sortedList[i][1]))
            }

            // A null body and an empty body both leave this line empty, so they sign identically.
            val hashedBodyHex = if (body != null && body.isNotEmpty()) {
                try {
                    val md = java.security.MessageDigest.getInstance("SHA-256")
                    val digest = md.digest(body)
                    val sb = StringBuilder(digest.size * 2)
                    for (b in digest) {
                        // forDigit gives lowercase hex digits here, unlike percentEncode, which
                        // upper-cases its digits.
                        sb.append(Character.forDigit((b.toInt() shr 4) and 0xF, 16))
                        sb.append(Character.forDigit(b.toInt().and(0xF), 16))
                    }
                    sb.toString()
                } catch (e: Exception) {
                    throw RuntimeException("sha256 unavailable", e)
                }
            } else ""

            return StringBuilder()
                .append(method.uppercase(Locale.getDefault())).append('\n')
                .append(path).append('\n')
                .append(canonicalQuery).append('\n')
                .append(hashedBodyHex).append('\n')
                .append(ts).append('\n')
                .append(nonce)
                .toString()
        }

        /**
         * When the attribute points to a color resource, the color is loaded through
         * ContextCompat. Otherwise tv.data is returned as an inline color value. A missing
         * attribute is left to AttrResolver.resolveOrThrow.
         */
        @JvmStatic
        fun resolveColorAttr(view: View, attrResId: kotlin.Int): kotlin.Int {
            val context = view.context
            val tv = AttrResolver.resolveOrThrow(
                attrResId,
                context,
                view.javaClass.canonicalName
            )
            val resId = tv.resourceId
            return if (resId != android.content.res.Resources.ID_NULL) {
                ContextCompat.getColor(context, resId)
            } else {
                tv.data
            }
        }

        /**
         * Any value that is not a ResultFailure, including null, returns normally.
         */
        @JvmStatic
        fun unwrapFailure(p: kotlin.Any?) {
            if (p is ResultFailure) {
                throw p.exception
            }
        }

        /**
         * Throwable.addSuppressed throws IllegalArgumentException when an exception would suppress
         * itself, which the identity check prevents.
         */
        @JvmStatic
        fun addSuppressedException(e1: kotlin.Throwable, e2: kotlin.Throwable) {
            if (e1 !== e2) {
                e1.addSuppressed(e2)
            }
        }

        /**
         * The array is sized from size(), but the code copes with an iterator that yields a
         * different count. It trims when fewer elements come and grows by about half when more
         * come. Example: size 4 with 5 elements grows to 6 after the fourth and is trimmed to 5. A
         * size of 0, or an iterator with no elements, returns the shared empty array.
         */
        @JvmStatic
        fun collectionToArray(collection: kotlin.collections.Collection<*>): Array<kotlin.Any?> {
            val size = collection.size
            var result = emptyCollectionArray
            if (size != 0) {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    result = arrayOfNulls(size)
                    var index = 0
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // grow by roughly one half
                            var newSize = (next * 3 + 1) ushr 1
                            // When next * 3 + 1 overflows, newSize is no larger than next. The
                            // size is then capped, and once the cap is reached an OutOfMemoryError
                            // is thrown.
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            result = Arrays.copyOf(result, next)
                            return result
                        }
                        index = next
                    }
                }
            }
            return result
        }

        private fun rethrow(thrown: kotlin.Throwable): Nothing = throw thrown

        /**
         * A null closeable is ignored. Without a cause, an exception from close propagates. With a
         * cause, the close exception is attached to cause as suppressed and not thrown. The caller
         * is then left to throw cause itself.
         */
        @JvmStatic
        fun closeFinally(closeable: java.io.Closeable?, cause: kotlin.Throwable?) {
            try {
                if (closeable != null) {
                    if (cause == null) closeable.close()
                    else {
                        try {
                            closeable.close()
                        } catch (closeException: kotlin.Throwable) {
                            addSuppressedException(cause, closeException)
                        }
                    }
                }
            } catch (throwable: kotlin.Throwable) {
                rethrow(throwable)
            }
        }

        /**
         * Keeps the RFC 3986 unreserved characters A–Z, a–z, 0–9, '-', '_', '.' and '~'. Every
         * other UTF-8 byte becomes %XX with uppercase hex. Example: "a é" becomes "a%20%C3%A9"; a
         * space never becomes '+'.
         */
        @JvmStatic
        fun percentEncode(s: kotlin.String): String {
            val bytes = s.toByteArray(StandardCharsets.UTF_8)
            val sb = StringBuilder(bytes.size)
            for (b in bytes) {
                // Masking with 0xFF turns the signed byte into 0..255. Without it, bytes of 0x80
                // and above would be negative and fall outside the ranges tested below.
                val c = b.toInt() and 0xFF
                if ((c in 'A'.code..'Z'.code) || (c in 'a'.code..'z'.code) ||
                    (c in '0'.code..'9'.code) || c == '-'.code || c == '_'.code ||
                    c == '.'.code || c == '~'.code
                ) {
                    sb.append(c.toChar())
                } else {
                    sb.append('%')
                    sb.append(Character.toUpperCase(Character.forDigit(c shr 4 and 0xF, 16)))
                    sb.append(Character.toUpperCase(Character.forDigit(b.toInt() and 0x0F, 16)))
                }
            }
            return sb.toString()
        }

        /**
         * The message comes first and the condition second, which is the reverse of Kotlin's
         * require.
         */
        @JvmStatic
        fun requireArgument(message: kotlin.String, condition: kotlin.Boolean) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        /**
         * A handler found under ExceptionHandler.Key.instance takes the exception, and nothing is
         * reported. If the handler throws something else, that new exception is wrapped, the
         * original is added as suppressed, and the wrapper is reported. A handler that rethrows
         * the same exception, or no handler at all, leads to the original being reported.
         */
        @JvmStatic
        fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
            var error = exception
            try {
                val handler = context.get(ExceptionHandler.Key.instance)
                if (handler != null) {
                    handler.handleException(context, error)
                    return
                }
            } catch (t: Throwable) {
                if (error !== t) {
                    val wrapped = RuntimeException("Exception while trying to handle coroutine exception", t)
                    addSuppressedException(wrapped, error)
                    error = wrapped
                }
                UncaughtCoroutineErrors.report(context, error)
                return
            }
            UncaughtCoroutineErrors.report(context, error)
        }

        /**
         * Reads one INTEGER at offset seqHdrLen: tag 0x02, a one-byte length, then the content.
         * Example: 02 21 00 … returns 33 bytes, including the leading 0x00 sign byte, which
         * copyUnsignedInto drops.
         */
        @JvmStatic
        fun parseDerInteger(der: ByteArray, seqHdrLen: kotlin.Int): ByteArray {
            if (der[seqHdrLen] != 0x02.toByte()) throw IllegalArgumentException("bad DER: no INTEGER")
            val len = der[seqHdrLen + 1].toInt() and 0xff
            return der.copyOfRange(seqHdrLen + 2, seqHdrLen + 2 + len)
        }

        @JvmStatic
        fun toLowerOrEmpty(s: kotlin.String?): kotlin.String {
            // Null becomes "", so the emulator and root checks can call contains and startsWith
            // without null checks.
            return s?.lowercase(Locale.getDefault()) ?: ""
        }

        /**
         * Every check runs even after one matches, so one call can add several labels to hits.
         * Example: a fingerprint starting "generic" adds only "fp" and returns true. Any exception
         * returns the result so far, and the labels already added stay in hits.
         */
        @JvmStatic
        fun checkEmulator(hits: JSONArray): kotlin.Boolean {
            var isEmulator = false
            return try {
                val fp = toLowerOrEmpty(Build.FINGERPRINT)
                val model = toLowerOrEmpty(Build.MODEL)
                val brand = toLowerOrEmpty(Build.BRAND)
                val device = toLowerOrEmpty(Build.DEVICE)
                val product = toLowerOrEmpty(Build.PRODUCT)
                val hardware = toLowerOrEmpty(Build.HARDWARE)
                val manufacturer = toLowerOrEmpty(Build.MANUFACTURER)

                if (fp.startsWith("generic") || fp.startsWith("unknown") ||
                    fp.contains("emulator") || fp.contains("vbox") || fp.contains("sdk_gphone")
                ) {
                    hits.put("fp")
                    isEmulator = true
                }
                if (model.contains("google_sdk") || model.contains("emulator") ||
                    model.contains("android sdk built for")
                ) {
                    hits.put("model")
                    isEmulator = true
                }
                if (brand.startsWith("generic") && device.startsWith("generic")) {
                    hits.put("brand_device")
                    isEmulator = true
                }
                if (product.contains("sdk") || product.contains("emulator") || product.contains("vbox")) {
                    hits.put("product")
                    isEmulator = true
                }
                if (hardware.contains("goldfish") || hardware.contains("ranchu") ||
                    hardware.contains("vbox") || hardware.contains("ttvm")
                ) {
                    hits.put("hardware")
                    isEmulator = true
                }
                if (manufacturer.contains("genymotion") || manufacturer.contains("unknown")) {
                    hits.put("manufacturer")
                    isEmulator = true
                }
                // android.os.SystemProperties is not public API, so it is reached by reflection.
                // Any failure yields null, and then no "qemu" label is added.
                val emu = try {
                    Class.forName("android.os.SystemProperties")
                        .getMethod("get", kotlin.String::class.java)
                        .invoke(null, "ro.kernel.qemu")?.toString()
                } catch (e: Throwable) {
                    null
                }
                if ("1" == emu) {
                    isEmulator = true
                    hits.put("qemu")
                }
                isEmulator
            } catch (e: Throwable) {
                isEmulator
            }
        }

        /**
         * A "test-keys" tag and the su path scan can both add labels. The scan stops at the first
         * path that exists, so "su_path" appears at most once.
         */
        @JvmStatic
        fun checkRootIndicators(hits: JSONArray): kotlin.Boolean {
            var root = false
            return try {
                val tags = toLowerOrEmpty(Build.TAGS)
                if (tags.contains("test-keys")) {
                    root = true
                    hits.put("test_keys")
                }
                val paths = arrayOf(
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/su/bin/su",
                    "/system/app/Superuser.apk",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su",
                    "/data/adb/magisk",
                    "/sbin/.magisk",
                )
                for (p in paths) {
                    if (File(p).exists()) {
                        root = true
                        hits.put("su_path")
                        break
                    }
                }
                root
            } catch (e: Throwable) {
                root
            }
        }

        /**
         * The label for the class lookup is added only if Class.forName finds the class from this
         * class loader; a lookup failure is swallowed. The file scan stops at the first match.
         */
        @JvmStatic
        fun checkHookFrameworks(hits: JSONArray): kotlin.Boolean {
            var hook = false
            return try {
                try {
                    Class.forName("de.robv.android.xposed.XposedBridge")
                    hook = true
                    hits.put("xposed")
                } catch (e: Throwable) {
                }
                val fridaPath = arrayOf("/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server")
                for (p in fridaPath) {
                    if (File(p).exists()) {
                        hook = true
                        hits.put("frida_file")
                        break
                    }
                }
                hook
            } catch (e: Throwable) {
                hook
            }
        }

        @JvmStatic
        @Throws(
            IOException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            CertificateException::class,
            JSONException::class
        )
        /**
         * The public-key section has no runCatching, so any failure there propagates to the
         * caller, including a missing certificate for the alias. The fingerprint, attestation and
         * risk sections each catch their own failures and leave partial or empty objects. The
         * top-level keys are pubkey, alg, fingerprint, attestation, risk and, when present, did,
         * cid, avn, av and pkg.
         */
        fun buildDeviceIntegrityJson(): JSONObject {
            val root = JSONObject()

            // ---------- 公钥 + alg ----------
            AttestationKeys.getInstance()
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "vpk_device_sign_key_p0"
            val pub = ks.getCertificate(alias).publicKey
            val b64 = Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
            val sb = StringBuilder()
            sb.append("-----BEGIN PUBLIC KEY-----\n")
            // Wraps the Base64 text in 64-character PEM lines. Example: 124 characters become one
            // line of 64 and one of 60, each ending in '\n'.
            var i = 0
            while (i < b64.length) {
                val end = Math.min(i + 64, b64.length)
                sb.append(b64, i, end).append('\n')
                i = end
            }
            sb.append("-----END PUBLIC KEY-----\n")
            root.put("pubkey", sb.toString())
            root.put("alg", "ES256")

            // ---------- 设备指纹（strong / mid / weak，各自异常隔离） ----------
            val fp = JSONObject()
            // Each part is caught on its own, so one failure drops only that key. "mid" is still
            // added as an empty object when both of its lookups fail.
            runCatching { fp.put("strong", FingerprintCollector.strong(App.instance)) }
            runCatching {
                val mid = JSONObject()
                runCatching {
                    FingerprintCollector.putIfPresent(
                        mid,
                        "ssaid",
                        Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID)
                    )
                }
                runCatching { FingerprintCollector.putIfPresent(mid, "did", App.instance.deviceInfo.getDeviceId()) }
                fp.put("mid", mid)
            }
            runCatching { fp.put("weak", FingerprintCollector.weak()) }
            root.put("fingerprint", fp)

            // ---------- 设备证明（attestation） ----------
            val att = JSONObject()
            // ensureAttestation runs while holding the lock on the AttestationKeys instance.
            // "present" is true only when the chain holds more than one certificate. The challenge
            // is read from the multi-process MMKV store "sec_identity" and is omitted when absent.
            runCatching {
                val keys = AttestationKeys.getInstance()
                synchronized(keys) {
                    keys.ensureAttestation(null)
                }
                val chain = AttestationKeys.getCertChain()
                val certChainArr = JSONArray()
                for (der in chain) {
                    certChainArr.put(der)
                }
                att.put("present", chain.size > 1)
                att.put("count", chain.size)
                att.put("certChain", certChainArr)
                MMKV.mmkvWithID("sec_identity", MMKV.MULTI_PROCESS_MODE)
                    .getString("att_challenge", null)?.let { att.put("challenge", it) }
                att.put("challengeSource", if (AttestationKeys.isChallengeFromServer()) "server" else "local")
            }.onFailure {
                android.util.Log.w("AttestationCollector", "attestation collect failed (non-blocking): ${it.message}")
                // 失败时以 present=false + error 代替 certChain
                runCatching {
                    att.put("present", false)
                    // A failure after some puts leaves those keys in place. put then overwrites
                    // "present" with false. A null message is stored as the text "null".
                    att.put("error", it.message.toString())
                }
            }
            root.put("attestation", att)

            // ---------- 风险命中 ----------
            val risk = JSONObject()
            val hits = JSONArray()
            // The whole risk section shares one runCatching. A failure part-way leaves risk partly
            // filled, and "hits" is attached only at the end, so the labels collected so far are
            // then dropped from the output.
            runCatching {
                var isEmulator = checkEmulator(hits)
                var isRoot = checkRootIndicators(hits)
                var isHook = checkHookFrameworks(hits)

                // native 侧信号：返回值 < 0 表示未能检测（native 调用抛出时同样视为未检测）
                val nat = runCatching { NativeRisk.detect() }.getOrDefault(-1)
                val nativeChecked = nat >= 0
                risk.put("nativeChecked", nativeChecked)
                if (nativeChecked) {
                    // Native bits can only add flags and labels. They never clear a flag that the
                    // Java checks already set.
                    if (nat and 0x1 != 0) { isRoot = true; hits.put("native_root") }
                    if (nat and 0x2 != 0) { isEmulator = true; hits.put("native_emulator") }
                    if (nat and 0x4 != 0) { isHook = true; hits.put("native_hook") }
                }

                risk.put("emulator", isEmulator)
                risk.put("root", isRoot)
                risk.put("hook", isHook)

                // ---------- 传感器信息 ----------
                val sm = App.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
                val hasAccel = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                val hasGyro  = sm?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
                risk.put("accelPresent", hasAccel)
                risk.put("gyroPresent", hasGyro)
                if (!hasAccel) hits.put("no_accelerometer")
                if (!hasGyro)  hits.put("no_gyroscope")

                // ---------- 传感器噪声参数 ----------
                val noise = SensorNoiseMonitor.getInstance().snapshot
                    ?: try {
                        JSONObject().put("ready", false)
                    } catch (e: Throwable) {
                        JSONObject()
                    }
                risk.put("noise", noise)
                if (noise.optBoolean("ready", false) && noise.optBoolean("static", false)) {
                    hits.put("sensor_static")
                }

                // ---------- 签名校验 ----------
                val sigSha = SigningCert.sha256()
                // A status of -1 means the native call threw. Only status 2 adds the "repackaged"
                // label; any other value is only recorded. The hex digest is added only when
                // sha256() returns non-null.
                val sig = runCatching { NativeRisk.checkSig(sigSha) }.getOrDefault(-1)
                val sigInfo = JSONObject().put("status", sig)
                if (sigSha != null) {
                    val hex = StringBuilder(sigSha.size * 2)
                    for (bb in sigSha) {
                        hex.append(Character.forDigit((bb.toInt() shr 4) and 0xF, 16))
                        hex.append(Character.forDigit(bb.toInt() and 0xF, 16))
                    }
                    sigInfo.put("sha256", hex.toString())
                }
                risk.put("sig", sigInfo)
                if (sig == 2) hits.put("repackaged")

                risk.put("hits", hits)
            }
            root.put("risk", risk)

            val params = WebParams.get()
            // Only non-empty values are copied. This top-level "did" is separate from
            // fingerprint.mid.did.
            params["did"].takeIf { it.isNullOrEmpty().not() }?.let { root.put("did", it) }
            params["cid"].takeIf { it.isNullOrEmpty().not() }?.let { root.put("cid", it) }
            params["avn"].takeIf { it.isNullOrEmpty().not() }?.let { root.put("avn", it) }
            params["av"].takeIf { it.isNullOrEmpty().not() }?.let { root.put("av", it) }
            params["pkg"].takeIf { it.isNullOrEmpty().not() }?.let { root.put("pkg", it) }

            return root
        }

        /**
         * Compares the uppercase forms, then the lowercase of those, to cover characters whose
         * case mapping is not one-to-one. Example: dotless 'ı' and 'I' both map to 'I' in
         * uppercase, so they are equal when ignoreCase is true.
         */
        @JvmStatic
        fun equalsIgnoreCaseChar(arg1: kotlin.Char, arg2: kotlin.Char, ignoreCase: kotlin.Boolean): kotlin.Boolean {
            return if (arg1 == arg2) true
            else if (!ignoreCase) false
            else {
                val upper1 = Character.toUpperCase(arg1)
                val upper2 = Character.toUpperCase(arg2)
                upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2)
            }
        }

        /**
         * Every bit of source must be set in the event's source. Example: an event source of
         * 0x1002 matches a query of 0x0002 but not 0x2002.
         */
        @JvmStatic
        fun isFromSource(event: MotionEvent, source: kotlin.Int): kotlin.Boolean = (event.source and source) == source

        /**
         * Only View ancestors count, not the view itself. Nothing happens unless the overlay
         * provider is enabled. updateZ runs only when the summed elevation changed. Example:
         * parents with elevations 2 and 4 and a stored value of 0 store 6 and call updateZ.
         */
        @JvmStatic
        fun syncElevation(view: View, drawable: ElevatedDrawable) {
            val overlay = drawable.drawableState.overlayProvider
            if (overlay != null && overlay.enabled) {
                var elevation = 0f
                var viewParent = view.parent
                while (viewParent is View) {
                    elevation += ViewCompat.getElevation(viewParent)
                    viewParent = viewParent.parent
                }
                val state = drawable.drawableState
                if (state.parentElevation != elevation) {
                    state.parentElevation = elevation
                    drawable.updateZ()
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(buffer: MappedByteBuffer): MetadataTable {
            // duplicate keeps the caller's position and byte order untouched. Offsets below are
            // read as unsigned 32-bit values.
            val byteBuffer = buffer.duplicate()
            byteBuffer.order(ByteOrder.BIG_ENDIAN)
            val dataStartOffset = byteBuffer.position() + 4
            byteBuffer.position(dataStartOffset)
            // Skips a 4-byte header field, then reads the number of 16-byte table records. A count
            // above 100 is rejected.
            val count: kotlin.Int = byteBuffer.short.toUShort().toInt()
            if (count > 100) {
                throw IOException("Cannot read metadata.")
            }
            // Skips the count and three more 16-bit fields. Each record is then a tag, 4 ignored
            // bytes, an offset and 4 more ignored bytes. The first record whose tag equals the
            // fixed id gives the metadata offset.
            byteBuffer.position(dataStartOffset + 2 + 2 * 3)
            var metaDataOffset: Long = -1
            for (i in 0 until count) {
                val id = byteBuffer.getInt()
                byteBuffer.position(byteBuffer.position() + 4)
                val offset: Long = byteBuffer.int.toUInt().toLong()
                byteBuffer.position(byteBuffer.position() + 4)
                if (1835365473 == id) {
                    metaDataOffset = offset
                    break
                }
            }
            if (metaDataOffset != -1L) {
                // The net effect is to move to metaDataOffset. Twelve header bytes are skipped,
                // and then an unsigned entry count is read.
                byteBuffer.position(byteBuffer.position() + (metaDataOffset - byteBuffer.position()).toUInt().toInt())
                byteBuffer.position(byteBuffer.position() + 12)
                val tableCount: kotlin.Long = byteBuffer.int.toUInt().toLong()
                // Each 12-byte entry is a tag, an offset relative to metaDataOffset and a length,
                // which is read only to skip it. Either of the two tag values accepts the entry.
                for (i in 0 until tableCount) {
                    val tag = byteBuffer.int
                    val offset: Long = byteBuffer.int.toUInt().toLong()
                    byteBuffer.int
                    if (1164798569 == tag || 1701669481 == tag) {
                        byteBuffer.position((metaDataOffset + offset).toUInt().toInt())
                        val table = MetadataTable()
                        // The table data is little-endian. The root table sits at the current
                        // position plus the 32-bit offset stored there. Its vtable starts at root
                        // minus the signed offset stored at the root, and the first short of the
                        // vtable gives its size.
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                        val rootOffset = byteBuffer.position() + byteBuffer.getInt(byteBuffer.position())
                        table.buffer = byteBuffer
                        table.position = rootOffset
                        table.vtableStart = rootOffset - byteBuffer.getInt(rootOffset)
                        table.vtableSize = table.buffer.getShort(table.vtableStart).toInt()
                        return table
                    }
                }
            }
            // This is reached when no record or entry matches, with the same message as the count
            // check.
            throw IOException("Cannot read metadata.")
        }

        /**
         * Returns null unless cont is a stack frame and the context holds an element under
         * UndispatchedMarker.key. The walk follows callerFrame until it meets a FrameBoundary or
         * the chain ends, and returns the first UndispatchedFrame found on the way.
         */
        @JvmStatic
        fun findCallerFrame(cont: Continuation<*>, context: CoroutineContext): UndispatchedFrame? {
            if (cont !is CoroutineStackFrame) return null
            if (context.get(UndispatchedMarker.key) == null) return null

            var caller: CoroutineStackFrame = cont
            var undispatched: UndispatchedFrame? = null
            while (caller !is FrameBoundary) {
                val callerFrame = caller.callerFrame ?: break
                if (callerFrame is UndispatchedFrame) {
                    undispatched = callerFrame
                    break
                }
                caller = callerFrame
            }
            return undispatched
        }

        /**
         * min is tested first, so with min > max a low value comes back as min even though min
         * exceeds max. Example: (5, 10, 3) gives 10.
         */
        @JvmStatic
        fun coerceIn(v: kotlin.Int, min: kotlin.Int, max: kotlin.Int): kotlin.Int {
            return when {
                v < min -> min
                v > max -> max
                else -> v
            }
        }

        /**
         * A DispatchedResumable keeps its own toString. Any other continuation gives
         * "toString@hexIdentity". If toString throws, the failure is captured and the class name
         * replaces the text, as in "Foo@1a2b".
         */
        @JvmStatic
        fun coroutineToString(c: Continuation<*>): kotlin.String {
            if (c is DispatchedResumable) return c.toString()
            return try {
                "${c}@${toHexIdentity(c)}"
            } catch (t: Throwable) {
                ResultFactory.createFailure(t)
            }.let { result ->
                if (ResultInspector.exceptionOrNull(result) != null) {
                    "${c.javaClass.name}@${toHexIdentity(c)}"
                } else result
            } as kotlin.String
        }

        /**
         * Maps primitive classes to their wrapper classes, for example int to java.lang.Integer
         * and void to java.lang.Void. Non-primitive classes are returned as they are.
         */
        @JvmStatic
        fun getBoxedJavaClass(type: KClass<*>): java.lang.Class<*> {
            val obj = type.java
            if (!obj.isPrimitive) return obj
            return when (obj.name) {
                "int" -> Int::class.javaObjectType
                "short" -> Short::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "double" -> Double::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "boolean" -> Boolean::class.javaObjectType
                "void" -> Void::class.javaObjectType
                else -> obj
            }
        }

        /**
         * Follows the Collection.toArray(T[]) contract. When the elements fit, the given array is
         * filled and the slot after the last element is set to null. Example: 3 elements in a
         * length-5 array fill 0..2, set index 3 to null and return the same array. When the array
         * is too small, a new array of the same component type is allocated.
         */
        @JvmStatic
        fun collectionToTypedArray(collection: kotlin.collections.Collection<*>, array: Array<kotlin.Any?>): Array<kotlin.Any?> {
            val size = collection.size
            var index = 0
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    @Suppress("UNCHECKED_CAST")
                    var result: Array<kotlin.Any?> = if (size <= array.size) {
                        array
                    } else {
                        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<kotlin.Any?>
                    }
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // grow by roughly one half
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                newSize = 2147483645
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            // A given array that is exactly full returns on the earlier branch
                            // without a null marker, because there is no slot left for one.
                            if (result === array) {
                                array[next] = null
                                return array
                            }
                            return Arrays.copyOf(result, next)
                        }
                        index = next
                    }
                }
                // A non-zero size whose iterator yields nothing is treated like an empty
                // collection.
                if (array.size > 0) {
                    array[0] = null
                }
            }
            return array
        }

        @JvmStatic
        fun distance(x1: kotlin.Float, y1: kotlin.Float, x2: kotlin.Float, y2: kotlin.Float): kotlin.Float {
            // hypot avoids the overflow of squaring large differences. Example: (0, 0) to (3, 4)
            // gives 5.
            return Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()
        }

        /**
         * Does nothing when ic is null or a hint is already set. The first HintSource ancestor
         * ends the walk even if its getHint returns null.
         */
        @JvmStatic
        fun setEditorHint(view: View, outAttrs: EditorInfo, ic: InputConnection?) {
            if (ic != null) {
                if (outAttrs.hintText == null) {
                    // Walk up the view hierarchy until a parent supplies a hint
                    var viewParent: ViewParent? = view.parent
                    while (viewParent is View) {
                        if (viewParent is HintSource) {
                            outAttrs.hintText = viewParent.getHint()
                            return

                        }
                        viewParent = viewParent.parent
                    }
                }
            }
        }

        /**
         * Scales the overlay's own alpha by overlayAlpha, rounds it and composites the overlay
         * over the background. Example: 0x80000000 at 0.5 gives alpha 64, and over white the
         * result is 0xFFBFBFBF. A factor above 1 can push the alpha past 255, which
         * setAlphaComponent rejects.
         */
        @JvmStatic
        fun compositeAlpha(backgroundColor: kotlin.Int, overlayColor: kotlin.Int, overlayAlpha: kotlin.Float): kotlin.Int {
            val overlayAlphaFactor = Color.alpha(overlayColor) * overlayAlpha
            val modifiedOverlayColor: kotlin.Int = ColorUtils.setAlphaComponent(overlayColor, Math.round(overlayAlphaFactor))
            return ColorUtils.compositeColors(modifiedOverlayColor, backgroundColor)
        }

        /**
         * Only the children's subtrees are searched, so a match on view itself is never returned,
         * and a view that is not a ViewGroup gives null. The first match in child order wins.
         */
        @JvmStatic
        fun findViewByIdRecursive(view: View, id: kotlin.Int): View? {
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val fromLayout = view.getChildAt(i).findViewById<View>(id)
                    if (fromLayout != null) {
                        return fromLayout
                    }
                }
            }
            return null
        }

        /**
         * Strips leading zero bytes and right-aligns the rest in the 32-byte slot that starts at
         * offset, so out needs offset + 32 bytes. Example: [00, AB, CD] at offset 0 fills out[30]
         * and out[31]. The unfilled start of the slot is not cleared. All-zero input copies
         * nothing.
         */
        @JvmStatic
        fun copyUnsignedInto(bytes: ByteArray, offset: kotlin.Int, out: ByteArray) {
            var i = 0
            while (i < bytes.size && bytes[i].toInt() == 0) i++
            val len = bytes.size - i
            if (len > 32) throw IllegalArgumentException("integer too long")
            System.arraycopy(bytes, i, out, 32 - len + offset, len)
        }

        @JvmStatic
        fun getDrawable(context: android.content.Context, resId: kotlin.Int): android.graphics.drawable.Drawable? {
            // ResourceManagerInternal is a restricted androidx API, which is why the class carries
            // @SuppressLint.
            return ResourceManagerInternal.get().getDrawable(context, resId)
        }

        @JvmStatic
        fun listOf(vararg elements: kotlin.Any?): kotlin.collections.List<kotlin.Any?> {
            // asList gives a fixed-size list backed by the array, so set works but add throws. No
            // arguments return emptyList().
            return if (elements.size > 0) elements.asList() else emptyList()
        }

        @JvmStatic
        fun arrayListOf(vararg elements: kotlin.Any?): java.util.ArrayList<kotlin.Any?> {
            // Always returns a new mutable ArrayList.
            return if (elements.size == 0) java.util.ArrayList() else java.util.ArrayList(ArrayBackedCollection(elements, true))
        }

        /**
         * Adds a ValueAnimator that changes nothing, with a duration equal to the longest duration
         * plus start delay, so the set lasts at least that long. Example: 300 ms with a 100 ms
         * delay, and 500 ms with none, give 500. The caller's list is changed in place: the new
         * animator is inserted at index 0.
         */
        @JvmStatic
        fun playTogetherWithDelay(set: AnimatorSet, list: ArrayList<Animator>) {
            var duration: kotlin.Long = 0
            for (i in list.indices) {
                val anim = list.get(i)
                duration = Math.max(duration, anim.duration + anim.startDelay)
            }

            val anim = ValueAnimator.ofInt(0, 0)
            anim.duration = duration

            list.add(0, anim)

            set.playTogether(list)
        }

        @JvmStatic
        fun check(condition: kotlin.Boolean) {
            if (!condition) {
                throw IllegalArgumentException()
            }
        }

        /**
         * Throws NullPointerException with message when value is null.
         */
        @JvmStatic
        fun checkNotNull(value: kotlin.Any?, message: kotlin.String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun resolveColorAttrOr(ctx: Context, attrRes: kotlin.Int, fallback: kotlin.Int): kotlin.Int {
            // Returns fallback when the attribute cannot be resolved. Otherwise it works like
            // resolveColorAttr.
            val value = AttrResolver.resolve(ctx, attrRes) ?: return fallback
            val resId = value.resourceId
            return if (resId != android.content.res.Resources.ID_NULL) {
                ContextCompat.getColor(ctx, resId)
            } else {
                value.data
            }
        }

        @JvmStatic
        fun checkNonNegative(x: kotlin.Int) {
            // Zero passes. Only negative values throw, and the exception carries no message.
            if (x < 0) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkRadix(radix: kotlin.Int) {
            // 2..36 is the radix range Character digit conversion supports. Example: a radix of 1
            // fails with "radix 1 was not in valid range 2..36".
            require(radix in 2..36) { "radix $radix was not in valid range ${2..36}" }
        }
    }

}
