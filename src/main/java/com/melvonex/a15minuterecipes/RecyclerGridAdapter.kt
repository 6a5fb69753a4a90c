/*
 * Backs a recipe grid in which entries whose id is "-" become native ad rows and every other entry
 * becomes a recipe card with a cleaned title, calories, duration, favourites count and image. The
 * adapter reads its settings once from the "pref" preferences at construction. Unless premiumuser
 * is nonzero, it also starts loading an interstitial. Tapping a card either opens the detail
 * screen through itemclick or first shows the held interstitial, which is rate-limited by the
 * "adtimer" minute stored in the same preferences. Once an interstitial is shown, the held ad is
 * cleared and the next one is requested, so at most one is held at a time.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Calendar
import kotlin.math.abs

/**
 * The activity supplies preferences, string resources, ad loading, Glide and screen launches,
 * while context is used only for the calories label.
 */
class RecyclerGridAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemGridData>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until a load succeeds, after a failed load, and from the moment an ad is shown until
     * the next load finishes; a click while it is null opens the recipe directly.
     */
    var mInterstitialAd: InterstitialAd? = null
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", 0)
    /**
     * Read only at construction, so a language change made later is not seen by this adapter; it
     * defaults to an empty string.
     */
    var lang: String? = prefs.getString("lang","")
    val termsaccept = prefs.getInt("termsaccept",0)
    val premiumuser = prefs.getInt("premiumuser",0)
    /**
     * This block must stay below the preference fields: property initializers and init blocks run
     * in declaration order, so moving it up would make loadAd read premiumuser and termsaccept
     * before they are set.
     */
    init {
        loadAd()
    }
    class ItemGridHolder(view: View): RecyclerView.ViewHolder(view){
        val griditemcard = view.findViewById<CardView>(R.id.griditemcard)
        val image = view.findViewById<ImageView>(R.id.image)
        val recipename = view.findViewById<TextView>(R.id.recipename)
        val gridcalorie = view.findViewById<TextView>(R.id.gridcalorie)
        val gridduration = view.findViewById<TextView>(R.id.gridduration)
        val gridfavorites = view.findViewById<TextView>(R.id.gridfavorites)
    }

    class ItemGridAdHolder(view: View): RecyclerView.ViewHolder(view){
        val nativeadview = view.findViewById<NativeAdView>(R.id.nativeadview)
        /**
         * Assigned only inside the forNativeAd callback, so a row bound again before its ad
         * arrives sends another request.
         */
        var nativeAd: NativeAd? = null
    }
    /**
     * The headline view must be a TextView and the call-to-action view a Button, or the casts
     * below throw.
     */
    private fun populateNativeAdView(nativeAd: NativeAd,
                                     adView: NativeAdView) {
        // Set the ad assets.
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView.setMediaContent(nativeAd.mediaContent)
        // The call to action may be missing, so hide its view in that case.
        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        // Hands the native ad to the populated view.
        adView.setNativeAd(nativeAd)
    }
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Both onCreateViewHolder and onBindViewHolder branch on this value, which is what keeps the
     * holder casts in onBindViewHolder matched to the inflated layout.
     */
    override fun getItemViewType(position: Int): Int {
        if(list[position].id == "-"){
            return VIEW_TYPE_AD
        }
        return VIEW_TYPE_ITEM
    }

    /**
     * Builds the detail URL from the hbrecipes2 string, the item id and lang, and passes the id,
     * lang and cleaned title as extras. The title goes through the same cleaner as the card text,
     * so both show the same words.
     */
    fun itemclick(position: Int) {
        val pageTitle = HtmlContentCleaner().htmlcontentclearer(list[position].recipename.toString())
        val url = "https://203.0.113.10/~recipes/" + activity.getString(R.string.hbrecipes2) + "/commoncodes/searchdetails3.php?id=" + list[position].id + "&lang=" + lang
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("id", list[position].id)
        intent.putExtra("lang", lang)
        intent.putExtra("pageTitle", pageTitle)
        activity.startActivity(intent)
    }
    /**
     * Asynchronous: this only starts a request and returns, and the callback fills mInterstitialAd
     * later. It is called from init and again after each shown ad.
     */
    fun loadAd(){
        if(premiumuser==0) {
            lateinit var adRequest: AdRequest
            // When termsaccept is 2, the AdMob extra npa=1 is added, which asks for
            // non-personalised ads; any other value sends a plain request.
            if (termsaccept == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                val req = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                adRequest = req.build()
            } else {
                adRequest = AdRequest.Builder().build()
            }
            InterstitialAd.load(activity,activity.getString(R.string.full_ad_unit_id), adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val holder = holder as ItemGridHolder
                val pageTitle = HtmlContentCleaner().htmlcontentclearer(list[position].recipename.toString())
                holder.recipename.text =  pageTitle
                // The raw value is followed by a space and the localised label, for example "250"
                // becomes "250 " plus the calories string.
                val calories = list[position].calories+" "+context.getString(R.string.calories)
                holder.gridcalorie.text = calories
                var dur = list[position].duration
                // The safe call keeps a null duration null instead of throwing.
                dur = dur?.trim()
                holder.gridduration.text = dur
                holder.gridfavorites.text = list[position].favcount
                Glide.with(activity)
                        .load(list[position].imgurl).centerCrop().into(holder.image)


                // The interstitial shows only when one is loaded and the minute (counted from 1970)
                // stored under "adtimer" differs from the current one by more than 1. For example,
                // stored 10 and now 12 gives 2, so the ad shows; now 11 gives 1, so the recipe opens
                // directly.
                holder.griditemcard.setOnClickListener {
                    // The default of 0 means the first click that finds a loaded ad always shows
                    // it, since the current minute count is far above 1.
                    val adtimer = prefs.getInt("adtimer",0)
                    val currentTime = Calendar.getInstance()
                    // Milliseconds divided by 60000 give whole minutes since 1970, for example
                    // 120000 ms gives 2; the count fits in an Int.
                    val currentminute = (currentTime.timeInMillis / 60000).toInt()
                    if (mInterstitialAd != null) {
                        if(abs(adtimer - currentminute)>1){
                            // The minute is written before showing, and commit writes it
                            // synchronously so the next click reads the new value.
                            val editor = prefs.edit()
                            editor.putInt("adtimer",currentminute)
                            editor.commit()

                            // The position is the one captured at bind time. The recipe opens
                            // after the ad is dismissed or fails to show, and onAdShowed drops the
                            // reference so the same ad is never shown twice.
                            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

                                override fun onAdDismissedFullScreenContent() {
                                    itemclick(position)

                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    itemclick(position)

                                }

                                override fun onAdShowedFullScreenContent() {
                                    mInterstitialAd = null
                                    loadAd()
                                }
                            }
                            // Shown only once the callback is set, so none of its events is missed.
                            mInterstitialAd?.show(activity)

                        }else{
                            // A click in the same minute as the stored one or the next opens the
                            // recipe without an ad.
                            itemclick(position)
                        }

                    } else {
                        itemclick(position)
                    }

                }
            }

            // A native ad is requested once per ad row; a row bound again keeps its ad. The view
            // is filled in when the ad arrives.
            VIEW_TYPE_AD -> {
                val holder = holder as ItemGridAdHolder

                if (holder.nativeAd != null) return
                // The callback stores the ad on the holder and then fills the row's NativeAdView.
                val adLoader = AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_content))
                        .forNativeAd { unifiedNativeAd: NativeAd ->
                            holder.nativeAd = unifiedNativeAd
                            populateNativeAdView(unifiedNativeAd, holder.nativeadview)

                            }
                        .build()
                // This uses the same termsaccept rule as loadAd: 2 adds npa=1, and anything else
                // sends a plain request.
                if(termsaccept==2) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    val req = AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    val arequest: AdRequest = req.build()
                    adLoader.loadAd(arequest)
                }else{
                    val arequest: AdRequest = AdRequest.Builder().build()
                    adLoader.loadAd(arequest)
                }
            }
        }
    }

    /**
     * Any view type other than VIEW_TYPE_ITEM gets the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if(viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid, parent, false)
            return ItemGridHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_ad, parent, false)
        return ItemGridAdHolder(view)
    }

    /**
     * These are the only values getItemViewType returns.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
    }
}
