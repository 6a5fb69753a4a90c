/*
 * Builds the home screen: it picks a light or dark theme from the stored selection and the system
 * night mode, then fills a category grid, a horizontal row of recommended recipes and a horizontal
 * row of stories from two JSON requests. A copy of the home feed stored under its full request URL
 * is parsed and displayed before any network result arrives. Requests run on the IO dispatcher,
 * and their results are taken on the main thread through lifecycleScope. A billing connection is
 * opened in onCreate and closed in onDestroy, and queryPurchases writes whether any purchase
 * exists to the "pref" preferences.
 */
package com.melvonex.a15minuterecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    /**
     * Set to 0 for the light theme or 1 for the dark one in onCreate, and read before
     * setContentView so the chosen theme applies to the inflated views.
     */
    var themeflag: Int = 0
    /**
     * Read once in onCreate; 0 makes jsonProcess insert placeholder rows. queryPurchases later
     * writes only the preference, so this running activity keeps the value it started with.
     */
    var premiumuser: Int = 0
    lateinit var lang: String
    lateinit var region: String
    lateinit var db: DatabaseHandler
    lateinit var toolbar: Toolbar
    lateinit var parentLayout: View
    lateinit var progressBar: LinearProgressIndicator
    lateinit var containerLinearlayout: LinearLayout
    lateinit var homelist: RecyclerView
    lateinit var recommendlist: RecyclerView
    lateinit var storieslist: RecyclerView
    lateinit var bottomNavigationView: BottomNavigationView
    var billingClient: BillingClient? = null

    /**
     * jsonProcess and jsonProcess2 only append to these lists, and showResult and showResult2 hand
     * the whole lists to new adapters.
     */
    var itemHomeDataList: ArrayList<ItemHomeData> = ArrayList()
    var itemHomePersonalList: ArrayList<ItemHomePersonal> = ArrayList()
    var itemStoriesList: ArrayList<ItemVideoData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val ts = pref.getInt("theme_selection", 0)
        premiumuser = pref.getInt("premiumuser", 0)
        lang = pref.getString("lang", "").toString()
        region = pref.getString("region", "").toString()

        val editor = pref.edit()
        // Selection 0 follows the system night mode, 1 forces light and 2 forces dark; any other
        // value writes no "theme" preference and leaves themeflag at 0, so the light theme is
        // used.
        when (ts) {
            0 -> {
                // Masking keeps only the night bits of uiMode, so a device in night mode falls
                // into the YES branch whatever other mode bits are set.
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }
        // setTheme must run before setContentView; views inflated earlier would keep the previous
        // theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_home)
        db = DatabaseHandler(this)

        parentLayout = findViewById(R.id.parentLayout)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.app_name)
        progressBar = findViewById(R.id.progressBar)
        containerLinearlayout = findViewById(R.id.containerLinearlayout)
        homelist = findViewById(R.id.homelist)
        // The column count comes from an integer resource, so resource qualifiers can give
        // different screen sizes a different number of columns.
        homelist.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.home_screen_size_finder))
        recommendlist = findViewById(R.id.recommendlist)
        recommendlist.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        storieslist = findViewById(R.id.storieslist)
        storieslist.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        bottomNavigationView = findViewById(R.id.nav_view)
        // This is set before the listener is attached, so marking home as selected starts no
        // activity.
        bottomNavigationView.selectedItemId = R.id.home
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.favorites -> startActivity(Intent(this, FavoritesActivity::class.java))
                R.id.recipe_finder -> startActivity(Intent(this, RecipeStoreActivity::class.java))
                R.id.shopping_list -> startActivity(Intent(this, ShoppinglistActivity::class.java))
                R.id.videos -> startActivity(Intent(this, VideosActivity::class.java))
            }
            // Returning true lets the tapped item show as selected; onResume moves the check back
            // to home.
            true
        }

        // The stored copy of the feed shows at once; the request below refreshes it.
        val urlString = "https://203.0.113.10/~recipes/" + getString(R.string.hbrecipes2) + "/commoncodes/homefeed.php?lang=" + lang + "&region=" + region
        // The stored response is looked up by the whole URL string, lang and region included. If
        // the stored copy was saved under lang "en" and lang becomes "de", the count is 0, so only
        // the progress bar shows until the request answers.
        if (db.responseCountOfflinestore(urlString) > 0) {
            progressBar.visibility = View.GONE
            containerLinearlayout.visibility = View.VISIBLE
            jsonProcess(db.getResponseOfflinestore(urlString))
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }
        // A malformed address yields null instead of an exception, and that null is passed on to
        // readOnCreateUrl.
        val url = try { URL(urlString) } catch (e: MalformedURLException) { null }
        // The read runs on the IO dispatcher while the launched coroutine awaits it on the main
        // thread; lifecycleScope cancels both when the activity is destroyed.
        val result = lifecycleScope.async(Dispatchers.IO) { readOnCreateUrl(url) }
        lifecycleScope.launch(Dispatchers.Main) { handleOnCreateResult(result, urlString, parentLayout) }

        val storiesUrl = try {
            URL("https://203.0.113.10/~recipes/" + getString(R.string.hbrecipes2) + "/commoncodes/kitchenstories.php?lang=" + lang)
        } catch (e: MalformedURLException) { null }
        val stories = lifecycleScope.async(Dispatchers.IO) { readStoriesUrl(storiesUrl) }
        lifecycleScope.launch(Dispatchers.Main) { processStoriesResult(stories) }

        // The purchase-update listener ignores every update; startConnection passes this activity
        // to BillingSetupListener.
        billingClient = BillingClient.newBuilder(this)
            .setListener { _, _ -> }
            .enablePendingPurchases()
            .build()
        billingClient!!.startConnection(BillingSetupListener(this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> startActivity(Intent(this, SearchActivity::class.java))
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }
        // The search and settings screens are started, and the superclass result is still
        // returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        bottomNavigationView.menu.findItem(R.id.home).isChecked = true
    }

    override fun onDestroy() {
        // The billing connection is ended before the superclass tears the activity down.
        billingClient?.endConnection()
        super.onDestroy()
    }

    /**
     * Reads the categories and the recommended recipes; the last element of each array is not an
     * item. Free users get an ad row at every eighth position, as in GridActivity.
     */
    fun jsonProcess(response: String) {
        // Any exception stops parsing at that point, and items added before it stay in the lists.
        // For example, a bad "recommend" array leaves the category list complete but adds no
        // recommendations.
        try {
            val jObject = JSONObject(response)
            val jArray = jObject.get("data") as JSONArray
            for (i in 0 until jArray.length() - 1) {
                val jResponse = jArray.get(i) as JSONObject
                itemHomeDataList.add(ItemHomeData(jResponse.get("imgurl") as String,
                    jResponse.get("titleid") as String, jResponse.get("title") as String))
            }
            if (premiumuser == 0) {
                var t = 0
                // With 10 categories, a placeholder goes in at 0 (size 11), then at 8 (size 12); t
                // becomes 16, which is not below 12, so the loop ends. The size is re-read on each
                // pass, so inserted rows count toward the bound.
                while (t < itemHomeDataList.size) {
                    itemHomeDataList.add(t, ItemHomeData("-", "-", "-"))
                    t += 8
                }
            }
            // The recommendations are read after the placeholders are inserted, so an error in the
            // "data" array also skips this array.
            val rArray = jObject.get("recommend") as JSONArray
            for (i in 0 until rArray.length() - 1) {
                val jResponse = rArray.get(i) as JSONObject
                itemHomePersonalList.add(ItemHomePersonal(jResponse.get("source") as String,
                    jResponse.get("id") as String, jResponse.get("qsource") as String,
                    jResponse.get("duration") as String))
            }
        } catch (e: Exception) {
        }
    }

    fun showResult() {
        // Each call builds new adapters over the current lists rather than notifying existing
        // ones.
        homelist.adapter = RecyclerHomeAdapter(this, this, itemHomeDataList)
        recommendlist.adapter = RecyclerRecipeRecommendAdapter(this, this, itemHomePersonalList)
    }

    /** Reads the kitchen stories, leaving out the last element of the array. */
    fun jsonProcess2(response: String) {
        try {
            val jArray = JSONObject(response).get("kitchenstories") as JSONArray
            for (i in 0 until jArray.length() - 1) {
                val dataobj = jArray.get(i) as JSONObject
                itemStoriesList.add(ItemVideoData(dataobj["storyurl"] as String, dataobj["storyimgurl"] as String,
                    dataobj["storytitle"] as String, dataobj["storydesc"] as String,
                    dataobj["auther"] as String, dataobj["autherimg"] as String))
            }
        } catch (e: Exception) {
        }
    }

    fun showResult2() {
        storieslist.adapter = RecyclerVideoHorizontalAdapter(this, this, 0, itemStoriesList)
    }

    /**
     * Stores premiumuser from the store's answer, as PurchaseActivity.queryPurchases does:
     * subscriptions first, then one-time purchases.
     */
    fun queryPurchases() {
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // A non-empty subscription list writes 1 without querying one-time purchases. Otherwise
        // the second query writes 1 if it finds any purchase and 0 if it finds none, so 0 is
        // written only when both lists are empty.
        billingClient!!.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, list ->
            if (list.size > 0) {
                editor.putInt("premiumuser", 1)
                editor.commit()
            } else {
                billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, inapplist ->
                    editor.putInt("premiumuser", if (inapplist.size > 0) 1 else 0)
                    editor.commit()
                }
            }
        }
    }
}
