package unnamed

import android.view.View
import java.nio.ByteBuffer

interface InstanceFactory {
    fun construct(): Any
}

interface ViewCallback {
    fun onComplete()
    fun onView(view: View?)
}

/** A unique marker value that prints as its name. */
class NamedMarker(@JvmField val symbol: String) {
    override fun toString() = "<$symbol>"
}

/** An object that appendClassAndIdentity describes. */
interface Describable

/** A view that supplies the hint for the editor inside it. */
interface HintSource {
    fun getHint(): CharSequence?
}

/** Orders [name, value] pairs by name, then by value. */
class QueryParamComparator : Comparator<Array<String>> {
    override fun compare(a: Array<String>, b: Array<String>): Int {
        val byName = a[0].compareTo(b[0])
        return if (byName != 0) byName else a[1].compareTo(b[1])
    }
}

/** Where a font's metadata table starts: its buffer, root position and vtable. */
class MetadataTable {
    lateinit var buffer: ByteBuffer
    var position = 0
    var vtableStart = 0
    var vtableSize = 0
}

/** A read-only collection over an array; a varargs array is handed on by toArray without a copy. */
class ArrayBackedCollection(private val values: Array<out Any?>, private val isVarargs: Boolean) : AbstractCollection<Any?>() {
    override val size: Int get() = values.size

    override fun iterator(): Iterator<Any?> = values.iterator()

    @Suppress("UNCHECKED_CAST")
    override fun toArray(): Array<Any?> =
        if (isVarargs && values.javaClass == Array<Any?>::class.java) values as Array<Any?>
        else java.util.Arrays.copyOf(values, values.size, Array<Any?>::class.java)
}
