/*
 * A compound text field view that inflates a layout with an icon, a label, an EditText, a second
 * hint, an error line and a validator icon, and forwards most calls to the EditText. Attributes
 * read in the two-argument constructor feed init(), which binds the children, wires listeners and
 * calls update(), which ends in toggleLabel(). Each text change reaches afterTextChanged, which
 * re-runs toggleLabel, clears the error, shows the second hint only while empty and shows a check
 * or cross from onValidationCallback. toggleLabel moves the label between a centered spot over the
 * text and a floated spot above it with a ConstraintSet transition and a text size animation,
 * while setInputType sets keyboard, filters and length per EInputType.
 */
package dev.android.chanchunhim.input.views.base

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import dev.android.chanchunhim.input.R
import dev.android.chanchunhim.input.formatter.AsteriskPasswordTransformationMethod
import dev.android.chanchunhim.input.formatter.CurrencyFormatter
import dev.android.chanchunhim.input.utils.StringUtil

/**
 * LeakingThis is suppressed because every constructor calls init(), which registers this object as
 * a text watcher and as a listener target before construction ends.
 */
@Suppress("LeakingThis", "unused")
open class Input : LinearLayout, TextWatcher {

    /**
     * Protected so subclasses can reach the root and the EditText; other child views stay private.
     */
    protected var ll_root: LinearLayout? = null
    private var cl_input: ConstraintLayout? = null
    private var iv_icon: ImageView? = null
    private var tv_label: TextView? = null
    /**
     * Holds all text state; many methods use !! on it, so they assume init() has already bound it.
     */
    protected var et_value: EditText? = null
    private var tv_second_hint: TextView? = null
    private var tv_error: TextView? = null
    private var iv_validator: ImageView? = null

    // attributes
    private var inputType: EInputType? = null
    /**
     * The attribute reader yields 0 when no icon is set, and update() treats both null and 0 as no
     * icon.
     */
    private var leftIconResId: Int? = null
    private var label: String? = null
    private var defValue: String? = null
    private var hint: String? = null
    private var secondHint: String? = null
    private var hasFloatingLabel: Boolean = true
    private var keepFloatingLabel: Boolean = false
    private var floatOnFocus: Boolean = false
    private var selectAllOnFocus: Boolean = false
    /**
     * Returning true shows a check tinted with the primary color, false shows a red cross, and a
     * null callback hides the validator icon.
     */
    var onValidationCallback: ((Input, String) -> Boolean)? = null
    var onFocusListener: ((Input) -> Unit)? = null
    private var primaryColor: ColorStateList? = null
    /**
     * Smallest measured label height seen so far, with 0 meaning not yet recorded.
     */
    private var defaultLabelHeight = 0 // record default

    /**
     * Milliseconds for the bounds transition; the label size animation runs 50 ms longer.
     */
    private var animationTime: Int? = null

    private var labelFontSize: Float? = null
    private var valueFontSize: Float? = null
    private var labelFontColor: ColorStateList? = null
    private var valueFontColor: ColorStateList? = null
    private var hintFontColor: ColorStateList? = null

    /**
     * Filters only accumulate: setMaxLength and setInputType append and then reapply the whole
     * list, so earlier filters stay active.
     */
    private val inputFilters = ArrayList<InputFilter>()

    /**
     * Null until the first toggleLabel call, so that first call always differs from the computed
     * state and applies a layout.
     */
    private var isLabelFloated: Boolean? = null

