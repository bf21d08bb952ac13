/*
 * Turns the inherited input into a pick-list: tapping or focusing it opens a modal ListPopupWindow
 * anchored to this view, and picking a row writes that row's text into value and records its
 * position. Choices come from an Int-to-String map whose values, in the map's iteration order,
 * fill the popup's adapter, so one position indexes the adapter rows and the map's keys and values
 * alike. A drop-down arrow added to ll_root turns to 180 degrees while the popup shows and back to
 * 0 when it is dismissed.
 */
package dev.android.chanchunhim.input.views.spinner

import android.app.Activity
import android.content.Context
import android.support.v7.widget.ListPopupWindow
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.transitionseverywhere.Rotate
import com.transitionseverywhere.TransitionManager
import dev.android.chanchunhim.input.R
import dev.android.chanchunhim.input.views.base.Input

class Spinner: Input, View.OnClickListener, AdapterView.OnItemClickListener {
    private var listPopupWindow: ListPopupWindow? = null
    private var iv_arrow: ImageView? = null
    private var keyValueMap: Map<Int, String>? = null
    private var adapter: ArrayAdapter<String>? = null
    
    /**
     * Position into the adapter rows and map entries; -1 means nothing is selected.
     */
    var selectedIndex = -1
        private set
    
    /**
     * Called with the picked position after value is updated; its Boolean result is not read.
     */
    var onItemSelectedCallback: ((Int) -> Boolean)? = null
    
    constructor(context: Context) : super(context) {
        init()
    }
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }
    
    private fun init() {
        et_value!!.setOnClickListener(this)
        // With no key listener the text cannot be typed, so it changes only through selection.
        et_value!!.keyListener = null
        
        listPopupWindow = ListPopupWindow(context)
        listPopupWindow!!.setWidth(ListPopupWindow.WRAP_CONTENT)
        listPopupWindow!!.height = ListPopupWindow.WRAP_CONTENT
        listPopupWindow!!.anchorView = this
        listPopupWindow!!.isModal = true
        listPopupWindow!!.setOnItemClickListener(this)
        listPopupWindow!!.setOnDismissListener(object: PopupWindow.OnDismissListener {
            override fun onDismiss() {
                TransitionManager.beginDelayedTransition(ll_root, Rotate())
                iv_arrow!!.rotation = 0f
            }
        })
     
        // add an arrow drop on the right
        val dp24 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        iv_arrow = ImageView(context)
        iv_arrow!!.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp)
        iv_arrow!!.scaleType = ImageView.ScaleType.FIT_CENTER
        ll_root!!.addView(
                iv_arrow,
                LinearLayout.LayoutParams(dp24, dp24))
    }
    
    /**
     * Posts rather than showing at once; with delay true it waits 200 ms so the soft keyboard can
     * close first.
     */
    private fun show(delay: Boolean) {
        // delay to hide softkey board
        postDelayed(object: Runnable {
            override fun run() {
                listPopupWindow!!.show()
                // rotate the arrow to upside
                TransitionManager.beginDelayedTransition(ll_root, Rotate())
                iv_arrow!!.rotation = 180f
            }
        }, if (delay) 200L else 0L)
    }
    
    override fun onFocusChange(hasFocus: Boolean) {
        if (hasFocus) {
            // Requires the context to be an Activity; when a view holds focus, the keyboard is
            // hidden from its window and the popup opens after the delay.
            val view = (context as Activity).currentFocus
            if (view != null) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                
                show(true)
            }
            else {
                show(false)
            }
        }
        
        super.onFocusChange(hasFocus)
    }
    
    override fun onClick(v: View) {
        show(false)
    }
    
    /**
     * Index and text are set before the callback so it can read the selection, then dismissing the
     * popup turns the arrow back.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        selectedIndex = position
        value = adapter!!.getItem(position)
        onItemSelectedCallback?.invoke(position)
        listPopupWindow!!.dismiss()
    }
    
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
    }
    
    fun setKeyValueMap(keyValueMap: Map<Int, String>?) {
        this.keyValueMap = keyValueMap
        // Resets the index but leaves the shown text; a null map becomes empty so later !! calls
        // on keyValueMap hold.
        selectedIndex = -1
        if (this.keyValueMap == null) {
            this.keyValueMap = mapOf()
        }
        adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, this.keyValueMap!!.values.toList())
        listPopupWindow!!.setAdapter(adapter)
    }
    
    /**
     * key wins over value. With map {10:"A", 20:"B"}, key 20 gives index 1 and text "B"; an absent
     * key gives -1, which the index overload ignores, keeping the old selection.
     */
    fun setSelection(key: Int? = null, value: String? = null) {
        if (keyValueMap != null && !keyValueMap!!.isEmpty()) {
            if (key != null) {
                setSelection(keyValueMap!!.keys.indexOf(key))
            }
            else if (value != null) {
                setSelection(keyValueMap!!.values.indexOf(value))
            }
        }
    }
    
    override fun setSelection(index: Int) {
        if (index != -1) {
            selectedIndex = index
            value = adapter!!.getItem(index)
        }
    }
    
    fun getSelectedValue(): String? {
        // elementAt walks the values in the order the adapter was built from, so the index matches
        // the picked row.
        return if (selectedIndex == -1) null else keyValueMap!!.values.elementAt(selectedIndex)
    }
    
    fun getSelectedKey(): Int? {
        return if (selectedIndex == -1) null else keyValueMap!!.keys.elementAt(selectedIndex)
    }
    
    fun clearSelection() {
        listPopupWindow!!.clearListSelection()
        selectedIndex = -1
        value = ""
    }
}
