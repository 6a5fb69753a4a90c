/*
 * Fetches a user's recipe images from a server, shows them in a grid and lets single images be
 * deleted. onCreate picks a light or dark theme from stored preferences before inflating the
 * layout, then calls loadFromServer. loadFromServer reads the response on the IO dispatcher and,
 * back on the main thread, either offers a retry dialog or passes the text to jsonProcess and then
 * showResult. jsonProcess fills itemMyRecipeImagesDataList, which showResult hands to the adapter.
 * deleteMyRecipeImage goes through deleteFromServer, which restarts the activity on success so the
 * list is fetched again.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlin.io.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MyRecipeImagesActivity: AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var appBar: AppBarLayout
    lateinit var myrecipeimages: RecyclerView
    private var gridLayoutManager: GridLayoutManager?=null
    private var adapter: RecyclerMyRecipeImagesAdapter?=null
    /**
     * Filled only by jsonProcess, which appends to it; onCreate fetches once per activity
     * instance, and reloads happen by restarting the activity.
     */
    var itemMyRecipeImagesDataList = ArrayList<ItemMyRecipeImagesData>()
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    /**
     * 1 selects DarkTheme and 0 selects AppTheme; it is set before setTheme is called in onCreate.
     */
    var themeflag: Int=0
    lateinit var progressBar: ProgressBar
    /**
     * Read from the "pref" preferences in onCreate and sent with both the list request and the
     * delete request.
     */
    lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val sharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces light and 2 forces dark; any other value
        // writes nothing and falls back to light because themeflag stays 0.
        val getuserinput = sharedPref.getInt("theme_selection", 0)

        sharedPref.getInt("premiumuser", 0)
        email = sharedPref.getString("email","").toString()


        // commit writes synchronously, so the stored "theme" value is in place before onCreate
        // continues.
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()

        when (getuserinput) {
            0 -> {
                // The mask keeps only the night bits, so UI_MODE_NIGHT_YES stores DarkTheme and
                // sets themeflag to 1.
                val currentNightMode = this.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> { // Night mode is not active, we're using the light theme
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> { // Night mode is active, we're using dark theme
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

        // set theme
        if(themeflag==1){
            // setTheme has to run before setContentView so the inflated views pick up this theme's
            // attributes.
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }



        setContentView(R.layout.activity_my_recipe_images)


        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.myrecipeimages)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)

        myrecipeimages = findViewById(R.id.myrecipeimages)
        // The column count comes from a resource integer, so it can differ between screen
        // configurations.
        gridLayoutManager = GridLayoutManager(this,resources.getInteger(R.integer.grid_screen_size_finder))
        myrecipeimages.layoutManager = gridLayoutManager



                // The bar stays visible until a response containing "data" arrives; on the error
                // path the dialog appears over it.
                progressBar.visibility = View.VISIBLE
                // The email is URL-encoded so characters such as @ or + survive in the query
                // string.
                loadFromServer("https://203.0.113.10/~appuser/recipevideos/recipeimages2.php?usermail="+URLEncoder.encode(email, "UTF-8"))





        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "MyRecipeImagesActivity")
            getString(R.string.appname)+"_MyRecipe_Images_Activity"
        }catch(e: Exception){

        }





    }




    fun loadFromServer(urlfunc: String)
    {
        var url: URL? = null
        try {
            // If parsing throws, url stays null; the async block then yields null, and its text
            // "null" lacks "data", so the retry dialog appears.
            url = URL(urlfunc)
        } catch (e: MalformedURLException) {

        }

        // The try expression's value is the response text, or Unit when the catch runs, so a
        // failed read also becomes text without "data".
        val deferred = lifecycleScope.async( Dispatchers.IO ) {
            try {
                // read the response as UTF-8 text; yields Unit on I/O failure
                url?.readBytes()?.toString(Charsets.UTF_8)

            } catch (e: IOException) {

            }
        }

        lifecycleScope.launch(Dispatchers.Main){

            // Awaiting on the Main dispatcher suspends this coroutine without blocking the UI
            // thread.
            val deferredresult = deferred.await()

            // This is only a substring check; the real JSON parsing happens later in jsonProcess.
            if(!deferredresult.toString().contains("\"data\"")){

                val alertDialog=AlertDialog.Builder(this@MyRecipeImagesActivity)
                alertDialog.setMessage(getString(R.string.connection_error))
                val retry=getString(R.string.retry)
                alertDialog.setPositiveButton(retry) { _, _ ->

                    finish()
                    // finish followed by startActivity gives a fresh instance that repeats the
                    // theme setup and the fetch from onCreate.
                    startActivity(Intent(this@MyRecipeImagesActivity, MyRecipeImagesActivity::class.java))
                }

                alertDialog.show()
            }else {


                progressBar.visibility = View.GONE


                // Awaiting a Deferred that has already completed returns the same value at once
                // and sends no second request.
                jsonProcess(deferred.await().toString())
                showResult()

            }
        }
    }

    fun deleteFromServer(urlfunc: String)
    {
        var url: URL? = null
        try {
            url = URL(urlfunc)
        } catch (e: MalformedURLException) {

        }

        val deferred = lifecycleScope.async( Dispatchers.IO ) {
            try {
                // read the response as UTF-8 text; yields Unit on I/O failure
                url?.readBytes()?.toString(Charsets.UTF_8)

            } catch (e: IOException) {

            }
        }

        lifecycleScope.launch(Dispatchers.Main){

            val deferredresult = deferred.await()

            // Any response whose text contains "success" counts as a completed delete.
            if(deferredresult.toString().contains("success")){

                progressBar.visibility = View.GONE
                finish()
                // Restarting reloads the list from the server, so the deleted image no longer
                // appears.
                startActivity(Intent(this@MyRecipeImagesActivity,MyRecipeImagesActivity::class.java))


            }else {
                progressBar.visibility = View.GONE
                Toast.makeText(this@MyRecipeImagesActivity,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A parse error, a missing key or a non-string value throws and is swallowed, which leaves the
     * list holding whatever items were added before the failure.
     */
    fun jsonProcess(jsonstr: String) {
        try {
            val jobj = JSONObject(jsonstr)
            // If "data" holds anything other than a JSONArray, the cast throws, and the catch
            // below handles it.
            val jsonarray = jobj.get("data") as JSONArray
            val jsonarraysize = jsonarray.length() - 1
            if (jsonarraysize > 0) {
                for (i in 0 until jsonarraysize) {
                    val jdata = jsonarray.get(i) as JSONObject
                    val id = jdata.get("id") as String
                    val recipeid = jdata.get("recipeid") as String
                    val imageurl = jdata.get("imageurl") as String
                    val imagestatus = jdata.get("imagestatus") as String
                    itemMyRecipeImagesDataList.add(
                        ItemMyRecipeImagesData(
                            id,recipeid,imageurl,imagestatus
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }

    }

    // Handles clicks on the menu bar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // onBackPressed closes this activity, and the item is then passed on to the superclass
            // as well.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


    fun deleteMyRecipeImage(idMyRecipeimage: String){

        // Both branches of deleteFromServer hide this bar again once the response arrives.
        progressBar.visibility = View.VISIBLE

        deleteFromServer("https://203.0.113.10/~appuser/recipevideos/imagedelete.php?usermail="+URLEncoder.encode(email, "UTF-8")+"&id="+idMyRecipeimage)

    }


    fun showResult(){

        // tv1 and tv2 are visible only when no items were parsed.
        if(itemMyRecipeImagesDataList.size > 0){
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
        }else{
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }

        // A new adapter is built on every call and wraps the same list instance.
        adapter = RecyclerMyRecipeImagesAdapter(this, this, itemMyRecipeImagesDataList)
        myrecipeimages.adapter = adapter


    }

}
