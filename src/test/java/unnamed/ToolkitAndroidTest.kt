/*
 * Exercises DeviceIntegrity's Android-facing helpers on a resumed MainActivity: colour maths,
 * theme attribute lookup, view search, editor hints, elevation, animator timing, input sources,
 * permission checks with app-ops, and corner shapes drawn into a path. Native graphics mode makes
 * Path and PathMeasure measure real geometry. JUnit creates a new test instance, and with it a new
 * activity, for each test.
 */
package unnamed

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PathMeasure
import android.os.Process
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import com.talreria.host.AndroidHost
import com.talreria.open.R
import com.talreria.open.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.TreeSet

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolkitAndroidTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun colour() {
        assertTrue(DeviceIntegrity.isColorLight(Color.YELLOW))
        assertFalse(DeviceIntegrity.isColorLight(Color.rgb(128, 128, 128)))
        assertFalse(DeviceIntegrity.isColorLight(Color.TRANSPARENT))

        // labToColor turns an L* lightness into a grey: 50 gives 119 per channel, 0.5 and 99.5
        // already give black and white, and 5 gives a dark grey with equal channels.
        assertEquals(Color.rgb(119, 119, 119), DeviceIntegrity.labToColor(50f))
        assertEquals(Color.BLACK, DeviceIntegrity.labToColor(0.5f))
        assertEquals(Color.WHITE, DeviceIntegrity.labToColor(99.5f))
        val dark = DeviceIntegrity.labToColor(5f)
        assertTrue(Color.red(dark) in 1..30 && Color.red(dark) == Color.blue(dark))

        // channelToLinear gives linear light on a 0 to 100 scale: 0 and 255 map to the ends and
        // 128 to about 21.6. Mid grey's Y is about 18.42.
        assertEquals(0f, DeviceIntegrity.channelToLinear(0), 0f)
        assertEquals(100f, DeviceIntegrity.channelToLinear(255), 0.001f)
        assertEquals(21.6f, DeviceIntegrity.channelToLinear(128), 0.05f)
        assertEquals(18.42f, DeviceIntegrity.getMidGrayY(), 0.01f)
        // Worked example: overlay alpha 200 times 0.5 gives 100/255, about 0.392, so white keeps
        // 0.608 of 255, which rounds to 155 per channel.
        assertEquals(Color.rgb(155, 155, 155), DeviceIntegrity.compositeAlpha(Color.WHITE, Color.argb(200, 0, 0, 0), 0.5f))

        val view = View(activity)
        // Both lookups read colorAccent from the activity theme. For the unset tint attribute, the
        // Or variant returns its fallback 1, while the plain variant throws with a message naming
        // the view class.
        assertEquals(0xFF2E9BFF.toInt(), DeviceIntegrity.resolveColorAttr(view, androidx.appcompat.R.attr.colorAccent))
        assertEquals(0xFF2E9BFF.toInt(), DeviceIntegrity.resolveColorAttrOr(activity, androidx.appcompat.R.attr.colorAccent, 1))
        assertEquals(1, DeviceIntegrity.resolveColorAttrOr(activity, androidx.appcompat.R.attr.tint, 1))
        try {
            DeviceIntegrity.resolveColorAttr(view, androidx.appcompat.R.attr.tint)
            throw AssertionError("no exception")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.startsWith("android.view.View requires a value"))
        }
    }

    /**
     * Supplies a hint from a layout, so setEditorHint can be shown to take it from an ancestor of
     * the edit field.
     */
    private class HintLayout(context: android.content.Context) : FrameLayout(context), HintSource {
        override fun getHint(): CharSequence = "from layout"
    }

    @Test
    fun viewsAndPermissions() {
        val view = View(activity)
        DeviceIntegrity.instance.setViewVisibilityFlags(view, View.GONE)
        assertEquals(View.GONE, view.visibility)

        val hints = HintLayout(activity)
        val inner = FrameLayout(activity).apply { id = 7 }
        val edit = EditText(activity).apply { id = 8 }
        hints.id = 6
        inner.addView(edit)
        hints.addView(inner)
        assertSame(edit, DeviceIntegrity.findViewByIdRecursive(hints, 8))
        // The search looks only below the given view, so the root's own id 6 is not found.
        assertNull(DeviceIntegrity.findViewByIdRecursive(hints, 6))

        val info = EditorInfo()
        // A null connection leaves the hint unset; with a connection, the hint comes from the
        // enclosing HintLayout.
        DeviceIntegrity.setEditorHint(edit, info, null)
        assertNull(info.hintText)
        DeviceIntegrity.setEditorHint(edit, info, BaseInputConnection(edit, false))
        assertEquals("from layout", info.hintText)

        inner.elevation = 2f
        hints.elevation = 3f
        val drawable = ElevatedDrawable().apply { drawableState.elevation = 1f }
        // Without an overlay provider the parent elevation stays 0. With one, it becomes the sum
        // of the ancestors' elevations, 2 + 3 = 5, and z adds the drawable's own 1 to give 6.
        DeviceIntegrity.syncElevation(edit, drawable)
        assertEquals(0f, drawable.drawableState.parentElevation, 0f)
        drawable.drawableState.overlayProvider = ElevatedDrawable.OverlayProvider(true)
        DeviceIntegrity.syncElevation(edit, drawable)
        assertEquals(5f, drawable.drawableState.parentElevation, 0f)
        assertEquals(6f, drawable.drawableState.z, 0f)

        val animators = arrayListOf<android.animation.Animator>(
            ValueAnimator.ofInt(0, 1).apply { duration = 100; startDelay = 150 },
            ValueAnimator.ofInt(0, 1).apply { duration = 200 })
        val set = AnimatorSet()
        // The first animator's duration grows to include its delay, 100 + 150 = 250, and the set
        // ends up with three children, one more than the two passed in.
        DeviceIntegrity.playTogetherWithDelay(set, animators)
        assertEquals(250L, animators[0].duration)
        assertEquals(3, set.childAnimations.size)

        assertNotNull(DeviceIntegrity.getDrawable(activity, R.drawable.splash_image))

        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
        assertTrue(DeviceIntegrity.isFromSource(touch, InputDevice.SOURCE_CLASS_POINTER))
        assertFalse(DeviceIntegrity.isFromSource(touch, InputDevice.SOURCE_KEYBOARD))

        val location = android.Manifest.permission.ACCESS_FINE_LOCATION
        // The permission is denied until granted. Once granted, setting the fine-location app-op
        // to ignored gives -2, a result apart from PERMISSION_DENIED.
        assertEquals(PackageManager.PERMISSION_DENIED, DeviceIntegrity.checkPermissionWithAppOps(activity, location))
        AndroidHost.setGranted(location, true)
        AndroidHost.setGranted(android.Manifest.permission.INTERNET, true)
        assertEquals(PackageManager.PERMISSION_GRANTED, DeviceIntegrity.checkPermissionWithAppOps(activity, location))
        assertEquals(PackageManager.PERMISSION_GRANTED, DeviceIntegrity.checkPermissionWithAppOps(activity, android.Manifest.permission.INTERNET))
        activity.getSystemService(AppOpsManager::class.java)!!
            .setMode(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(-2, DeviceIntegrity.checkPermissionWithAppOps(activity, location))
    }

    @Test
    fun shapes() {
        // Type 1 gives a cut corner; 0 and 7 both give a rounded one.
        val cut = DeviceIntegrity.fromType(1)
        assertTrue(cut is CutTreatment)
        assertTrue(DeviceIntegrity.fromType(0) is RoundedTreatment)
        assertTrue(DeviceIntegrity.fromType(7) is RoundedTreatment)

        val path = CornerPath()
        // A 90-degree cut of size 10 is one straight edge of hypot(10, 10), about 14.14. The
        // rounded corner on the same path measures a quarter circle of radius 10, π·10/2 or about
        // 15.71, within 0.2.
        cut.applyCorner(90f, 10f, path)
        assertEquals(Math.hypot(10.0, 10.0).toFloat(), PathMeasure(path, false).length, 0.01f)
        DeviceIntegrity.fromType(0).applyCorner(90f, 10f, path)
        assertEquals((Math.PI * 10 / 2).toFloat(), PathMeasure(path, false).length, 0.2f)

        val made = DeviceIntegrity.instance.construct()
        assertTrue(made is TreeSet<*> && made.isEmpty())
    }
}
