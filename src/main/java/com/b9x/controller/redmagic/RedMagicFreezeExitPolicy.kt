/*
 * True only for requested exactly false, uuid "1017" in any letter case, and a single zero byte.
 */
package com.b9x.controller.redmagic

object RedMagicFreezeExitPolicy {
    fun confirmed(requested: Boolean?, uuid: String, value: ByteArray): Boolean =
        requested == false &&
            uuid.equals("1017", ignoreCase = true) &&
            value.size == 1 &&
            value[0] == 0.toByte()
}
