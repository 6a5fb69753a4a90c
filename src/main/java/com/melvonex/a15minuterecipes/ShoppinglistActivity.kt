/*
 * Shows the shopping list screen: onCreate works out a light or dark theme from stored
 * preferences, applies it before inflating the layout, wires up the toolbar, bottom navigation and
 * floating button, then fills a staggered grid through loadshoppinglist. The floating button opens
 * a themed dialog. A non-empty entry is written to the database under the personal shopping list,
 * and the grid is reloaded. onCreate stores the chosen theme under the "theme" key and the dialog
 * reads it back, so the dialog only matches the screen once onCreate has run. Bottom navigation
 * items start the other screens, and onResume re-marks this screen's item.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ShoppinglistActivity : AppCompatActivity() {

    lateinit var db: DatabaseHandler
    private var gridLayoutManager: StaggeredGridLayoutManager? = null
    lateinit var toolbar: Toolbar
    lateinit var appBar: AppBarLayout
    lateinit var shoppinglist: RecyclerView
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var shoppinglistButtonFloat: FloatingActionButton
    /**
     * 0 means the light AppTheme was chosen and 1 means DarkTheme. It is set only inside onCreate.
     */
    var themeflag = 0

    /**
     * Builds a fresh dialog on every tap, so each dialog gets its own inflated view and input
     * field.
     */
    fun addIngredienttoPersonalShoppinglist() {

        val dialogView1 = LayoutInflater.from(this)
            .inflate(R.layout.dialogbox_ingredient, null)

        val ingredienttextview = dialogView1.findViewById<EditText>(R.id.ingredient)

        //alertdialog coloring depending on the theme
        var homeSelectedTheme = getSharedPreferences("pref", Context.MODE_PRIVATE)
        var homethemevalue =
            homeSelectedTheme.getInt("theme", R.style.AppTheme)

        // Any stored value other than DarkTheme, including the AppTheme default when the key is
        // missing, gives the white dialog style.
        val alertDialogTheme = if (homethemevalue == R.style.DarkTheme) {
            R.style.MyAlertDialogThemeblack
        } else {
            R.style.MyAlertDialogThemewhite
        }

        val alertBuilder1 = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                alertDialogTheme
            )
        )

        alertBuilder1.setView(dialogView1)

        alertBuilder1.setTitle(getString(R.string.add_ing))

        alertBuilder1.setPositiveButton(R.string.add) { dialogInterface, which ->

            val ingredient = ingredienttextview.text.toString()

            // An empty field closes the dialog without touching the database. A field holding only
            // spaces is not empty and is still saved.
            if (ingredient != "") {
                // Each added entry is stored under the translated personal shopping list title,
                // with "1" as the first argument. The grid is then rebuilt so the new entry shows
                // at once.
                db.addIngredient("1", getString(R.string.personal_shopping_list), ingredient)
                loadshoppinglist()
            }
        }

        alertBuilder1.show()
    }

    fun loadshoppinglist() {

        // Everything is reloaded from the database and a new adapter is built on each call, rather
        // than updating the existing adapter.
        val ingredientlist = db.getIngredientTitles()

        // With no entries, tv1 and tv2 keep their layout visibility and no adapter is attached.
        // The first entry added later hides them.
        if (ingredientlist.size > 0) {

            tv1.visibility = View.GONE
            tv2.visibility = View.GONE

            val adapter =
                RecyclerShoppinglistAdapter(
                    this,
                    this@ShoppinglistActivity,
                    ingredientlist
                )

            shoppinglist.adapter = adapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val themedpreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // 1 forces light, 2 forces dark, and 0 follows the system. Any other value writes nothing
        // and leaves themeflag at 0, so the light theme is used.
        var systemtheme = themedpreferences.getInt("theme_selection", 0) // 0 for automatic theme
        var premiumuser =  themedpreferences.getInt("premiumuser", 0)


        val sharedprefer = getSharedPreferences("pref", Context.MODE_PRIVATE)
        var editor = sharedprefer.edit()


        //automode
        if (systemtheme == 0) {
            // Masking keeps only the night bits. NIGHT_NO and UNDEFINED both count as light.
            val uiMode: Int =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if ((uiMode == Configuration.UI_MODE_NIGHT_NO) || (uiMode == Configuration.UI_MODE_NIGHT_UNDEFINED)) {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            } else if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }else if (systemtheme == 1) { //forced lightmode
            editor.putInt("theme", R.style.AppTheme)
            editor.commit()
            themeflag = 0
        }else if (systemtheme == 2) { //forced darkmode
            editor.putInt("theme", R.style.DarkTheme)
            editor.commit()
            themeflag = 1
        }


        // setTheme has to run before setContentView, or the views would be inflated with the
        // manifest theme instead.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        }else {
            setTheme(R.style.AppTheme)

        }


        setContentView(R.layout.activity_shoppinglist)
        db =  DatabaseHandler(this)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.shopping_list)

        shoppinglist = findViewById(R.id.shoppinglist)

        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)


        //setup bottom navigation ---------------------------------------------------------------------
        bottomNavigationView = findViewById(R.id.nav_view)
        shoppinglistButtonFloat = findViewById(R.id.shoppinglistButtonFloat)

        // Marks this screen's tab as selected without opening any other screen.
        bottomNavigationView.selectedItemId = R.id.shopping_list

        bottomNavigationView.setOnItemSelectedListener { item ->

            when (item.itemId) {

                //  ------------------------------------------------------------------------------------------------HOMESCREEN
                R.id.home -> {

                    val intent = Intent(this, HomeActivity::class.java)
                    // REORDER_TO_FRONT reuses an existing Home instance if there is one.
                    // finishAffinity then closes this activity and the activities below it that
                    // share its affinity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                    finishAffinity()

                }
                //  ------------------------------------------------------------------------------------------------FAVORITES
                R.id.favorites -> {

                    startActivity(Intent(this, FavoritesActivity::class.java))

                }
                //  ------------------------------------------------------------------------------------------------RECIPE STORE
                R.id.recipe_finder -> {

                    startActivity(Intent(this, RecipeStoreActivity::class.java))
                }                  //---------------------------------------------------------------------------------------------------VIDEOS
                R.id.videos -> {

                    startActivity(Intent(this, VideosActivity::class.java))
                }
            }

            // Returning true lets the tapped item show as selected. onResume moves the check back
            // when the user returns here.
            true
        }


            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

        shoppinglistButtonFloat.setOnClickListener {

            addIngredienttoPersonalShoppinglist()
        }



        // The number of grid columns comes from an integer resource, and items are laid out in
        // vertical columns.
        gridLayoutManager = StaggeredGridLayoutManager(
            resources.getInteger(R.integer.home_screen_size_finder),
            LinearLayoutManager.VERTICAL
        )


        shoppinglist.layoutManager = gridLayoutManager

        // The layout manager must be in place before the adapter fills the grid.
        loadshoppinglist()


        try {

            val bundle = Bundle()
            bundle.putString("screen_class", "ShoppinglistActivity")

            getString(R.string.appname) + "_Shoppinglist_Activity"

        } catch (e: Exception) {
        }

    }




    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The toolbar's up arrow is handled like the back key. The call still falls through to
            // the default handling below.
            android.R.id.home -> onBackPressed()
        }


        return super.onOptionsItemSelected(item)

    }


    override fun onResume() {
        super.onResume()

        // Restores the check on this screen's item after another item was tapped to open a
        // different screen.
        bottomNavigationView.menu.findItem(R.id.shopping_list).isChecked = true

    }

}
