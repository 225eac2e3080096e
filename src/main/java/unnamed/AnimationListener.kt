package unnamed

import android.animation.ValueAnimator
import com.talreria.open.ui.SplashActivity

/** Splash animation updates; kind 2 turns the splash image to the animated angle. */
class AnimationListener(private val kind: Int, private val activity: SplashActivity) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (kind == 2) {
            activity.imageView.rotation = (animation.animatedValue as Int).toFloat()
        }
    }
}
