/*
 * Runs a recipe search screen. The toolbar SearchView sends queries to searchFunction, which
 * resets the result lists, records the query in the local history, and requests recipes from the
 * app's server and videos from the YouTube Data API. Every response is cached in DatabaseHandler's
 * offline store, keyed by its full URL. A cached copy is rendered at once; the network fetch then
 * either fills an empty cache and renders, or only refreshes the stored text. Results are appended
 * to the two lists handed to RecyclerSearchAdapter, and scrolling near the end of the grid
 * requests further recipe pages.
 */
package com.melvonex.a15minuterecipes

import android.app.SearchManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own query listener; it is registered on the SearchView in onCreateOptionsMenu, so
 * queries only arrive after the menu has been created.
 */
class SearchActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    lateinit var suggestionsrecycler: RecyclerView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var recyclersearch: RecyclerView
    lateinit var searchView: SearchView
    lateinit var db: DatabaseHandler
    lateinit var suggestionsAdapter: RecyclerSearchSuggestionsAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var gridLayoutManager: GridLayoutManager
    lateinit var adapter: RecyclerSearchAdapter
    lateinit var toolbar: Toolbar
    /**
     * Current query text, passed to every RecyclerSearchAdapter that is built.
     */
    var search = ""
    var itemGridDataList = ArrayList<ItemGridData>()
    var itemVideoDataList = ArrayList<ItemVideoData>()
    var itemSearchSuggestionData = ArrayList<ItemSearchSuggestionData>()
    /**
     * 1 means the dark theme was chosen in onCreate, 0 means the light theme.
     */
    var themeflag = 0
    var premiumuser = 0
    /**
     * Size of itemGridDataList before the latest parse, used as the start index for placeholder
     * insertion.
     */
    var initialcount = 0
    /**
     * True while a further page is being fetched, so the scroll listener does not fire again until
     * showResult2 or a failed fetch clears it.
     */
    var loading = false
    /**
     * Rows of slack before the end: with 20 items, a page load starts once position 16 is visible.
     */
    var visibleThreshold = 4
    var lastVisibleItem = 0
    var totalItemCount = 0
    /**
     * Page 1 is the request without a pageno parameter, so the first scroll-triggered request is
     * pageno=2.
     */
    var pageno = 1
    /**
     * Recipe query URL without a page number; page URLs are built by appending "&pageno=N", and
     * each full URL is also its cache key.
     */
    lateinit var urlString0: String
    lateinit var lang: String
    lateinit var region: String

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Sharedpreference
        val sharedPrefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // A value of 0 follows the system night mode, 1 forces the light theme and 2 the dark one.
        // Any other value writes nothing and leaves themeflag at 0, so the light theme is applied.
        val themeSelection = sharedPrefs.getInt("theme_selection", 0)
        premiumuser = sharedPrefs.getInt("premiumuser", 0)
        lang = sharedPrefs.getString("lang", "").toString()
        region = sharedPrefs.getString("region", "").toString()

        val ed = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when (themeSelection) {
            0 -> {
                // Follow the system night mode
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_UNDEFINED,
                    Configuration.UI_MODE_NIGHT_NO -> {
                        ed.putInt("theme", R.style.AppTheme)
                        ed.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        ed.putInt("theme", R.style.DarkTheme)
                        ed.commit()
                        themeflag = 1
                    }
                }
            }
            1 -> {
                ed.putInt("theme", R.style.AppTheme)
                ed.commit()
                themeflag = 0
            }
            2 -> {
                ed.putInt("theme", R.style.DarkTheme)
                ed.commit()
                themeflag = 1
            }
        }
        // setTheme has to run before setContentView, or the inflated views keep the theme from the
        // manifest.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_search)
        db = DatabaseHandler(this)
        suggestionsrecycler = findViewById(R.id.suggestionsrecycler)
        progressBar = findViewById(R.id.progressBar)
        recyclersearch = findViewById(R.id.recyclersearch)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(getString(R.string.search_for_recipes))
        //Setting the progressbar
        progressBar.visibility = GONE

        linearLayoutManager = LinearLayoutManager(this@SearchActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        suggestionsrecycler.layoutManager = linearLayoutManager

        run {
            // The span count comes from a resource, so it can differ by screen size.
            val screenSizeFinder = resources.getInteger(R.integer.grid_screen_size_finder)
            gridLayoutManager = GridLayoutManager(this, screenSizeFinder)
            // Position 0 spans the whole row, which holds the "top" entry that searchFunction
            // inserts. With 3 spans, the header fills a row and each recipe takes one third.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (position == 0) screenSizeFinder else 1
            }

            recyclersearch.layoutManager = gridLayoutManager
        }

        adapter = RecyclerSearchAdapter(
            this@SearchActivity,
            this@SearchActivity,
            search,
            itemVideoDataList,
            itemGridDataList
        )
        recyclersearch.adapter = adapter
        // Initial base URL has a blank query and no page number, so scrolling before any search
        // requests pages 2 onward of this blank query.
        urlString0 = "https://203.0.113.10/~appuser/" +
                getString(R.string.hbrecipes2) + "/" + "commoncodes/foodsearch3.php?" +
                "q= &lang=" + lang + "&region=" + region
        itemSearchSuggestionData = db.getSearchqueries("")
        suggestionsAdapter = RecyclerSearchSuggestionsAdapter(
            this@SearchActivity,
            this@SearchActivity,
            itemSearchSuggestionData
        )
        suggestionsrecycler.adapter = suggestionsAdapter
        recyclersearch.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: 20 items with position 16 last visible gives 20 <= 16 + 4, so the next
                // page is requested.
                totalItemCount = gridLayoutManager.itemCount
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    pageno++
                    val urlString = "$urlString0&pageno=$pageno"
                    loading = true
                    // A cached page is drawn immediately, and showResult2 clears loading.
                    // Otherwise the progress bar shows until the server answers.
                    if (db.responseCountOfflinestore(urlString) > 0) {
                        progressBar.visibility = GONE
                        val offlineresponse = db.getResponseOfflinestore(urlString)
                        jsonProcessRecipes(offlineresponse)
                        showResult2()
                    } else progressBar.visibility = View.VISIBLE
                    // The fetch runs in both cases with scrollStatus 1. The result is parsed and
                    // drawn only when nothing was cached; otherwise it just refreshes the stored
                    // text.
                    loadRecipesFromServer(urlString, 1)
                }
            }
        })
        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "SearchActivity")
            getString(R.string.appname) + "_Search_Activity"
        } catch (e: Exception) {
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager

        val searchMenuItem = menu.findItem(R.id.search_user)
        searchView = searchMenuItem.actionView as SearchView
        searchView.isIconified = false //No need for a small icon to expand it out of toolbar
        searchView.queryHint = getString(R.string.search_for_recipes)
        searchView.setOnQueryTextListener(this)
        // Closing the search field ends the activity; returning false leaves the SearchView's
        // default close handling in place.
        searchView.setOnCloseListener {
            finish()
            false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // After going back, the call still falls through to the superclass handler.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // A null query becomes the string "null" through toString.
        searchFunction(query.toString()) //Function to fetch data from server with the user query
        return true
    }

    /**
     * Each keystroke rebuilds the suggestions adapter from the stored history queried with the
     * current text, and makes the list visible again after searchFunction hid it.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        suggestionsrecycler.visibility = VISIBLE
        itemSearchSuggestionData = db.getSearchqueries(newText.toString())
        suggestionsAdapter = RecyclerSearchSuggestionsAdapter(
            this@SearchActivity,
            this@SearchActivity,
            itemSearchSuggestionData
        )
        suggestionsrecycler.adapter = suggestionsAdapter
        return true
    }

    /**
     * Resets paging and both result lists before any request is made, so pages from a previous
     * query are never appended to the new one.
     */
    fun searchFunction(searchquery: String) {
        searchView.clearFocus()
        itemGridDataList.clear()
        itemVideoDataList.clear()
        search = searchquery
        pageno = 1
        loading = false
        // Each distinct query is stored once in the search history that feeds the suggestions.
        if (db.getSearchCount(search) == 0) db.addSearch(search)
        suggestionsrecycler.visibility = GONE
        recyclersearch.visibility = GONE
        // The header row is always index 0 of a new search, so initialcount is at least 1 for
        // every later parse.
        itemGridDataList.add(ItemGridData("top", "top", "top", "top", "top", "top"))
        adapter = RecyclerSearchAdapter(
            this@SearchActivity,
            this@SearchActivity,
            search,
            itemVideoDataList,
            itemGridDataList
        )
        recyclersearch.adapter = adapter

        //Fetches JSON data using searchquery
        val escapedsearch = search.replace("'".toRegex(), "''")
        urlString0 = "https://203.0.113.10/~appuser/" + getString(R.string.hbrecipes2) +
                "/commoncodes/foodsearch3.php?q=" + URLEncoder.encode(escapedsearch, "UTF-8") + "&lang=" + lang + "&region=" + region
        // A cached first page is shown at once, and the server fetch below still runs with
        // scrollStatus 0.
        if (db.responseCountOfflinestore(urlString0) > 0) {
            val offlineresponse = db.getResponseOfflinestore(urlString0)
            jsonProcessRecipes(offlineresponse)
            showResult()
        }
        loadRecipesFromServer(urlString0, 0)

        // Youtube
        //Regioncode and Language Specifier

        var cc = "IN" //country code
        var rl = lang //relevant language
        // Maps the app language to a YouTube region and relevance language. For example, "en" with
        // region "EU" gives GB and en, and "pt-BR" gives BR and pt. An unlisted language keeps its
        // own code with region US.
        if (lang == "en") {
            cc = if (region == "IN") {
                "IN"
            } else if (region == "AS" || region == "NA" || region == "SA" || region == "AF") {
                "US"
            } else if (region == "EU") {
                "GB"
            } else if (region == "OC") {
                "AU"
            } else {
                "US"
            }
        } else if (lang == "pt-BR") {
            cc = "BR"
            rl = "pt"
        } else if (lang == "de") {
            cc = "DE"
            rl = "de"
        } else if (lang == "es") {
            cc = "ES"
            rl = "es"
        } else if (lang == "ru") {
            cc = "RU"
            rl = "ru"
        } else if (lang == "fr") {
            cc = "FR"
            rl = "fr"
        } else if (lang == "it") {
            cc = "IT"
            rl = "it"
        } else if (lang == "nl") {
            cc = "NL"
            rl = "nl"
        } else if (lang == "pl") {
            cc = "PL"
            rl = "pl"
        } else if (lang == "hi") {
            cc = "IN"
            rl = "hi"
        } else if (lang == "ar") {
            cc = "EG"
            rl = "ar"
        } else if (lang == "zh-CN") {
            cc = "CN"
            rl = "zh"
        } else {
            cc = "US"
        }
        // Videos use the unescaped query and a single request of up to 50 results, with no paging.
        val urlString =
            "https://www.googleapis.com/youtube/v3/search?part=id,snippet&maxResults=50&q=" + URLEncoder.encode(search, "UTF-8") +
                    "&regionCode=" + cc + "&relevanceLanguage=" + rl + "&topicId=/m/02wbm&type=video&key=" + getString(R.string.youtube_key)
        if (db.responseCountOfflinestore(urlString) > 0) {
            progressBar.visibility = GONE
            val offlineresponse = db.getResponseOfflinestore(urlString)
            jsonProcessVideos(offlineresponse)
        } else progressBar.visibility = View.VISIBLE
        loadVideosFromServer(urlString)

    }

    fun searchSuggestionClick(search: String) {
        // Passing false for submit keeps onQueryTextSubmit from firing, so the search runs exactly
        // once, through the direct call.
        searchView.setQuery(search, false)
        searchFunction(search)
    }

    /**
     * A scrollStatus of 0 means the first page of a search and 1 means a page requested by
     * scrolling; the value only decides which show method runs.
     */
    fun loadRecipesFromServer(urlString: String, scrollStatus: Int) {
        val url: URL? = try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            null
        }
        // A malformed URL gives null, and an IOException gives Unit. Their strings, "null" and
        // "kotlin.Unit", lack "data", so both lead to the error branch.
        val deferred = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText(Charsets.UTF_8)

            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            if (deferred.await().toString()
                    .contains("\"data\"")
            ) {
                progressBar.visibility = GONE
                // With no cached copy, the response is parsed, drawn and stored.
                val count: Int = db.responseCountOfflinestore(urlString)
                if (count <= 0) {
                    if (count==0) {
                        jsonProcessRecipes(response = deferred.await().toString())
                        // showResult2 also clears loading, ending the page load that the scroll
                        // listener started.
                        if (scrollStatus == 0) showResult() else showResult2()
                        db.addOfflinestore(urlString, deferred.await().toString())
                    }
                } else {
                    // The cached copy was already drawn by the caller. Identical text stops here;
                    // differing text updates the store but not the list on screen.
                    val offlineresponse = db.getResponseOfflinestore(urlString)
                    val onlineresponse = deferred.await().toString()
                    if (offlineresponse == onlineresponse) return@launch
                    db.updateResponseOfflinestore(urlString, deferred.await().toString())
                }
            } else {
                // The error toast appears only when there is no cached response to fall back on;
                // the newest page of the current search that failed so is asked for again on the next
                // scroll.
                if (db.responseCountOfflinestore(urlString) == 0) {
                    Toast.makeText(
                        this@SearchActivity,
                        getString(R.string.connection_error),
                        Toast.LENGTH_SHORT
                    ).show()
                    if (scrollStatus == 1 && urlString == "$urlString0&pageno=$pageno") {
                        pageno--
                        loading = false
                    }
                }
            }
        }
    }

    /**
     * The lang parameter shadows the field of the same name, so the caller chooses the language.
     */
    fun loadSuggestionsFromServer(search: String, lang: String) {
        val urlString = "https://203.0.113.10/~appuser/" +
                getString(R.string.hbrecipes2) + "/commoncodes/searchsuggestions.php?" +
                "lang=" + lang + "&search=" + URLEncoder.encode(search, "UTF-8")
        val url: URL? = try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            null
        }
        val deferred = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText(Charsets.UTF_8)
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // The response is parsed only when it contains a "data" key; otherwise nothing
            // happens.
            if (deferred.await().toString().contains("\"data\""))
                jsonProcessSuggestions(response = deferred.await().toString())
        }
    }

    fun loadVideosFromServer(urlString: String) {
        val url: URL? = try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            null
        }
        val deferred = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText(Charsets.UTF_8)
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // A failed read (null or Unit) is neither shown nor stored. With nothing cached, the
            // text read is parsed and stored. Otherwise the store is updated only when it differs.
            if (deferred.await() !is String) return@launch
            val count: Int = db.responseCountOfflinestore(urlString)
            if (count <= 0) {
                if (count==0) {
                    jsonProcessVideos(response = deferred.await().toString())
                    db.addOfflinestore(urlString, deferred.await().toString())
                }
            } else {
                val offlineresponse = db.getResponseOfflinestore(urlString)
                val onlineresponse = deferred.await().toString()
                if (offlineresponse == onlineresponse) return@launch
                db.updateResponseOfflinestore(urlString, deferred.await().toString())
            }
        }
    }

    //Parses the JSON response and appends the recipes to itemGridDataList
    fun jsonProcessRecipes(response: String?) {
        initialcount = itemGridDataList.size
        val jObj = JSONObject(response)
        val jArry = jObj["data"] as JSONArray
        // The last array element is never read. An array of 11 yields 10 recipes, and an array of
        // 0 or 1 yields none. Each field is cast to String, so each entry needs all six keys as
        // strings.
        val noitems = jArry.length() - 1
        if (noitems > 0) {
            for (i in 0 until noitems) {
                val obj = jArry[i] as JSONObject
                val source = obj["source"] as String
                val duration = obj["duration"] as String
                val calories = obj["calories"] as String
                val favcount = obj["favcount"] as String
                val recipeid = obj["id"] as String
                val qsource = obj["qsource"] as String
                itemGridDataList.add(
                    ItemGridData(
                        recipeid,
                        source, qsource, duration, calories, favcount
                    )
                )
            }
        }

        //Place Holder Object
        if (premiumuser == 0) {
            // Placeholder rows go at every list index divisible by 8, counted over the whole list,
            // not the page. For example, after a search, initialcount is 1, and 10 recipes bring
            // the size to 11. A "-" row is inserted at index 8 and the size becomes 12; no further
            // multiple of 8 is reached.
            run {
                var i: Int = initialcount
                var l = itemGridDataList.size
                while (i < l) {
                    if (i % 8 == 0) {
                        itemGridDataList.add(
                            i,
                            ItemGridData("-", "-", "-", "-", "-", "-")
                        )
                        // Raising l keeps the bound on the shifted tail. The following i++ lands
                        // on the item that was pushed down, so no item is skipped or tested twice.
                        l++
                    }
                    i++
                }
            }
        }
    }

    fun jsonProcessSuggestions(response: String?) {
        // Any parse failure is ignored silently.
        try {
            val jObj = JSONObject(response)
            val jArry = jObj["data"] as JSONArray
            val noitems = jArry.length() - 1
            if (noitems > 0) {
                for (i in 0 until noitems) {
                    val obj = jArry[i] as JSONObject
                    val name = obj["name"] as String
                }
            }
        } catch (e: Exception) {
        }
    }

    //Youtube Video JSON
    fun jsonProcessVideos(response: String?) {
        // An exception stops the loop. Videos already appended stay in the list, but showResult is
        // not reached.
        try {
            val jObj = JSONObject(response)
            val jArry = jObj["items"] as JSONArray
            // Unlike the recipe parser, every element of items is read.
            for (i in 0 until jArry.length()) {
                val obj = jArry[i] as JSONObject
                val idObj = obj["id"] as JSONObject
                val videoid = idObj["videoId"] as String
                val videoUrl = "https://www.youtube.com/watch?v=$videoid"
                val snippetObj = obj["snippet"] as JSONObject
                val title = snippetObj["title"] as String
                val description = snippetObj["description"] as String
                val channel = snippetObj["channelTitle"] as String
                // The thumbnail address is built from the same videoId as the watch link.
                val thumburl = "https://i.ytimg.com/vi/" + idObj["videoId"] + "/hqdefault.jpg"
                itemVideoDataList.add(
                    ItemVideoData(
                        videoUrl, thumburl, title, description, channel,
                        ""
                    )
                )
            }
            // Redraws the grid so the appended videos appear; the progress bar is left as it was.
            showResult()
        } catch (e: Exception) {
        }
    }

    /**
     * Used for a first page and for videos; it leaves loading untouched.
     */
    fun showResult() {
        recyclersearch.visibility = VISIBLE
        adapter.notifyDataSetChanged()
    }

    /**
     * Also clears loading, so the scroll listener may request the next page.
     */
    fun showResult2() {
        recyclersearch.visibility = VISIBLE
        adapter.notifyDataSetChanged()
        loading = false
    }
}
