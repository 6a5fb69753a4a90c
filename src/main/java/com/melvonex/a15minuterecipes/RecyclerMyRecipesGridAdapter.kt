/*
 * Fills a RecyclerView grid with recipe items, each showing an HTML-cleaned title and a
 * Glide-loaded image, and sends taps to a detail screen, sometimes by way of a full-screen
 * interstitial ad. On construction the adapter reads two integer flags from the "pref" preferences
 * and, unless the premium flag is set, starts loading one ad into mInterstitialAd. On a tap, a
 * loaded ad is shown when the stored minute stamp is more than one minute from now, and its
 * dismiss or show-failure callback then opens the detail. In every other case the detail opens at
 * once.
 */
package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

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

class RecyclerMyRecipesGridAdapter(val activity: Activity, val context: Context,
                                   val list: ArrayList<ItemMyRecipesGridData>
                                         ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds at most one loaded ad: null before the first load finishes, after a failed load, or
     * once the ad has been shown.
     */
    var mInterstitialAd: InterstitialAd? = null
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)

    /**
     * These flags are read once at construction, so later changes to the preferences are not seen
     * by this adapter.
     */
    val termsaccept = prefs.getInt("termsaccept", 0)
    val premiumuser = prefs.getInt("premiumuser", 0)

    init {
        loadAd()
    }

    fun loadAd() {
        // With the premium flag set, no ad is ever loaded, so mInterstitialAd stays null and every
        // tap goes straight to itemclick.
        if (premiumuser == 0) {
            // Only when termsaccept is 2 does the request carry the extras bundle for the AdMob
            // adapter; any other value sends a plain request.
            val adRequest = if (termsaccept == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            } else {
                AdRequest.Builder()
            }
            InterstitialAd.load(activity,
                activity.getString(R.string.full_ad_unit_id),
                adRequest.build(), object :
                    InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                })
        }
    }

    /**
     * Builds the detail address from a string resource and the item id, then passes that address,
     * the id and the cleaned title to MyRecipeDetailActivity.
     */
    fun itemclick(pos: Int) {
        val title = HtmlContentCleaner().htmlcontentclearer(list[pos].recipename.toString())
        val url = "https://203.0.113.10/~appuser/${context.getString(R.string.hbrecipes2)}/" +
                "commoncodes/myrecipedetail2.php?id=${list[pos].id}"

        // The grid activity is finished before the detail starts, so it does not stay beneath the
        // detail screen.
        activity.finish()
        val intent = Intent(activity, MyRecipeDetailActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("id", list[pos].id)
        intent.putExtra("pageTitle", title)
        activity.startActivity(intent)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_myrecipe_grid, viewGroup, false)
        return ItemMyRecipesGridHolder(view)
    }

    class ItemMyRecipesGridHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val recipename: TextView = view.findViewById(R.id.recipename)
        val image: ImageView = view.findViewById(R.id.image)
        val griditemcard: CardView = view.findViewById(R.id.griditemcard)
    }

    override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates ItemMyRecipesGridHolder.
        val holder = holder1 as ItemMyRecipesGridHolder

        val title = list[position].recipename.toString()
        val htmlContentCleaner = HtmlContentCleaner()
        val cleartext = htmlContentCleaner.htmlcontentclearer(title)

        holder.recipename.text = cleartext
        // Glide.with(activity) ties the image request to the activity's lifecycle.
        Glide.with(activity).load(list[position].imgurl).centerCrop().into(holder.image)
        holder.griditemcard.setOnClickListener {
            if (mInterstitialAd != null) {
                // Whole minutes since the epoch, narrowed to Int; for example, 90,000 ms gives 1.
                val currentminute = (Calendar.getInstance().timeInMillis / 60000).toInt()
                // The default of 0 lets the first eligible tap show an ad; with a stored 100, a
                // tap at minute 101 skips the ad and one at 102 shows it.
                val adtimer = prefs.getInt("adtimer", 0)

                // Show an interstitial only if the stored minute differs from the current one by more than a minute
                if (abs(adtimer - currentminute) > 1) {
                    val editor = prefs.edit()
                    editor.putInt("adtimer", currentminute)
                    // commit writes synchronously, so the new stamp is saved before the ad
                    // appears.
                    editor.commit()

                    // Dismissal and failure to show both continue to the tapped item, so the
                    // detail opens whether or not the ad appears.
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            itemclick(position)
                        }

                        override fun onAdShowedFullScreenContent() {
                            // The held ad is cleared once it is on screen, and the next load
                            // starts while the user is viewing it.
                            mInterstitialAd = null
                            loadAd()
                        }

                        override fun onAdDismissedFullScreenContent() {
                            itemclick(position)
                        }
                    }
                    // Shown only once the callback is set, so none of its events is missed.
                    mInterstitialAd?.show(activity)
                } else {
                    itemclick(position)
                }
            } else {
                itemclick(position)
            }
        }
    }
}
