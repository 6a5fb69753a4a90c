/*
 * Lists the items the user has chosen in RecipeStoreActivity, each with text cleaned by
 * HtmlContentCleaner and an image loaded by Glide. Tapping a card passes that row's position back
 * to the activity's itemremoveClicklistener. The constructor casts the activity, so the adapter
 * can only be built from a RecipeStoreActivity.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public final class RecyclerKitchenStoreChoosenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final Context context;
    private final ArrayList<ItemKitchenStoreData> list;
    /**
     * Same object as activity, cast once so clicks can call RecipeStoreActivity methods directly;
     * any other activity type makes the constructor throw ClassCastException.
     */
    private final RecipeStoreActivity recipestoreActivity;

    public RecyclerKitchenStoreChoosenAdapter(Activity activity, Context context, ArrayList<ItemKitchenStoreData> list) {
        this.activity = activity;
        this.context = context;
        this.list = list;
        recipestoreActivity = (RecipeStoreActivity) activity;
    }

    public final Activity getActivity() {
        return activity;
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public final ArrayList<ItemKitchenStoreData> getList() {
        return list;
    }

    public final RecipeStoreActivity getRecipestoreActivity() {
        return recipestoreActivity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemKitchenstoreHolder itemholder = (ItemKitchenstoreHolder) holder;
        // The item text is converted with String.valueOf, so null shows as "null", and cleaned by
        // a new HtmlContentCleaner on every bind.
        String item = new HtmlContentCleaner().htmlcontentclearer(String.valueOf(list.get(position).getLanging()));
        itemholder.getItemTextview().setText(item);

        // centerInside keeps the whole item image visible inside its view.
        Glide.with(activity).load(list.get(position).getImgurl()).centerInside().into(itemholder.getItemImageview());

        // Passes the position this row was bound with to the activity.
        itemholder.getItemcard().setOnClickListener(view -> getRecipestoreActivity().itemremoveClicklistener(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kitchenstore_choosen, parent, false);
        return new ItemKitchenstoreHolder(view);
    }

    public final static class ItemKitchenstoreHolder extends RecyclerView.ViewHolder {
        private final CardView itemcard;
        private final ImageView itemImageview;
        private final TextView itemTextview;

        public ItemKitchenstoreHolder(View itemView) {
            super(itemView);
            itemcard = itemView.findViewById(R.id.itemcard);
            itemImageview = itemView.findViewById(R.id.itemImageview);
            itemTextview = itemView.findViewById(R.id.itemTextview);
        }

        public final ImageView getItemImageview() {
            return itemImageview;
        }

        public final TextView getItemTextview() {
            return itemTextview;
        }

        public final CardView getItemcard() {
            return itemcard;
        }
    }
}
