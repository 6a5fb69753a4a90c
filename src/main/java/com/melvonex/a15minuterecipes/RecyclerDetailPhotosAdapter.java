/*
 * Shows user-submitted photos, each loaded with Glide and captioned with a "photo by" line and the
 * uploader's name. Tapping a card opens a dialog with the same image shown whole, and tapping the
 * report icon opens an AlertDialog with a radio group of reasons that shows a success toast on
 * confirm. Both dialogs are built fresh on every tap and hold no state in the adapter; the only
 * data is the list passed in.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public final class RecyclerDetailPhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final Context context;
    private final ArrayList<ItemPhotoData> list;

    public RecyclerDetailPhotosAdapter(Activity activity, Context context, ArrayList<ItemPhotoData> list) {
        this.activity = activity;
        this.context = context;
        this.list = list;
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

    public final ArrayList<ItemPhotoData> getList() {
        return list;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemDetailPhotoHolder itemholder = (ItemDetailPhotoHolder) holder;
        // String.valueOf turns a null image URL into the text "null", so a string is always handed
        // to Glide and to the preview dialog.
        String photourl = String.valueOf(list.get(position).getImgurl());
        // Glide is bound to the activity so the load follows its lifecycle; centerCrop fills the
        // thumbnail and trims whatever overflows.
        Glide.with(activity).load(photourl).centerCrop().into(itemholder.getPhotoImageview());
        // Caption is the photo_by resource text, a line break, then the username.
        itemholder.getNameTextview().setText(context.getString(R.string.photo_by) + '\n' + list.get(position).getUsername());

        // Listeners are set again on every bind, so a recycled holder opens the URL of the row it
        // now shows.
        itemholder.getReportImageview().setOnClickListener(v -> reportPhotoDialog());
        itemholder.getPhotocard().setOnClickListener(v -> photoPreviewDialog(photourl));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_photo, parent, false);
        return new ItemDetailPhotoHolder(view);
    }

    /**
     * Builds a new title-less dialog for each call and shows the image at the given URL inside it.
     */
    public final void photoPreviewDialog(String url) {
        Dialog dialog = new Dialog(context);
        // Window features have to be requested before setContentView, so these two calls must
        // keep this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_photo_preview);
        ImageView previewimageview = dialog.findViewById(R.id.previewImageview);
        // centerInside scales the image down to fit, so the whole photo is visible unlike the
        // cropped thumbnail.
        Glide.with(activity).load(url).centerInside().into(previewimageview);
        Window window = dialog.getWindow();
        // getWindow can return null; the transparent background leaves only the layout's image
        // visible.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
    }

    /**
     * Builds the report dialog from the dialogbox_report_photo layout, with one positive button
     * labelled with the report string.
     */
    public final void reportPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated without a parent because the AlertDialog supplies the container when setView is
        // called.
        View view = LayoutInflater.from(context).inflate(R.layout.dialogbox_report_photo, null);
        final RadioGroup rg = view.findViewById(R.id.radioGroup1);
        builder.setView(view);
        builder.setTitle(context.getString(R.string.report));
        builder.setPositiveButton(context.getString(R.string.report), (dialogInterface, which) -> {
            // The chosen reason is read but not sent anywhere
            ((RadioButton) view.findViewById(rg.getCheckedRadioButtonId())).getText().toString();
            // Confirmation toast shown when the report button is pressed.
            Toast.makeText(getContext(), getContext().getString(R.string.report_success), Toast.LENGTH_SHORT).show();
        });
        builder.show();
    }

    /**
     * Caches the card, photo, caption and report icon of one row.
     */
    public final static class ItemDetailPhotoHolder extends RecyclerView.ViewHolder {
        private final CardView photocard;
        private final ImageView photoImageview;
        private final TextView nameTextview;
        private final ImageView reportImageview;

        public ItemDetailPhotoHolder(View itemView) {
            super(itemView);
            photocard = itemView.findViewById(R.id.photocard);
            photoImageview = itemView.findViewById(R.id.photoImageview);
            nameTextview = itemView.findViewById(R.id.nameTextview);
            reportImageview = itemView.findViewById(R.id.reportImageview);
        }

        public final TextView getNameTextview() {
            return nameTextview;
        }

        public final ImageView getPhotoImageview() {
            return photoImageview;
        }

        public final CardView getPhotocard() {
            return photocard;
        }

        public final ImageView getReportImageview() {
            return reportImageview;
        }
    }
}
