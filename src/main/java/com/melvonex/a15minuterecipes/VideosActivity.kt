/*
 * Shows a grid of video entries with a row of recommended videos, built from JSON feeds that are
 * kept in a local offline store keyed by request URL. Startup runs in a fixed order: the saved
 * theme choice is applied, views and bottom navigation are wired, then the recommendations feed is
 * read from the store or the network, and parsing it calls loadkitchenStories, which sets up the
 * grid and requests the main feed. Further pages are requested as the user scrolls near the end,
 * with the loading flag holding back a new page request until the previous one is shown. Stored
 * replies render at once, while network replies either fill an empty store entry and render, or
 * only refresh the stored copy.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds two lists that are both handed to the same adapter: itemVideoDataList feeds the grid and
 * itemRecommendVideoDataList the recommendations; jsonProcess decides which list a reply fills.
 */
class VideosActivity : AppCompatActivity() {
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var videotabCardview: CardView
    lateinit var bookmarktabCardview: CardView
    lateinit var recyclervideos: RecyclerView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var db: DatabaseHandler
    lateinit var lang : String
    /**
     * Grows across pages and is never cleared here, so each page appends after the items already
     * shown.
     */
    var itemVideoDataList = ArrayList<ItemVideoData>()
    private var adapter: RecyclerVideoAdapter? = null
    private var gridLayoutManager: GridLayoutManager? = null
    var itemRecommendVideoDataList = ArrayList<ItemVideoData>()
    var themeflag = 0
    /**
     * Counts pages requested beyond the first; the first request has no page parameter, and each
     * scroll trigger increments before building the URL, so pages 1, 2, 3 follow in turn.
     */
    var pageno = 0

    var totalItemCount = 0
    var lastVisibleItem = 0
    /**
     * Example: with 20 items and last visible position 16, 20 <= 16 + 4 holds, so the next page is
     * requested.
     */
    var visibleThreshold = 4
    /**
     * Set true when a page request starts and reset only in showResult2.
     */
    var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // A value of 0 follows the system night mode, 1 forces light and 2 forces dark; the result
        // is written back under "theme" and mirrored in themeflag.
        val ts = pref.getInt("theme_selection", 0)
        val premiumuser = pref.getInt("premiumuser", 0)
        lang = pref.getString("lang","").toString()

