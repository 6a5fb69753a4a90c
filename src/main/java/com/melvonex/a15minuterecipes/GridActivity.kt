/*
 * Shows a grid of items loaded as JSON from a URL passed in the launching intent, using a local
 * database as an offline cache keyed by the full request URL. onCreate picks a theme, reads the
 * intent extras, fills the grid from a cached response if one exists and then always requests the
 * same URL through loadFromServer. Parsed entries are appended by jsonProcess to itemGridDataList;
 * showResult builds the adapter for the first page and showResult2 refreshes it for later pages.
 * Later pages are requested as the user nears the end of the grid unless paging is "no", and
 * choosing a sort order saves it and restarts the activity.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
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

class GridActivity : AppCompatActivity() {
    /**
     * Resolved theme, 0 for AppTheme and 1 for DarkTheme, set in onCreate before the layout is
     * inflated.
     */
    var themeflag: Int = 0
    lateinit var toolbar: Toolbar
    private var adapter: RecyclerGridAdapter? = null

    private lateinit var urlString: String
    /**
     * Keeps the URL as received, without the sort parameter, so restarts can rebuild the intent
     * and onCreate can append the current sort again.
     */
    private lateinit var urlRealString: String

    private lateinit var pageTitle: String
    private lateinit var sortable: String
    private lateinit var paging: String

    var pageno: Int = 0
    var sortorder: Int = 0

    /**
     * Shared by every page: jsonProcess appends to it, and showResult2 only notifies the adapter
     * it was handed to, so entries must be added here rather than in a new list.
     */
    var itemGridDataList: ArrayList<ItemGridData> = ArrayList()

    lateinit var parentLayout: View
    lateinit var db: DatabaseHandler
    lateinit var lang: String
    lateinit var region: String
    /**
     * List size before the latest jsonProcess call, the index where placeholder insertion starts.
     */
    var initialcount: Int = 0
    /**
     * Any nonzero value skips the placeholder entries in jsonProcess.
     */
    var premiumuser: Int = 0

    lateinit var sortbtn: ImageView

    lateinit var appBar: AppBarLayout
    lateinit var progressBar: LinearProgressIndicator

    lateinit var gridlist: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Set when a page request starts and cleared only by showResult2, so the scroll listener
     * cannot start a second page request while one is pending.
     */
    var loading: Boolean = false
    var totalItemCount: Int = 0
    var lastVisibleItem: Int = 0
    /**
     * How many positions from the end of the grid the last visible item may be before the next
     * page is requested.
     */
    var visibleThreshold: Int = 4

    /**
     * Parses a response of the form {"data":[...]} and appends one item per entry, reading each
     * field as a String; a parse or cast failure is swallowed, leaving any items appended before
     * it in the list.
     */
    fun jsonProcess(response: String?) {
        try {
            initialcount = itemGridDataList.size
            val jObject = JSONObject(response)
            val jArray = jObject.get("data") as JSONArray
            for (i in 0 until jArray.length()-1) {
                val jResponse = jArray.get(i) as JSONObject
                val id = jResponse.get("id") as String
                val jsource = jResponse.get("source") as String
                val jqsource = jResponse.get("qsource") as String
                val jduration = jResponse.get("duration") as String
                val jcal = jResponse.get("calories") as String
                val jfavcount = jResponse.get("favcount") as String
                val item = ItemGridData(
                    id, jsource, jqsource, jduration, jcal, jfavcount
                )
                itemGridDataList.add(item)
            }

            if(premiumuser == 0) {
                var l = itemGridDataList.size

                // Placeholders go at list indices that are multiples of 8, counted from
                // initialcount and including the new inserts. Example: first page of 20 items,
                // initialcount 0: inserts at 0, 8 and 16, giving 23. A next page of 20 starts at
                // 23, l becomes 43, and inserts land at 24, 32 and 40.
                if(initialcount < l ) {
                    // insert a placeholder entry at every eighth position of the newly added items
                    var t = initialcount
                    while (true) {
                        val next = t + 1
                        if (t % 8 == 0) {
                            itemGridDataList.add(
                                t,
                                ItemGridData("-", "-", "-", "-", "-", "-")
                            )
                            l++
                        }
                        if(next>=l) break
                        t = next
                    }
                }

            }

        } catch (ee: Exception) {

        }
    }

    /**
     * Fetches pageUrl off the main thread and handles the result on the main thread; pg 0 means
     * the first page and 1 a later page.
     */
    fun loadFromServer(pageUrl: String, pg:Int) {
        val actvt: GridActivity = this
        val url = try {
            URL(pageUrl)
        } catch (e: MalformedURLException) {
            null
        }
        val deferred =
            lifecycleScope.async(Dispatchers.IO) {
                // A failed read returns Unit and a malformed URL gives null; either becomes a
                // string without "data", so it takes the error branch below.
                try {
                    url?.readText()
                } catch (e: IOException) {
                }
            }
        lifecycleScope.launch(Dispatchers.Main) {
            val str = deferred.await().toString()
            if (str.contains("\"data\"")) {
                progressBar.setVisibility(View.GONE)
                val count: Int = db.responseCountOfflinestore(pageUrl)
                // A cached copy means the grid was already filled from it when this request
                // started, so the fresh response only replaces the stored copy for the next visit
                // and is not shown now.
                if (count > 0) {
                    val storedResponse=db.getResponseOfflinestore(pageUrl)
                    if(deferred.await().toString()==storedResponse){
                        //nothing
                    }else{
                        db.updateResponseOfflinestore(pageUrl,deferred.await().toString())
                    }
                } else if (count == 0) {
                    jsonProcess(deferred.await().toString())
                    if(pg==0) {
                        showResult()
                    }else{
                        showResult2()
                    }
                    db.addOfflinestore(pageUrl,deferred.await().toString())
                }
            } else {
                // The connection error dialog appears only when nothing is cached for this URL;
                // with a cache the cached content stays on screen silently.
                if (db.responseCountOfflinestore(pageUrl) == 0) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(actvt)
                    builder.setMessage(getString(R.string.connection_error))
                    builder.setPositiveButton(
                        getString(R.string.retry),
                        DialogInterface.OnClickListener { dialog, which ->
                            finish()
                            val intent = Intent(actvt, GridActivity::class.java)
                            intent.putExtra("url", urlRealString)
                            intent.putExtra("pageTitle", pageTitle)
                            intent.putExtra("sortable", sortable)
                            intent.putExtra("paging", paging)
                            startActivity(intent)
                        })
                    builder.show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val ts = preferences.getInt("theme_selection", 0)
        premiumuser = preferences.getInt("premiumuser", 0)
        lang = preferences.getString("lang", "").toString()
        region = preferences.getString("region", "").toString()
        sortorder = preferences.getInt("sortorder", 0)

        val editorPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val editor = editorPreferences.edit()

        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark; the
        // chosen style id is also stored under "theme".
        when (ts) {
            0 -> {
                var nightMode =
                    ( resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
                when (nightMode) {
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

        // setTheme must run before setContentView, or the layout is inflated with the default
        // theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_grid)

        parentLayout = findViewById(android.R.id.content)
        appBar = findViewById(R.id.appBar)

        toolbar = findViewById(R.id.toolbar)
        sortbtn = findViewById(R.id.sortbtn)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        db = DatabaseHandler(this)

        // The string templates turn a missing extra into the text "null", so a missing sortable
        // hides the sort button and a missing paging leaves paging on.
        urlString = "${intent.getStringExtra("url")}"
        pageTitle = "${intent.getStringExtra("pageTitle")}"
        sortable = "${intent.getStringExtra("sortable")}"
        paging = "${intent.getStringExtra("paging")}"

        toolbar.title = pageTitle
        urlRealString = urlString
        if (sortable == "yes") {
            // Example: sortorder 2 turns "...?x=1" into "...?x=1&sort=2"; this sorted URL is also
            // the cache key.
            urlString += "&sort=" + sortorder
        } else {
            sortbtn.visibility = View.GONE
        }

        progressBar = findViewById(R.id.progressBar)
        gridlist = findViewById(R.id.gridlist)

        sortbtn.setOnClickListener {
            val dialog = Dialog(this@GridActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dialog.setContentView(R.layout.dialogbox_sort)

            val radioGroup = dialog.findViewById<RadioGroup>(R.id.radioGroup1)
            val radioButton1 = dialog.findViewById<RadioButton>(R.id.radio1)
            val radioButton2 = dialog.findViewById<RadioButton>(R.id.radio2)
            val radioButton3 = dialog.findViewById<RadioButton>(R.id.radio3)

            // Radio buttons map to sort orders 0, 1 and 2; any other stored value checks the first
            // button.
            when (sortorder) {
                1 -> radioButton2.isChecked = true
                2 -> radioButton3.isChecked = true
                else -> radioButton1.isChecked = true
            }

            radioGroup.setOnCheckedChangeListener { group, checkedId ->
                var sortorder:Int=0
                when (checkedId) {
                    R.id.radio1 -> {
                        sortorder = 0
                    }
                    R.id.radio2 -> {
                        sortorder = 1
                    }
                    R.id.radio3 -> {
                        sortorder = 2
                    }
                }
                editor.putInt("sortorder", sortorder)
                editor.commit()

                finish()
                val intent = Intent(this@GridActivity, GridActivity::class.java)
                intent.putExtra("url", urlRealString)
                intent.putExtra("pageTitle", pageTitle)
                intent.putExtra("sortable", sortable)
                intent.putExtra("paging", paging)
                startActivity(intent)
                dialog.dismiss()
            }
            dialog.show()
        }

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        gridLayoutManager= GridLayoutManager(this, this.resources.getInteger(R.integer.grid_screen_size_finder))

        gridlist.setLayoutManager(gridLayoutManager)

        //first time
        val msgcnt = db.responseCountOfflinestore(urlString)
        // Cached content is shown at once; the network request below runs in both cases and, when
        // there was no cache, fills and stores the grid.
        if (msgcnt > 0) {
            progressBar.setVisibility(View.GONE)
            jsonProcess(db.getResponseOfflinestore(urlString))
            showResult()
        } else {
            progressBar.setVisibility(View.VISIBLE)
        }
        loadFromServer(urlString,0)

        if(paging!="no") {
            gridlist.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = gridLayoutManager.itemCount
                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                    // Example: with 24 items and the last visible at position 20, 24 <= 20 + 4, so
                    // the next page is requested.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // pageno is incremented before the URL is built, so the first
                        // scroll-triggered request uses page=1.
                        pageno = pageno + 1

                        val urlStringNext = "$urlString&page=$pageno"
                        loading = true

                        val msgcnt2 = db.responseCountOfflinestore(urlStringNext)
                        if (msgcnt2 > 0) {
                            progressBar.setVisibility(View.GONE)
                            jsonProcess(db.getResponseOfflinestore(urlStringNext))
                            // showResult2 assumes showResult has already set the adapter, that is,
                            // that the first page was shown before this.
                            showResult2()
                        } else {
                            progressBar.setVisibility(View.VISIBLE)
                        }
                        loadFromServer(urlStringNext,1)

                    }
                }
            })
        }

        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "GridActivity")
            val fa = getString(R.string.appname) + "_Grid_Activity"

        } catch (e: Exception) {
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow acts as back; the event still passes to the superclass afterwards.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)

    }

    fun showResult() {
        adapter = RecyclerGridAdapter(this, this, itemGridDataList)
        gridlist.adapter = adapter
    }

    /**
     * Needs adapter set by an earlier showResult call; clearing loading here lets the scroll
     * listener request the next page.
     */
    fun showResult2() {
        adapter!!.notifyDataSetChanged()
        loading = false
    }

}
