/*
 * Rewrites an EditText's content as a currency amount after every edit. The text is reduced to its
 * digits, parsed, and formatted with grouping and an optional currency symbol for the default
 * locale, then written back. Builder-style flags decide whether zero or digit-free input shows a
 * formatted zero, clears the field or is left as typed.
 */
package dev.android.chanchunhim.input.formatter

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import dev.android.chanchunhim.input.utils.BigDecimalUtil
import dev.android.chanchunhim.input.utils.StringUtil
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

class CurrencyFormatter(private val editText: EditText) : TextWatcher {

    private var defaultZero: Boolean = false
    private var showSymbol: Boolean = true
    private var allowNonNumeric: Boolean = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        // Every non-digit character is dropped, decimal points and grouping commas included, so
        // typing 5 after 1,234 yields 12345, which is shown as 12,345 after the symbol.
        val cleanString = StringUtil.cleanToNumeric(s.toString())

        // The watcher is detached while replacing, since replace() would otherwise fire
        // afterTextChanged again and recurse; it is re-attached at the end.
        editText.removeTextChangedListener(this)

        if (StringUtil.isNumeric(cleanString)) {
            val cleanValue = cleanString!!.toDouble()
            // An all-zero entry such as 000 becomes a formatted zero when defaultZero is set, and
            // an empty field otherwise.
            if (cleanValue > 0) {
                s.replace(0, s.length, formatValue(cleanValue))
            } else {
                s.replace(0, s.length, if (defaultZero) formatValue(0.00) else "")
            }
        } else if (!allowNonNumeric) {
            s.replace(0, s.length, if (defaultZero) formatValue(0.00) else "")
        }

        editText.addTextChangedListener(this)
    }

    private fun formatValue(value: Double): String {
        // The input holds only digits, so no fraction reaches here; formatValue(1234.0) gives the
        // symbol followed by 1,234.
        return "${ if (showSymbol) Currency.getInstance(Locale.getDefault()).symbol else "" }${ BigDecimalUtil.toCurrency(BigDecimal.valueOf(value)) }"
    }

    /**
     * defaultZero: false
     */
    fun setDefaultZero(defaultZero: Boolean): CurrencyFormatter {
        this.defaultZero = defaultZero
        return this
    }

    /**
     * showSymbol: true
     */
    fun setShowSymbol(showSymbol: Boolean): CurrencyFormatter {
        this.showSymbol = showSymbol
        return this
    }

    /**
     * allowNonNumeric: false; when true, non-numeric text is left as typed
     */
    fun setAllowNonNumeric(allowNonNumeric: Boolean): CurrencyFormatter {
        this.allowNonNumeric = allowNonNumeric
        return this
    }

}
