/*
 * Formats BigDecimal amounts with thousands grouping and up to two decimals. Negatives lose the
 * minus sign and gain a CR suffix, so -1234.5 becomes 1,234.5 CR. Null gives null.
 */
package dev.android.chanchunhim.input.utils

import java.math.BigDecimal
import java.text.DecimalFormat

class BigDecimalUtil {

    companion object {

        private const val NEGATIVE_VALUE_POSTFIX = " CR"

        private val DECIMAL_FORMAT_2d = DecimalFormat("#,###.##;#'${ NEGATIVE_VALUE_POSTFIX }'")
        private val DECIMAL_FORMAT_0 = DecimalFormat("#,###;#'${ NEGATIVE_VALUE_POSTFIX }'")

        fun toCurrency(value: BigDecimal?): String? = value?.let { DECIMAL_FORMAT_2d.format(it) }

    }

}
