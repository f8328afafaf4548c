/*
 * Converts between JSON text and JVal trees. Parsing is recursive descent over a single cursor,
 * `pos`, that each rule moves past what it consumed; writing walks the tree into one
 * StringBuilder. Objects are LinkedHashMaps, so key order survives a parse and write round trip,
 * and a repeated key keeps its last value. Every number becomes a Double, so integers beyond 2^53
 * lose precision. The top-level readers and builders let callers take apart and assemble JVal
 * trees without casts.
 */
package com.velmetor.shared.json

/** Reads and writes JSON text as [JVal]. */
object Json {

    /**
     * Parse errors carry the character offset where they were found.
     */
    class JsonException(message: String) : Exception(message)

    /** Parses one JSON value; anything but white space after it is an error. */
    @Throws(JsonException::class)
    fun parse(text: String): JVal {
        val p = Parser(text)
        val v = p.value()
        p.skipWs()
        /**
         * For example, "1 2" parses the 1, stops at offset 2 and fails there.
         */
        if (p.pos != text.length) throw JsonException("trailing characters at ${p.pos}")
        return v
    }

    /** Compact JSON text with no spaces; integral numbers are written without a fraction. */
    fun write(v: JVal): String = StringBuilder().also { write(v, it) }.toString()

    private fun write(v: JVal, sb: StringBuilder) {
        when (v) {
            is JVal.JNull -> sb.append("null")
            is JVal.JBool -> sb.append(v.value)
            is JVal.JNum -> when {
                // JSON has no form for NaN or infinities, so they become null.
                v.value.isNaN() || v.value.isInfinite() -> sb.append("null")
                // For example, 3.0 is written as 3 and 2.5 stays 2.5.
                v.isIntegral -> sb.append(v.value.toLong())
                else -> sb.append(v.value)
            }
            is JVal.JStr -> quote(v.value, sb)
            is JVal.JArr -> {
                sb.append('[')
                // A comma goes before every item except the first.
                v.items.forEachIndexed { i, item -> if (i > 0) sb.append(','); write(item, sb) }
                sb.append(']')
            }
            is JVal.JObj -> {
                sb.append('{')
                var first = true
                for ((k, item) in v.fields) {
                    if (!first) sb.append(',')
                    first = false
                    quote(k, sb); sb.append(':'); write(item, sb)
                }
                sb.append('}')
            }
        }
    }

