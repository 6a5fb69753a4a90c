/*
 * Shows video cards in a RecyclerView from ItemVideoData items. Each card gets an HTML-cleaned
 * title and channel name, plus a thumbnail loaded by Glide. The fromSearchPage value, fixed at
 * construction, decides whether the channel image card is hidden (value 1) or the channel image is
 * loaded. Tapping a card opens VideoPreviewActivity, passing the item's story URL, image URLs,
 * author and title as extras.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public final class RecyclerVideoHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 1 hides the channel image card; any other value loads the channel image.
     */
    private final int fromSearchPage;
    private final ArrayList<ItemVideoData> list;
    private final Activity activity;
    private final Context context;

    public final Activity getActivity() { return activity; }
    public final Context getContext() { return context; }
    public final int getFromSearchPage() { return fromSearchPage; }
    public final ArrayList<ItemVideoData> getList() {
        return list;
    }


    public RecyclerVideoHorizontalAdapter(Activity activity, Context context, int fromSearchPage, ArrayList<ItemVideoData> list) {
        this.activity = activity;
        this.context = context;
        this.fromSearchPage = fromSearchPage;
        this.list = list;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        view = inflater.inflate(R.layout.item_video_horizontal, parent, false);
        viewHolder = new ItemVideoHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        ItemVideoHolder itemVideoHolder = (ItemVideoHolder) holder;

        HtmlContentCleaner htmlContentCleaner = new HtmlContentCleaner();
        // A new cleaner is made on every bind. String.valueOf turns a null title or author into
        // "null" before cleaning.
        itemVideoHolder.getStorytitleTextview().setText(htmlContentCleaner.htmlcontentclearer(String.valueOf(list.get(position).getStorytitle())));
        itemVideoHolder.getChannelnameTextview().setText(htmlContentCleaner.htmlcontentclearer(String.valueOf(list.get(position).getAuther())));

        // Glide ties the load to the activity's lifecycle, and centerCrop fills the thumbnail
        // view, cropping any overflow.
        Glide
                .with(activity)
                .load((list.get(position).getStoryimgurl()))
                .centerCrop()
                .into(itemVideoHolder.getVideothumbnailImageview());

        // Search results hide the channel image
        if(fromSearchPage == 1) {
            // fromSearchPage never changes for an adapter, so every row takes the same branch. A
            // recycled row therefore never needs the card made visible again.
            itemVideoHolder.getChannelimageCardview().setVisibility(View.GONE);
        } else {
            Glide
                    .with(activity)
                    .load((list.get(position).getAutherimg()))
                    .centerCrop()
                    .into(itemVideoHolder.getChannelImageview());
        }

        // Uses the position captured at bind. The extra keys are the ItemVideoData field names,
        // and each value is read from the list again on click.
        itemVideoHolder.getVideocard().setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), VideoPreviewActivity.class);
            intent.putExtra("storyurl",list.get(position).getStoryurl());
            intent.putExtra("storyimgurl",list.get(position).getStoryimgurl());
            intent.putExtra("auther",list.get(position).getAuther());
            intent.putExtra("autherimg",list.get(position).getAutherimg());
            intent.putExtra("storytitle",list.get(position).getStorytitle());
            getActivity().startActivity(intent);

        });

    }


    @Override
    public int getItemCount() {
        // The count follows the list as it is now, so changes to it show only after the adapter is
        // notified.
        return list.size();
    }


    /**
     * Looks up the card's views once per inflated row, so binding only sets their contents.
     */
    public static final class ItemVideoHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout videocard;
        private final ImageView videothumbnailImageview, channelImageview;
        private final TextView channelnameTextview, storytitleTextview;
        private final CardView channelimageCardview;

        public final ImageView getChannelImageview() { return this.channelImageview; }
        public final CardView getChannelimageCardview() { return this.channelimageCardview; }
        public final TextView getChannelnameTextview() { return this.channelnameTextview; }
        public final TextView getStorytitleTextview() { return this.storytitleTextview; }
        public final RelativeLayout getVideocard() { return this.videocard; }
        public final ImageView getVideothumbnailImageview() { return this.videothumbnailImageview; }



        public ItemVideoHolder(View itemView) {
            super(itemView);

            videocard = itemView.findViewById(R.id.videocard);
            videothumbnailImageview = itemView.findViewById(R.id.videothumbnailImageview);
            channelImageview = itemView.findViewById(R.id.channelImageview);
            channelnameTextview = itemView.findViewById(R.id.channelnameTextview);
            storytitleTextview = itemView.findViewById(R.id.storytitleTextview);
            channelimageCardview = itemView.findViewById(R.id.channelimageCardview);
        }
    }

}