    /**
     * Phone and CreditCard return only digits and HKID drops special characters, while other types
     * return the raw text; the setter replaces the text, which fires afterTextChanged.
     */
    var value: String
        get() = when (inputType) {
            EInputType.HKID -> StringUtil.removeSpecialChars(et_value?.text.toString()) ?: ""
            EInputType.Phone, EInputType.CreditCard -> StringUtil.cleanToNumeric(et_value?.text.toString()) ?: ""
            else -> et_value?.text.toString()
        }
        set(value) {
            et_value?.setText(value)
        }

    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * Falls back to true for hasFloatingLabel, false for the other flags and the dimen resources
     * for both font sizes when attributes are absent.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.Input,
                0, 0).apply {
            // The finally block recycles the TypedArray even if reading an attribute throws.
            try {
                leftIconResId = getResourceId(R.styleable.Input_leftIcon, 0)
                label = getString(R.styleable.Input_label)
                defValue = getString(R.styleable.Input_value)
                hint = getString(R.styleable.Input_hint)
                secondHint = getString(R.styleable.Input_secondHint)
                hasFloatingLabel = getBoolean(R.styleable.Input_hasFloatingLabel, true)
                keepFloatingLabel = getBoolean(R.styleable.Input_keepFloatingLabel, false)
                floatOnFocus = getBoolean(R.styleable.Input_floatOnFocus, false)
                selectAllOnFocus = getBoolean(R.styleable.Input_selectAllOnFocus, false)

                labelFontSize = getDimension(R.styleable.Input_labelTextSize, resources.getDimension(R.dimen.font_size_label))
                valueFontSize = getDimension(R.styleable.Input_valueTextSize, resources.getDimension(R.dimen.font_size_value))

                labelFontColor = getColorStateList(R.styleable.Input_labelTextColor)
                valueFontColor = getColorStateList(R.styleable.Input_valueTextColor)
                hintFontColor = getColorStateList(R.styleable.Input_hintTextColor)
            } finally {
                recycle()
            }
        }
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * After the normal pass, the label and EditText are measured unconstrained to get their
     * natural heights, and the input area height is set to label plus text height, e.g. a 40 px
     * label and 120 px EditText give 160 px, or just 120 px when the label does not float.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Measure to properly position views.
        tv_label?.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        et_value?.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        // The label text size swings between the value and label sizes during animation, so
        // keeping the minimum stops the reserved label space from growing while the label is
        // large.
        if (defaultLabelHeight == 0 || tv_label!!.measuredHeight < defaultLabelHeight) {
            defaultLabelHeight = tv_label!!.measuredHeight
        }

        cl_input?.layoutParams?.height = (if (hasFloatingLabel) defaultLabelHeight else 0) + et_value!!.measuredHeight
    }

    /**
     * Order matters: font fallbacks come before sizes are applied, lookups follow inflation, and
     * update() runs before setText(defValue) so the first afterTextChanged sees the label already
     * set.
     */
    private fun init() {
        primaryColor = getPrimaryColor()
        animationTime = 150

        // fall back to the default sizes when no attributes were read
        if (labelFontSize == null)
            labelFontSize = resources.getDimension(R.dimen.font_size_label)
        if (valueFontSize == null)
            valueFontSize = resources.getDimension(R.dimen.font_size_value)

        // Inflates with this view as parent, so the layout's children are attached directly under
        // this LinearLayout.
        View.inflate(context, R.layout.component_input, this)

        ll_root = findViewById(R.id.ll_root)

        cl_input = findViewById(R.id.cl_input)

        iv_icon = findViewById(R.id.iv_icon)

        tv_label = findViewById(R.id.tv_label)

        et_value = findViewById(R.id.et_value)

        tv_second_hint = findViewById(R.id.tv_second_hint)

        tv_error = findViewById(R.id.tv_error)

        iv_validator = findViewById(R.id.iv_validator)

        // Touches anywhere on the root are passed to the EditText, so tapping the label or icon
        // area reaches the text field; the return value is whether the EditText handled the touch.
        ll_root?.setOnTouchListener { _, event ->
            et_value!!.dispatchTouchEvent(event)
        }

        // The label starts with the EditText's hint colors and is overridden only when
        // labelTextColor was given.
        tv_label?.setTextColor(et_value?.hintTextColors)
        tv_label?.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize!!)
        if(labelFontColor != null)
            tv_label?.setTextColor(labelFontColor)

        // A fresh id keeps saved text state separate when several Inputs share one hierarchy;
        // toggleLabel's ConstraintSet calls use this new id.
        et_value?.id = View.generateViewId()
        et_value?.isSaveEnabled = true
        et_value?.addTextChangedListener(this)
        // Done and Search clear focus, which also hides the keyboard, and consume the action;
        // other actions return false so default handling continues.
        et_value?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                clearFocus()
                true
            } else
                false
        }
        // Runs the subclass hook first, then toggleLabel so floatOnFocus can float or drop the
        // label.
        et_value?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                this@Input.onFocusChange(hasFocus)
                toggleLabel()
            }
        }
        et_value?.setSelectAllOnFocus(selectAllOnFocus)
        et_value?.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize!!)
        if(valueFontColor != null)
            et_value?.setTextColor(valueFontColor)
        if(hintFontColor != null)
            et_value?.setHintTextColor(hintFontColor)

        // re-add et_value so that it is the last child of the constraint layout
        cl_input!!.removeView(et_value)
        cl_input!!.addView(et_value)

        update()

        et_value?.setText(defValue)
    }

    /**
     * Pushes stored icon, label and second hint into the views and re-evaluates the label
     * position; each public setter calls it after changing a field.
     */
    private fun update() {
        // left icon resource id
        if (leftIconResId != null && leftIconResId != 0) {
            iv_icon?.visibility = View.VISIBLE
            iv_icon?.setImageResource(leftIconResId!!)
        } else
            iv_icon?.visibility = View.GONE

        tv_label?.text = label

        tv_second_hint?.text = secondHint

        toggleLabel()
    }

    /**
     * Subclasses that override this must call super to keep onFocusListener firing.
     */
    protected open fun onFocusChange(hasFocus: Boolean) {
        onFocusListener?.invoke(this)
    }

    /**
     * Resolves the theme's colorPrimary through obtainStyledAttributes and recycles the array
     * before returning the color list.
     */
    private fun getPrimaryColor(): ColorStateList {
        // default color
        val colorAttr = TypedValue()
        val colorArray = intArrayOf(R.attr.colorPrimary)
        val appearance = context.obtainStyledAttributes(colorAttr.data, colorArray)
        val primaryColor = appearance.getColorStateList(0)
        appearance.recycle()
        return primaryColor
    }

    fun length(): Int {
        return et_value!!.length()
    }

    /**
     * Reports the EditText's focus, not whether focus is anywhere inside this layout.
     */
    override fun hasFocus(): Boolean {
        return et_value!!.hasFocus()
    }

    /**
     * The label is toggled too so its ColorStateList can show the disabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        tv_label!!.isEnabled = enabled
        et_value!!.isEnabled = enabled
        super.setEnabled(enabled)
    }

    fun setImeOptions(imeOptions: Int) {
        et_value?.imeOptions = imeOptions
    }

    /**
     * Does nothing when the EditText is not focusable.
     */
    fun focus() {
        if (et_value == null || !et_value!!.isFocusable)
            return

        et_value?.requestFocus()
    }

    /**
     * Hides the soft keyboard using the EditText's window token as well as clearing focus.
     */
    override fun clearFocus() {
        et_value?.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(et_value?.windowToken, 0)
        super.clearFocus()
    }

    fun setMaxLength(maxLength: Int) {
        inputFilters.add(InputFilter.LengthFilter(maxLength))
        et_value?.filters = inputFilters.toTypedArray()
    }

    open fun setSelection(index: Int) {
        et_value?.setSelection(index)
    }

    fun selectAll() {
        et_value?.selectAll()
    }

    fun setSelectAllOnFocus(selectAllOnFocus: Boolean) {
        et_value?.setSelectAllOnFocus(selectAllOnFocus)
    }

    /**
     * Passing null or 0 hides the icon.
     */
    fun setLeftIcon(@DrawableRes leftIconResId: Int?) {
        this.leftIconResId = leftIconResId
        update()
    }

    fun setLabel(label: String) {
        this.label = label
        update()
    }

    fun setHasFloatingLabel(hasFloatingLabel: Boolean) {
        this.hasFloatingLabel = hasFloatingLabel
        update()
    }

    /**
     * Null and empty both hide the error line and clear its text.
     */
    fun setErrorText(errorText: String?) {
        if (errorText == null || errorText.isEmpty()) {
            tv_error!!.text = ""
            tv_error!!.visibility = View.GONE
        } else {
            tv_error!!.text = errorText
            tv_error!!.visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the listener set in init(), so Done and Search stop clearing focus unless the new
     * listener does so.
     */
    fun setOnEditorActionListener(l: TextView.OnEditorActionListener) {
        et_value?.setOnEditorActionListener(l)
    }

    /**
     * Adds alongside this Input, which stays registered as a watcher.
     */
    fun addTextChangedListener(watcher: TextWatcher) {
        et_value?.addTextChangedListener(watcher)
    }

    /**
     * Empty because only afterTextChanged is needed from TextWatcher.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        // toggle label when after text input
        toggleLabel()

        // show second hint only while the input is empty
        tv_second_hint!!.visibility = if (secondHint != null && !secondHint!!.isEmpty() && s.isEmpty()) View.VISIBLE else View.GONE

        // reset error message
        setErrorText(null)

        // Null when no callback is set, which hides the validator icon below.
        val valid = onValidationCallback?.invoke(this, s.toString())
        if (valid != null) {
            iv_validator?.setImageResource(if (valid) R.drawable.ic_check_black_24dp else R.drawable.ic_close_black_24dp)
            iv_validator?.setColorFilter(if(valid) primaryColor!!.defaultColor else ContextCompat.getColor(context, android.R.color.holo_red_dark))
            iv_validator?.visibility = View.VISIBLE
        } else
            iv_validator?.visibility = View.GONE
    }

    /**
     * Decides placement by precedence: no label or floating disabled never floats, then
     * keepFloatingLabel, then non-empty text, then focus when floatOnFocus is set. For example,
     * label "Name", empty text, floatOnFocus true and focused gives a floated label.
     */
    private fun toggleLabel() {
        val shouldFloated = if (TextUtils.isEmpty(label) || !hasFloatingLabel)
            false
        else if (keepFloatingLabel)
            true
        else if (et_value!!.text.isNotEmpty())
            true
        else if (floatOnFocus)
            et_value!!.hasFocus()
        else
            false

        // Returning early when nothing changed keeps each keystroke from restarting the animation.
        if (isLabelFloated == shouldFloated) return

        isLabelFloated = shouldFloated

        // toggle hint
        et_value?.hint = if (!TextUtils.isEmpty(hint) && isLabelFloated == true) hint else ""

        // relocated tv_label
        val cSet = ConstraintSet()
        // Starts from the current constraints so only the label and EditText links are changed.
        cSet.clone(cl_input)

        if (isLabelFloated == true) {
            cSet.connect(tv_label!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            cSet.connect(tv_label!!.id, ConstraintSet.BOTTOM, et_value!!.id, ConstraintSet.TOP)
            // A bias of 1.0 pushes the EditText to the bottom, under the floated label.
            cSet.setVerticalBias(et_value!!.id, 1.0f)
        } else {
            cSet.connect(tv_label!!.id, ConstraintSet.TOP, et_value!!.id, ConstraintSet.TOP)
            cSet.connect(tv_label!!.id, ConstraintSet.BOTTOM, et_value!!.id, ConstraintSet.BOTTOM)
            // Unfloated, the label spans the EditText's full height and is centered over it.
            cSet.constrainDefaultHeight(tv_label!!.id, ConstraintSet.MATCH_CONSTRAINT)
            cSet.setVerticalBias(tv_label!!.id, 0.5f) // center
            cSet.setVerticalBias(et_value!!.id, 0.5f) // center
        }

        // call begin delayed transition for position animation
        val tSet = TransitionSet()
        tSet.addTransition(ChangeBounds())
        tSet.duration = animationTime!!.toLong()
        // beginDelayedTransition must run before applyTo so ChangeBounds captures the old bounds
        // and animates to the new ones.
        TransitionManager.beginDelayedTransition(cl_input, tSet)
        cSet.applyTo(cl_input)

        // Floating shrinks the label from value size to label size, and dropping it does the
        // reverse.
        val from = if (isLabelFloated == true) valueFontSize!! else labelFontSize!!
        val to = if (isLabelFloated == true) labelFontSize!! else valueFontSize!!

        val valueAnimator = ValueAnimator.ofFloat(from, to)
        // With animationTime 150 this runs 200 ms, each frame setting the label size in pixels.
        valueAnimator.duration = (animationTime!! + 50).toLong()
        valueAnimator.addUpdateListener { animation -> tv_label!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, animation.animatedValue as Float) }
        valueAnimator.start()
    }

    enum class EInputType {
        /**
         * Normal signal number
         */
        Number,
        /**
         * Decimal number
         */
        Decimal,
        /**
         * HK phone number
         */
        Phone,
        /**
         * Email
         */
        Email,
        /**
         * English Name
         */
        Name,
        /**
         * Currency
         */
        Currency,
        /**
         * Password
         */
        Password,
        /**
         * Non-password
         */
        NonPassword,
        /**
         * HKID
         */
        HKID,
        /**
         * Bank account number
         */
        AccountNo,
        /**
         * Credit card
         */
        CreditCard,
        /**
         * Credit card security code
         */
        CVV,
    }

    /**
     * Stores the type for the value getter, then adjusts keyboard, filters and length; filters and
     * max lengths from earlier calls remain because inputFilters only grows.
     */
    fun setInputType(input: EInputType?) {
        inputType = input
        when (input) {
            EInputType.Number -> {
                // setRawInputType swaps the keyboard to the phone pad without replacing the
                // current key listener.
                et_value?.setRawInputType(InputType.TYPE_CLASS_PHONE)
            }
            EInputType.Decimal -> {
                et_value?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            EInputType.Phone -> {
                et_value?.setRawInputType(InputType.TYPE_CLASS_PHONE)
                // Appends a 9 character length filter.
                setMaxLength(9)
            }
            EInputType.Email -> {
                et_value?.inputType  = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            EInputType.Name -> {
                // Names are capped at 25 characters, forced to upper case, and restricted to
                // letters and spaces by the custom filter.
                inputFilters.add(InputFilter.LengthFilter(25))
                inputFilters.add(InputFilter.AllCaps())
                inputFilters.add(object : InputFilter {
                    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
                        if (source == "") return source

                        // The whole inserted chunk is kept or dropped, so pasting "Ann1" inserts
                        // nothing, while "Ann" becomes "ANN" through AllCaps.
                        return if (source.toString().matches(Regex("[a-zA-Z ]+")))
                            source
                        else
                            ""
                    }
                })
                et_value?.filters = inputFilters.toTypedArray()
                // The visible password variation with no suggestions keeps the keyboard from
                // offering completions.
                et_value?.inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            EInputType.Currency -> {
                et_value?.setRawInputType(InputType.TYPE_CLASS_PHONE)
                // CurrencyFormatter is attached as an extra watcher on the EditText, next to this
                // Input.
                et_value?.addTextChangedListener(CurrencyFormatter(et_value!!))
            }
            EInputType.Password -> {
                et_value?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                // Characters are masked with the asterisk transformation and input is capped at 8
                // characters.
                et_value?.transformationMethod = AsteriskPasswordTransformationMethod()
                setMaxLength(8)
            }
            EInputType.NonPassword -> {
                // Only removes any transformation, so text shows in plain form; keyboard and
                // filters are left as they were.
                et_value?.transformationMethod = null
            }
            EInputType.HKID -> {
                // HKID forces upper case and reapplies the accumulated filters.
                inputFilters.add(InputFilter.AllCaps())
                et_value?.filters = inputFilters.toTypedArray()
                et_value?.inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            EInputType.AccountNo -> {
                et_value?.setRawInputType(InputType.TYPE_CLASS_PHONE)
            }
            EInputType.CreditCard -> {
                et_value?.setRawInputType(InputType.TYPE_CLASS_PHONE)
                // Allows up to 19 characters, while the value getter returns only the digits.
                setMaxLength(19)
            }
            EInputType.CVV -> {
                et_value?.setRawInputType(InputType.TYPE_CLASS_PHONE)
                setMaxLength(3)
            }
            // A null type only clears the stored type, so value returns the raw text.
            null -> {}
        }
    }
}
