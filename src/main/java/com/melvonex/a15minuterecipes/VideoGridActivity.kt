/*
 * Shows a grid of recipe videos, filled first from a local response store and then from a server
 * feed, one page at a time as the user scrolls. onCreate picks the theme from preferences, builds
 * the views, shows any stored response for the feed URL and then calls loadFromServer. The scroll
 * listener does the same for "&page=N" URLs. loadFromServer reads the URL on the IO dispatcher,
 * then on the main thread it either refreshes the stored copy or parses the body with jsonProcess
 * into itemVideoDataList and displays it. showResult must run before showResult2, which
 * dereferences the adapter that showResult creates.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class VideoGridActivity : AppCompatActivity() {
    /**
     * 1 means the dark style was applied and 0 the light style; it is set in onCreate before the
     * layout is inflated.
     */
    var themeflag = 0
    var lastVisibleItem = 0
    var totalItemCount = 0
    lateinit var db : DatabaseHandler
    lateinit var lang : String
    /**
     * Page 0 is the base feed URL with no page parameter; each scroll trigger moves on to 1, 2,
     * and so on.
     */
    var pageno = 0
    var loading = false

    var itemVideoDataList : ArrayList<ItemVideoData> = ArrayList()
    /**
     * Handed to the adapter together with the main list; this class never adds to it.
     */
    var emptyitemVideoDataList : ArrayList<ItemVideoData> = ArrayList()
    private var adapter: RecyclerVideoAdapter? = null
    lateinit var appBar : AppBarLayout
    lateinit var toolbar : Toolbar
    lateinit var recyclervideos : RecyclerView
    private var gridLayoutManager: GridLayoutManager? = null
    lateinit var progressBar : LinearProgressIndicator
    /**
     * A new page is requested once the last visible position comes within this many items of the
     * end, e.g. 20 items with position 16 visible gives 20 <= 16 + 4.
     */
    var visibleThreshold = 4

    // To create the adapter and attach it to the list
    fun showResult(){
        // The adapter gets the same list instance, so items that jsonProcess appends later show up
        // after a notifyDataSetChanged.
        adapter = RecyclerVideoAdapter(this, this, itemVideoDataList, emptyitemVideoDataList)
        recyclervideos.adapter = adapter
    }

    fun showResult2(){
        // Clearing loading lets the scroll listener ask for the next page; this is the only place
        // the flag is reset.
        adapter!!.notifyDataSetChanged()
        loading = false
    }

    // For processing JSON Response from server
    fun jsonProcess(response: String?){
        var data: JSONArray?
        try {
            // Expects an object whose "data" array holds objects with six string fields. A missing
            // key, a wrong type or an unparsable body throws into the empty catch, and any items
            // appended before the failure stay in the list.
            data = JSONObject(response).get("data") as JSONArray
            for (i in 0 until data.length() - 1){
                val d: JSONObject = data[i] as JSONObject
                val storyUrl = d["storyurl"] as String
                val storyImgUrl = d["storyimgurl"] as String
                val storyTitle =  d["storytitle"] as String
                val storyDesc = d["storydesc"] as String
                val auther = d["auther"] as String
                val autherImg = d["autherimg"] as String
                // Items are only ever appended, so parsing the same response twice lists its
                // videos twice.
                itemVideoDataList.add(ItemVideoData(storyUrl, storyImgUrl, storyTitle, storyDesc, auther, autherImg))
            }

        } catch (_: Exception){}
    }

    fun loadFromServer(url : String, flag : Int) {
        // A malformed URL gives null, so the IO block also yields null.
        val requestUrl = try {
            URL(url)
        } catch (e: MalformedURLException){
            null
        }

        val deferred = lifecycleScope.async(Dispatchers.IO) {
            try {
                // When the request fails, the catch yields Unit. Its toString is "kotlin.Unit",
                // and a null result gives "null"; neither contains "data", so both take the
                // failure branch below.
                requestUrl?.readText()
            } catch (e : IOException) {
                // Leaves the response without text
            }
        }

        /* Start the coroutine */
        lifecycleScope.launch(Dispatchers.Main) {
            val responsedata = deferred.await()
            // To check whether condition to load new data or update
            if ("\"data\"" in responsedata.toString()) {
                progressBar.visibility = View.GONE
                val responseCount = db.responseCountOfflinestore(url)
                // When a copy is already stored, it is overwritten only if the text differs. The
                // grid is not rebuilt from the new text; it shows the next time the stored copy is
                // read.
                if(responseCount > 0){

                    // Updating local database store
                    val olddata = db.getResponseOfflinestore(url)
                    val newdata = deferred.await().toString()
                    if (newdata != olddata){
                        db.updateResponseOfflinestore(url, deferred.await().toString())
                    }
                } else if (responseCount == 0) {
                    // Nothing is stored yet, so the fresh body is parsed and shown: flag 0 creates
                    // the adapter for the first page, and 1 refreshes it for a later page.
                    val currentdata = deferred.await().toString()
                    jsonProcess(currentdata)
                    if (flag == 0) showResult() else showResult2()
                    //Add response to local database store
                    db.addOfflinestore(url, deferred.await().toString())
                }
            } else {
                // If the fetch fails but a stored copy exists, the stored content simply stays on
                // screen.
                if(db.responseCountOfflinestore(url) == 0){ // If no internet connection and no data in DB
                    val builder = AlertDialog.Builder(this@VideoGridActivity)
                    builder.setMessage(getString(R.string.connection_error))
                    builder.setPositiveButton(getString(R.string.retry)) { _, _ ->
                        finish()
                        // Retry replaces this screen with a new instance, which reruns onCreate
                        // and the whole fetch.
                        startActivity(Intent(this@VideoGridActivity, VideoGridActivity::class.java))
                    }
                    builder.show()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // To set theme based on device theme and user selection
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val theme_selection = prefs.getInt("theme_selection", 0)
        val premiumuser = prefs.getInt("premiumuser", 0)

        // The language code that is inserted into the feed URL.
        lang = prefs.getString("lang", "").toString()

        val editor : SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // 0 follows the system night mode, 1 forces light and 2 forces dark. Any other value
        // writes nothing and leaves themeflag at 0. commit writes the "theme" key synchronously.
        when (theme_selection){
            0 -> { // Device default setting
                val nightModeFlags: Int =
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (nightModeFlags) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }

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
                }
            }

            1 -> {  // If selected Light theme
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }

            2 -> {  // If selected Dark theme
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }
        // setTheme has to come before setContentView, or the layout inflates with the default
        // theme.
        if(themeflag == 1){
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        // To initialize the components of this activity
        setContentView(R.layout.activity_video_grid)

        db = DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        recyclervideos = findViewById(R.id.recyclervideos)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        if (supportActionBar!=null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.title = getString(R.string.recommended_title2)

        // The number of columns comes from an integer resource, so it can vary by screen
        // configuration.
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        recyclervideos.layoutManager = gridLayoutManager

        // For fetching new data from server
        val url = "https://203.0.113.10/~appuser/recipes/commoncodes/videofeed.php?lang=" + lang + "&appvideos=" + getString(R.string.appvideos)

        // A stored response is shown at once with the progress bar hidden; without one, the bar
        // stays visible until the network reply arrives.
        if(db.responseCountOfflinestore(url) > 0){
            progressBar.visibility = View.GONE
            val response = db.getResponseOfflinestore(url)
            jsonProcess(response)
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }

        // For local database functions
        loadFromServer(url, 0)

        // For scrolling listener
        recyclervideos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = gridLayoutManager!!.itemCount
                lastVisibleItem = gridLayoutManager!!.findLastVisibleItemPosition()
                // The loading check stops the listener from requesting pages again while a page is
                // pending.
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    pageno++
                    val pageUrl = "$url&page=$pageno"
                    loading = true

                    // For local database functions for pagination
                    if(db.responseCountOfflinestore(pageUrl) > 0){
                        progressBar.visibility = View.GONE
                        val response2 = db.getResponseOfflinestore(pageUrl)
                        jsonProcess(response2)
                        showResult2()
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                    // The server is queried even when a stored page was just shown. With flag 1, a
                    // first-time page is appended through showResult2.
                    loadFromServer(pageUrl, 1)
                }
            }
        })

        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "VideoGridActivity")
            val eventName = getString(R.string.appname) + "_Video_Grid_Activity"
        } catch (_: Exception){
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){ // For back button in toolbar
            // The toolbar's up arrow behaves like the system back action.
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
