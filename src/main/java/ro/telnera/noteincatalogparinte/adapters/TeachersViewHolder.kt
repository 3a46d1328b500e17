/*
 * Holds a row's name TextView, which is null if the layout lacks that id. It builds a long-press
 * menu item whose group id carries the row's adapter position.
 */
package ro.telnera.noteincatalogparinte.adapters

import android.view.ContextMenu
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ro.telnera.noteincatalogparinte.R

class TeachersViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnCreateContextMenuListener {
    val nameTv: TextView?

    init {
        nameTv = view.findViewById(R.id.onechild_name_tv)
    }

    /**
     * The item uses id 3 and title "Sterge", and it is added only when both menu and view are
     * non-null.
     */
    override fun onCreateContextMenu(contextMenu: ContextMenu?, view: View?, contextMenuInfo: ContextMenu.ContextMenuInfo?) {
        contextMenu?.let {contMenu->
            view?.let {v->
                contMenu.add(this.adapterPosition, 3, 0,"Sterge")
            }
        }
    }

}
