package unnamed

import java.util.concurrent.CountDownLatch

/** The security handshake with the API host. */
class Handshake {
    @JvmField val terminalLatch = CountDownLatch(1)
    @JvmField var failureCount = 0
    @JvmField var failedAt = 0L
    @JvmField @Volatile var code: String? = null
    @JvmField @Volatile var detail: String? = null

    fun attempt(): Boolean = throw UnsupportedOperationException("section C")

    companion object {
        private val instance = Handshake()

        @JvmStatic
        fun get(): Handshake = instance
    }
}
