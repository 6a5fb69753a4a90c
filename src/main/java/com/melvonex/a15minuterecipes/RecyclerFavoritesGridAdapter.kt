/*
 * Shows favourite recipes as grid cards with an HTML-cleaned name and a cropped image, and opens
 * FavoriteDetailActivity with the recipe's fields when a card is tapped. For non-premium users an
 * interstitial is preloaded when the adapter is built. On a tap, the ad is shown only when it has
 * loaded and the minute stored under "adtimer" is at least two minutes away. Navigation then waits
 * until the ad is dismissed or fails to show, and otherwise happens at once. After an ad appears,
 * the reference is cleared and a fresh ad is requested, so a loaded ad is used once.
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

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.abs

class RecyclerFavoritesGridAdapter(

    val activity: Activity,
    val context: Context,
    val list: ArrayList<RecipeData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Null until a load succeeds, and again after an ad shows or a load fails; the tap handler
     * treats null as having no ad.
     */
    var mInterstitialAd: InterstitialAd? = null
    var prefs:SharedPreferences = activity.getSharedPreferences("pref",
        Context.MODE_PRIVATE
    )
    /**
     * Both flags are read once at construction.
     */
    val termsaccept: Int = prefs.getInt("termsaccept", 0)
    val premiumuser: Int = prefs.getInt("premiumuser", 0)

    class ItemFavoritesHolder(view: View) : RecyclerView.ViewHolder(view)  {

        val griditemcard: CardView = view.findViewById(R.id.griditemcard)
        val recipename: TextView = view.findViewById(R.id.recipename)
        val image: ImageView = view.findViewById(R.id.image)

    }

    /**
     * Preloading gives the ad a chance to be ready before the first tap.
     */
    init {
        loadAd()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * pageTitle gets the name with HTML removed, while recipename passes the raw name; the field
     * ingrediants is sent under the key "ingredients".
     */
    fun itemclick(position: Int){
        val htmlContentCleaner = HtmlContentCleaner()
        val htmlcontentclearer = htmlContentCleaner.htmlcontentclearer(list[position].name.toString())

        val intent = Intent(activity, FavoriteDetailActivity::class.java)
        intent.putExtra("id", list[position].id)
        intent.putExtra("recipename", list[position].name)
        intent.putExtra("imageurl", list[position].imageurl)
        intent.putExtra("duration", list[position].duration)
        intent.putExtra("ingredients", list[position].ingrediants)
        intent.putExtra("directions", list[position].directions)
        intent.putExtra("servings", list[position].servings)
        intent.putExtra("calory", list[position].calory)
        intent.putExtra("nutfacts", list[position].nutfacts)
        intent.putExtra("pageTitle", htmlcontentclearer)
        activity.startActivity(intent)
    }

    fun loadAd(){
        // Any non-zero premiumuser skips loading, so mInterstitialAd stays null and taps navigate
        // directly.
        if (premiumuser == 0) {
            val adRequest: AdRequest
            // termsaccept 2 adds the npa extra, and any other value sends a default request.
            if (termsaccept == 2) {
                // request non-personalized ads
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            } else {
                adRequest = AdRequest.Builder()
                    .build()
            }
            // Loading is asynchronous, so a tap before it completes finds null and simply
            // navigates.
            InterstitialAd.load(activity, activity.getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback(){
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                }
            })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemFavoritesHolder

        val htmlContentCleaner = HtmlContentCleaner()
        val htmlcontentclearer = htmlContentCleaner.htmlcontentclearer(list[position].name.toString())
        holder.recipename.text = htmlcontentclearer

        Glide.with(activity)
            .load(list[position].imageurl)
            .centerCrop()
            .into(holder.image)

        // Each path calls itemclick once: directly, or from the dismiss or show-failure callback.
        holder.griditemcard.setOnClickListener{
            if (mInterstitialAd != null) {
                val c: Calendar = Calendar.getInstance()

                // adtimer holds the minute, counted from 1970, when an ad was last shown.
                val adtimer: Int = prefs.getInt("adtimer", 0)
                // Milliseconds divided by 60000 give whole minutes since 1970, which fit in an
                // Int.
                var minute: Int = (c.timeInMillis / 60000).toInt()

                // Taking the absolute value means a stored minute later than now, for example
                // after a clock change, is still measured as a distance.
                var minutediff: Int = adtimer - minute
                // Example: last 10 and now 12 gives 2, so the ad shows. Now 11 gives 1, so it is
                // skipped.
                minutediff = abs(minutediff)

                // show an interstitial at most once per couple of minutes
                if (minutediff > 1) {
                    val editor = prefs.edit()
                    editor.putInt("adtimer", minute)
                    // commit writes synchronously before the ad appears, so a quick second tap
                    // already sees the new minute.
                    editor.commit()

                    mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            itemclick(position)
                        }
                        override fun onAdShowedFullScreenContent() {
                            // An interstitial can be shown only once, so the next tap needs a
                            // newly loaded one.
                            mInterstitialAd = null
                            loadAd()
                        }
                        // Opening the recipe waits until the user closes the ad.
                        override fun onAdDismissedFullScreenContent() {
                            itemclick(position)
                        }
                    }
                    // Shown only once the callback is set, so none of its events is missed.
                    mInterstitialAd?.show(activity)
                }
                else{
                    itemclick(position)
                }
            }
            else{
                itemclick(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The parent is passed only so the item layout's parameters resolve; RecyclerView attaches
        // the view.
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_favorites, parent, false)
        return ItemFavoritesHolder(itemView)

    }

}
