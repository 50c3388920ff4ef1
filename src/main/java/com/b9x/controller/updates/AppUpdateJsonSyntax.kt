/*
 * Walks the manifest text once with a recursive-descent reader that accepts only well-formed JSON,
 * and throws instead of returning a result. validate caps the text length, then document parses a
 * single value and requires that nothing but whitespace follows it. Each value call checks the
 * nesting depth before dispatching on the next character. Object and array readers pass their
 * depth down to member values, and object readers reject a key already seen in the same object.
 * All readers advance one shared position field, so each must leave it just past what it consumed.
 */
package com.b9x.controller.updates

// Strict JSON syntax check (depth limit, no duplicate keys) run before org.json parses the manifest.
object AppUpdateJsonSyntax {
    fun validate(text: String) {
        require(text.length <= AppUpdatePolicy.MAX_MANIFEST_BYTES)
        Reader(text).document()
    }

    private class Reader(private val source: String) {
        private var position = 0

        /**
         * Returns NUL past the end, so every check at the end of input fails through require or
         * the else branch instead of an index exception.
         */
        private fun peek() = source.getOrElse(position) { '\u0000' }
        private fun whitespace() {
            while (peek() == ' ' || peek() == '\t' || peek() == '\r' || peek() == '\n') position++
        }
        private fun take(expected: Char) { require(peek() == expected); position++ }
        fun document() { value(0); whitespace(); require(position == source.length) }
        private fun value(depth: Int) {
            // Containers pass depth+1 to their members, so the top object's members are at 1.
            // Members of a 17th nested container call value(17) and fail.
            require(depth <= 16); whitespace()
            when (peek()) {
                '{' -> objectValue(depth + 1)
                '[' -> arrayValue(depth + 1)
                '"' -> stringValue()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                '-', in '0'..'9' -> number()
                else -> error("Invalid JSON value")
            }
        }
        private fun objectValue(depth: Int) {
            take('{'); whitespace(); val keys = linkedSetOf<String>()
            if (peek() == '}') { position++; return }
            while (true) {
                require(keys.add(stringValue())); whitespace(); take(':'); value(depth); whitespace()
                if (peek() == '}') { position++; return }
                take(','); whitespace()
            }
        }
        private fun arrayValue(depth: Int) {
            take('['); whitespace(); if (peek() == ']') { position++; return }
            while (true) {
                value(depth); whitespace()
                if (peek() == ']') { position++; return }
                take(','); whitespace()
            }
        }
        private fun stringValue(): String {
            take('"'); val result = StringBuilder()
            while (true) {
                require(position < source.length)
                when (val ch = source[position++]) {
                    '"' -> return result.toString()
                    '\\' -> {
                        require(position < source.length)
                        when (val esc = source[position++]) {
                            '"', '\\', '/' -> result.append(esc)
                            'b' -> result.append('\b')
                            'f' -> result.append('\u000c')
                            'n' -> result.append('\n')
                            'r' -> result.append('\r')
                            't' -> result.append('\t')
                            'u' -> {
                                require(position + 4 <= source.length)
                                val hex = source.substring(position, position + 4)
                                require(hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                                result.append(hex.toInt(16).toChar()); position += 4
                            }
                            else -> error("Invalid JSON escape")
                        }
                    }
                    else -> { require(ch >= ' '); result.append(ch) }
                }
            }
        }
        private fun literal(text: String) { require(source.startsWith(text, position)); position += text.length }
        private fun number() {
            // A leading zero ends the integer part. In "01" the reader stops after 0, and the
            // caller then fails on 1 where it expects a comma or closing bracket.
            if (peek() == '-') position++
            if (peek() == '0') position++ else { require(peek() in '1'..'9'); digits() }
            if (peek() == '.') { position++; require(peek() in '0'..'9'); digits() }
            if (peek() == 'e' || peek() == 'E') {
                position++; if (peek() == '+' || peek() == '-') position++
                require(peek() in '0'..'9'); digits()
            }
        }
        private fun digits() { while (peek() in '0'..'9') position++ }
    }
}
