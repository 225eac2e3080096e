/*
 * Plain JVM tests of DeviceIntegrity's other helpers: array conversion, binary search, list
 * builders, appending, progression ends, argument checks, system properties, date formats,
 * coroutine error handling and frame search, font metadata parsing and request-signing pieces.
 * Small fakes made here give each helper its edge cases: a collection with a wrong size, exception
 * handlers, linked coroutine frames and a hand-built font file.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import okhttp3.HttpUrl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

class ToolkitTest {
    /** A collection whose size() says one thing and whose iterator gives another. */
    private class Lying(private val claimed: Int, private val items: List<Any?>) : AbstractCollection<Any?>() {
        override val size get() = claimed
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionsAndText() {
        // The iterator wins over size(): a claimed 1 with three items grows the array to 3, and a
        // claimed 5 with two items trims it to 2. An empty collection returns the shared empty
        // array.
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), DeviceIntegrity.collectionToArray(Lying(1, listOf(1, 2, 3))))
        assertArrayEquals(arrayOf<Any?>(1, 2), DeviceIntegrity.collectionToArray(Lying(5, listOf(1, 2))))
        assertSame(DeviceIntegrity.emptyCollectionArray, DeviceIntegrity.collectionToArray(emptyList<Any>()))

        val roomy = arrayOf<Any?>("x", "x", "x", "x")
        // An array with room is filled in place, the slot after the last item is set to null and
        // later slots are kept. A too-small array is replaced by a new one of its component type,
        // String[] here.
        assertSame(roomy, DeviceIntegrity.collectionToTypedArray(listOf("a", "b"), roomy))
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "x"), roomy)
        val grown = DeviceIntegrity.collectionToTypedArray(listOf("a", "b", "c"), arrayOfNulls<String>(1) as Array<Any?>)
        assertEquals(Array<String>::class.java, grown.javaClass)
        DeviceIntegrity.collectionToTypedArray(emptyList<Any>(), roomy)
        assertNull(roomy[0])

        // The arguments are array, count of elements searched and key. 4 among 1, 3, 5 belongs at
        // index 2, returned as -2 - 1 = -3. 5 among the first two, 1 and 3, also belongs at 2. 3
        // is found at 1.
        assertEquals(-3, DeviceIntegrity.binarySearchInts(intArrayOf(1, 3, 5), 3, 4))
        assertEquals(-3, DeviceIntegrity.binarySearchInts(intArrayOf(1, 3, 5), 2, 5))
        assertEquals(1, DeviceIntegrity.binarySearchLongs(longArrayOf(1, 3, 5), 3, 3))

        assertSame(emptyList<Any?>(), DeviceIntegrity.listOf())
        assertEquals(listOf(1, 2), DeviceIntegrity.listOf(1, 2))
        val mutable = DeviceIntegrity.arrayListOf(1, 2).apply { add(3) }
        assertEquals(listOf(1, 2, 3), mutable)
        assertEquals(listOf("s"), DeviceIntegrity.singletonList("s"))
        assertEquals(2, DeviceIntegrity.lastIndex(mutableListOf(1, 2, 3)))

        val sb = StringBuilder()
        // A given transform decides the text. Otherwise null prints as null, a Char as that
        // character and an Int as its digits.
        DeviceIntegrity.appendElement(sb, 1, { "one" })
        DeviceIntegrity.appendElement(sb, null, null)
        DeviceIntegrity.appendElement(sb, 'c', null)
        DeviceIntegrity.appendElement(sb, 2, null)
        assertEquals("onenullc2", sb.toString())

        // Gives the last value actually reached: from 1 by 4 toward 10 it is 9, by 3 it is 10, and
        // from 10 by -3 down to 1 it is 1. A step of 0 is refused.
        assertEquals(9, DeviceIntegrity.progressionLastElement(1, 10, 4))
        assertEquals(10, DeviceIntegrity.progressionLastElement(1, 10, 3))
        assertEquals(1, DeviceIntegrity.progressionLastElement(10, 1, -3))
        assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.progressionLastElement(1, 10, 0) }

        assertEquals(5, DeviceIntegrity.coerceIn(9, 1, 5))
        assertEquals(1, DeviceIntegrity.coerceIn(-2, 1, 5))
        assertTrue(DeviceIntegrity.equalsIgnoreCaseChar('a', 'A', true))
        assertFalse(DeviceIntegrity.equalsIgnoreCaseChar('a', 'A', false))
        assertEquals(5f, DeviceIntegrity.distance(0f, 0f, 3f, 4f), 0f)

        val described = object : Describable {}
        val name = StringBuilder().also { DeviceIntegrity.appendClassAndIdentity(described, it) }.toString()
        // The class name is written without its package, then { and the identity hash in hex; null
        // prints just null.
        assertEquals("ToolkitTest\$collectionsAndText\$described\$1{" + DeviceIntegrity.toHexIdentity(described), name)
        assertEquals("null", StringBuilder().also { DeviceIntegrity.appendClassAndIdentity(null, it) }.toString())

        val failingClose = Closeable { throw IOException("close") }
        val cause = RuntimeException("cause")
        // A failing close is added to the pending exception as suppressed; with no pending
        // exception, the close failure itself is thrown.
        DeviceIntegrity.closeFinally(failingClose, cause)
        assertEquals("close", cause.suppressed.single().message)
        assertThrows(IOException::class.java) { DeviceIntegrity.closeFinally(failingClose, null) }

        assertEquals(Integer::class.java, DeviceIntegrity.getBoxedJavaClass(Int::class))
        assertEquals(String::class.java, DeviceIntegrity.getBoxedJavaClass(String::class))
    }

    @Test
    fun settingsDatesAndChecks() {
        val name = "toolkit.test.limit"
        System.clearProperty(name)
        // An absent property gives the default 7. The last argument changes which bounds apply:
        // with 0 the value 9 passes, with 4 a 0 is refused, and with 12 even 2000000000, far above
        // 10, is accepted. A non-numeric value is also refused.
        assertEquals(7, DeviceIntegrity.getIntProperty(name, 7, 0, 10, 0))
        System.setProperty(name, "9")
        assertEquals(9, DeviceIntegrity.getIntProperty(name, 7, 0, 10, 0))
        assertEquals(9L, DeviceIntegrity.getLongProperty(name, 7, 0, 10))
        System.setProperty(name, "0")
        assertThrows(IllegalStateException::class.java) { DeviceIntegrity.getIntProperty(name, 7, 0, 10, 4) }
        System.setProperty(name, "2000000000")
        assertEquals(2000000000, DeviceIntegrity.getIntProperty(name, 7, 0, 10, 12))
        System.setProperty(name, "many")
        assertThrows(IllegalStateException::class.java) { DeviceIntegrity.getLongProperty(name, 7, 0, 10) }
        System.clearProperty(name)

        // The arguments are java.text.DateFormat styles, date then time, from 0 for full to 3 for
        // short; 4 is out of range.
        assertEquals("MMM d, yyyy h:mm a", DeviceIntegrity.getDateTimeFormat(2, 3).toPattern())
        assertEquals("EEEE, MMMM d, yyyy h:mm:ss a z", DeviceIntegrity.getDateTimeFormat(0, 1).toPattern())
        assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.getDateTimeFormat(4, 0) }

        DeviceIntegrity.check(true)
        assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.check(false) }
        assertEquals("what", assertThrows(NullPointerException::class.java) { DeviceIntegrity.checkNotNull(null, "what") }.message)
        assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.checkNonNegative(-1) }
        DeviceIntegrity.checkRadix(36)
        assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.checkRadix(37) }
        assertEquals("bad", assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.requireArgument("bad", false) }.message)
        DeviceIntegrity.checkToIndex(4, 4)
        assertThrows(IndexOutOfBoundsException::class.java) { DeviceIntegrity.checkToIndex(5, 4) }
    }

    /**
     * Records each exception, or, when fails is set, throws from inside the handler itself.
     */
    private class Handler(private val fails: Boolean) : ExceptionHandler {
        val handled = ArrayList<Throwable>()
        override val key: CoroutineContext.Key<*> get() = ExceptionHandler.Key
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (fails) throw IllegalStateException("handler broke")
            handled.add(exception)
        }
    }

    /**
     * A coroutine frame linked to its caller; the subclasses mark a frame as undispatched or as a
     * boundary.
     */
    private open class Frame(override val callerFrame: CoroutineStackFrame?) : Continuation<Any?>, CoroutineStackFrame {
        override val context: CoroutineContext get() = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {}
        override fun getStackTraceElement(): StackTraceElement? = null
    }

    private class Undispatched : Frame(null), UndispatchedFrame
    private class Boundary(caller: CoroutineStackFrame?) : Frame(caller), FrameBoundary

    @Test
    fun coroutineErrors() {
        val uncaught = ArrayList<Throwable>()
        // Collects what reaches the thread's uncaught handler and restores the previous handler in
        // finally.
        val previous = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            val handler = Handler(false)
            val error = RuntimeException("boom")
            DeviceIntegrity.handleCoroutineException(handler, error)
            assertEquals(listOf(error), handler.handled)
            assertTrue(uncaught.isEmpty())

            // If the handler throws, one new exception reaches the thread, with the handler's
            // failure as its cause and the original attached as suppressed. With no handler, the
            // original goes to the thread directly as the second entry.
            DeviceIntegrity.handleCoroutineException(Handler(true), error)
            assertEquals("handler broke", uncaught.single().cause!!.message)
            assertSame(error, uncaught.single().suppressed.single())

            DeviceIntegrity.handleCoroutineException(EmptyCoroutineContext, error)
            assertSame(error, uncaught[1])
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = previous
        }

        val undispatched = Undispatched()
        val start = Frame(Frame(undispatched))
        // The search follows callerFrame links to the undispatched frame only when the context
        // holds UndispatchedMarker; a boundary frame along the way ends it with null.
        assertSame(undispatched, DeviceIntegrity.findCallerFrame(start, UndispatchedMarker))
        assertNull(DeviceIntegrity.findCallerFrame(start, EmptyCoroutineContext))
        assertNull(DeviceIntegrity.findCallerFrame(Frame(Boundary(undispatched)), UndispatchedMarker))

        val unprintable = object : Frame(null) {
            override fun toString(): String = throw IllegalStateException()
        }
        // If toString throws, the result falls back to the class name, @ and the hex identity.
        assertEquals(unprintable.javaClass.name + "@" + DeviceIntegrity.toHexIdentity(unprintable),
            DeviceIntegrity.coroutineToString(unprintable))

        val error = IOException("failed")
        assertSame(error, assertThrows(IOException::class.java) { DeviceIntegrity.unwrapFailure(ResultFactory.createFailure(error)) })
        DeviceIntegrity.unwrapFailure("value")
        // Suppressing an exception into itself is skipped, where Throwable.addSuppressed would
        // throw.
        DeviceIntegrity.addSuppressedException(error, error)
        assertEquals(0, error.suppressed.size)
    }

    /**
     * Builds a 100-byte font: a 12-byte header giving tableCount tables, a meta table record at
     * offset 28, and a meta header with one data map tagged mapTag pointing at 56. From 56 on,
     * little-endian bytes form a root table. The file is mapped read-only, and the mapping stays
     * usable after the channel closes.
     */
    private fun fontWith(mapTag: String, tableCount: Int = 1): java.nio.MappedByteBuffer {
        val font = ByteBuffer.allocate(100).order(ByteOrder.BIG_ENDIAN)
        font.putInt(0x00010000).putShort(tableCount.toShort()).putShort(0).putShort(0).putShort(0)
        font.put("meta".toByteArray()).putInt(0).putInt(28).putInt(60)
        font.putInt(1).putInt(0).putInt(0).putInt(1)                   // meta header: one data map
        font.put(mapTag.toByteArray()).putInt(28).putInt(16)           // data at meta + 28 = 56
        font.order(ByteOrder.LITTLE_ENDIAN).position(56)
        font.putInt(8).putShort(6).putShort(0).putInt(4)               // root at 64, vtable at 60 of size 6
        val file = File.createTempFile("font", ".ttf").apply { writeBytes(font.array()); deleteOnExit() }
        return FileChannel.open(file.toPath(), StandardOpenOption.READ).use { it.map(FileChannel.MapMode.READ_ONLY, 0, 100) }
    }

    @Test
    fun fontMetadata() {
        val table = DeviceIntegrity.readMetadata(fontWith("emji"))
        // The root offset 8 from 56 gives 64, and the table's first int, 4, counts back to the
        // vtable at 60, whose size field is 6.
        assertEquals(64, table.position)
        assertEquals(60, table.vtableStart)
        assertEquals(6, table.vtableSize)
        assertEquals(ByteOrder.LITTLE_ENDIAN, table.buffer.order())

        // A data map with another tag, or a count of 101 tables, is refused with IOException.
        assertThrows(IOException::class.java) { DeviceIntegrity.readMetadata(fontWith("xxxx")) }
        assertThrows(IOException::class.java) { DeviceIntegrity.readMetadata(fontWith("emji", 101)) }
    }

    @Test
    fun signingHelpers() {
        // Lines are the method in upper case, the path without trailing slashes, the query sorted
        // by name and percent-encoded, the body digest or nothing, the timestamp and the nonce.
        assertEquals("GET\n/a/b\na=x%20y&b=2\n\n42\nn",
            DeviceIntegrity.buildSigningString("get", HttpUrl.get("http://h/a/b//?b=2&a=x y"), null, 42, "n"))
        // A body puts its 64-hex-digit SHA-256 digest on the fourth line. The root path stays /,
        // an empty query gives an empty line and a null nonce prints as null.
        assertEquals("POST\n/\n\nba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\n1\nnull",
            DeviceIntegrity.buildSigningString("POST", HttpUrl.get("http://h"), "abc".toByteArray(), 1, null))
        // Only letters, digits and - _ . ~ are kept; anything else, / included, becomes %XX per
        // UTF-8 byte, so é becomes two escapes.
        assertEquals("%20%C3%A9-_.~Az9%2F", DeviceIntegrity.percentEncode(" é-_.~Az9/"))

        // r is a 33-byte INTEGER whose leading 0 keeps it positive; with a 31-byte second INTEGER
        // the sequence holds 2 + 33 + 2 + 31 = 68 bytes. The parser returns the stored value bytes
        // and refuses the sequence tag at offset 0.
        val r = ByteArray(33) { if (it == 0) 0 else 0x7f }
        val der = byteArrayOf(0x30, 68, 0x02, 33) + r + byteArrayOf(0x02, 31) + ByteArray(31) { 0x11 }
        assertArrayEquals(r, DeviceIntegrity.parseDerInteger(der, 2))
        assertEquals(31, DeviceIntegrity.parseDerInteger(der, 2 + 2 + 33).size)
        assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.parseDerInteger(der, 0) }

        val out = ByteArray(64) { 9 }
        // Each value is right-aligned in a 32-byte slot. r loses its leading zero and fills 0 to
        // 31, while the 31-byte value fills 33 to 63 and out[32] keeps its 9. A 33-byte value with
        // no leading zero cannot fit.
        DeviceIntegrity.copyUnsignedInto(r, 0, out)
        DeviceIntegrity.copyUnsignedInto(ByteArray(31) { 0x11 }, 32, out)
        assertTrue(out.copyOfRange(0, 32).all { it == 0x7f.toByte() })
        assertEquals(9.toByte(), out[32])
        assertTrue(out.copyOfRange(33, 64).all { it == 0x11.toByte() })
        assertThrows(IllegalArgumentException::class.java) { DeviceIntegrity.copyUnsignedInto(ByteArray(33) { 1 }, 0, out) }
    }
}
