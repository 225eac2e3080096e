package unnamed

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat

object ColorMath {
    /** A per-thread scratch array for XYZ values. */
    @JvmField
    val xyzBuffer = ThreadLocal<DoubleArray>()

    @JvmStatic
    fun xyzToColor(x: Float, y: Float, z: Float): Int = ColorUtils.XYZToColor(x.toDouble(), y.toDouble(), z.toDouble())

    @JvmStatic
    fun setAlphaComponent(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)

    @JvmStatic
    fun compositeColors(foreground: Int, background: Int): Int = ColorUtils.compositeColors(foreground, background)
}

object ColorLookup {
    @JvmStatic
    val impl: ColorLookup get() = this

    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}

object AttrResolver {
    /** The theme's value for attr, or null where the theme has none. */
    @JvmStatic
    fun resolve(context: Context, attr: Int): TypedValue? {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value else null
    }

    @JvmStatic
    fun resolveOrThrow(attr: Int, context: Context, componentName: String?): TypedValue =
        resolve(context, attr) ?: throw IllegalArgumentException(
            "$componentName requires a value for the ${context.resources.getResourceName(attr)} attribute to be set in your app theme."
        )
}

object DrawableCache {
    @JvmStatic
    fun get(): ResourceManagerInternal = ResourceManagerInternal.get()
}

object ViewElevationCompat {
    @JvmStatic
    val impl: ViewElevationCompat get() = this

    fun getElevation(view: View): Float = ViewCompat.getElevation(view)
}

/** A drawable lifted by its own elevation plus that of the views it sits in. */
open class ElevatedDrawable : ColorDrawable() {
    class OverlayProvider(@JvmField var enabled: Boolean)

    class State {
        @JvmField
        var overlayProvider: OverlayProvider? = null
        @JvmField
        var elevation = 0f
        @JvmField
        var parentElevation = 0f
        @JvmField
        var z = 0f
    }

    @JvmField
    val drawableState = State()

    fun updateZ() {
        drawableState.z = drawableState.elevation + drawableState.parentElevation
        invalidateSelf()
    }
}
