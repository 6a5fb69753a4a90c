/*
 * Shows recommended recipes with a title, a duration and a thumbnail. Title and duration go
 * through HtmlContentCleaner before display. A language code is read once from the "pref"
 * SharedPreferences when the adapter is built. A tap builds a detail URL from the recipe's id and
 * that code and starts DetailActivity with the URL, id, language and an empty page title. Because
 * the code is read only in the constructor, a later change to the preference takes effect only in
 * a newly built adapter.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kotlin.text.StringsKt;

public final class RecyclerRecipeRecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final Context context;
    private final ArrayList<ItemHomePersonal> list;
    private final SharedPreferences prefs;
    /**
     * Empty string when no "lang" key is saved; fixed for the adapter's lifetime.
     */
    private final String lang;

    public RecyclerRecipeRecommendAdapter(Activity activity, Context context, ArrayList<ItemHomePersonal> list) {
        this.activity = activity;
        this.context = context;
        this.list = list;
        // Reads the private "pref" file that also holds the language setting.
        prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        this.lang = prefs.getString("lang", "");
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

    public final String getLang() {
        return lang;
    }

    public final ArrayList<ItemHomePersonal> getList() {
        return list;
    }

    public final SharedPreferences getPrefs() {
        return prefs;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemRecipeRecommendHolder itemholder = (ItemRecipeRecommendHolder) holder;
        HtmlContentCleaner cleaner = new HtmlContentCleaner();
        String recipetitle = cleaner.htmlcontentclearer(String.valueOf(list.get(position).getPtitle()));
        // Duration is trimmed before cleaning; StringsKt.trim returns a CharSequence, hence the
        // toString.
        String recipeduration = cleaner.htmlcontentclearer(StringsKt.trim(String.valueOf(list.get(position).getPduration())).toString());
        itemholder.getRecipetitle().setText(recipetitle);
        itemholder.getRecipeduration().setText(recipeduration);
        // centerCrop fills the thumbnail area, cropping the image's overflow.
        Glide.with(activity).load(list.get(position).getPimgurl()).centerCrop().into(itemholder.getThumbnailImageview());
        itemholder.getReciperecommendLinearlayout().setOnClickListener(view -> {
            // Built only on tap: the hbrecipes2 resource goes into the path, and id and lang are
            // appended unencoded, e.g. pid 42 and lang "en" end in
            // "searchdetails3.php?id=42&lang=en".
            String detailurl = "https://203.0.113.10/~appserver/" + getContext().getString(R.string.hbrecipes2) + "/commoncodes/searchdetails3.php?id=" + getList().get(position).getPid() + "&lang=" + getLang();
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("url", detailurl);
            // The id and language also go as their own extras next to the full URL.
            intent.putExtra("id", getList().get(position).getPid());
            intent.putExtra("lang", getLang());
            intent.putExtra("pageTitle", "");
            // Started through the constructor's context rather than the activity field.
            getContext().startActivity(intent);
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe_recommend, parent, false);
        return new ItemRecipeRecommendHolder(view);
    }

    public final static class ItemRecipeRecommendHolder extends RecyclerView.ViewHolder {
        private final LinearLayout reciperecommendLinearlayout;
        private final ImageView thumbnailImageview;
        private final TextView recipetitle;
        private final TextView recipeduration;

        public ItemRecipeRecommendHolder(View itemView) {
            super(itemView);
            reciperecommendLinearlayout = itemView.findViewById(R.id.reciperecommendLinearlayout);
            thumbnailImageview = itemView.findViewById(R.id.thumbnailImageview);
            recipetitle = itemView.findViewById(R.id.recipetitle);
            recipeduration = itemView.findViewById(R.id.recipeduration);
        }

        public final TextView getRecipeduration() {
            return recipeduration;
        }

        public final LinearLayout getReciperecommendLinearlayout() {
            return reciperecommendLinearlayout;
        }

        public final TextView getRecipetitle() {
            return recipetitle;
        }

        public final ImageView getThumbnailImageview() {
            return thumbnailImageview;
        }
    }
}
