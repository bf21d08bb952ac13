/*
 * Shows a dialog with year and month NumberPickers bounded by a minimum and a maximum date,
 * January 2000 to December 2100 unless changed, and reports the picked values to an optional
 * listener on OK. The constructor inflates the layout and sets the ranges and buttons. setMinDate,
 * setMaxDate and setDate change the year bounds or the selection and then call update(), which
 * narrows the month range in the boundary years. setHasMonth hides the month picker and stops
 * month reporting, and setShortForm swaps in two-digit formatters and a short title.
 */
package dev.android.chanchunhim.input.views.datepicker

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import dev.android.chanchunhim.input.R
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date

class YearMonthPickerDialog(context: Context, private val onSetListener: OnSetListener?) : AlertDialog(context), DialogInterface.OnClickListener {

    private val np_year: NumberPicker
    private val np_month: NumberPicker
    private var date: Calendar? = null

    private lateinit var minDate: Calendar
    private lateinit var maxDate: Calendar

    private var hasMonth: Boolean = true

    private var shortForm: Boolean = false

    fun setHasMonth(hasMonth: Boolean) {
        this.hasMonth = hasMonth
        // Both setters rebuild the title from both flags, so they can be called in either order.
        setTitle(if (hasMonth) if (shortForm) TITLE_MONTH_YEAR_SHORT else TITLE_MONTH_YEAR else TITLE_YEAR)
        np_month.visibility = if (hasMonth) View.VISIBLE else View.GONE
    }

    fun setShortForm(isShortForm: Boolean?) {
        isShortForm?.let { value ->
            shortForm = value
            // Four-digit years show only their last two digits, so 2024 appears as 24.
            np_year.setFormatter(if (value) NumberPicker.Formatter { it.toString().let { year -> if (year.length == 4) year.substring(2) else year } } else null)
            np_month.setFormatter(if (value) {
                NumberPicker.Formatter {
                    // The pattern pads months to two digits, so 3 appears as 03.
                    DecimalFormat("00.#").format(it)
                }
            } else null)
            setTitle(if (hasMonth) if (shortForm) TITLE_MONTH_YEAR_SHORT else TITLE_MONTH_YEAR else TITLE_YEAR)
        }
    }

    init {
        // Only the month and year are overwritten; day and time stay at the moment of
        // construction.
        minDate = Calendar.getInstance()
        minDate.set(Calendar.MONTH, Calendar.JANUARY)
        minDate.set(Calendar.YEAR, 2000)

        maxDate = Calendar.getInstance()
        maxDate.set(Calendar.MONTH, Calendar.DECEMBER)
        maxDate.set(Calendar.YEAR, 2100)

        setTitle(TITLE_MONTH_YEAR)

        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.component_year_month_picker, null)

        setView(view)

        np_year = view.findViewById(R.id.np_year)
        np_month = view.findViewById(R.id.np_month)

        np_month.minValue = 1
        np_month.maxValue = 12
        np_month.value = 1
        np_month.wrapSelectorWheel = false

        np_year.minValue = minDate.get(Calendar.YEAR)
        np_year.maxValue = maxDate.get(Calendar.YEAR)
        np_year.value = minDate.get(Calendar.YEAR)
        np_year.wrapSelectorWheel = false
        // Changing the year re-runs update() so the month range follows the boundary years.
        np_year.setOnValueChangedListener { _, _, _ -> update() }

        update()

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this)
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this)

        // This must run after the pickers are found, because it sets their formatters.
        setShortForm(false)

    }

    // Limits the month range in the first and last selectable years
    private fun update() {

        val currentYear = np_year.value

        // Years strictly between the bounds allow all twelve months; with bounds 2000 and 2100,
        // the year 2050 gets 1 to 12.
        if (currentYear in (minDate.get(Calendar.YEAR) + 1)..(maxDate.get(Calendar.YEAR) - 1)) {
            np_month.minValue = 1
            np_month.maxValue = 12
            np_month.wrapSelectorWheel = false
            return
        }

        // Calendar.MONTH is zero-based, hence the +1; with a minimum in March 2000, the year 2000
        // offers months 3 to 12 and resets the selection to 3.
        if (currentYear <= minDate.get(Calendar.YEAR)) {
            np_month.minValue = minDate.get(Calendar.MONTH) + 1
            np_month.maxValue = 12
            np_month.value = minDate.get(Calendar.MONTH) + 1
        }

        // If the minimum and maximum share a year, both blocks run and this range, 1 up to the
        // maximum month, replaces the one above.
        if (currentYear >= maxDate.get(Calendar.YEAR)) {
            np_month.minValue = 1
            np_month.maxValue = maxDate.get(Calendar.MONTH) + 1
            np_month.value = 1
        }

        np_month.wrapSelectorWheel = false

    }

    fun setDate(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date

        this.date = calendar
        np_year.value = calendar.get(Calendar.YEAR)
        np_month.value = calendar.get(Calendar.MONTH) + 1

        np_year.wrapSelectorWheel = false
        np_month.wrapSelectorWheel = false
        // update() runs after the values are set, so in a boundary year it resets the month value
        // to the minimum month, or to 1 in the maximum year.
        update()
    }

    fun setMinDate(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date

        this.minDate = calendar
        // Only the year picker's bound changes directly; the month bound comes from update().
        np_year.minValue = calendar.get(Calendar.YEAR)

        np_year.wrapSelectorWheel = false

        update()
    }

    fun setMaxDate(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date

        this.maxDate = calendar
        np_year.maxValue = calendar.get(Calendar.YEAR)

        np_year.wrapSelectorWheel = false

        update()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            BUTTON_POSITIVE -> {
                onSetListener?.let {
                    it.onYearSet(np_year.value)
                    // The year is always reported first, and the month only while the month picker
                    // is enabled; a null listener receives nothing.
                    if (hasMonth) it.onMonthSet(np_month.value)
                }
            }
            BUTTON_NEGATIVE -> cancel()
        }
    }

    interface OnSetListener {
        fun onYearSet(year: Int)
        fun onMonthSet(month: Int)
    }

    companion object {
        private const val TITLE_MONTH_YEAR_SHORT = "MM YY"
        private const val TITLE_MONTH_YEAR = "Month & Year"
        private const val TITLE_YEAR = "Year"
    }

}
