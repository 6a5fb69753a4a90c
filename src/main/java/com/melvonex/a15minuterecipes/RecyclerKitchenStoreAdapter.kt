/*
 * Feeds a RecyclerView with a sectioned kitchen-store list in which header rows and ingredient
 * rows share one flat list, so the adapter position indexes list directly. getItemViewType and
 * onBindViewHolder work out the same five header positions from the group lengths, and
 * onCreateViewHolder picks the layout from that type. Item rows load their image with Glide. A tap
 * hands the position to RecipeStoreActivity, and a long press opens GridActivity with a server
 * query for that ingredient.
 */
package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.net.URLEncoder

/**
 * The group lengths count only item rows, and each header takes one more slot in list, so list
 * needs an entry at every header position. For example, veglen 3, fruitslen 2, non_veglen 4 and
 * otherlen 1 put headers at 0, 4, 7, 12 and 14.
 */
class RecyclerKitchenStoreAdapter(val activity: Activity,val context: Context, val list: ArrayList<ItemKitchenStoreData>,val veglen: Int,val fruitslen: Int,val non_veglen: Int, val otherlen: Int, val preferencelen: Int
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_TITLE = 1
    }
    // A title row precedes each group: veg, fruit, non-veg, other, preference
    override fun getItemViewType(position: Int): Int {
        // Each vN is the last position of a group, so vN+1 is the next header; the added 1, 2 and
        // 3 count the headers already passed.
        val v1=veglen
        val v2=veglen+1+fruitslen
        val v3=veglen+fruitslen+2+non_veglen
        val v4=veglen+fruitslen+non_veglen+3+otherlen
        return when {
            position == 0 -> VIEW_TYPE_TITLE
            position == v1+1 -> VIEW_TYPE_TITLE
            position == v2+1 -> VIEW_TYPE_TITLE
            position == v3+1 -> VIEW_TYPE_TITLE
            position == v4+1 -> VIEW_TYPE_TITLE
            else -> VIEW_TYPE_ITEM
        }
    }

    /**
     * These are read once when the adapter is built, so later preference changes do not reach rows
     * bound by this instance.
     */
    val prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val lang = prefs.getString("lang", "")
    val region = prefs.getString("region", "")

    /**
     * The cast happens at construction, so building this adapter from any other activity throws
     * ClassCastException before any row is bound.
     */
    val recipestoreActivity= activity as RecipeStoreActivity

    override fun getItemCount(): Int { return list.size }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kitchenstore, parent, false)
            ItemKitchenstoreHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kitchenstore_title, parent, false)
            ItemKitchenstoreTitleHolder(view)
        }
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The type is worked out again from the position; the casts below rely on it matching the
        // type onCreateViewHolder used for this holder.
        val viewType = getItemViewType(position)
        when (viewType) {
            VIEW_TYPE_ITEM -> {
                val itemholder=holder as ItemKitchenstoreHolder
                val titletext = HtmlContentCleaner().htmlcontentclearer(list[position].langing.toString())
                itemholder.itemTextview.text=titletext
                Glide.with(activity).load(list[position].imgurl).centerInside().into(itemholder.itemImageview)
                // A long press builds the query from the URL-encoded ing value plus the stored
                // lang and region, then opens it in GridActivity with sorting off; returning true
                // consumes the event, so the tap listener does not also fire.
                itemholder.itemcard.setOnLongClickListener{
                    val longpressurl= "https://203.0.113.10/~appuser/" + context.getString(R.string.hbrecipes2) + "/commoncodes/fridgeprocess2.php?obj=${URLEncoder.encode(list[position].ing, "UTF-8")}|&lang=${lang}&region=${region}"
                    val intent = Intent(activity, GridActivity::class.java)
                    intent.putExtra("url", longpressurl)
                    intent.putExtra("pageTitle", context.getString(R.string.kitchen_store))
                    intent.putExtra("sortable", "no")
                    activity.startActivity(intent)
                    true
                }
                itemholder.itemcard.setOnClickListener{
                    // The activity receives only the position captured when the row was bound.
                    recipestoreActivity.itemaddClicklistener(position)
                }
            }
            VIEW_TYPE_TITLE -> {
                val itemHolder = holder as ItemKitchenstoreTitleHolder
                // These keys must match the header positions in getItemViewType; in the example
                // above, position 12 gets the other title and 14 the preference title.
                val title = when (position) {
                    0 -> context.getString(R.string.veg)
                    veglen+1 -> context.getString(R.string.fruit)
                    veglen+fruitslen+2 -> context.getString(R.string.nonveg)
                    veglen+fruitslen+non_veglen+3 -> context.getString(R.string.other)
                    veglen+fruitslen+non_veglen+otherlen+4 -> context.getString(R.string.preference)
                    else -> ""
                }
                itemHolder.titleTextview.text = title
            }
        }
    }
    class ItemKitchenstoreHolder(view: View): RecyclerView.ViewHolder(view){
        val itemcard: CardView =view.findViewById(R.id.itemcard)
        val itemImageview: ImageView =view.findViewById(R.id.itemImageview)
        val itemTextview: TextView =view.findViewById(R.id.itemTextview)
    }
    class ItemKitchenstoreTitleHolder(view: View): RecyclerView.ViewHolder(view){
        val titleTextview: TextView =view.findViewById(R.id.titleTextview)
    }
}
