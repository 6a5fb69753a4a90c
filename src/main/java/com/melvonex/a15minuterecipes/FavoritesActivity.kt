/*
 * Shows the user's favorite recipes in a grid and picks a light or dark theme from saved
 * preferences before inflating the layout. onCreate resolves the theme, saves the chosen style
 * under "theme", wires up the toolbar and bottom navigation, and sets up the grid. The list is
 * filled only in onResume through loadContent, so it is rebuilt from the database every time the
 * screen comes back to the foreground. When there are no favorites, an empty adapter is attached
 * and the two hint texts are shown instead.
 */
package com.melvonex.a15minuterecipes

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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.ArrayList

class FavoritesActivity : AppCompatActivity() {

    private var gridLayoutManager: GridLayoutManager? = null
    lateinit var adapter: RecyclerFavoritesGridAdapter
    lateinit var bottomNavigationView: BottomNavigationView
    /**
     * 1 means the dark style was chosen and 0 the light one; it stays 0 unless onCreate sets it.
     */
    var themeflag: Int=0
    lateinit var db: DatabaseHandler
    lateinit var favoritelist: RecyclerView
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var tv1: TextView
    lateinit var tv2: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val themename: SharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // A theme_selection of 0 follows the system night mode, 1 forces light and 2 forces dark.
        // Any other value matches no branch, writes nothing and leaves themeflag at 0, so the
        // light theme is used.
        val themeselect: Int = themename.getInt("theme_selection", 0)
        val premiumuser = themename.getInt("premiumuser", 0)
        val sp: SharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val e = sp.edit()
        when (themeselect) {
            0 -> { // check per default theme
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        e.putInt("theme", R.style.AppTheme)
                        e.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        e.putInt("theme", R.style.DarkTheme)
                        e.commit()
                        themeflag = 1
                    }
                }
            }
            1 -> {
                e.putInt("theme", R.style.AppTheme)
                e.commit()
                themeflag = 0
            }
            2 -> {
                e.putInt("theme", R.style.DarkTheme)
                e.commit()
                themeflag = 1
            }
        }
        // setTheme must run before setContentView, otherwise the views are inflated with the
        // manifest theme instead of the chosen one.
        if (themeflag == 1) { // dark
            setTheme(R.style.DarkTheme)
        } else { // default
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_favorites)
        db = DatabaseHandler(this)
        appBar  = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.favourites)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        bottomNavigationView = findViewById(R.id.nav_view)
        // This is set before the listener is attached, so marking the item selected starts no
        // navigation.
        bottomNavigationView.selectedItemId = R.id.favorites
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Home is brought forward or started, and then finishAffinity closes this screen
                // together with the same-affinity activities beneath it in the task.
                R.id.home -> {
                    val navintent = Intent(this@FavoritesActivity, HomeActivity::class.java)
                    navintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(navintent)
                    finishAffinity()
                    true
                }
                // The other destinations open on top without finishing this screen, so pressing
                // back returns here and onResume reloads the list.
                R.id.recipe_finder -> {
                    val navintent = Intent(this, RecipeStoreActivity::class.java)
                    startActivity(navintent)
                    true
                }
                R.id.shopping_list -> {
                    var navintent = Intent(this, ShoppinglistActivity::class.java)
                    startActivity(navintent)
                    true
                }
                R.id.videos -> {
                    val navintent = Intent(this, VideosActivity::class.java)
                    startActivity(navintent)
                    true
                }
                else -> true
            }
        }
        favoritelist  = findViewById(R.id.favoritelist)
        // The column count comes from an integer resource, so it can differ between screen
        // configurations.
        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_screen_size_finder))
        favoritelist.setLayoutManager(gridLayoutManager)

        try {
            val bundle = Bundle().apply {
                putString("screen_class", "FavoritesActivity")
            }
            val screentherecipedetailActivity = getString(R.string.appname) + "_Favorites_Activity"
        } catch (e: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow acts exactly like the back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadContent() {
        // The count query decides between the two branches, and the full list is fetched only when
        // at least one favorite exists.
        if (db.getAllFavoritesCount() > 0) {
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
            val updatequery = db.getAllFavoriteRecipes()
            adapter = RecyclerFavoritesGridAdapter(this, this, updatequery)
            favoritelist.adapter =  adapter
        } else {
            // An empty adapter still replaces the previous one, so a grid that was showing before
            // the last favorite was removed is cleared when the user returns.
            val updatequery: ArrayList<RecipeData> = ArrayList()
            adapter = RecyclerFavoritesGridAdapter(this, this, updatequery)
            favoritelist.adapter =  adapter
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }
    }

    override fun onResume() { // After a pause OR at startup
        super.onResume()
        loadContent()
        // Leaving through another navigation item leaves that item highlighted, so favorites is
        // checked again on every return.
        bottomNavigationView.menu.findItem(R.id.favorites).isChecked = true
    }
}
