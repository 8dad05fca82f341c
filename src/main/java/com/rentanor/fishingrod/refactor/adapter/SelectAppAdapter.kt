/*
 * Lists Selectable candidates, and each candidate binds its own cell. The adapter is the click
 * listener for every cell: a click toggles the check box, writes the new state to the candidate
 * and calls the listener. setOnCheckStateChangeListener must run before the first click, because
 * reading the lateinit field unset throws.
 */
package com.rentanor.fishingrod.refactor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.refactor.item.Selectable

class SelectAppAdapter(private val context: Context, private val candidatesToInstall: List<Selectable>) : BaseAdapter(), View.OnClickListener {

    private lateinit var onCheckStateChangeListener: OnCheckStateChangeListener

    fun getCandidate(position: Int) : Selectable {
        return candidatesToInstall[position]
    }

    override fun getItem(position: Int): Any? {
        return getCandidate(position)
    }

    override fun getCount(): Int {
        return candidatesToInstall.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: SelectCellViewHolder
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_grid_select_app, parent, false)
            holder = SelectCellViewHolder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = convertView.tag as SelectCellViewHolder
        }
        val candidate: Selectable = candidatesToInstall[position]
        candidate.bindCheckHolder(holder)
        holder.cellView.setOnClickListener(this)
        // The position is stored on the check box so the shared onClick can find the candidate,
        // and it is rewritten on every bind because views are recycled.
        holder.checkBox.tag = position
        return v
    }

    fun setOnCheckStateChangeListener(listener: OnCheckStateChangeListener) {
        onCheckStateChangeListener = listener
    }

    override fun onClick(v: View) {
        // v is the cell's root view, whose tag holds the holder set in getView.
        val holder = v.tag as SelectCellViewHolder
        holder.checkBox.toggle()
        val position = holder.checkBox.tag as Int
        getCandidate(position).selected = holder.checkBox.isChecked
        // Passes the total candidate count, not the number selected.
        onCheckStateChangeListener.onCheckStateChanged(holder.checkBox.isChecked, candidatesToInstall.size)
    }
}
