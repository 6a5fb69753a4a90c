/*
 * Backs the home list of categories, in which entries whose titleid is "-" become native ad rows
 * and the rest become cards with a cleaned title and an image. Language, region and termsaccept
 * are read once from the "pref" preferences when the adapter is built. Tapping a category card
 * builds a category URL from its titleid, lang and region and opens GridActivity with that URL, a
 * capitalised title and sortable set to "yes". Ad rows request their native ad on first bind,
 * adding npa=1 when termsaccept is 2, and fill the view when the ad arrives.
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
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Locale

/**
 * Entries whose titleid is "-" are ad placeholders. The activity supplies preferences, strings, ad
 * loading, Glide and screen launches.
 */
class RecyclerHomeAdapter(val activity: Activity, val context: Context, val list: ArrayList<ItemHomeData>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var prefs: SharedPreferences = activity.getSharedPreferences("pref", 0)
    var lang: String? = prefs.getString("lang","")
    /**
     * Read once at construction and appended to every category URL; it defaults to an empty
     * string.
     */
    var region: String? = prefs.getString("region","")
    val termsaccept = prefs.getInt("termsaccept",0)
    val premiumuser = prefs.getInt("premiumuser",0)
    class ItemHomeHolder(view: View): RecyclerView.ViewHolder(view){
        val homeitemcard = view.findViewById<CardView>(R.id.homeitemcard)
        val homeitemimage = view.findViewById<ImageView>(R.id.homeitemimage)
        val homeitemtextview = view.findViewById<TextView>(R.id.homeitemtextview)
    }

    class ItemHomeAdHolder(view: View): RecyclerView.ViewHolder(view){
        val nativeadview = view.findViewById<NativeAdView>(R.id.nativeadview)
        /**
         * Set only when this row's ad arrives; a non-null value makes later binds skip the
         * request.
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
     * onCreateViewHolder and onBindViewHolder both branch on this value, which keeps the holder
     * casts matched to the inflated layout.
     */
    override fun getItemViewType(position: Int): Int {
        if(list[position].titleid == "-"){
            return VIEW_TYPE_AD
        }
        return VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val holder = holder as ItemHomeHolder
                // The same cleaner is applied to card text in both adapters.
                val pageTitle = HtmlContentCleaner().htmlcontentclearer(list[position].title.toString())
                holder.homeitemtextview.text =  pageTitle
                Glide.with(activity)
                        .load(list[position].imgurl).centerCrop().into(holder.homeitemimage)


                holder.homeitemcard.setOnClickListener {
                    // Spaces in the titleid become %20 and hyphens become %27, for example "a b-c"
                    // becomes "a%20b%27c".
                    val sortcontroller = list[position].titleid
                    val newsortcontroller = sortcontroller?.replace(" ", "%20")
                    val newsortcontroller2 = newsortcontroller?.replace("-", "%27")
                    // The URL is built from the hbrecipes2 and gridfile strings plus the encoded
                    // category, lang and region.
                    val url = "https://203.0.113.10/~recipes/" + activity.getString(R.string.hbrecipes2) + "/" + activity.getString(R.string.gridfile) + "?category="+newsortcontroller2+"&lang=" + lang+"&region=" +region
                    val intent = Intent(activity, GridActivity::class.java)
                    intent.putExtra("url", url)
                    // Only the first character is uppercased, using the root locale, for example
                    // "soups" becomes "Soups"; a null title passes a null extra.
                    val cat = list[position].title?.replaceFirstChar { it.uppercase(Locale.ROOT)}
                    intent.putExtra("pageTitle", cat)
                    intent.putExtra("sortable", "yes")
                    activity.startActivity(intent)
                }
            }

            VIEW_TYPE_AD -> {
                val holder = holder as ItemHomeAdHolder

                // A native ad is requested once per ad row; a row bound again keeps its ad.
                if (holder.nativeAd != null) return
                // The callback stores the ad on the holder before filling the view.
                val adLoader = AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_content))
                        .forNativeAd { unifiedNativeAd: NativeAd ->
                            holder.nativeAd = unifiedNativeAd
                            populateNativeAdView(unifiedNativeAd, holder.nativeadview)

                            }
                        .build()
                // When termsaccept is 2, the AdMob extra npa=1 is added, which asks for
                // non-personalised ads; any other value sends a plain request.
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
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home, parent, false)
            return ItemHomeHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_ad, parent, false)
        return ItemHomeAdHolder(view)
    }

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_AD = 1
    }
}
