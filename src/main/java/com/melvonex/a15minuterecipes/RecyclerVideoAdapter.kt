/*
 * Renders a feed of video cards from list, and draws any entry whose storyurl is "-" as a
 * recommendations header with a horizontal carousel of recommendlist instead. getItemViewType
 * picks the row kind from storyurl, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder by the same test, so the three must agree. A video card opens
 * VideoPreviewActivity with the entry's fields as extras, and the header's "more" text opens
 * VideoGridActivity.
 */
package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.ArrayList

class RecyclerVideoAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemVideoData>,
    val recommendlist: ArrayList<ItemVideoData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * These are the two row kinds returned by getItemViewType and compared in both create and
         * bind.
         */
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TOP_ITEM = 1
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        val storyurl = list[position].storyurl
        // The "-" marker is the only thing that turns an entry into a header row, so such an
        // entry's other fields are never displayed.
        if (storyurl == "-") {
            return VIEW_TOP_ITEM
        }
        return VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is derived again from position, matching what onCreateViewHolder received, so
        // each cast below fits the holder that was inflated.
        val rowType = getItemViewType(position)
        if (rowType == VIEW_TYPE_ITEM) {
            val newHolder = holder as ItemVideoHolder
            val cleaner = HtmlContentCleaner()
            val storyTitle = cleaner.htmlcontentclearer(list[position].storytitle.toString())
            val autherName = cleaner.htmlcontentclearer(list[position].auther.toString())
            newHolder.storytitleTextview.setText(storyTitle)
            newHolder.channelnameTextview.setText(autherName)
            // Glide.with(activity) ties each image load to the activity's lifecycle.
            Glide.with(activity)
                .load(list[position].storyimgurl)
                .centerCrop()
                .into(newHolder.videothumbnailImageview)
            // Visibility is set in both branches because holders are reused, and a card hidden for
            // one entry must reappear for the next.
            if (list[position].autherimg == "") {
                newHolder.channelimageCardview.visibility = View.GONE
            } else {
                newHolder.channelimageCardview.visibility = View.VISIBLE
                Glide.with(activity)
                    .load(list[position].autherimg)
                    .centerCrop()
                    .into(newHolder.channelImageview)
            }
            newHolder.videocard.setOnClickListener {
                val intent = Intent(activity, VideoPreviewActivity::class.java)
                // The listener reads list at the position captured during this bind.
                intent.putExtra("storyurl", list[position].storyurl)
                intent.putExtra("storyimgurl", list[position].storyimgurl)
                intent.putExtra("auther", list[position].auther)
                intent.putExtra("autherimg", list[position].autherimg)
                intent.putExtra("storytitle", list[position].storytitle)
                activity.startActivity(intent)
            }
        } else if (rowType == VIEW_TOP_ITEM) {
            val newHolder = holder as ItemVideoRecommendHolder
            val typedValue = TypedValue()
            val theme = context.getTheme()
            // This resolves the theme's secondarytext attribute to a packed colour int, which is
            // then concatenated into the font tag as its decimal value.
            theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
            @ColorInt val color = typedValue.data
            newHolder.recommendheadingTextview.setText(HtmlCompat.fromHtml(context.getString(R.string.recommended_title2) + "<br><font color='" + color + "'><small>" + context.getString(R.string.recommended_subtitle2) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY))
            val linearLayoutManager = LinearLayoutManager(activity)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            newHolder.videorecommendRecyclerview.setLayoutManager(linearLayoutManager)
            // Every header bind creates a new carousel adapter over the same recommendlist, so all
            // header rows show identical recommendations.
            val recyclerotherupadater = RecyclerVideoHorizontalAdapter(activity, context, 0, recommendlist)
            newHolder.videorecommendRecyclerview.setAdapter(recyclerotherupadater)
            newHolder.recommendmoreTextview.setOnClickListener {
                val intent = Intent(activity, VideoGridActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
            return ItemVideoHolder(view)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_recommend, parent, false)
        }
        return ItemVideoRecommendHolder(view)
    }

    class ItemVideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val videocard: CardView = itemView.findViewById(R.id.videocard)
        val videothumbnailImageview: ImageView = itemView.findViewById(R.id.videothumbnailImageview)
        val channelImageview: ImageView = itemView.findViewById(R.id.channelImageview)
        val channelnameTextview: TextView = itemView.findViewById(R.id.channelnameTextview)
        val storytitleTextview: TextView = itemView.findViewById(R.id.storytitleTextview)
        val channelimageCardview: CardView = itemView.findViewById(R.id.channelimageCardview)
    }

    class ItemVideoRecommendHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headingsLinearlayout: LinearLayout = itemView.findViewById(R.id.headingsLinearlayout)
        val videorecommendRecyclerview: RecyclerView = itemView.findViewById(R.id.videorecommendRecyclerview)
        val recommendheadingTextview: TextView = itemView.findViewById(R.id.recommendheadingTextview)
        val recommendmoreTextview: TextView = itemView.findViewById(R.id.recommendmoreTextview)
    }

}