        var editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when (ts) {
            0-> {
                // Masking uiMode keeps only the night bits; for example, system dark mode gives
                // UI_MODE_NIGHT_YES, so DarkTheme is stored and themeflag becomes 1.
                val nightModeFlags: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (nightModeFlags) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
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
            1-> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            2-> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }

        // setTheme runs before setContentView so the inflated layout picks up the chosen theme's
        // attributes.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_videos)
        db = DatabaseHandler(this)

        // get all views
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        videotabCardview = findViewById(R.id.videotabCardview)
        bookmarktabCardview = findViewById<CardView>(R.id.bookmarktabCarview)
        recyclervideos = findViewById(R.id.recyclervideos)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitle(getString(R.string.videos))

        bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNavigationView.setSelectedItemId(R.id.videos)
        // Home reorders HomeActivity to the front and finishAffinity then closes this activity and
        // those below it with the same affinity, while the other tabs open on top of this screen;
        // an unmatched id still returns true, so the selection is accepted.
        bottomNavigationView.setOnItemSelectedListener(NavigationBarView.OnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.home -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                    finishAffinity()
                    return@OnItemSelectedListener true
                }
                R.id.favorites -> {
                    startActivity(Intent(this, FavoritesActivity::class.java))
                    return@OnItemSelectedListener true
                }
                R.id.recipe_finder -> {
                    startActivity(Intent(this, RecipeStoreActivity::class.java))
                    return@OnItemSelectedListener true
                }
                R.id.shopping_list -> {
                    startActivity(Intent(this, ShoppinglistActivity::class.java))
                    return@OnItemSelectedListener true
                }
            }
            true
        })

        bookmarktabCardview.setOnClickListener {
            val intent = Intent(this, VideosBookmarkedActivity::class.java)
            startActivity(intent)

        }

        //Server Request Starts
        val urlStr = "https://203.0.113.10/~example/hbrecipes12/commoncodes/videofeed.php?lang="+lang+"&appvideos="+getString(R.string.appvideos)
        // If a stored reply exists, recommendations are parsed and the grid is built at once; the
        // network call below still runs to refresh the store.
        if(db.responseCountOfflinestore(urlStr)>0)
        {
            progressBar.setVisibility(View.GONE)
            jsonProcess(db.getResponseOfflinestore(urlStr),1) // 1 => recommend videos
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE)
        }
        loadRecommendsFromServer(urlStr)
        //Server Request Ends

        try {
            Bundle().putString("screen_class", "VideosActivity")
            var activityName = getString(R.string.appname) + "_Videos_Home_Activity"
        } catch (e: Exception) {
        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item.itemId
        // Makes the toolbar up arrow act as back.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Re-checks the videos tab on return, since the other tabs were started on top of this
        // screen and it can come back to the front.
        bottomNavigationView.getMenu().findItem(R.id.videos).setChecked(true)
    }


    fun showResult()
    {
        // A new adapter is created on each call; showResult2 relies on one being set, so the first
        // page must pass through here before any scroll page.
        adapter = RecyclerVideoAdapter(this, this, itemVideoDataList, itemRecommendVideoDataList)
        recyclervideos.setAdapter(adapter)
    }

    fun showResult2()
    {
        // The non-null assertion throws if showResult has not run yet.
        adapter!!.notifyDataSetChanged()
        loading = false
    }

    fun loadkitchenStories() {

        // This placeholder takes position 0, the full-width header slot, so real videos start at
        // position 1.
        itemVideoDataList.add(ItemVideoData("-", "-", "-", "-", "-", "-"))


        // The column count comes from an integer resource, and the header span uses the same value
        // so that it fills a whole row.
        gridLayoutManager= GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))

        // the first item is a header spanning the full row
        gridLayoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when {
                    position == 0 -> {
                        resources.getInteger(R.integer.grid_screen_size_finder)
                    }
                    else -> {
                        1
                    }
                }
            }
        }
        recyclervideos.setLayoutManager(gridLayoutManager)

        val urlStr = "https://203.0.113.10/~example/hbrecipesvideos/videosgrid.php?lang="+lang
        if(db.responseCountOfflinestore(urlStr)>0)
        {
            progressBar.setVisibility(View.GONE)
            jsonProcess(db.getResponseOfflinestore(urlStr),0)
            showResult()
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE)
        }
        loadFromServer(urlStr,0)


        recyclervideos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Runs on every scroll event, however small; the loading check stops repeated
                // requests for the same page.
                totalItemCount = gridLayoutManager!!.itemCount
                lastVisibleItem = gridLayoutManager!!.findLastVisibleItemPosition()

                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    // End has been reached
                    pageno++

                    val urlStr1 = urlStr+"&page="+pageno;
                    // Server request to load moredata
                    loading = true;
                    // A stored page is shown at once through showResult2, which also clears
                    // loading.
                    if(db.responseCountOfflinestore(urlStr1)>0)
                    {
                        progressBar.setVisibility(View.GONE)
                        jsonProcess(db.getResponseOfflinestore(urlStr1),0)
                        showResult2()
                    }
                    else
                    {
                        progressBar.setVisibility(View.VISIBLE)
                    }
                    // Flag 1 makes a freshly fetched page notify the existing adapter instead of
                    // replacing it.
                    loadFromServer(urlStr1,1)
                }
            }
        })


    }

    /**
     * With recommendvideo 0 the items are appended to the grid list; with 1 they go to the
     * recommendations list and the grid is then built. A missing key or a value of the wrong type
     * throws and abandons the rest of the array, but items added before that stay.
     */
    fun jsonProcess(response : String, recommendvideo : Int)
    {
        try {
            // JSON Object
            val obj = JSONObject(response)
            // JSON Array
            val dataArray = obj["data"] as JSONArray
            // get object from the items in Array, except the last one
            for (i in 0 until dataArray.length() - 1) {
                val dataobj = dataArray[i] as JSONObject
                val storyurl_str = dataobj["storyurl"] as String
                val storyimgurl_str = dataobj["storyimgurl"] as String
                val storytitle_str = dataobj["storytitle"] as String
                val storydesc_str = dataobj["storydesc"] as String
                val auther_str = dataobj["auther"] as String
                val autherimg_str = dataobj["autherimg"] as String
                if(recommendvideo==0)
                    itemVideoDataList.add(
                        ItemVideoData(
                            storyurl_str,
                            storyimgurl_str,
                            storytitle_str,
                            storydesc_str,
                            auther_str,
                            autherimg_str
                        )
                    )
                else
                    itemRecommendVideoDataList.add(
                        ItemVideoData(
                            storyurl_str,
                            storyimgurl_str,
                            storytitle_str,
                            storydesc_str,
                            auther_str,
                            autherimg_str
                        )
                    )
            }
            // Only the recommendations path builds the grid, so grid setup follows each
            // recommendations parse.
            if(recommendvideo==1)
                loadkitchenStories()

        } catch (e: Exception) {
            // the video grid still loads after a bad recommendations reply
            if(recommendvideo==1)
                loadkitchenStories()
        }

    }

    private fun loadRecommendsFromServer(urlstr : String)
    {
        // A malformed URL leaves u null; the async block then yields null, and html.toString()
        // becomes "null", which takes the error branch.
        var u: URL? = null
        try {
            u = URL(urlstr)
        } catch (e: MalformedURLException) {

        }
        val activity = this
        val deferred = activity.lifecycleScope.async(Dispatchers.IO) {
            // On IOException the catch block's value is Unit, whose text lacks "\"data\"", so the
            // error branch is taken.
            try {
                u?.readText()
            } catch (e: IOException) {
            }
        }

        activity.lifecycleScope.launch(Dispatchers.Main) {
            val html = deferred.await()
            // A reply counts as valid only by containing the quoted data key; nothing else is
            // checked before parsing.
            if(html.toString().contains("\"data\"")){

                progressBar.setVisibility(View.GONE)
                val cnt = db.responseCountOfflinestore(urlstr)
                // A count of 0 means nothing was shown from the store yet, so the reply is parsed
                // and then stored; for recommendations, jsonProcess also builds the grid.
                if(cnt<=0) {
                    if(cnt==0) {
                        jsonProcess(html.toString(),1) // 1 => recommend videos
                        db.addOfflinestore(urlstr, html.toString())
                    }
                }
                else
                {
                    // previously stored response
                    val offlineData = db.getResponseOfflinestore(urlstr)
                    // A changed reply only replaces the stored text; what is on screen stays from
                    // the stored copy until the activity is opened again.
                    if(!html.toString().contentEquals(offlineData))
                    {
                        db.updateResponseOfflinestore(urlstr,html.toString())
                    }
                }

            }
            else
            {
                val cnt = db.responseCountOfflinestore(urlstr)
                // The dialog appears only when nothing was stored, since otherwise stored content
                // is already on screen; Retry finishes and restarts this activity, so onCreate
                // runs again.
                if(cnt==0) {
                    val alertDialogBuilder = AlertDialog.Builder(activity)

                    alertDialogBuilder.setMessage(getString(R.string.connection_error))

                    alertDialogBuilder.setPositiveButton(getString(R.string.retry)) { _, _ ->
                        finish()
                        val mintent = Intent(activity, VideosActivity::class.java)
                        startActivity(mintent)
                    }
                    alertDialogBuilder.show()
                }

            }
        }
    }

    /**
     * Uses the same fetch-and-store flow for the main feed; flag 0 creates the adapter for the
     * first page, and 1 notifies the existing one for later pages.
     */
    fun loadFromServer(urlstr : String,  flag: Int)
    {
        var u: URL? = null
        try {
            u = URL(urlstr)
        } catch (e: MalformedURLException) {

        }
        val activity = this
        val deferred = activity.lifecycleScope.async(Dispatchers.IO) {
            try {
                u?.readText()
            } catch (e: IOException) {
            }
        }

        activity.lifecycleScope.launch(Dispatchers.Main) {
            val html = deferred.await()
            if(html.toString().contains("\"data\"")){

                progressBar.setVisibility(View.GONE)
                val cnt = db.responseCountOfflinestore(urlstr)
                if(cnt<=0) {
                    if(cnt==0) {
                        jsonProcess(html.toString(),0) // 0 => all videos
                        if(flag==0)
                            showResult()
                        else
                            showResult2()
                        // The reply is stored after it is rendered, so later calls with this URL
                        // take the cached path.
                        db.addOfflinestore(urlstr, html.toString())
                    }
                }
                else
                {
                    // previously stored response
                    val offlineData = db.getResponseOfflinestore(urlstr)
                    if(!html.toString().contentEquals(offlineData))
                    {
                        db.updateResponseOfflinestore(urlstr,html.toString())
                    }
                }

            }
            else
            {
                val cnt = db.responseCountOfflinestore(urlstr)
                if(cnt==0) {
                    val alertDialogBuilder = AlertDialog.Builder(activity)

                    alertDialogBuilder.setMessage(getString(R.string.connection_error))

                    alertDialogBuilder.setPositiveButton(getString(R.string.retry)) { _, _ ->
                        finish()
                        val mintent = Intent(activity, VideosActivity::class.java)
                        startActivity(mintent)
                    }
                    alertDialogBuilder.show()
                }

            }
        }
    }

}
