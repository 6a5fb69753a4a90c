/*
 * Searches YouTube for the text in the intent's "search" extra and shows the results as a grid,
 * with a local database acting as an offline cache keyed by the full request URL. onCreate picks
 * the theme, wires the views and builds that URL from the stored language and region. If a cached
 * response exists, it is parsed with jsonProcessVideos and shown through showResult at once, and
 * loadVideosFromServer is called in every case. When a cached copy exists, the fetched text only
 * updates the cache, so a newer response is shown on a later visit rather than now.
 */
package com.melvonex.a15minuterecipes

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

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
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class VideoSearchActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var lang: String
    lateinit var region: String
    var themeflag = 0
    lateinit var toolbar: Toolbar
    lateinit var appBar: AppBarLayout
    private var gridLayoutManager: GridLayoutManager? = null
    private var adapter: RecyclerVideoAdapter? = null
    lateinit var recyclervideos: RecyclerView
    lateinit var progressBar: LinearProgressIndicator
    /**
     * Each jsonProcessVideos call appends to this list and nothing here clears it; showResult
     * hands this same list to the adapter.
     */
    var itemVideoDataList = arrayListOf<ItemVideoData>()
    var emptyitemVideoDataList = arrayListOf<ItemVideoData>()
    /**
     * Reads the "items" array of a search response, and uses each item's id.videoId for both the
     * watch link and the hqdefault thumbnail link. Duration is left empty. Any exception, from
     * null input, a missing key or a wrong type, silently ends parsing: if the third item lacks
     * "id", the first two stay in the list.
     */
    fun jsonProcessVideos(maindata: String?) {
        try {
            val jsonObj = maindata?.let { JSONObject(it) }
            val items = jsonObj?.get("items") as JSONArray
            for (i in 0 until items.length()) {
                val subObjData = items[i] as JSONObject
                val idObj = subObjData["id"] as JSONObject
                val url =
                    "https://www.youtube.com/watch?v=" + idObj["videoId"] as String
                val subObjSnippet = subObjData["snippet"] as JSONObject
                val name = subObjSnippet["title"] as String
                val description = subObjSnippet["description"] as String
                val channelTitle = subObjSnippet["channelTitle"] as String
                val file =
                    "https://i.ytimg.com/vi/" + idObj["videoId"] + "/hqdefault.jpg"
                val duration = ""
                itemVideoDataList.add(
                    ItemVideoData(
                        url, file, name, description, channelTitle, duration
                    )
                )
            }
        } catch (ignored: Exception) {
        }
    }

    fun loadVideosFromServer(searchUrl: String?) {
        // Stays null for a malformed URL, so the background block below skips the request and
        // yields null.
        var url: URL? = null
        try {
            url = URL(searchUrl)
        } catch (e: MalformedURLException) {
        }

        // The deferred value is a String on success, null when url is null, and Unit when the
        // empty IOException catch becomes the try expression's value.
        val mainContent = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText()
            } catch (e: IOException) {
            }
        }
        // Runs on the main thread after the fetch finishes, so the view and Toast calls are made
        // there; the progress bar is hidden whatever the outcome.
        lifecycleScope.launch(Dispatchers.Main) {
            val result = mainContent.await()
            progressBar.visibility = View.GONE
            // Number of rows stored under this exact URL; 0 means nothing is cached yet.
            val responseCount = searchUrl?.let { db.responseCountOfflinestore(it) }
            // A failed fetch (null or Unit) neither replaces nor creates the stored copy; with
            // nothing stored, it is reported.
            if (result !is String) {
                if (responseCount == 0) Toast.makeText(this@VideoSearchActivity, getString(R.string.connection_error), Toast.LENGTH_SHORT).show()
            } else if (responseCount!! > 0) {
                val jsonStringStored = searchUrl.let { db.getResponseOfflinestore(it) }
                // An identical response needs no write; a different one replaces the stored text,
                // but the list already on screen (parsed from the old copy in onCreate) is not
                // refreshed.
                if (mainContent.await().toString() == jsonStringStored) {
                    // nothing do as the latest data is already present
                } else {
                    db.updateResponseOfflinestore(searchUrl, mainContent.await().toString())
                }
            } else if (responseCount == 0) {
                // First successful fetch with no cache: it is parsed and shown, then stored; the
                // raw text is stored even if parsing stopped early.
                jsonProcessVideos(mainContent.await().toString())
                showResult()
                searchUrl.let { db.addOfflinestore(it, mainContent.await().toString()) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mode 0 is the same value as Context.MODE_PRIVATE used for the editor below, so both
        // refer to the same "pref" file.
        val settings1: SharedPreferences = getSharedPreferences("pref", 0)
        val themeselection = settings1.getInt("theme_selection", 0)
        val premiumusersetting = settings1.getInt("premiumuser", 0)
        val languagecode = settings1.getString("lang", "")
        lang = languagecode.toString()
        val regioncode = settings1.getString("region", "")
        region = regioncode.toString()
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // 0 follows the system night mode, 1 forces light, 2 forces dark; any other value leaves
        // themeflag at 0 and stores nothing. commit() writes the chosen style to "theme"
        // synchronously.
        when (themeselection) {
            0 -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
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
        // The theme must be set before setContentView so the layout inflates with it.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_video_grid)
        db = DatabaseHandler(this@VideoSearchActivity)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        recyclervideos = findViewById(R.id.recyclervideos)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.title = getString(R.string.recommended_title2)
        // Column count comes from a resource, so it can differ by screen size qualifier.
        val column = resources.getInteger(R.integer.grid_screen_size_finder)
        gridLayoutManager = GridLayoutManager(this@VideoSearchActivity, column)
        recyclervideos.layoutManager = gridLayoutManager
        // regionCode follows the language, and for English also the stored region: lang "en" with
        // region "EU" gives "GB", "OC" gives "AU", and an unknown language such as "ja" gives
        // "US". The initial "IN" is always overwritten.
        var locale = "IN"
        locale = if (lang == "en") {
            if (region == "IN") {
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
            "BR"
        } else if (lang == "de") {
            "DE"
        } else if (lang == "es") {
            "ES"
        } else if (lang == "ru") {
            "RU"
        } else if (lang == "fr") {
            "FR"
        } else if (lang == "it") {
            "IT"
        } else if (lang == "nl") {
            "NL"
        } else if (lang == "pl") {
            "PL"
        } else if (lang == "hi") {
            "IN"
        } else if (lang == "ar") {
            "EG"
        } else if (lang == "zh-CN") {
            "CN"
        } else {
            "US"
        }
        // relevanceLanguage drops the region suffix only for "pt-BR" → "pt" and "zh-CN" → "zh";
        // every other value, including an empty one, is passed unchanged.
        val lang1 = if (lang == "pt-BR") {
            "pt"
        } else if (lang == "zh-CN") {
            "zh"
        } else {
            lang
        }
        // The query is UTF-8 URL-encoded; a missing extra becomes the text "null". This string is
        // also the cache key, so changing any parameter misses earlier cached rows.
        val searchApiUrl =
            "https://www.googleapis.com/youtube/v3/search?part=id,snippet&maxResults=50&q=" + URLEncoder.encode(intent.getStringExtra(
                "search"
            ).toString(), "UTF-8") + "&regionCode=" + locale + "&relevanceLanguage=" + lang1 + "&topicId=/m/02wbm&type=video&key=" + getString(
                R.string.youtube_key
            )
        // With a cached copy the list appears immediately and no spinner is shown; otherwise the
        // spinner stays until the fetch finishes.
        if (db.responseCountOfflinestore(searchApiUrl) > 0) {
            progressBar.visibility = View.GONE
            val jsonString = db.getResponseOfflinestore(searchApiUrl)
            jsonProcessVideos(jsonString)
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }
        // Called whether or not a cached copy exists, so a cached copy can be refreshed.
        loadVideosFromServer(searchApiUrl)
        try {
            val bundle = Bundle()
            val screenName = "VideoSearchActivity"
            bundle.putString("screen_class", screenName)
            getString(R.string.appname) + "_Video_Search_Activity"
        } catch (ignored: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back; the superclass result is still returned for every
        // item.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun showResult() {
        // A new adapter is built on each call over the shared list, replacing any earlier one on
        // the RecyclerView.
        adapter = RecyclerVideoAdapter(
            this@VideoSearchActivity,
            this@VideoSearchActivity,
            itemVideoDataList,
            emptyitemVideoDataList
        )
        recyclervideos.adapter = adapter
    }
}
