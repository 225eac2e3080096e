package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

object ThemeUtils {
    object ColorCompat {
        /** The colour a colour resource holds in the context's theme. */
        @JvmStatic
        fun resolve(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
    }
}