    private fun quote(s: String, sb: StringBuilder) {
        sb.append('"')
        for (ch in s) when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (ch < ' ') sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
        }
        sb.append('"')
    }

    private class Parser(val s: String) {
        var pos = 0

        /**
         * Only space, tab, CR and LF count as white space.
         */
        fun skipWs() { while (pos < s.length && s[pos] in " \t\r\n") pos++ }

        private fun fail(what: String): Nothing = throw JsonException("$what at $pos")

        /**
         * Dispatches on the first character; anything unrecognised goes to number, which fails
         * with "bad number".
         */
        fun value(): JVal {
            skipWs()
            if (pos >= s.length) fail("unexpected end")
            return when (s[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> JVal.JStr(string())
                't' -> word("true", JVal.JBool(true))
                'f' -> word("false", JVal.JBool(false))
                'n' -> word("null", JVal.JNull)
                else -> number()
            }
        }

        /**
         * Only the prefix is checked, so "trueX" yields true here and the caller then fails on the
         * X.
         */
        private fun word(w: String, v: JVal): JVal {
            if (!s.startsWith(w, pos)) fail("unexpected token")
            pos += w.length
            return v
        }

        private fun obj(): JVal.JObj {
            pos++
            val fields = LinkedHashMap<String, JVal>()
            skipWs()
            // Handles an empty object; a trailing comma, as in {"a":1,}, fails with "expected
            // key".
            if (pos < s.length && s[pos] == '}') { pos++; return JVal.JObj(fields) }
            while (true) {
                skipWs()
                if (pos >= s.length || s[pos] != '"') fail("expected key")
                val k = string()
                skipWs()
                if (pos >= s.length || s[pos] != ':') fail("expected ':'")
                pos++
                fields[k] = value()
                skipWs()
                // End of input reads as a space, so it fails the same way as a wrong character.
                when (if (pos < s.length) s[pos] else ' ') {
                    ',' -> pos++
                    '}' -> { pos++; return JVal.JObj(fields) }
                    else -> fail("expected ',' or '}'")
                }
            }
        }

        private fun arr(): JVal.JArr {
            pos++
            val items = ArrayList<JVal>()
            skipWs()
            // A trailing comma, as in [1,], reaches value at ']' and fails as a bad number.
            if (pos < s.length && s[pos] == ']') { pos++; return JVal.JArr(items) }
            while (true) {
                items.add(value())
                skipWs()
                when (if (pos < s.length) s[pos] else ' ') {
                    ',' -> pos++
                    ']' -> { pos++; return JVal.JArr(items) }
                    else -> fail("expected ',' or ']'")
                }
            }
        }

        /**
         * Called with pos on the opening quote; returns with pos just past the closing quote.
         */
        private fun string(): String {
            pos++
            val sb = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("unterminated string")
                val ch = s[pos++]
                when {
                    ch == '"' -> return sb.toString()
                    ch == '\\' -> {
                        if (pos >= s.length) fail("unterminated escape")
                        when (val e = s[pos++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 4 > s.length) fail("bad \\u escape")
                                val code = s.substring(pos, pos + 4).toIntOrNull(16) ?: fail("bad \\u escape")
                                sb.append(code.toChar()); pos += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    // Raw control characters must be escaped inside strings.
                    ch < ' ' -> fail("control character in string")
                    else -> sb.append(ch)
                }
            }
        }

        /**
         * Greedily takes digits and any of .eE+- and then checks the whole run against NUMBER:
         * "01", "1." and a lone "-" all fail, and the error offset points at the number's start.
         */
        private fun number(): JVal.JNum {
            val start = pos
            if (pos < s.length && s[pos] == '-') pos++
            while (pos < s.length && (s[pos].isDigit() || s[pos] in ".eE+-")) pos++
            val t = s.substring(start, pos)
            if (!NUMBER.matches(t)) { pos = start; fail("bad number") }
            return JVal.JNum(t.toDouble())
        }
    }

    /**
     * Integer part without leading zeros, optional fraction and optional exponent.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}

// Readers: a plain function, an extension function and an extension property of each, as the
// callers use all three forms. Each gives null when the value is absent or of another type.

@JvmName("asObjOf") fun asObj(v: JVal?): JVal.JObj? = v as? JVal.JObj
@JvmName("asArrOf") fun asArr(v: JVal?): JVal.JArr? = v as? JVal.JArr
@JvmName("asStrOf") fun asStr(v: JVal?): String? = (v as? JVal.JStr)?.value
@JvmName("asNumOf") fun asNum(v: JVal?): Double? = (v as? JVal.JNum)?.value
@JvmName("asBoolOf") fun asBool(v: JVal?): Boolean? = (v as? JVal.JBool)?.value
/**
 * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
 */
@JvmName("asLongOf") fun asLong(v: JVal?): Long? = asNum(v)?.toLong()

fun JVal?.asObj(): JVal.JObj? = asObj(this)
fun JVal?.asArr(): JVal.JArr? = asArr(this)
fun JVal?.asStr(): String? = asStr(this)
fun JVal?.asNum(): Double? = asNum(this)
fun JVal?.asBool(): Boolean? = asBool(this)
fun JVal?.asLong(): Long? = asLong(this)

val JVal?.asObj: JVal.JObj? get() = asObj(this)
val JVal?.asArr: JVal.JArr? get() = asArr(this)
val JVal?.asStr: String? get() = asStr(this)
val JVal?.asNum: Double? get() = asNum(this)
val JVal?.asBool: Boolean? get() = asBool(this)
val JVal?.asLong: Long? get() = asLong(this)

// Builders.

fun obj(vararg pairs: Pair<String, JVal>): JVal.JObj = JVal.JObj(linkedMapOf(*pairs))
fun arr(items: List<JVal>): JVal.JArr = JVal.JArr(items)
fun str(s: String): JVal.JStr = JVal.JStr(s)
fun num(d: Double): JVal.JNum = JVal.JNum(d)
/**
 * Longs beyond 2^53 round: 9007199254740993 is stored as 9007199254740992.
 */
fun num(l: Long): JVal.JNum = JVal.JNum(l.toDouble())
fun num(i: Int): JVal.JNum = JVal.JNum(i.toDouble())
fun bool(b: Boolean): JVal.JBool = JVal.JBool(b)
