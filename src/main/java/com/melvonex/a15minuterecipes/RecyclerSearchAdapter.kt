/*
 * Turns recipeslist into a mixed search-result list, where each entry's id picks the row kind:
 * "top" gives a header row with a horizontal list of videoslist, "-" gives a native ad slot, and
 * any other id gives a recipe card. Preference values read once at construction decide whether an
 * interstitial is loaded at all and whether ad requests carry the "npa" extra. An interstitial is
 * loaded ahead of time and read on each card tap. When the stored minute stamp is far enough from
 * now, the ad shows first and the detail screen opens after it closes or fails; otherwise the
 * detail screen opens at once. Once shown, the interstitial is dropped and the next one starts
 * loading.
 */
package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Calendar
import java.util.Objects

/**
 * recipeslist drives both the row count and the row kinds, videoslist feeds only the header row,
 * and search is only passed on when the header's "more" link opens the video search screen.
 */
class RecyclerSearchAdapter(
    val activity: Activity,
    val context: Context,
    val search: String,
    val videoslist: ArrayList<ItemVideoData>,
    val recipeslist: ArrayList<ItemGridData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read in init for the settings below, and written on card taps to keep the "adtimer" minute
     * stamp across adapter instances.
     */
    var prefs: SharedPreferences
    /**
     * A value of 2 makes every ad request built here, interstitial and native, add the "npa" = "1"
     * network extra; any other value sends a plain request.
     */
    val termsaccept: Int
    /**
     * Any nonzero value stops loadAd from requesting an interstitial; the native ad rows do not
     * check it.
     */
    val premiumuser: Int
    /**
     * Sent both in the detail URL query and as an intent extra by itemclick.
     */
    var lang: String? = null
    /**
     * Null until a load succeeds, again after a failed load, and again as soon as an ad has been
     * shown; card taps decide on this field whether to try an ad.
     */
    var mInterstitialAd: InterstitialAd? = null

    init {
        prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
        lang = prefs.getString("lang", "")
        termsaccept = prefs.getInt("termsaccept", 0)
        premiumuser = prefs.getInt("premiumuser", 0)
        // Starting the load at construction gives the asynchronous request time to finish before
        // the first card tap.
        loadAd()
    }

    /**
     * The three child views are assigned to their roles before any content is set, and setNativeAd
     * comes last so the view registers the ad with those roles already in place.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)
        (Objects.requireNonNull(adView.headlineView) as TextView).text =
            nativeAd.headline
        adView.mediaView.mediaContent = nativeAd.mediaContent
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (Objects.requireNonNull(adView.callToActionView) as Button).text =
                nativeAd.callToAction
        }
        adView.setNativeAd(nativeAd)
    }

    /**
     * The header and ad entries sit inside recipeslist itself, so adapter positions map one to one
     * onto list indices.
     */
    override fun getItemCount(): Int {
        return recipeslist.size
    }

    /**
     * The "top" check runs first; any id other than "top" or "-", null included, becomes a recipe
     * card.
     */
    override fun getItemViewType(position: Int): Int {
        return if (recipeslist[position].id == "top") {
            VIEW_TOP_ITEM
        } else if (recipeslist[position].id == "-") {
            VIEW_AD_ITEM
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * Opens the detail screen for the entry at position, passing the HTML-cleaned recipe name as
     * the page title and the same id and lang both in the URL and as separate extras.
     */
    fun itemclick(position: Int) {
        var pageTitle = recipeslist[position].recipename.toString()
        val htmlContentCleaner = HtmlContentCleaner()
        pageTitle = htmlContentCleaner.htmlcontentclearer(pageTitle)
        val url = "https://203.0.113.10/~appuser/" + activity.getString(R.string.hbrecipes2) + "/commoncodes/searchdetails3.php?id=" + recipeslist[position].id + "&lang=" + lang
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("id", recipeslist[position].id)
        intent.putExtra("lang", lang)
        intent.putExtra("pageTitle", pageTitle)
        activity.startActivity(intent)
    }

    /**
     * The result arrives later through the callback, so a tap made before loading ends simply
     * finds mInterstitialAd null.
     */
    fun loadAd() {
        if (premiumuser == 0) {
            val adRequest: AdRequest
            // Same consent rule as for the native ad rows: termsaccept 2 adds the "npa" extra.
            adRequest = if (termsaccept == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            } else {
                AdRequest.Builder().build()
            }
            InterstitialAd.load(
                activity, activity.getString(R.string.full_ad_unit_id), adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        mInterstitialAd = null
                    }
                })
        }

    }

    /**
     * Each branch casts the holder to the class that onCreateViewHolder built for the same view
     * type, so the two methods must keep the same type-to-holder mapping.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val itemGridHolder = holder as ItemGridHolder
                var recipename = recipeslist[position].recipename.toString()
                val htmlContentCleaner = HtmlContentCleaner()
                recipename = htmlContentCleaner.htmlcontentclearer(recipename)
                itemGridHolder.recipename.text = recipename
                var calories = recipeslist[position].calories
                // For example, a calories value of "250" is shown as "250" followed by a space and
                // the localized calories label.
                calories = calories + " " + context.getString(R.string.calories)
                itemGridHolder.gridcalorie.text = calories
                itemGridHolder.gridduration.text = recipeslist[position].duration?.trim()
                itemGridHolder.gridfavorites.text = recipeslist[position].favcount
                // centerCrop fills the image view and crops the overflow; Glide is tied to the
                // activity's lifecycle.
                Glide.with(activity).load(recipeslist[position].imgurl).centerCrop()
                    .into(itemGridHolder.image)
                itemGridHolder.griditemcard.setOnClickListener {
                    // Show the interstitial only if the stored minute differs by more than one
                    if (mInterstitialAd != null) {
                        // With the default 0 the gap equals the current minute count, so the first
                        // tap shows an ad whenever one is loaded.
                        val adtimer = prefs.getInt("adtimer", 0)
                        val minutes = (Calendar.getInstance().timeInMillis / 60000).toInt()
                        // The minutes are counted from 1970, so the gap does not wrap at the hour.
                        // Stored 10 and now 11 gives 1, so no ad shows.
                        if (Math.abs(adtimer - minutes) > 1) {
                            // The stamp is saved before showing, so another tap within the next
                            // minute skips the ad; commit writes synchronously.
                            val editor = prefs.edit()
                            editor.putInt("adtimer", minutes)
                            editor.commit()
                            if (mInterstitialAd == null) {
                                return@setOnClickListener
                            }
                            // Both the dismiss and the show-failure paths call itemclick, so the
                            // detail screen opens once the ad ends either way.
                            mInterstitialAd!!.fullScreenContentCallback = object :
                                FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    itemclick(position)
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    itemclick(position)
                                }

                                // Clearing the field here keeps a used ad from being shown again,
                                // and loadAd starts fetching the next one.
                                override fun onAdShowedFullScreenContent() {
                                    mInterstitialAd = null
                                    loadAd()
                                }
                            }
                            // Shown only once the callback is set, so none of its events is missed.
                            mInterstitialAd!!.show(activity)
                            return@setOnClickListener
                        }
                    }
                    // Reached when no interstitial is loaded or when the last ad was too recent.
                    itemclick(position)
                }
            }
            // A native ad is requested once per ad row; a row bound again keeps its ad.
            VIEW_AD_ITEM -> {
                val itemGridAdHolder = holder as ItemGridAdHolder
                if (itemGridAdHolder.nativeAd != null) return
                val builder = AdLoader.Builder(
                    activity,
                    activity.getString(R.string.native_ad_unit_content)
                )
                // The holder's nativeAd is set only when the ad arrives, so rebinding the row
                // before then sends another request.
                builder.forNativeAd { unifiedNativeAd ->
                    itemGridAdHolder.nativeAd = unifiedNativeAd
                    populateNativeAdView(
                        unifiedNativeAd,
                        itemGridAdHolder.nativeadview
                    )
                }
                val adLoader = builder.build()
                val adRequest: AdRequest
                // Same termsaccept rule as in loadAd.
                adRequest = if (termsaccept == 2) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                } else {
                    AdRequest.Builder().build()
                }
                adLoader.loadAd(adRequest)
            }
            VIEW_TOP_ITEM -> {
                val itemVideoRecommendHolder = holder as ItemVideoRecommendHolder
                // With no videos the whole recommendation card is hidden, but the header row
                // itself still takes its place.
                if (videoslist.size == 0) {
                    itemVideoRecommendHolder.videorecommendCardview.visibility = View.GONE
                } else {
                    itemVideoRecommendHolder.videorecommendCardview.visibility = View.VISIBLE
                }
                // A size of 1 means the list holds only the header entry, so the recipes heading
                // below it is hidden.
                if (recipeslist.size == 1) {
                    itemVideoRecommendHolder.bottomtitleTextview.visibility = View.GONE
                } else {
                    itemVideoRecommendHolder.bottomtitleTextview.visibility = View.VISIBLE
                }
                // Resolves the theme's secondarytext color; typedValue.data is the raw color int
                // that goes into the font tag.
                val typedValue = TypedValue()
                val theme: Resources.Theme = context.getTheme()
                theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
                @ColorInt val colorcode = typedValue.data
                itemVideoRecommendHolder.recommendheadingTextview.text = HtmlCompat.fromHtml(
                    context.getString(R.string.recommended_title2) +
                            "<br><font color='" + colorcode + "'><small>" + context.getString(
                        R.string.popular_recipe_videos
                    ) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                itemVideoRecommendHolder.bottomtitleTextview.text =
                    HtmlCompat.fromHtml("<u>" + context.getString(R.string.recipes) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                // A new layout manager and adapter are created on every bind of the header row.
                val layoutManager = LinearLayoutManager(activity)
                layoutManager.orientation = RecyclerView.HORIZONTAL
                itemVideoRecommendHolder.videorecommendRecyclerview.layoutManager = layoutManager
                val recyclerVideoHorizontalAdapter =
                    RecyclerVideoHorizontalAdapter(activity, context, 1, videoslist)
                itemVideoRecommendHolder.videorecommendRecyclerview.adapter =
                    recyclerVideoHorizontalAdapter
                // Carries the same search term into the video search screen.
                itemVideoRecommendHolder.recommendmoreTextview.setOnClickListener {
                    val intent = Intent(activity, VideoSearchActivity::class.java)
                    intent.putExtra("search", search)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * The else branch covers VIEW_TOP_ITEM and any unknown type, which get the header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val view: View
        when (viewType) {
            VIEW_AD_ITEM -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_grid_ad, parent, false)
                viewHolder = ItemGridAdHolder(view)
            }
            VIEW_TYPE_ITEM -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid, parent, false)
                viewHolder = ItemGridHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_video_recommend, parent, false)
                viewHolder = ItemVideoRecommendHolder(view)
            }
        }
        return viewHolder
    }

    /**
     * Views are looked up once per inflated row, and recycled rows reuse them.
     */
    class ItemGridHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val griditemcard: CardView
        val image: ImageView
        val recipename: TextView
        val gridcalorie: TextView
        val gridduration: TextView
        val gridfavorites: TextView

        init {
            griditemcard = itemView.findViewById(R.id.griditemcard)
            image = itemView.findViewById(R.id.image)
            recipename = itemView.findViewById(R.id.recipename)
            gridcalorie = itemView.findViewById(R.id.gridcalorie)
            gridduration = itemView.findViewById(R.id.gridduration)
            gridfavorites = itemView.findViewById(R.id.gridfavorites)
        }
    }

    /**
     * Holds the header row's views; headingsLinearlayout is looked up but not used by this
     * adapter.
     */
    class ItemVideoRecommendHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val headingsLinearlayout: LinearLayout
        val videorecommendRecyclerview: RecyclerView
        val recommendheadingTextview: TextView
        val recommendmoreTextview: TextView
        val bottomtitleTextview: TextView
        val videorecommendCardview: CardView

        init {
            headingsLinearlayout = itemView.findViewById(R.id.headingsLinearlayout)
            videorecommendRecyclerview = itemView.findViewById(R.id.videorecommendRecyclerview)
            recommendheadingTextview = itemView.findViewById(R.id.recommendheadingTextview)
            recommendmoreTextview = itemView.findViewById(R.id.recommendmoreTextview)
            bottomtitleTextview = itemView.findViewById(R.id.bottomtitleTextview)
            videorecommendCardview = itemView.findViewById(R.id.videorecommendCardview)
        }
    }

    class ItemGridAdHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val nativeadview: NativeAdView
        /**
         * Stays null until the loader delivers an ad, and onBindViewHolder uses it to skip loading
         * for a row that already has one.
         */
        var nativeAd: NativeAd? = null

        init {
            nativeadview = itemView.findViewById(R.id.nativeadview)
        }
    }

    /**
     * These values link getItemViewType to onCreateViewHolder and onBindViewHolder; they only need
     * to be distinct.
     */
    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_AD_ITEM = 2
        const val VIEW_TOP_ITEM = 1
    }
}
