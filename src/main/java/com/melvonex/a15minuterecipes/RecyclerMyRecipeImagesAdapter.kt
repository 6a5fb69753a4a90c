/*
 * Lists the user's uploaded recipe images with a coloured approval badge and opens a preview
 * dialog when one is tapped. For non-premium users an interstitial ad is requested at construction
 * and held in mInterstitialAd. A tap either shows that ad and opens the preview once it closes or
 * fails to show, or opens the preview at once when no ad is ready or the last ad was too recent.
 * The preview dialog either asks MyRecipeImagesActivity to delete the image or opens
 * DetailActivity for the recipe the image belongs to.
 */
package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Calendar
import kotlin.math.abs

class RecyclerMyRecipeImagesAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemMyRecipeImagesData>,

): RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * The cast happens at construction, so building the adapter from any other activity throws
     * ClassCastException.
     */
    val activityforfunction= activity as MyRecipeImagesActivity

    /**
     * Theme, language, terms and premium flags are read once here, so changes made later do not
     * reach this adapter.
     */
    var prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
    val themeint = prefs.getInt("theme", R.style.AppTheme)
    val lang = prefs.getString("lang", "")

    /**
     * A termsaccept of 2 makes loadAd send non-personalized requests, and a premiumuser other than
     * 0 stops ads from loading at all.
     */
    val termsaccept= prefs.getInt("termsaccept",0)
    val premiumuser = prefs.getInt("premiumuser",0)

    override fun getItemCount(): Int { return list.size }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val view= LayoutInflater.from(parent.context).inflate(R.layout.item_myrecipe_image,parent,false)
        return ItemMyRecipeImagesHolder(view)

    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val itemholder=holder as ItemMyRecipeImagesHolder
        // Status codes are strings: 0 is pending, 1 approved and 2 rejected, each with its own
        // badge colour; any other value sets neither the text nor the colour.
        when (list[position].imagestatus) {
            "0" -> {
                itemholder.imagestatus.text=context.getString(R.string.pending_approve)
                val appearcolor="#158996"
                itemholder.imagestatus.setBackgroundColor(Color.parseColor(appearcolor))
            }
            "1" -> {
                itemholder.imagestatus.text=context.getString(R.string.approve)
                val appearcolor="#1baa68"
                itemholder.imagestatus.setBackgroundColor(Color.parseColor(appearcolor))
            }
            "2" -> {
                itemholder.imagestatus.text=context.getString(R.string.rejected)
                val appearcolor="#f44636"
                itemholder.imagestatus.setBackgroundColor(Color.parseColor(appearcolor))
            }
        }
        Glide.with(activity).load(list[position].imageurl).centerCrop().into(itemholder.image)
        itemholder.itemcard.setOnClickListener{
            // Show an interstitial at most once every couple of minutes, then open the preview
            if (mInterstitialAd != null) {
                // The minutes are counted from 1970, so the gap does not wrap at the hour. A stored
                // 10 and a current 11 give 1 and skip the ad.
                val oldminute = prefs.getInt("adtimer", 0)
                val cal = Calendar.getInstance()
                val newminute = (cal.timeInMillis / 60000).toInt()
                // Because of abs, a clock set backward also counts as a gap. With nothing stored,
                // the default 0 gives a large gap, so the first tap with a loaded ad shows it; a
                // stored 100 and a current 102 give 2, which passes the check and stores 102.
                val finalminute = abs(oldminute - newminute)
                if (finalminute > 1) {
                    // The minute is stored before the ad is shown, so later taps measure the gap
                    // from this ad.
                    val editor = prefs.edit()
                    editor.putInt("adtimer", newminute)
                    editor.commit()
                    // Both the dismiss path and the failure path open the preview, so the dialog
                    // still appears once the ad closes or cannot be shown.
                    mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent()
                        {
                            itemclick(position)
                        }
                        override fun onAdFailedToShowFullScreenContent(adError: AdError)
                        {
                            itemclick(position)
                        }
                        override fun onAdShowedFullScreenContent()
                        {
                            // An interstitial can be shown only once, so the reference is dropped
                            // and a new ad is requested; until it arrives, taps go straight to the
                            // preview.
                            mInterstitialAd = null
                            loadAd()
                        }
                    }
                    // Shown only once the callback is set, so none of its events is missed.
                    mInterstitialAd?.show(activity)
                }
                else {
                    itemclick(position)
                }
            }
            else
            {
                itemclick(position)
            }

        }
    }

    fun itemclick(position: Int)
    {
        // The dialog theme follows the app theme: DarkTheme gets the black dialog style, and any
        // other stored theme gets the white one.
        val themeStyle =if (themeint == R.style.DarkTheme) { R.style.MyAlertDialogThemeblack }else{R.style.MyAlertDialogThemewhite}
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, themeStyle))
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        val projectview: View = inflater.inflate(R.layout.dialogbox_photo_preview2, null)
        val previewImage: ImageView = projectview.findViewById(R.id.previewImageview)
        Glide.with(activity).load(list[position].imageurl).fitCenter().into(previewImage)
        builder.setView(projectview)
        // Delete hands the image id to the activity; this adapter does not change list itself.
        builder.setNegativeButton(context.getString(R.string.delete_image))
        { _, _ ->
            activityforfunction.deleteMyRecipeImage(list[position].id)
        }

        builder.setPositiveButton(context.getString(R.string.view_recipe))
        { _, _ ->
            val url="https://203.0.113.10/~appuser/"+activity.getString(R.string.hbrecipes2)+"/commoncodes/searchdetails3.php?id=${list[position].recipeid}&lang="+lang
            val intent= Intent(activity, DetailActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("id", list[position].recipeid)
            intent.putExtra("lang", lang)
            intent.putExtra("pageTitle", "")
            activity.startActivity(intent)
        }

        builder.show()



    }

    class ItemMyRecipeImagesHolder(view: View): RecyclerView.ViewHolder(view){
        val itemcard: CardView =view.findViewById(R.id.itemcard)
        val image: ImageView =view.findViewById(R.id.image)
        val imagestatus: TextView =view.findViewById(R.id.imagestatus)
    }

    /**
     * Both the load callbacks and the tap path write this field; null means no ad is ready, which
     * sends taps straight to the preview.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Kotlin runs initializers in the order they appear, so premiumuser, termsaccept and
     * mInterstitialAd are already set when loadAd reads or writes them.
     */
    init {
        loadAd()
    }

    fun loadAd() {
        // Premium users send no request, so mInterstitialAd stays null and every tap opens the
        // preview directly.
        if(premiumuser==0) {
            val extras: Bundle
            // The two branches differ only in the npa extra that marks the request as
            // non-personalized; their callbacks are the same.
            if (termsaccept == 2) {
                // Non-personalized ads
                extras = Bundle().apply {
                    putString("npa", "1")
                }
                val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                InterstitialAd.load(activity, activity.getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                    // loadAd is called again only from onAdShowedFullScreenContent, so after a
                    // failed load this adapter makes no further request.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                })
            } else {
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(activity, activity.getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                })
            }
        }
    }


}
