/*
 * Drives the DatePicker from the example activity through its dialogs under Robolectric. It checks
 * the shown text, the Calendar and Date getters, the callback and the bounds given to the dialog.
 * Each test reaches a dialog by clicking the field and then reads the newest dialog from
 * ShadowDialog, so a test that opens several dialogs always inspects the last one. Picker types
 * that come from layout attributes are checked on pickers built by pickerOfType, not on the
 * activity's picker.
 */
package dev.android.chanchunhim.input

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.NumberPicker
import dev.android.chanchunhim.input.views.datepicker.DatePicker
import dev.android.chanchunhim.input.views.datepicker.YearMonthPickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DatePickerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and picker
     * state does not carry over between tests.
     */
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val picker = activity.findViewById<DatePicker>(R.id.date_picker)

    /** A DatePicker inflated with the layout attribute app:type. */
    private fun pickerOfType(type: String) =
        DatePicker(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.type, type).build())

    private fun openedDialog(): DatePickerDialog {
        picker.field().performClick()
        // The cast fails if the click opened any other kind of dialog, which ties the example's
        // DayMonthYear type to the platform DatePickerDialog.
        return (ShadowDialog.getLatestDialog() as DatePickerDialog).also { assertTrue(it.isShowing) }
    }

    /**
     * Formats only the calendar day, so comparisons ignore the time of day that
     * Calendar.getInstance keeps in every value.
     */
    private fun day(millis: Long) = SimpleDateFormat("yyyy-MM-dd").format(Date(millis))

    private fun Calendar.day() = day(timeInMillis)

    @Test
    fun pickingADateShowsItReturnsItAndCallsTheCallback() {
        var picked: Calendar? = null
        picker.onDateSetCallback = { picked = it }

        val dialog = openedDialog()
        dialog.datePicker.updateDate(1990, Calendar.MARCH, 5)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The OK click leaves work queued on the main looper, and without idling the value and
        // callback would not be updated yet.
        idle()

        // Day, month and year are separated by a slash with a non-breaking space on each side.
        assertEquals("05\u00a0/\u00a003\u00a0/\u00a01990", picker.value)
        assertEquals("1990-03-05", picker.getCalendar()!!.day())
        assertEquals("1990-03-05", day(picker.date!!.time))
        assertEquals("1990-03-05", picked!!.day())

        picker.clearDate()
        assertEquals("", picker.value)
        assertNull(picker.getCalendar())
        assertNull(picker.date)
    }

    @Test
    fun minMaxAndDateOfBirthRangeBoundTheDialog() {
        val min = Calendar.getInstance().apply { set(2001, Calendar.FEBRUARY, 3) }
        val max = Calendar.getInstance().apply { set(2020, Calendar.NOVEMBER, 12) }
        picker.setMinDate(min)
        picker.setMaxDate(max.time)
        openedDialog().datePicker.let {
            assertEquals("2001-02-03", day(it.minDate))
            assertEquals("2020-11-12", day(it.maxDate))
        }

        picker.setDobDateRange()
        val latest = Calendar.getInstance().apply { set(Calendar.YEAR, get(Calendar.YEAR) - 18) }
        // Expected dob range: latest is today minus 18 years and earliest is 52 years before that
        // plus one day, so a birth date exactly 70 years ago is excluded.
        val earliest = (latest.clone() as Calendar).apply { add(Calendar.YEAR, -52); add(Calendar.DAY_OF_YEAR, 1) }
        openedDialog().datePicker.let {
            assertEquals(earliest.day(), day(it.minDate))
            assertEquals(latest.day(), day(it.maxDate))
        }
    }

    @Test
    fun yearMonthDayTypeFromTheLayoutShowsYearFirst() {
        // The type comes only from the attribute set, so this checks that the layout attribute is
        // parsed into the year-first order.
        val yearFirst = pickerOfType("yearMonthDay")

        yearFirst.setDate(2024, Calendar.JANUARY, 31)

        assertEquals("2024\u00a0/\u00a001\u00a0/\u00a031", yearFirst.value)
    }

    /** Opens the YearMonthPickerDialog, picks the year and month and presses OK. */
    private fun DatePicker.pick(year: Int, month: Int) {
        field().performClick()
        val dialog = ShadowDialog.getLatestDialog() as YearMonthPickerDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<NumberPicker>(R.id.np_year).value = year
        dialog.findViewById<NumberPicker>(R.id.np_month).value = month
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun monthYearTypeOpensTheYearMonthDialog() {
        val monthYear = pickerOfType("monthYear")

        // NumberPicker months count from 1, unlike Calendar months, so 7 is July and shows as 07.
        monthYear.pick(2030, 7)
        assertEquals("07\u00a0/\u00a02030", monthYear.value)

        // A day that the picked month lacks becomes its last day.
        monthYear.setDate(2024, Calendar.FEBRUARY, 29)
        // February 2030 has 28 days, so the day 29 kept from the earlier date is clamped to 28.
        monthYear.pick(2030, 2)
        assertEquals("2030-02-28", monthYear.getCalendar()!!.day())
        monthYear.setDate(2030, Calendar.JANUARY, 31)
        // Starting from day 31 checks the clamp from a 31-day month too, and the shown text holds
        // only month and year.
        monthYear.pick(2030, 2)
        assertEquals("02\u00a0/\u00a02030", monthYear.value)
    }
}
