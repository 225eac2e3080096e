package unnamed

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue

object ColorMath {
    /** A per-thread scratch array for XYZ values. */
    @JvmField
    val xyzBuffer = ThreadLocal<DoubleArray>()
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
