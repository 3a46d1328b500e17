/*
 * Shows each logged-in user's studentName as a row and reports taps through an Rx subject. Callers
 * subscribe to it via getPositionClicks. Long-pressing a row opens the context menu built by
 * TeachersViewHolder.
 */
package ro.telnera.noteincatalogparinte.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import ro.telnera.noteincatalogparinte.R
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser

class AdapterListLoggedInUsers(val items: List<LoggedinUser>, val context: Context) : RecyclerView.Adapter<TeachersViewHolder>() {

    fun getItemAtPosition(position: Int): LoggedinUser = items[position]

    /**
     * PublishSubject does not replay, so only subscribers attached at the moment of a tap receive
     * it.
     */
    private val onClickSubject = PublishSubject.create<LoggedinUser>()
    private val onLongClickSubject = PublishSubject.create<LoggedinUser>()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeachersViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_onechildren, parent, false)
        return TeachersViewHolder(view)
    }

    override fun onBindViewHolder(holder: TeachersViewHolder, position: Int) {
        holder.nameTv?.let {nameTv->
            nameTv.text = items[position].studentName
        }
        // The listener captures the bound index and emits whatever item sits at that index in
        // items when tapped.
        holder.itemView.setOnClickListener{onClickSubject.onNext(items[position])}

        // The holder supplies the context menu entries for this row.
        holder.itemView.setOnCreateContextMenuListener(holder)
    }

    fun getPositionClicks():Observable<LoggedinUser> = onClickSubject
    fun getLongClicks():Observable<LoggedinUser> = onLongClickSubject

}
