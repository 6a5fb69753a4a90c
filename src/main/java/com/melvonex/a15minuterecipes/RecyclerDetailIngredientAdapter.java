/*
 * Shows a recipe's ingredient names in a RecyclerView and lets each row toggle that ingredient in
 * a shopping list kept through DatabaseHandler. Binding asks the database how many entries match
 * the recipe id and the ingredient name, and shows a tick when there is at least one or an add
 * icon otherwise. A tap runs the same count again, then deletes or adds the entry, flips the icon
 * and shows a Snackbar. The Snackbar shown after an add has an action that opens
 * ShoppinglistActivity. One database handler is created per adapter and shared by every row.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public final class RecyclerDetailIngredientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final Context context;
    /**
     * Recipe id that, together with the ingredient name, keys every count, add and delete in the
     * database.
     */
    private final String id;
    /**
     * Stored with each ingredient added to the shopping list.
     */
    private final String recipename;
    /**
     * Ingredient names in display order; the adapter position indexes into this list and its size
     * is the item count.
     */
    private final ArrayList<String> list;
    private final DatabaseHandler db;

    public RecyclerDetailIngredientAdapter(Activity activity, Context context, String id, String recipename, ArrayList<String> list) {
        this.activity = activity;
        this.context = context;
        this.id = id;
        this.recipename = recipename;
        this.list = list;
        // Built once from the constructor context and reused for every bind and click, so rows do
        // not each open their own handler.
        db = new DatabaseHandler(context);
    }

    public final Activity getActivity() {
        return activity;
    }

    public final Context getContext() {
        return context;
    }

    public final DatabaseHandler getDb() {
        return db;
    }

    public final String getId() {
        return id;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public final ArrayList<String> getList() {
        return list;
    }

    public final String getRecipename() {
        return recipename;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemDetailIngredientHolder itemholder = (ItemDetailIngredientHolder) holder;
        String ingredientname = list.get(position);
        itemholder.getIngredientTextview().setText(ingredientname);

        // Any count above zero, including more than one match, counts as already listed. Both
        // branches set an image because recycled holders would otherwise keep the previous row's
        // icon.
        if (db.ingredientCount(id, ingredientname) > 0) {
            itemholder.getIngredientImageview().setImageResource(R.drawable.tick);
        } else {
            itemholder.getIngredientImageview().setImageResource(R.drawable.add);
        }

        // Toggles the ingredient in the shopping list
        itemholder.getIngredientLinearlayout().setOnClickListener(v -> {
            // Counts again at click time instead of trusting the icon, so the add-or-remove choice
            // follows what the database holds now.
            int count = getDb().ingredientCount(getId(), ingredientname);
            ImageView thisingredcheck = itemholder.getIngredientImageview();
            Snackbar commonsnackbar;
            if (count > 0) {
                thisingredcheck.setImageResource(R.drawable.add);
                // Removes the entry matching this recipe id and ingredient name, after the icon
                // has already been switched back to add.
                getDb().deleteIngredientwithidandingname(getId(), ingredientname);
                // Anchored to the activity's content root so the Snackbar spans the screen instead
                // of the row.
                commonsnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.itemremoved), Snackbar.LENGTH_SHORT);
            } else {
                thisingredcheck.setImageResource(R.drawable.tick);
                getDb().addIngredient(getId(), getRecipename(), ingredientname);
                // Message is the ingredient name, a space, then the resource text, e.g. "Eggs "
                // followed by the itemadded string.
                commonsnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), ingredientname + ' ' + getContext().getString(R.string.itemadded), Snackbar.LENGTH_SHORT)
                        .setAction(getContext().getString(R.string.itemview), actionView -> {
                            // The Snackbar action opens the shopping list screen from the hosting
                            // activity.
                            Intent intentshoplist = new Intent(getActivity(), ShoppinglistActivity.class);
                            getActivity().startActivity(intentshoplist);
                        });
            }
            commonsnackbar.show();
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent applies its layout params; attachToRoot stays false because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_ingrediant, parent, false);
        return new ItemDetailIngredientHolder(view);
    }

    /**
     * Looks up the row's three views once, so binding does not search the view tree again.
     */
    public final static class ItemDetailIngredientHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ingredientLinearlayout;
        private final TextView ingredientTextview;
        private final ImageView ingredientImageview;

        public ItemDetailIngredientHolder(View itemView) {
            super(itemView);
            ingredientLinearlayout = itemView.findViewById(R.id.ingredientLinearlayout);
            ingredientTextview = itemView.findViewById(R.id.ingredientTextview);
            ingredientImageview = itemView.findViewById(R.id.ingredientImageview);
        }

        public final ImageView getIngredientImageview() {
            return ingredientImageview;
        }

        public final LinearLayout getIngredientLinearlayout() {
            return ingredientLinearlayout;
        }

        public final TextView getIngredientTextview() {
            return ingredientTextview;
        }
    }
}
