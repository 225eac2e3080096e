package unnamed

import android.graphics.Path
import android.graphics.RectF

/** The outline of one corner, as a corner treatment draws it. */
class CornerPath : Path()

/** Cuts the corner straight: from (0, size) to the point at `angle` degrees on the corner's circle. */
class CutTreatment : DeviceIntegrity() {
    override fun applyCorner(start: Float, end: Float, path: CornerPath) {
        val angle = Math.toRadians(start.toDouble())
        path.reset()
        path.moveTo(0f, end)
        path.lineTo((Math.sin(angle) * end).toFloat(), (Math.cos(angle) * end).toFloat())
    }
}

/** Rounds the corner: an arc of `angle` degrees on a circle of radius `size`, starting at (0, size). */
class RoundedTreatment : DeviceIntegrity() {
    override fun applyCorner(start: Float, end: Float, path: CornerPath) {
        path.reset()
        path.moveTo(0f, end)
        path.arcTo(RectF(0f, 0f, 2 * end, 2 * end), 180f, start)
    }
}
