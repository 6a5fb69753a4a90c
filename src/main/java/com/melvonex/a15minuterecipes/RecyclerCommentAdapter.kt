/*
 * Binds each comment to a row and collapses rows that are blocked, by author email or by a
 * "recipeid|id" key found in the comma-separated blockedList preference. Each row shows an
 * approval-status icon, plus a delete button for the user's own comments or a flag button for
 * anyone else's. Delete and report actions are not handled here but forwarded to the host
 * CommentsActivity. The report dialog turns the chosen radio option into a reason code and a key
 * that the activity receives along with the comment ids.
 */
package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.ArrayList

class RecyclerCommentAdapter(

    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemCommentData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * The cast throws ClassCastException if the adapter is built from any other activity, since
     * delete and report clicks must reach CommentsActivity.
     */
    val commentsActivity = activity as CommentsActivity
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    /**
     * Both values are read once when the adapter is built, so later edits to these preferences
     * only show up in a new adapter.
     */
    var email = prefs.getString("email", "")
    var blockedList = prefs.getString("blockedList", "")

    /**
     * Looks up the row's views once so each bind can reuse them.
     */
    class ItemCommentHolder(view: View) : RecyclerView.ViewHolder(view) {

        val itemrelativelayout: RelativeLayout = view.findViewById(R.id.itemrelativelayout)
        val nameTextview: TextView = view.findViewById(R.id.nameTextview)
        val profileImageview: ImageView = view.findViewById(R.id.profileImageview)
        val approvestatusImageview: ImageView = view.findViewById(R.id.approvestatusImageview)
        val deleteImageview: ImageView = view.findViewById(R.id.deleteImageview)
        val flagImageview: ImageView = view.findViewById(R.id.flagImageview)
        val msgTextview: TextView = view.findViewById(R.id.msgTextview)

    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemCommentHolder

        // hide comments whose author or the comment itself is an entry of the comma-separated blocked list
        if (!blockedList!!.split(",").contains(list[position].email.toString()) && !blockedList!!.split(",").contains(list[position].recipeid.toString() + "|" + list[position].id)) {
            // With blockedList "12|7,x", the comment with recipeid 12 and id 7 is hidden, as is
            // every comment whose email is x; split compares whole entries, so "12|70" is not
            // matched by "12|7".
            holder.itemrelativelayout.visibility = View.VISIBLE
            // Both visibility and size are reset because rows are recycled, and a row collapsed
            // for a blocked comment must regain full width and wrapped height.
            holder.itemrelativelayout.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }
        else{
            holder.itemrelativelayout.visibility = View.GONE
            // GONE alone still leaves the item slot in place; zero-size params make the collapsed
            // row take no space.
            holder.itemrelativelayout.layoutParams = RecyclerView.LayoutParams(0, 0)
        }

        holder.nameTextview.text = list[position].name

        Glide.with(activity)
            .load(list[position].photourl)
            .circleCrop()
            .into(holder.profileImageview)

        // The message is parsed as HTML, so tags in the stored text appear as formatting.
        holder.msgTextview.text = HtmlCompat.fromHtml(list[position].msg.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Status "0" is pending and shows the plain icon, "2" is rejected and shows it tinted, any
        // other value hides it; clearing the filter removes a red tint left by a recycled row.
        if (list[position].approvestatus == "0"){
            holder.approvestatusImageview.visibility = View.VISIBLE
            holder.approvestatusImageview.clearColorFilter()
        }
        else if (list[position].approvestatus == "2"){
            holder.approvestatusImageview.visibility = View.VISIBLE
            holder.approvestatusImageview.setColorFilter(ContextCompat.getColor(activity, R.color.reddark0), PorterDuff.Mode.SRC_IN)
        }
        else{
            holder.approvestatusImageview.visibility = View.GONE
        }

        holder.approvestatusImageview.setOnClickListener {

            if (list[position].approvestatus == "0"){
                Toast.makeText(activity, activity.getString(R.string.comment_pending), Toast.LENGTH_SHORT).show()
            }
            else if (list[position].approvestatus == "2"){
                Toast.makeText(activity, activity.getString(R.string.comment_rejected), Toast.LENGTH_SHORT).show()
            }
        }

        // Ownership is decided by comparing the comment's email with the stored email.
        if (list[position].email == email){
            holder.deleteImageview.visibility = View.VISIBLE
            holder.flagImageview.visibility = View.GONE
        }
        else{
            holder.deleteImageview.visibility = View.GONE
            holder.flagImageview.visibility = View.VISIBLE
        }

        holder.deleteImageview.setOnClickListener {
            commentsActivity.deleteClickListener(list[position].id.toString(), list[position].recipeid.toString())
        }


        holder.flagImageview.setOnClickListener {

            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            val inflater: LayoutInflater = LayoutInflater.from(activity)
            // No parent is passed because the dialog supplies its own container.
            val dialogView: View = inflater.inflate(R.layout.dialogbox_report_comment, null)

            val radioGroup: RadioGroup = dialogView.findViewById(R.id.radioGroup1)

            builder.setView(dialogView)

            builder.setTitle(activity.getString(R.string.report))

            builder.setPositiveButton(context.getString(R.string.report)) { dialog, which ->

                val checkedId = radioGroup.checkedRadioButtonId
                val radioButton = dialogView.findViewById<View>(checkedId) as RadioButton?
                var radioPosition = 0
                // radio1 gives reason 1, radio2 gives 2, and no selection or any other button
                // leaves 0.
                when (checkedId) {
                    R.id.radio1 -> radioPosition = 1
                    R.id.radio2 -> radioPosition = 2
                }
                var deleterecord = ""
                // Reasons 0 and 1 produce the per-comment key in the same "recipeid|id" form the
                // blocked-list check matches, while reason 2 produces the author's email.
                if (radioPosition == 0 || radioPosition == 1){
                    deleterecord = list[position].recipeid.toString() + "|" + list[position].id
                }
                else{
                    deleterecord = list[position].email.toString()
                }
                // The dialog has no cancel button, so dismissing it without pressing Report sends
                // nothing.
                commentsActivity.reportClickListener(list[position].id.toString(), list[position].recipeid.toString(), radioPosition, deleterecord)
            }

            builder.show()

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view itself.
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return ItemCommentHolder(itemView)

    }

}
