/*
 * Shows shopping-list ingredient rows from the shared list, and each row's look depends on whether
 * the database holds a crosstext entry for that ingredient's text. Tapping a row calls
 * shoppinglistIngredientOptions. An uncrossed ingredient is crossed out at once by adding the
 * entry and refreshing. A crossed one opens a themed dialog that either deletes the ingredient and
 * restarts ShoppinglistActivity, or removes the entry to undo the purchase. One database handler
 * per adapter serves both binding and the dialog actions.
 */
package com.melvonex.a15minuterecipes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Every crosstext change refreshes the whole list, so the lint warning about full refreshes is
 * suppressed for the class.
 */
@SuppressLint("NotifyDataSetChanged")
public final class RecyclerShoppinglistSubAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final DatabaseHandler db;
    private final Activity activity;
    private final Context context;
    /**
     * Stored as passed in, and item count and binding read it directly, so anyone who changes it
     * must notify the adapter.
     */
    private final ArrayList<ItemShoppinglistIngredientData> list;

    public final Activity getActivity() { return activity; }
    public final Context getContext() { return context; }
    public final DatabaseHandler getDb() { return db; }
    public final ArrayList<ItemShoppinglistIngredientData> getList() {
        return list;
    }


    public RecyclerShoppinglistSubAdapter(Activity activity, Context context, ArrayList<ItemShoppinglistIngredientData> list) {
        this.activity = activity;
        this.context = context;
        this.list = list;
        this.db = new DatabaseHandler(context);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        view = inflater.inflate(R.layout.item_shoppinglist_sub, parent, false);
        viewHolder = new ItemShoppinglistSubHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        ItemShoppinglistSubHolder itemShoppinglistSubHolder = (ItemShoppinglistSubHolder) holder;

        // String.valueOf turns a null ingredient into "null". The same text is the crosstext key,
        // so rows with identical text share one crossed state.
        String ingredient = String.valueOf(list.get(position).getIngredient());
        itemShoppinglistSubHolder.getIngredientTextview().setText(ingredient);

        // Crossed-out ingredients are shown with a strike-through
        if (db.countCrosstext(ingredient) != 0) {
            itemShoppinglistSubHolder.getIngredientTextview().setPaintFlags(itemShoppinglistSubHolder.getIngredientTextview().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Clears the strike-through, so a recycled row never keeps it from an earlier item.
            itemShoppinglistSubHolder.getIngredientTextview().setPaintFlags(itemShoppinglistSubHolder.getIngredientTextview().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The lambda captures the bind-time position, and the options method looks the item up
        // again by that index.
        itemShoppinglistSubHolder.getIngredientLinearlayout().setOnClickListener(view -> shoppinglistIngredientOptions(position));

    }


    @Override
    public int getItemCount() {
        return list.size();
    }


    public static final class ItemShoppinglistSubHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ingredientLinearlayout;
        private final TextView ingredientTextview;

        public final LinearLayout getIngredientLinearlayout() { return this.ingredientLinearlayout; }
        public final TextView getIngredientTextview() { return this.ingredientTextview; }


        public ItemShoppinglistSubHolder(View itemView) {
            super(itemView);

            ingredientLinearlayout = itemView.findViewById(R.id.ingredientLinearlayout);
            ingredientTextview = itemView.findViewById(R.id.ingredientTextview);
        }
    }

    /**
     * Chooses between crossing out at once and a confirm dialog, using the same crosstext count as
     * binding.
     */
    public final void shoppinglistIngredientOptions(int position) {
        int theme, dialogtheme;

        SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        theme = preferences.getInt("theme", R.style.AppTheme);
        // A stored theme equal to DarkTheme gives the black dialog theme. Any other value,
        // including the AppTheme default when nothing is stored, gives the white one.
        dialogtheme = theme == R.style.DarkTheme ? R.style.MyAlertDialogThemeblack : R.style.MyAlertDialogThemewhite;

        String ingredient = String.valueOf(list.get(position).getIngredient());

        if(db.countCrosstext(ingredient) != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, dialogtheme));
            builder.setTitle(context.getString(R.string.delete_ing_ques));
            builder.setPositiveButton(R.string.delete, (dialog, which) -> {
                // This adapter's list is not edited here; finishing and restarting the activity
                // shows the shopping list anew.
                getDb().deleteIngredientwithingname(ingredient);
                getActivity().finish();
                Intent intent = new Intent(getActivity(),ShoppinglistActivity.class);
                getActivity().startActivity(intent);
            });
            builder.setNegativeButton(R.string.undo_purchase, (dialog, which) -> {
                // Removing the entry and refreshing makes the rebind take the else branch, which
                // clears the strike-through.
                getDb().deleteCrosstext(ingredient);
                notifyDataSetChanged();
            });
            builder.show();
        } else {
            // First tap on an uncrossed row: adding the entry and refreshing rebinds the row with
            // the strike-through.
            db.addCrosstext(ingredient);
            notifyDataSetChanged();
        }
    }

}
