/*
 * Shows the recipes stored for the saved e-mail in a grid. onCreate resolves the theme from shared
 * preferences and applies it before inflating the layout. It then builds the request URL from the
 * stored e-mail and calls loadFromServer. loadFromServer reads that URL on an IO coroutine and,
 * back on the main thread, either offers a retry dialog or hands the text to jsonProcess and
 * showResult. jsonProcess fills itemMyRecipesGridDataList, and showResult binds that list to the
 * grid. The floating button leaves this screen for AddMyRecipeActivity.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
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

class MyRecipesGridActivity : AppCompatActivity() {

    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    /**
     * Holds 1 when the dark style was chosen and 0 for the light one; it stays 0 when
     * theme_selection holds any value other than 0, 1 or 2.
     */
    var themeflag = 0
    lateinit var buttonFloat: FloatingActionButton
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    lateinit var progressBar: LinearProgressIndicator

    //**** RecyclerView
    lateinit var myrecipeslist: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    private var adapter: RecyclerMyRecipesGridAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = getSharedPreferences("pref", 0)
        // A theme_selection of 0 follows the system night mode, 1 forces AppTheme and 2 forces
        // DarkTheme; the resolved style id is written under the separate key "theme".
        var theme = sharedPref.getInt("theme_selection", 0)
        val premiumuser: Int = sharedPref.getInt("premiumuser", 0)
        val email: String? = sharedPref.getString("email", "")
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()

        if (theme == 0) {
            val currentNightMode =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme", R.style.DarkTheme)
                    editor.commit()
                    themeflag = 1
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0
                }
            }
        } else if (theme == 1) {
            editor.putInt("theme", R.style.AppTheme)
            editor.commit()
            themeflag = 0
        } else if (theme == 2) {
            editor.putInt("theme", R.style.DarkTheme)
            editor.commit()
            themeflag = 1
        }

        // setTheme has to run before setContentView, because views that are already inflated keep
        // the theme they were created with.
        if (themeflag == 1) setTheme(R.style.DarkTheme)
        else setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_my_recipes_grid)

        appBar = findViewById(R.id.appBar)

        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitle(getString(R.string.my_recipes))

        buttonFloat = findViewById(R.id.buttonFloat)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)

        myrecipeslist = findViewById(R.id.myrecipeslist)
        // The span count comes from an integer resource, so it can differ per screen-size
        // qualifier.
        gridLayoutManager = GridLayoutManager(this, (resources.getInteger(R.integer.grid_screen_size_finder)))
        myrecipeslist.setLayoutManager(gridLayoutManager);

        // The bar is hidden only on the success path in loadFromServer; on a connection error it
        // stays visible behind the dialog.
        progressBar.setVisibility(View.VISIBLE);

        // The e-mail is URL-encoded so characters like '+' or '&' reach the server intact
        val baseurl: String = "https://203.0.113.10/~appuser/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipes2.php?email="+URLEncoder.encode(email.toString(), "UTF-8")

        loadFromServer(baseurl)


        //****** Button Function starts
        buttonFloat.setOnClickListener(

            View.OnClickListener {
                // Finishing first removes the grid from the back stack, so leaving
                // AddMyRecipeActivity does not return to this copy of the list.
                this.finish()
                startActivity(android.content.Intent(this, AddMyRecipeActivity::class.java))
            }
        )
        //****** Button Function ends

        // Analytics values are prepared here but not sent anywhere
        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "MyRecipesGridActivity")
            val text = getString(R.string.appname) + "_MyRecipes_Grid_Activity"
        } catch (e: Exception) {
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The list is filled only by jsonProcess, which appends without clearing it; a retry starts a
     * new activity, so each instance loads it once.
     */
    var itemMyRecipesGridDataList = ArrayList<ItemMyRecipesGridData>()

    /**
     * Any exception, such as a missing key, a non-string id or unparsable text, is swallowed, and
     * items added before the failing element stay in the list.
     */
    fun jsonProcess(result: String?) {

        try {

            var jsonObjectMain: JSONObject? = JSONObject(result)
            var itemarray1 = jsonObjectMain!!.get("data") as JSONArray
            var idstring1: String = ""
            var sourcestring: String = ""
            var qsourcestring: String = ""

            //******Fetch recipes (the last array element is not read)
            for (ktr in 0 until itemarray1.length()-1) {

                // With a data array of 3 elements the loop reads indices 0 and 1; an array of 0 or
                // 1 elements adds nothing because the range is empty.
                var jsonObject1 = itemarray1!!.get(ktr) as JSONObject

                idstring1 = jsonObject1!!.get("id") as String
                sourcestring = jsonObject1!!.get("source") as String
                qsourcestring = jsonObject1!!.get("qsource") as String

                itemMyRecipesGridDataList.add(ItemMyRecipesGridData(idstring1, sourcestring, qsourcestring));

            }


        }
        catch (ex: Exception){

        }

    }

    /**
     * Both coroutines run in lifecycleScope, so they are cancelled when the activity is destroyed;
     * the Main one suspends on await until the IO read finishes.
     */
    fun loadFromServer(url: String) {

        val myUrl = try {
            URL(url)
        } catch (e: MalformedURLException) {
            // A null URL makes the read yield null, whose string "null" lacks "data", so the retry
            // dialog appears.
            null
        }

        val result: Deferred<Any?> = lifecycleScope.async(Dispatchers.IO) {
            try {
                myUrl?.readText()
            } catch (e: IOException) {
                // Yields Unit, which fails the "data" check below
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // code to show it on Main thread
            if (!result.await().toString().contains("\"data\"")) {
                //"Error related to internet connection"

                val builder = AlertDialog.Builder((this@MyRecipesGridActivity))
                builder.setMessage(this@MyRecipesGridActivity.getString(R.string.connection_error))
                val retry = this@MyRecipesGridActivity.getString(R.string.retry)
                builder.setPositiveButton(
                    retry,
                    DialogInterface.OnClickListener { dialog, which ->

                        this@MyRecipesGridActivity.finish()
                        // Retry recreates the activity instead of calling loadFromServer again, so
                        // onCreate re-reads preferences and the list starts empty.
                        this@MyRecipesGridActivity.startActivity(
                            Intent(
                                this@MyRecipesGridActivity,
                                MyRecipesGridActivity::class.java
                            )
                        )

                    })

                val dialog = builder.show()
            } else {

                progressBar.setVisibility(View.GONE);

                // Awaiting an already completed Deferred returns the same text without sending
                // another request.
                jsonProcess(result.await().toString())
                showResult()
            }
        }

    }

    /**
     * tv1 and tv2 act as the empty-state message: with 0 items they are shown, and with one or
     * more they are hidden.
     */
    fun showResult(){


        //******RecyclerView
        var visibility = View.VISIBLE
        if (itemMyRecipesGridDataList.size > 0) {
            visibility = View.GONE
        }

        tv1.setVisibility(visibility)
        tv2.setVisibility(visibility)
        // A new adapter is built on each call, wrapping the same list instance.
        adapter = RecyclerMyRecipesGridAdapter(this, this, itemMyRecipesGridDataList)
        myrecipeslist?.adapter = adapter
        //******RecyclerView
    }


}
