package com.velmetor.shared.json

import kotlin.math.abs
import kotlin.math.floor

/** The JSON value model. */
sealed class JVal {
    data object JNull : JVal()
    data class JBool(val value: Boolean) : JVal()

    /** A JSON number, stored as a double. */
    data class JNum(val value: Double) : JVal() {
        /**
         * True when the number is a finite whole value (exact floor-equality) whose
         * magnitude is at most 2^53.
         */
        val isIntegral: Boolean
            get() = value == floor(value) && !value.isInfinite() && abs(value) <= 9.007199254740992E15
    }

    data class JStr(val value: String) : JVal()
    data class JArr(val items: List<JVal>) : JVal()
    /**
     * LinkedHashMap keeps fields in insertion order and holds one value per key.
     */
    data class JObj(val fields: LinkedHashMap<String, JVal>) : JVal() {
        /**
         * Returns null for an absent key, which is distinct from a present JNull.
         */
        operator fun get(key: String): JVal? = fields[key]
    }
}
