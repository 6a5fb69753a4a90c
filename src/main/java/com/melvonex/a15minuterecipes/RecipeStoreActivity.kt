/*
 * Builds a screen where the user picks up to five ingredients from a sectioned grid and then opens
 * a recipe search for them. onCreate applies the theme, fills the grid from the offline copy kept
 * by DatabaseHandler when one exists, and fetches the same JSON from the server on an IO coroutine
 * in parallel. jsonProcess flattens the five JSON sections into one list with a title row before
 * each section and counts the items in each section. showResult must run after it, because the
 * grid's span lookup uses those counts to make title rows full width. The adapters call
 * itemaddClicklistener and itemremoveClicklistener to manage the chosen ingredients, and the
 * find_recipe button sends them to GridActivity.
 */
package com.melvonex.a15minuterecipes

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class RecipeStoreActivity : AppCompatActivity() {
    lateinit var appBar: AppBarLayout
    lateinit var list: RecyclerView
    lateinit var bottomlist: RecyclerView
    lateinit var bottomReyclerviewholder: LinearLayout
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var progressBar: LinearProgressIndicator
    lateinit var toolbar: Toolbar
    lateinit var find_recipe: FloatingActionButton
    /**
     * 1 once the dark theme has been chosen in onCreate, 0 for the light one; decides which style
     * is applied before the layout is inflated.
     */
    var themeflag = 0
    /**
     * Item counts per section, filled by jsonProcess; they locate the title rows in the flattened
     * list and are also passed to the grid adapter.
     */
    var veglen = 0
    var fruitslen = 0
    var non_veglen = 0
    var otherlen = 0
    var preferencelen = 0
    /**
     * Flattened grid data in the order vegetables, fruits, non-veg, other, preference, each
     * section preceded by a row whose three fields are "title".
     */
    var itemKitchenStoreDataList = ArrayList<ItemKitchenStoreData>()
    /**
     * Ingredients chosen so far; itemaddClicklistener keeps it at no more than five entries with
     * no repeated ing value.
     */
    var choosenitemKitchenStoreDataList = ArrayList<ItemKitchenStoreData>()

    /**
     * Read from preferences in onCreate and appended as query parameters to the server URLs.
     */
    lateinit var lang: String
    lateinit var choosenadapter: RecyclerKitchenStoreChoosenAdapter
    lateinit var region: String

    @SuppressLint("SetTextI18n")
    fun jsonProcess(s: String) {
        try {
            val jsonObject = JSONObject(s)
            val vegArray: JSONArray = jsonObject["vegetables"] as JSONArray
            val fruitsArray: JSONArray = jsonObject["fruits"] as JSONArray
            val nonvegArray: JSONArray = jsonObject["non-veg"] as JSONArray
            val otherArray: JSONArray = jsonObject["other"] as JSONArray
            val preferenceArray: JSONArray = jsonObject["preference"] as JSONArray
            // Each section starts with a title row; the last entry of every array is skipped
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))
            // Example: a vegetables array of 4 objects runs i = 0..2, adding 3 items and leaving
            // veglen at 3; an array of length 0 or 1 adds nothing after its title row.
            for (i in 0 until vegArray.length() - 1) {
                // Any missing key or non-string value throws here, and the catch below swallows
                // it, so the list keeps the rows added before the failure and later sections are
                // left out.
                val jsonobject: JSONObject = vegArray[i] as JSONObject
                val ing: String = jsonobject["ing"] as String
                val langing: String = jsonobject["langing"] as String
                val imgurl: String = jsonobject["imgurl"] as String
                val lpItem = ItemKitchenStoreData(ing, langing, imgurl)
                veglen++
                itemKitchenStoreDataList.add(lpItem)
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))
            for (i in 0 until fruitsArray.length() - 1) {
                val jsonobject: JSONObject = fruitsArray[i] as JSONObject
                val ing: String = jsonobject["ing"] as String
                val langing: String = jsonobject["langing"] as String
                val imgurl: String = jsonobject["imgurl"] as String
                val lpItem = ItemKitchenStoreData(ing, langing, imgurl)
                fruitslen++
                itemKitchenStoreDataList.add(lpItem)
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))
            for (i in 0 until nonvegArray.length() - 1) {
                val jsonobject: JSONObject = nonvegArray[i] as JSONObject
                val ing: String = jsonobject["ing"] as String
                val langing: String = jsonobject["langing"] as String
                val imgurl: String = jsonobject["imgurl"] as String
                val lpItem = ItemKitchenStoreData(ing, langing, imgurl)
                non_veglen++
                itemKitchenStoreDataList.add(lpItem)
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))
            for (i in 0 until otherArray.length() - 1) {
                val jsonobject: JSONObject = otherArray[i] as JSONObject
                val ing: String = jsonobject["ing"] as String
                val langing: String = jsonobject["langing"] as String
                val imgurl: String = jsonobject["imgurl"] as String
                val lpItem = ItemKitchenStoreData(ing, langing, imgurl)
                otherlen++
                itemKitchenStoreDataList.add(lpItem)
            }
            itemKitchenStoreDataList.add(ItemKitchenStoreData("title", "title", "title"))
            for (i in 0 until preferenceArray.length() - 1) {
                val jsonobject: JSONObject = preferenceArray[i] as JSONObject
                val ing: String = jsonobject["ing"] as String
                val langing: String = jsonobject["langing"] as String
                val imgurl: String = jsonobject["imgurl"] as String
                val lpItem = ItemKitchenStoreData(ing, langing, imgurl)
                preferencelen++
                itemKitchenStoreDataList.add(lpItem)
            }

        } catch (e: Exception) {
        }
    }

    private var gridLayoutManager: GridLayoutManager? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    @SuppressLint("SetTextI18n")
    fun showResult() {
        // The integer comes from resources, so it can vary with the device configuration; values
        // up to 2 give 4 columns, 3 to 4 give 6 columns and anything larger gives 8.
        val gridsize = resources.getInteger(R.integer.grid_screen_size_finder)
        val spanCount = if (gridsize <= 2) {
            4
        } else if (gridsize <= 4) {
            6
        } else {
            8
        }
        gridLayoutManager = GridLayoutManager(this, spanCount).apply {
            this.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Each title row sits after all earlier sections' items plus their title rows.
                    // With veglen=3, fruitslen=2, non_veglen=4 and otherlen=1, the titles are at
                    // 0, 4, 7, 12 and 14. Those rows take the whole width and every other row
                    // takes one column.
                    return if (position == 0 || position == veglen + 1 || position == veglen + fruitslen + 2 || position == veglen + fruitslen + non_veglen + 3
                        || position == veglen + fruitslen + non_veglen + otherlen + 4) {
                        spanCount
                    } else {
                        1
                    }
                }
            }
        }

        list.layoutManager = gridLayoutManager
        // The adapter gets the same section counts used by the span lookup, so both must come from
        // the same jsonProcess run.
        val listadapter = RecyclerKitchenStoreAdapter(
            this@RecipeStoreActivity, this@RecipeStoreActivity, itemKitchenStoreDataList, veglen, fruitslen, non_veglen, otherlen, preferencelen)

        list.adapter = listadapter
        // The chosen ingredients scroll horizontally in the bottom strip.
        linearLayoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        bottomlist.layoutManager = linearLayoutManager
        choosenadapter = RecyclerKitchenStoreChoosenAdapter(
            this@RecipeStoreActivity, this@RecipeStoreActivity, choosenitemKitchenStoreDataList)
        bottomlist.adapter = choosenadapter
        find_recipe.setOnClickListener {
            // Each chosen ing is URL-encoded and followed by "|", so "tomato" and "green chili"
            // give "tomato|green+chili|"; with nothing chosen the obj parameter is empty.
            var str = ""
            if (choosenitemKitchenStoreDataList.size > 0) {
                for (i in 0..(choosenitemKitchenStoreDataList.size - 1)) {
                    str = "$str${URLEncoder.encode(choosenitemKitchenStoreDataList[i].ing, "UTF-8")}|"
                }
            }
            val url =
                "https://203.0.113.10/~appsite/${getString(R.string.hbrecipes2)}/" +
                        "commoncodes/fridgeprocess2.php?obj=$str&lang=$lang&region=$region"
            // GridActivity receives the complete search URL, the page title, and "no" for
            // sortable.
            val intent = Intent(this, GridActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("pageTitle", getString(R.string.kitchen_store))
            intent.putExtra("sortable", "no")
            startActivity(intent)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun itemaddClicklistener(position: Int) {
        bottomReyclerviewholder.visibility = LinearLayout.VISIBLE
        find_recipe.visibility = View.VISIBLE
        var string_error: Int? = null
        if (choosenitemKitchenStoreDataList.size < 5) {
            if (choosenitemKitchenStoreDataList.size > 0) {
                for (i in 0..(choosenitemKitchenStoreDataList.size - 1)) {
                    if (choosenitemKitchenStoreDataList[i].ing == itemKitchenStoreDataList[position].ing) {
                        string_error = R.string.already_added; break
                    }
                }
            }
        } else {
            string_error = R.string.cannot_add_more
        }
        if (string_error != null) {
            Toast.makeText(this, getString( string_error), Toast.LENGTH_SHORT).show()
        } else {
            // A new ItemKitchenStoreData is built from the three fields, so the chosen list does
            // not share objects with the grid list.
            choosenitemKitchenStoreDataList.add(
                ItemKitchenStoreData(itemKitchenStoreDataList[position].ing.toString(),
                    itemKitchenStoreDataList[position].langing.toString(), itemKitchenStoreDataList[position].imgurl.toString()))
            choosenadapter.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun itemremoveClicklistener(position: Int) {
        choosenitemKitchenStoreDataList.removeAt(position)
        choosenadapter.notifyDataSetChanged()
        if (choosenitemKitchenStoreDataList.isEmpty()) {
            bottomReyclerviewholder.visibility = LinearLayout.GONE
            find_recipe.visibility = View.GONE
        }
    }
    lateinit var db: DatabaseHandler
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // theme_selection: 0 follows the system night mode, 1 forces light and 2 forces dark. The
        // resolved style id is written back under "theme" with a synchronous commit. Any other
        // value leaves themeflag at 0.
        val pref = getSharedPreferences("pref", MODE_PRIVATE)
        val theme = pref.getInt("theme_selection", 0)
        val premiumuser = pref.getInt("premiumuser", 0)
        lang = pref.getString("lang", "").toString()
        region = pref.getString("region", "").toString()
        val themeeditor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when (theme) {
            0 -> {
                val currentNightMode: Int = resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        themeeditor.putInt("theme", R.style.AppTheme)
                        themeeditor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        themeeditor.putInt("theme", R.style.DarkTheme)
                        themeeditor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        themeeditor.putInt("theme", R.style.AppTheme)
                        themeeditor.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                themeeditor.putInt("theme", R.style.AppTheme)
                themeeditor.commit()
                themeflag = 0
            }
            2 -> {
                themeeditor.putInt("theme", R.style.DarkTheme)
                themeeditor.commit()
                themeflag = 1
            }
        }

        // setTheme has to come before setContentView, or the inflated views would not use the
        // chosen style.
        if (themeflag == 1) {
            this.setTheme(R.style.DarkTheme)
        } else {
            this.setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_recipe_store)

        db = DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        list = findViewById(R.id.list)
        bottomlist = findViewById(R.id.bottomlist)
        bottomReyclerviewholder = findViewById(R.id.bottomReyclerviewholder)
        find_recipe = findViewById(R.id.find_recipe)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.kitchen_store)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        bottomNavigationView = findViewById(R.id.nav_view)
        // The selection is set before the listener is registered, so it does not trigger any of
        // the navigation branches below.
        bottomNavigationView.selectedItemId = R.id.recipe_finder
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {

                R.id.shopping_list -> {
                    val intent = Intent(this, ShoppinglistActivity::class.java)
                    startActivity(intent)
                    return@setOnItemSelectedListener true
                }

                R.id.recipe_finder -> {

                    return@setOnItemSelectedListener true
                }

                R.id.home -> {
                    val intent1 = Intent(this, HomeActivity::class.java)
                    // FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing HomeActivity, and
                    // finishAffinity closes this activity and the ones below it in the task.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent1)
                    finishAffinity()
                    return@setOnItemSelectedListener true
                }

                R.id.videos -> {
                    val intent = Intent(this, VideosActivity::class.java)
                    startActivity(intent)
                    return@setOnItemSelectedListener true
                }

                R.id.favorites -> {
                    val intent = Intent(this, FavoritesActivity::class.java)
                    startActivity(intent)
                    return@setOnItemSelectedListener true
                }
            }
            true
        }

        // The same URL string is the key for the offline copy in DatabaseHandler.
        val url = "https://203.0.113.10/~appsite/forms/recipefinder.php?lang=$lang"
        val cachesize = db.responseCountOfflinestore(url)
        // With a stored copy the grid is built at once and the progress bar stays hidden;
        // otherwise the bar shows until the network result arrives.
        if (cachesize > 0) {
            progressBar.visibility = View.GONE
            val response = db.getResponseOfflinestore(url)
            jsonProcess(response)
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }

        // A malformed URL gives null, so the IO block below returns null without connecting.
        val mUrl: URL? = try {
            URL(url)
        } catch (e: MalformedURLException) {
            null
        }

        // The block yields the page text, null when mUrl is null, or Unit when an IOException is
        // caught, because the empty catch is the value of the try expression.
        val deferredResponse: Deferred<Any?> = lifecycleScope.async (Dispatchers.IO) {
            try {
                mUrl?.readText(Charsets.UTF_8)
            } catch (e: IOException) { }
        }

        lifecycleScope.launch (Dispatchers.Main) {
            // A null or Unit result becomes "null" or "kotlin.Unit", neither of which contains
            // "vegetables", so both take the error branch.
            val result = deferredResponse.await().toString()
            // A response counts as valid only if it contains the quoted "vegetables" key; no
            // parsing happens here.
            if (result.contains("\"vegetables\"")) {
                progressBar.visibility = View.GONE
                val cachesize = db.responseCountOfflinestore(url)
                // When a copy was stored, the screen was already built from it in onCreate. A
                // different fresh response only replaces the stored copy and is shown the next
                // time the activity opens.
                if (cachesize > 0) {
                    val response = db.getResponseOfflinestore(url)
                    if (deferredResponse.await().toString() != response) {
                        db.updateResponseOfflinestore(url, deferredResponse.await().toString())
                    }
                } else {
                    if (cachesize == 0) {
                        // First load with nothing stored: the network text is parsed and shown,
                        // then saved for later launches.
                        jsonProcess(deferredResponse.await().toString())
                        showResult()
                        db.addOfflinestore(url, deferredResponse.await().toString())
                    }
                }
            } else {
                val cachesize = db.responseCountOfflinestore(url)
                // A failed fetch only interrupts the user when nothing was stored; with a stored
                // copy, the grid built from it stays on screen.
                if (cachesize == 0) {
                    val builder = AlertDialog.Builder(this@RecipeStoreActivity)
                    builder.setMessage(getString(R.string.connection_error))
                    // The dialog's only button closes this activity and opens HomeActivity instead
                    // of repeating the request.
                    builder.setPositiveButton(getString(R.string.retry)) { dialog, which ->
                        finish()
                        startActivity(Intent(this@RecipeStoreActivity, HomeActivity::class.java))
                    }
                    builder.show()
                }
            }
        }
        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "RecipeStoreActivity")
            val mSelectItem = getString(R.string.appname) + "_Recipe_Store_Activity"
        } catch (e: Exception) { }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Selecting another bottom-bar item checks it in this activity's menu too, so the
        // recipe_finder item is checked again whenever the activity comes back to the foreground.
        bottomNavigationView.menu.findItem(R.id.recipe_finder).isChecked = true
    }
}
