/*
 * A text field that holds one date and is filled only from picker dialogs or setters, never by
 * typing. A single mutable Calendar holds the date: both the day dialog and the year-month dialog
 * are seeded from it, and each picker callback writes back into it, formats it into the field's
 * value and passes a copy to onDateSetCallback. The type chooses both the display pattern and
 * which dialog opens. The day dialog takes its start date and bounds only when built, so each
 * setter that changes the date or a bound rebuilds it.
 */
package dev.android.chanchunhim.input.views.datepicker

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import dev.android.chanchunhim.input.R
import dev.android.chanchunhim.input.views.base.Input
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.properties.Delegates

class DatePicker : Input,
    DatePickerDialog.OnDateSetListener,
    YearMonthPickerDialog.OnSetListener,
    View.OnClickListener {

    /**
     * Stays null until a type is set, so a type must be set before formattedDate or any setDate
     * call.
     */
    private var dateFormat: SimpleDateFormat? = null
    // Display pattern follows the picker type; fields are separated by non-breaking spaces
    private var type: Type? by Delegates.observable<Type?>(null) { _, _, newValue ->
        val pattern = when (newValue) {
            Type.MonthYear -> {
                "MM'\u00a0'/'\u00a0'yyyy"
            }
            Type.DayMonthYear -> {
                "dd'\u00a0'/'\u00a0'MM'\u00a0'/'\u00a0'yyyy"
            }
            Type.YearMonthDay -> {
                "yyyy'\u00a0'/'\u00a0'MM'\u00a0'/'\u00a0'dd"
            }
            else -> null
        }
        // Setting the type to null keeps whatever format was built before.
        if (pattern != null) {
            dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        }
    }
    private var calendar: Calendar? = null
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null
    private var datePickerDialog: DatePickerDialog? = null
    private var yearMonthPickerDialog: YearMonthPickerDialog? = null
    var onDateSetCallback: ((Calendar) -> Unit)? = null

    /**
     * Neither this constructor nor the defStyleAttr one reads the type attribute, so type stays
     * null until setDatePickerType is called, and showPicker opens nothing until then.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        context.theme.obtainStyledAttributes(
            attrs, R.styleable.DatePicker, 0, 0).apply {
            try{
                // A missing attribute reads as 0, so layouts that omit it get DayMonthYear.
                type = when (getInt(R.styleable.DatePicker_type, 0)){
                    0 -> Type.DayMonthYear
                    1 -> Type.MonthYear
                    2 -> Type.YearMonthDay
                    else -> null
                }
            }
            finally{
                recycle()
            }
        }
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // With no key listener the text cannot be typed, so the value changes only through the
        // pickers and setters.
        et_value!!.setOnClickListener(this)
        et_value!!.keyListener = null
        calendar = Calendar.getInstance()
        initDatePicker()
        yearMonthPickerDialog = YearMonthPickerDialog(context, this).apply {
            setHasMonth(true)
            setDate(calendar!!.time)
            setShortForm(false)
        }
    }

    /**
     * Builds a fresh dialog each time from the calendar's current fields. Min and max are applied
     * only when they have been set, so clearing a bound is not possible here.
     */
    private fun initDatePicker(){
        datePickerDialog = DatePickerDialog(context, this@DatePicker,
            calendar!![Calendar.YEAR], calendar!![Calendar.MONTH], calendar!![Calendar.DAY_OF_MONTH])
        minDate?.let{
            datePickerDialog!!.datePicker.minDate = it.timeInMillis
        }
        maxDate?.let{
            datePickerDialog!!.datePicker.maxDate = it.timeInMillis
        }
        datePickerDialog!!.setTitle("")
    }

    /**
     * DatePickerDialog reports a 0-based month, which matches Calendar.MONTH, so it is stored
     * unchanged. The callback receives a clone, so its changes do not reach the field's calendar.
     */
    override fun onDateSet(view: android.widget.DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        calendar!![Calendar.YEAR] = year
        calendar!![Calendar.MONTH] = month
        calendar!![Calendar.DAY_OF_MONTH] = dayOfMonth
        value = formattedDate
        onDateSetCallback?.invoke(calendar!!.clone() as Calendar)
        datePickerDialog!!.setTitle("")
    }

    override fun onYearSet(year: Int) {
        // add keeps the day within the new year's month, so 29 February becomes 28 February.
        calendar!!.add(Calendar.YEAR, year - calendar!![Calendar.YEAR])
        value = formattedDate
        onDateSetCallback?.invoke(calendar!!.clone() as Calendar)
    }

    override fun onMonthSet(month: Int) {
        // The month arrives 1-based while Calendar.MONTH is 0-based, so a month of 3 is stored as
        // 2. add keeps the day within the new month, so 31 January becomes 28 February.
        calendar!!.add(Calendar.MONTH, month - 1 - calendar!![Calendar.MONTH])
        value = formattedDate
        onDateSetCallback?.invoke(calendar!!.clone() as Calendar)
    }

    override fun onFocusChange(hasFocus: Boolean) {
        if(hasFocus){
            // The view's context must be an Activity. The keyboard is hidden before the dialog
            // opens so that it does not cover the picker.
            val viewFocus = (this.context as Activity).currentFocus
            if (viewFocus != null) {
                val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(viewFocus.windowToken, 0)
            }
            showPicker()
        }
        super.onFocusChange(hasFocus)
    }

    override fun onClick(v: View) {
        showPicker()
    }

    private fun showPicker(){
        when(type){
            Type.DayMonthYear, Type.YearMonthDay -> {
                datePickerDialog!!.show()
            }
            Type.MonthYear -> {
                yearMonthPickerDialog!!.show()
            }
            null -> {}
        }
    }

    fun setDatePickerType(type: Type){
        this.type = type
    }

    /**
     * Returns null while the text is empty, even though the calendar still holds a date.
     */
    fun getCalendar(): Calendar? {
        return if (value.isNotEmpty()) calendar else null
    }

    val formattedDate: String
        get() = dateFormat!!.format(calendar!!.time)

    val date: Date?
        get() = if (value.isNotEmpty()) calendar!!.time else null

    /**
     * Only the text is cleared. The calendar keeps its date, so getCalendar and date report null,
     * but the dialogs still open on the last date.
     */
    fun clearDate() {
        value = ""
    }

    /**
     * The month is 0-based, like Calendar.MONTH: 0 is January.
     */
    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        setInitDate(year, month, dayOfMonth)
        value = formattedDate
    }

    fun setDate(calendar: Calendar?) {
        calendar?.let{
            setInitDate(it.clone() as Calendar)
            value = formattedDate
        }
    }

    fun setDate(date: Date?) {
        date?.let {
            val cal = Calendar.getInstance()
            cal.time = it
            setInitDate(cal)
            value = formattedDate
        }
    }

    fun setInitDate(year: Int, month: Int, dayOfMonth: Int) {
        calendar!![Calendar.YEAR] = year
        calendar!![Calendar.MONTH] = month
        calendar!![Calendar.DAY_OF_MONTH] = dayOfMonth
        initDatePicker()
        yearMonthPickerDialog!!.setDate(calendar!!.time)
    }

    /**
     * Stores a copy, so the caller's later changes to its Calendar do not move this field's date.
     */
    fun setInitDate(calendar: Calendar) {
        this.calendar = calendar.clone() as Calendar
        initDatePicker()
        yearMonthPickerDialog!!.setDate(this.calendar!!.time)
    }

    /**
     * Unlike setDate, the setInitDate overloads move the dialogs' starting date without changing
     * the text.
     */
    fun setInitDate(date: Date) {
        calendar!!.time = date
        initDatePicker()
        yearMonthPickerDialog!!.setDate(calendar!!.time)
    }

    fun setMinDate(calendar: Calendar) {
        minDate = calendar.clone() as Calendar
        initDatePicker()
        yearMonthPickerDialog!!.setMinDate(minDate!!.time)
    }

    fun setMaxDate(calendar: Calendar) {
        maxDate = calendar.clone() as Calendar
        initDatePicker()
        yearMonthPickerDialog!!.setMaxDate(maxDate!!.time)
    }

    fun setMinDate(date: Date) {
        minDate = Calendar.getInstance()
        minDate!!.time = date
        initDatePicker()
        yearMonthPickerDialog!!.setMinDate(minDate!!.time)
    }

    fun setMaxDate(date: Date) {
        maxDate = Calendar.getInstance()
        maxDate!!.time = date
        initDatePicker()
        yearMonthPickerDialog!!.setMaxDate(maxDate!!.time)
    }

    /**
     * The maximum is today's date 18 years back, and that date also becomes the initial date. The
     * minimum is the day after today's date 70 years back. So the range covers anyone who has
     * turned 18 and has not yet turned 70.
     */
    fun setDobDateRange() {
        val calendarMax = Calendar.getInstance()
        val thisYear = calendarMax[Calendar.YEAR]
        calendarMax[Calendar.YEAR] = thisYear - 18
        setMaxDate(calendarMax)
        setInitDate(calendarMax)
        val calendarMin = calendarMax.clone() as Calendar
        calendarMin[Calendar.YEAR] = thisYear - 70
        // Without this extra day, someone turning 70 today would still fall inside the range.
        calendarMin.add(Calendar.DAY_OF_YEAR, 1)
        setMinDate(calendarMin)
    }

    /**
     * The title is set only on the year-month dialog. The day dialog's title is blanked each time
     * it is built and after each selection.
     */
    fun setTitle(title: String) {
        yearMonthPickerDialog!!.setTitle(title)
    }

    enum class Type {
        DayMonthYear, MonthYear, YearMonthDay
    }
}
