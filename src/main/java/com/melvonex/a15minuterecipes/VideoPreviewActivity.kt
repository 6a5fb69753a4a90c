/*
 * Shows one recipe video in an embedded YouTube player, with bookmark, share and subscribe buttons
 * and a grid of further videos. onCreate applies the saved or system theme, binds the views and
 * reads the video's details from the launching intent, then starts the player, whose success
 * callback cues the video id. Each onResume clears the video list and runs contentLoader, which
 * syncs the bookmark icon with the database and, for any author except the one it checks for,
 * shows a cached server response at once before loadFromServer fetches a fresh copy in the
 * background. jsonProcess fills itemVideoDataList from a response and showResult binds that list
 * to the grid.
 */
package com.melvonex.a15minuterecipes

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class VideoPreviewActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {
    /**
     * 1 when the dark theme was chosen in onCreate, 0 for the light theme or when no branch set
     * it.
     */
    var themeflag: Int = 0
    private var adapter: RecyclerVideoAdapter? = null
    private var gridLayoutManager: GridLayoutManager? = null

    /**
     * Holds only the video id cut from youtubeurl; it is the key for bookmarks and the id the
     * player cues.
     */
    lateinit var storyurl: String
    lateinit var storybookmark: ImageView
    lateinit var argStoryimgurl: String
    lateinit var argAutherimg: String
    lateinit var argStorytitle: String
    lateinit var argAuther: String
    lateinit var channelimg: ImageView
    lateinit var channelname: TextView
    lateinit var storytitleTextView: TextView
    lateinit var backbtn: ImageView
    /**
     * Holds either a full watch link or a bare id; the share handler rewrites a bare id into a
     * full link in place.
     */
    lateinit var youtubeurl: String
    lateinit var recyclervideos: RecyclerView
    lateinit var storyshare: ImageView
    lateinit var foodbookoriginalsheading:TextView
    lateinit var subscribe:ImageView

    /**
     * Filled by jsonProcess and cleared on each onResume, so reloading does not append duplicates.
     */
    var itemVideoDataList = ArrayList<ItemVideoData>()
    var itemRecommendVideoDataList = ArrayList<ItemVideoData>()

    lateinit var parentLayout: View

    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var db: DatabaseHandler

    /**
     * Runs on every resume, so the listeners are set again each time and the bookmark state is
     * re-read from the database.
     */
    @SuppressLint("SetTextI18n")
    fun contentLoader() {
        // Local and captured by the click listener, which flips it itself so that taps alternate
        // between delete and add without querying the database again.
        var bookflag = db.getVideoBookmarksCount(storyurl)
        if (bookflag > 0) {
            storybookmark.setImageResource(R.drawable.faverg)
        } else {
            storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
        }

        storybookmark.setOnClickListener {
            if (bookflag > 0) {
                db.deleteVideoBookmark(storyurl)
                storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
                bookflag=0
                Snackbar.make(parentLayout, getString(R.string.removed_bookmark), Snackbar.LENGTH_SHORT).show()
            } else {
                // The entry is keyed by the video id in storyurl, the same key the count and
                // delete calls use.
                db.addVideoBookmark(
                    storyurl,
                    argStoryimgurl,
                    argAuther,
                    argAutherimg,
                    argStorytitle, ""
                )
                storybookmark.setImageResource(R.drawable.faverg)
                bookflag=1
                Snackbar.make(parentLayout, getString(R.string.video_bookmarked), Snackbar.LENGTH_SHORT)
                    .setAction(getString(R.string.favviewall)) { v ->
                        val intent = Intent(this, VideosBookmarkedActivity::class.java)
                        startActivity(intent)
                    }.show()
            }
        }


        storyshare.setOnClickListener {
            if (!youtubeurl.contains("youtube.com"))
                youtubeurl = "https://www.youtube.com/watch?v=$youtubeurl"
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, "${getString(R.string.video_share)}$youtubeurl")
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)))
        }

        subscribe.setOnClickListener {
            // Tries the YouTube app first; if startActivity throws, for example because no app
            // matches the package, the catch opens the same link with any handler.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexamplechannel0000000"))
                intent.setPackage("com.google.android.youtube")
                startActivity(intent)
            } catch (e: Exception){
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/UCexamplechannel0000000")
                    )
                )
            }
        }

        // For this author the subscribe button replaces the grid of other videos, and no server
        // request is made.
        if (argAuther=="Food Book Originals"){
            subscribe.visibility=View.VISIBLE
            recyclervideos.visibility=View.GONE
            foodbookoriginalsheading.visibility=View.GONE

        }else{
            subscribe.visibility=View.GONE
            recyclervideos.visibility=View.VISIBLE
            foodbookoriginalsheading.visibility=View.VISIBLE
            var responseCount: Int
            var storeRes: String

            var url = "https://203.0.113.10/~example/recipesvideos/foodbookoriginals.php"


            //Offline Store
            responseCount = db.responseCountOfflinestore(url)

            // A cached response is parsed and shown at once, so the grid fills without waiting for
            // the network; loadFromServer then decides whether the cache needs refreshing.
            if (responseCount > 0) {
                storeRes = db.getResponseOfflinestore(url)

                jsonProcess(storeRes)
                showResult()

            }

            //Fetch from server
            loadFromServer(url)

        }

    }

    /**
     * Reads the URL on a single background thread and hands the text to the main thread through a
     * Handler, because the database, Toast and views must be used there.
     */
    private fun loadFromServer(mainurl: String) {

        // A malformed address leaves url null, so the read below yields the text "null" and the
        // response check fails.
        val url = try { URL(mainurl) } catch (e: MalformedURLException) { null }
        // Written on the worker thread and read in the posted block; the post comes after the
        // write on the same thread, so the block sees the final value.
        var result = ""

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {

            try {
                // Process BackGround

                result = url?.readBytes()?.let { String(it) }.toString()
            } catch (e: IOException) {
            }

            // A response counts as usable only if it contains the quoted key "data"; anything
            // else, including an empty or failed read, falls to the last branch.
            handler.post {
                // Update UI

                if (result.contains("\"data\"")) {
                    var responseCount: Int
                    var storeRes: String

                    responseCount = db.responseCountOfflinestore(mainurl)

                    if (responseCount > 0) {
                        storeRes = db.getResponseOfflinestore(mainurl)


                        // When a cache exists the list on screen stays as it was, and a changed
                        // response is only saved, so it shows on the next load.
                        if (result != storeRes) {

                            db.updateResponseOfflinestore(mainurl, result)

                        }
                    }else if (responseCount == 0){

                        // With no cache nothing has been shown yet, so the fresh response is
                        // parsed, displayed and then stored for later offline use.
                        jsonProcess(result)
                        showResult()

                        //Offline Store
                        db.addOfflinestore(mainurl, result)

                    }

                } else if (db.responseCountOfflinestore(mainurl) == 0) {
                    // The error appears only when no cached copy exists, because otherwise the
                    // cached list is already on screen.
                    Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show()
                }

            }
        }
        // The thread ends once the read above is done.
        executor.shutdown()

    }

    /**
     * Expects an object whose "data" array holds objects with six string fields; each is cast to
     * String, so a missing or non-string field throws, and the catch stops the loop with only the
     * earlier entries added.
     */
    fun jsonProcess(storyres: String){
        try {
            val json = JSONObject(storyres)
            val mainarray = json.get("data") as JSONArray

            // looping through all videos
            for (i in 0 until mainarray.length()) {
                val c = mainarray.get(i) as JSONObject

                val storyurl: String = c["storyurl"] as String
                val storyimgurl: String = c["storyimgurl"] as String
                val storytitle: String = c["storytitle"] as String
                val storydesc: String = c["storydesc"] as String
                val auther: String = c["auther"] as String
                val autherimg: String = c["autherimg"] as String


                //Add into lists
                itemVideoDataList.add(
                    ItemVideoData(
                        storyurl,
                        storyimgurl,
                        storytitle,
                        storydesc,
                        auther,
                        autherimg
                    )
                )


            }
        } catch (e: Exception) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark; any
        // other value writes nothing and leaves themeflag at 0.
        var themepref = this.getSharedPreferences("pref", 0)
        var themeselection = themepref.getInt("theme_selection", 0)
        var prem_truth = themepref.getInt("premiumuser", 0)

        val editor = this.getSharedPreferences("pref", MODE_PRIVATE).edit()
        if (themeselection == 0) {
            val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                    // Night mode is not active, we're using the light theme
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    // Night mode is active, we're using dark theme
                    editor.putInt("theme", R.style.DarkTheme)
                    editor.commit()
                    themeflag = 1
                }
            }
        } else if (themeselection == 1) {
            editor.putInt("theme", R.style.AppTheme)
            editor.commit()
            themeflag = 0
        } else if (themeselection == 2) {
            editor.putInt("theme", R.style.DarkTheme)
            editor.commit()
            themeflag = 1
        }

        // setTheme has to run before setContentView so the inflated layout uses the chosen theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_video_preview)

        parentLayout = findViewById(android.R.id.content)
        db = DatabaseHandler(this)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        backbtn = findViewById(R.id.backbtn)
        channelimg = findViewById(R.id.channelimg)
        channelname = findViewById(R.id.channelname)
        storybookmark = findViewById(R.id.storybookmark)
        storyshare = findViewById(R.id.storyshare)
        storytitleTextView = findViewById(R.id.storytitle)
        recyclervideos = findViewById(R.id.recyclervideos)
        foodbookoriginalsheading = findViewById(R.id.foodbookoriginalsheading)
        subscribe = findViewById(R.id.subscribe)

        // The string template turns a missing extra into the text "null" rather than a null value.
        youtubeurl =  "${intent.getStringExtra("storyurl")}"
        storyurl =  youtubeurl.substring(youtubeurl.lastIndexOf("=") + 1)
        argStoryimgurl =  "${intent.getStringExtra("storyimgurl")}"
        argAuther =  "${intent.getStringExtra("auther")}"
        argAutherimg =  "${intent.getStringExtra("autherimg")}"
        argStorytitle =  "${intent.getStringExtra("storytitle")}"

        toolbar.title = argStorytitle


        // storyurl is set above because the success callback reads it to cue the video.
        findViewById<YouTubePlayerView>(R.id.playerview).initialize(getString(R.string.youtube_key), this)

        backbtn.setOnClickListener { onBackPressed() }





        // Only an empty string hides the image; Glide is still asked to load into the view.
        if (argAutherimg.equals("")) channelimg.visibility = View.GONE
        Glide.with(this.applicationContext).load(argAutherimg).centerCrop().into(channelimg);

        var htmlcleaner=HtmlContentCleaner()
        channelname.text = htmlcleaner.htmlcontentclearer(argAuther)
        storytitleTextView.text = htmlcleaner.htmlcontentclearer(argStorytitle)


        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "VideoPreviewActivity")
            val ANALYTICS_LABEL: String = getString(R.string.appname)+"_Video_Preview_Activity"
        }catch (e: Exception){

        }


    }

    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider?,
        result: YouTubeInitializationResult?
    ) {
        Toast.makeText(this,getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
    }

    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        player: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        // cueVideo loads the video without starting playback; a restored player is left as it was
        // so its position is not reset.
        if (!wasRestored && player != null) {
            player.cueVideo(
                storyurl
            )

        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing here before contentLoader keeps the cached and fetched entries from piling up
        // across resumes.
        itemVideoDataList.clear()
        contentLoader()
    }

    fun showResult() {

        // The span count comes from an integer resource, so it can differ by screen size; each
        // call builds a fresh layout manager and adapter over the current lists.
        gridLayoutManager = GridLayoutManager(this, this.resources.getInteger(R.integer.grid_screen_size_finder))
        recyclervideos.layoutManager = gridLayoutManager

        adapter = RecyclerVideoAdapter(this, this, itemVideoDataList,itemRecommendVideoDataList)
        recyclervideos.adapter = adapter

    }

}
