/*
 * Shows search suggestions as single text rows. Each suggestion is cleaned of HTML before display,
 * and a tap sends that same cleaned text to SearchActivity.searchSuggestionClick. The constructor
 * casts the activity, so only a SearchActivity can host this adapter.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class RecyclerSearchSuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final Context context;
    private final ArrayList<ItemSearchSuggestionData> list;
    private final SearchActivity searchActivity;

    public RecyclerSearchSuggestionsAdapter(Activity activity, Context context, ArrayList<ItemSearchSuggestionData> list) {
        this.activity = activity;
        this.context = context;
        this.list = list;
        // Cast once so taps can call SearchActivity directly; any other activity type throws
        // ClassCastException here.
        searchActivity = (SearchActivity) activity;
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

    public final ArrayList<ItemSearchSuggestionData> getList() {
        return list;
    }

    public final SearchActivity getSearchActivity() {
        return searchActivity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemSearchSuggestionsHolder itemholder = (ItemSearchSuggestionsHolder) holder;
        // String.valueOf turns a null suggestion into "null" before it reaches the cleaner.
        String suggestion = new HtmlContentCleaner().htmlcontentclearer(String.valueOf(list.get(position).getSearch()));
        itemholder.getSearchSuggestionTextview().setText(suggestion);

        // The click passes the cleaned text as displayed, not the raw value from the list item.
        itemholder.getSearchSuggestionTextview().setOnClickListener(v -> getSearchActivity().searchSuggestionClick(suggestion));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_suggestions, parent, false);
        return new ItemSearchSuggestionsHolder(view);
    }

    /**
     * Holds the row's only view, which is both the label and the tap target.
     */
    public final static class ItemSearchSuggestionsHolder extends RecyclerView.ViewHolder {
        private final TextView searchSuggestionTextview;

        public ItemSearchSuggestionsHolder(View itemView) {
            super(itemView);
            searchSuggestionTextview = itemView.findViewById(R.id.searchSuggestionTextview);
        }

        public final TextView getSearchSuggestionTextview() {
            return searchSuggestionTextview;
        }
    }
}
