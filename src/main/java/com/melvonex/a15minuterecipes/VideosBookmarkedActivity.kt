/*
 * Shows the user's bookmarked videos in a grid read from DatabaseHandler, with a light or dark
 * theme picked from shared preferences before the layout is inflated. onCreate resolves the theme,
 * binds the views, wires the bottom navigation and the videos tab card, and sets the grid layout
 * manager. Each onResume reloads the bookmarks through jsonProcess and then rebuilds the adapter
 * in showResult, so the grid reflects bookmarks changed on other screens. jsonProcess must run
 * first, because showResult hands the adapter whatever itemVideoDataList holds at that moment.
 */
package com.melvonex.a15minuterecipes

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

class VideosBookmarkedActivity : AppCompatActivity() {

    /**
     * 1 selects DarkTheme and 0 selects AppTheme; it is set by the theme branch in onCreate and
     * read once to call setTheme.
     */
    var themeflag: Int = 0
    lateinit var db: DatabaseHandler
    lateinit var videotabCardview: CardView
    lateinit var bookmarktabCardview: CardView
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var bottomNavigationView: BottomNavigationView

    var itemVideoDataList = arrayListOf<ItemVideoData>()
    var emptyitemVideoDataList = arrayListOf<ItemVideoData>()

    lateinit var recyclervideos: RecyclerView
    lateinit var tv1: TextView
    lateinit var tv2: TextView

    private var gridLayoutManager: GridLayoutManager? = null
    private var adapter: RecyclerVideoAdapter? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val themeSharedPreferences: SharedPreferences =
            this.getSharedPreferences("pref", Context.MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces light and 2 forces dark; any other value
        // leaves themeflag at 0, which gives the light theme.
        var stheme = themeSharedPreferences.getInt("theme_selection", 0)
        val premiumuser = themeSharedPreferences.getInt("premiumuser", 0)
        var editor = getSharedPreferences("pref", MODE_PRIVATE).edit()

        when (stheme) {
            0 -> {

                // An undefined or "no" night mode is treated as light, and only UI_MODE_NIGHT_YES
                // picks dark; the resolved style id is also stored under "theme".
                if (resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_UNDEFINED
                    || resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
                )
                {
                    editor.putInt("theme", R.style.AppTheme)
                    // commit writes synchronously, so the stored theme is in place before this
                    // method goes on.
                    editor.commit()
                    themeflag = 0
                }
                else if (resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                {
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

        // setTheme has to come before setContentView, or the inflated views would not take the
        // chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_videos_bookmarked)

        db = DatabaseHandler(this)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        videotabCardview = findViewById(R.id.videotabCardview)
        bookmarktabCardview = findViewById(R.id.bookmarktabCarview)
        recyclervideos = findViewById(R.id.recyclervideos)

        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.bookmarks)

        bottomNavigationView = findViewById(R.id.nav_view)
        // Marks the videos item as current, since this screen sits under that tab.
        bottomNavigationView.setSelectedItemId(R.id.videos)
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Brings an existing HomeActivity forward instead of creating another, then
                // finishAffinity closes this activity and those below it in the task that share
                // its affinity.
                R.id.home -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                    finishAffinity()
                    return@setOnItemSelectedListener true
                }
                R.id.favorites -> {
                    val intent = Intent(this, FavoritesActivity::class.java)
                    startActivity(intent)

                    return@setOnItemSelectedListener true
                }
                R.id.videos -> {
                    // Picking the current tab again just closes this screen and returns to the one
                    // beneath it.
                    finish()
                    return@setOnItemSelectedListener true
                }

                R.id.shopping_list -> {
                    val intent = Intent(this, ShoppinglistActivity::class.java)
                    startActivity(intent)

                    return@setOnItemSelectedListener true
                }
                R.id.recipe_finder -> {
                    val intent = Intent(this, RecipeStoreActivity::class.java)
                    startActivity(intent)

                    return@setOnItemSelectedListener true
                }
            }
            // Ids not matched above are still reported as handled, so the tapped item stays
            // selected.
            return@setOnItemSelectedListener true
        }

        videotabCardview.setOnClickListener(View.OnClickListener {
            finish()
        })

        // The column count comes from an integer resource, so it can differ between screen sizes
        // or orientations.
        gridLayoutManager = GridLayoutManager(
            this@VideosBookmarkedActivity,
            resources.getInteger(R.integer.grid_screen_size_finder)
        )
        recyclervideos.layoutManager = gridLayoutManager

        // screen details and event name

        try {
            val bundle = Bundle()
            bundle.putString(
                "screen_class",
                "VideosBookmarkedActivity"
            )
            val eventName =
                this@VideosBookmarkedActivity.getString(R.string.appname) + "_Videos_Bookmarked_Activity"
        } catch (exception: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button; the call still falls through to
            // the superclass.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("RestrictedApi")
    override fun onResume() {
        super.onResume()
        jsonProcess()
        showResult()
        // Rechecks the videos item on return, since the checked item can change when the user
        // visits another tab.
        bottomNavigationView.menu.findItem(R.id.videos).setChecked(true);
    }


    // database to call the viewholder adapter

    fun showResult() {
        // A fresh adapter is built on every resume instead of updating the old one, so it always
        // holds the list that jsonProcess just loaded.
        adapter = RecyclerVideoAdapter(
            this@VideosBookmarkedActivity,
            this,
            itemVideoDataList,
            emptyitemVideoDataList

        )
        recyclervideos.adapter = adapter

    }


    // to fetch data from database
    private fun jsonProcess() {
        // Replaces the list with a new one from the database; with 0 bookmarks tv1 and tv2 become
        // VISIBLE, and with 3 bookmarks they become GONE.
        itemVideoDataList = db.getAllVideoBookmarks()
        var visibility = if (itemVideoDataList.size > 0)
            View.GONE else View.VISIBLE

        tv1.visibility = visibility
        tv2.visibility = visibility
    }

}
