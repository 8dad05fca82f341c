/*
 * Shows a full-width, bottom-anchored dialog that lists the shared dialog cells in a grid and
 * keeps a running selected count in its title. When the user confirms, it hands the chosen cells
 * to a SelectListener. The adapter's check callback updates the count, and show() recounts it from
 * the cells' selected flags. setConfirmEnabled switches between the button row and a prompt, and
 * swallows touches while the prompt shows. setSelectListener must be called before the confirm
 * button is tapped with any cell selected.
 */
package com.rentanor.fishingrod.dualspace

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.ext.lazyDialogView
import com.rentanor.fishingrod.refactor.adapter.OnCheckStateChangeListener
import com.rentanor.fishingrod.refactor.adapter.SelectAppAdapter
import com.rentanor.fishingrod.refactor.item.Selectable

class SelectAppDialog(context: Context) : Dialog(context, R.style.select_app_dialog) {
    val btnWrapper by lazyDialogView<SelectAppDialog, View>(R.id.btn_wrapper)
    private val gridView by lazyDialogView<SelectAppDialog, GridView>(R.id.grid)
    private val positive by lazyDialogView<SelectAppDialog, Button>(R.id.btn_position)
    private val negative by lazyDialogView<SelectAppDialog, Button>(R.id.btn_negative)
    internal val title by lazyDialogView<SelectAppDialog, TextView>(R.id.tv_title)
    private val promptWrapper by lazyDialogView<SelectAppDialog, View>(R.id.prompt_wrapper)

    private lateinit var cells: List<Selectable>
    private lateinit var adapter: SelectAppAdapter
    private var selectedCount = 0
    private var totalCount = 0

    /**
     * While this is false, dispatchTouchEvent consumes every touch, so the grid, the buttons and
     * an outside tap all do nothing.
     */
    private var touchEnabled = true

    /**
     * The view delegates above must stay declared before this block, because setupViews reads them
     * and a delegate declared later would not exist yet.
     */
    init {
        setupViews(context)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!touchEnabled) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun setupViews(context: Context) {
        setContentView(R.layout.dialog_select_app)
        val lp = window.attributes.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        window.attributes = lp
        window.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        cells = DualSpaceManager.dialogCells
        adapter = SelectAppAdapter(context, cells)
        adapter.setOnCheckStateChangeListener(object :
            com.rentanor.fishingrod.refactor.adapter.OnCheckStateChangeListener {
            override fun onCheckStateChanged(checked: Boolean, count: Int) {
                if (checked) {
                    selectedCount++
                } else {
                    selectedCount--
                }
                // The total shown here comes from the adapter's count argument, not from
                // totalCount.
                title.text = context.getString(R.string.select_app_count, selectedCount, count)
            }
        })
        gridView.adapter = adapter

        // add listeners
        negative.setOnClickListener {
            dismiss()
        }
        // Selection is read from each cell's selected flag, not from selectedCount. With nothing
        // selected the dialog just closes; otherwise it stays open and the listener decides what
        // follows.
        positive.setOnClickListener {
            val selectedCells = cells.filter { it.selected }
            if (selectedCells.isEmpty()) {
                dismiss()
            } else {
                selectListener.onCellsSelected(selectedCells)
            }
        }
    }

    /**
     * Only the counter is zeroed; each cell's selected flag is untouched, and show() recounts it.
     */
    fun resetSelection() {
        selectedCount = 0
    }

    override fun show() {
        super.show()
        // Re-enables touches and the buttons in case an earlier showing ended with
        // setConfirmEnabled(false).
        setConfirmEnabled(true)

        totalCount = cells.size
        // Recounted from selected so the title matches the cells even after resetSelection().
        selectedCount = cells.fold(0) { c, it -> if (it.selected) c + 1 else c }
        // For example, three cells with two selected fill the string with 2 and 3.
        title.text = context.getString(R.string.select_app_count, selectedCount, totalCount)
        adapter.notifyDataSetChanged()
        btnWrapper.visibility = View.VISIBLE
        promptWrapper.visibility = View.GONE
    }

    /**
     * Passing false hides the button row, shows the prompt and blocks all touches until this is
     * called with true or show() runs.
     */
    fun setConfirmEnabled(enabled: Boolean) {
        touchEnabled = enabled
        btnWrapper.visibility = if (enabled) View.VISIBLE else View.GONE
        promptWrapper.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    interface SelectListener {
        fun onCellsSelected(selected: List<Selectable>)
    }

    private lateinit var selectListener: SelectListener
    fun setSelectListener(selectListener: SelectListener) {
        this.selectListener = selectListener
    }
}
