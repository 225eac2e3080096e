package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/** A context element that takes the exceptions a coroutine leaves uncaught. */
interface ExceptionHandler : CoroutineContext.Element {
    fun handleException(context: CoroutineContext, exception: Throwable)

    object Key : CoroutineContext.Key<ExceptionHandler> {
        @JvmStatic
        val instance: Key get() = this
    }
}

object UncaughtCoroutineErrors {
    /** Hands the exception to the current thread's uncaught-exception handler. */
    @JvmStatic
    fun report(context: CoroutineContext, exception: Throwable) {
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler?.uncaughtException(thread, exception)
    }
}

/** A frame past which no caller is looked for. */
interface FrameBoundary

/** A frame of a coroutine started undispatched. */
interface UndispatchedFrame : CoroutineStackFrame

/** Marks a context whose coroutine was started undispatched. */
object UndispatchedMarker : CoroutineContext.Element, CoroutineContext.Key<UndispatchedMarker> {
    override val key: CoroutineContext.Key<*> get() = this
}

/** A continuation that describes itself. */
interface DispatchedResumable

class ResultFailure(@JvmField val exception: Throwable)

object ResultFactory {
    @JvmStatic
    fun createFailure(exception: Throwable): Any = ResultFailure(exception)
}

object ResultInspector {
    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? ResultFailure)?.exception
}
