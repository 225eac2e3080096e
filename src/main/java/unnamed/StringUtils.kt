/*
 * Starts StringBuilders from two or three strings, or from text around an int, for callers that
 * keep appending; appendAndBuild appends two more strings and returns the result.
 */
package unnamed

object StringUtils {
    /**
     * A null part appends as "null", as StringBuilder.append does.
     */
    @JvmStatic
    fun builderOf(a: String?, b: String?, c: String?): StringBuilder = StringBuilder().append(a).append(b).append(c)

    @JvmStatic
    fun builderOfPair(a: String?, b: String?): StringBuilder = StringBuilder().append(a).append(b)

    @JvmStatic
    fun builderOfNumber(a: String?, n: Int, b: String?): StringBuilder = StringBuilder().append(a).append(n).append(b)

    @JvmStatic
    fun appendAndBuild(sb: StringBuilder, a: String?, b: String?): String = sb.append(a).append(b).toString()
}
