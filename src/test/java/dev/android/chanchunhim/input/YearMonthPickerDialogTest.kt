/*
 * Drives YearMonthPickerDialog directly, with a listener that records each call as text, so the
 * tests can assert both which callbacks ran and in what order. The dialog is shown as soon as the
 * test instance is built, so its year and month NumberPickers can be found right away. Tests set
 * bounds and dates and then read the pickers' ranges, values and shown text.
 */
package dev.android.chanchunhim.input

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import dev.android.chanchunhim.input.views.datepicker.YearMonthPickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class YearMonthPickerDialogTest {

    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val reported = mutableListOf<String>()
    private val dialog = YearMonthPickerDialog(activity, object : YearMonthPickerDialog.OnSetListener {
        // Entries read "year N" or "month N" and are kept in call order.
        override fun onYearSet(year: Int) { reported += "year $year" }
        override fun onMonthSet(month: Int) { reported += "month $month" }
    }).apply { show() }
    private val years = dialog.findViewById<NumberPicker>(R.id.np_year)
    private val months = dialog.findViewById<NumberPicker>(R.id.np_month)

    /**
     * Only year and month are under test, and day 15 exists in every month.
     */
    private fun date(year: Int, month: Int): Date = Calendar.getInstance().apply { set(year, month, 15) }.time

    /**
     * Reads the text that NumberPicker shows through its single inner EditText, which reflects its
     * formatter, unlike value.
     */
    private fun NumberPicker.shown() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<EditText>().single().text.toString()

    private fun press(button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun yearsRunBetweenTheBoundsAndBoundYearsLimitTheMonths() {
        // Without setMinDate or setMaxDate the years run from 2000 to 2100.
        assertEquals(2000, years.minValue)
        assertEquals(2100, years.maxValue)

        dialog.setMinDate(date(2020, Calendar.MARCH))
        dialog.setMaxDate(date(2025, Calendar.OCTOBER))
        assertEquals(2020, years.minValue)
        assertEquals(2025, years.maxValue)

        dialog.setDate(date(2020, Calendar.JUNE))
        // In the minimum year, 2020, the months start at March, shown as 3 because months count
        // from 1.
        assertEquals(3, months.minValue)
        assertEquals(12, months.maxValue)

        // The user scrolls the year to the upper bound.
        years.value = 2025
        // Setting value in code does not call the change listener, so it is called by hand, as a
        // user's scroll would call it.
        shadowOf(years).onValueChangeListener.onValueChange(years, 2020, 2025)
        // In the maximum year, 2025, the months run from 1 to October, 10.
        assertEquals(1, months.minValue)
        assertEquals(10, months.maxValue)

        dialog.setDate(date(2022, Calendar.JUNE))
        assertEquals(1, months.minValue)
        assertEquals(12, months.maxValue)
        // A year strictly inside the bounds gets all twelve months, and June shows as 6.
        assertEquals(6, months.value)
    }

    @Test
    fun shortFormShowsTwoDigitYearsAndPaddedMonths() {
        dialog.setDate(date(2024, Calendar.MARCH))
        assertEquals("2024", years.shown())
        assertEquals("3", months.shown())

        dialog.setShortForm(true)
        // Short form shows the last two digits of the year and pads the month to two digits.
        assertEquals("24", years.shown())
        assertEquals("03", months.shown())
    }

    @Test
    fun okReportsYearThenMonthOrTheYearAloneAndCancelNothing() {
        dialog.setDate(date(2024, Calendar.MARCH))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("year 2024", "month 3"), reported)

        reported.clear()
        // Hiding the month also removes onMonthSet from what OK reports.
        dialog.setHasMonth(false)
        assertEquals(View.GONE, months.visibility)
        // Pressing OK closed the dialog, so it is shown again before the next button press.
        dialog.show()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("year 2024"), reported)

        reported.clear()
        dialog.show()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf<String>(), reported)
        // Cancel closes the dialog without calling the listener.
        assertFalse(dialog.isShowing)
    }
}
