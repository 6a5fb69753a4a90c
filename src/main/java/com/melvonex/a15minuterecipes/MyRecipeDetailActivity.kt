/*
 * Shows one user recipe fetched from a server, and lets the user favorite, share, print, report,
 * edit or delete it. onCreate applies the stored theme, binds the views, reads the intent extras
 * and calls loadFromServer. When the reply holds a "data" key, jsonProcess fills the private
 * string fields, and then showResult fills the views and sets up the click listeners that depend
 * on those fields. Each network call reads the whole reply on the IO dispatcher and acts on it on
 * the main thread inside lifecycleScope. The frompage extra decides which controls are shown and
 * where back navigation leads.
 */
package com.melvonex.a15minuterecipes

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.util.Base64
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class MyRecipeDetailActivity : AppCompatActivity(){

    /**
     * Holds the print WebView from the moment its HTML starts loading until onPageFinished clears
     * it, so a field keeps the view reachable while the page loads.
     */
    private var mWebView:WebView? = null
    lateinit var db: DatabaseHandler
    lateinit var favoriteImageview: ImageView
    lateinit var statusboardLinearlayout: LinearLayout
    lateinit var recipeviewsTextview: TextView
    lateinit var recipefavoritesTextview: TextView
    lateinit var detailcontentRelativelayout: RelativeLayout
    lateinit var printLinearlayout: LinearLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var recipedelete: Button
    lateinit var recipeedit: Button
    lateinit var reportproblemText: TextView

    lateinit var recipeImageview: ImageView
    lateinit var recipenameTextview: TextView
    lateinit var durationTextview: TextView
    lateinit var nutrifactsLinearlayout: LinearLayout
    lateinit var calorytext: TextView
    lateinit var sertext: TextView
    lateinit var sharerecipeLinearlayout: LinearLayout
    lateinit var unitchartLinearlayout: LinearLayout
    lateinit var ingredientcount: TextView
    lateinit var directioncount: TextView
    lateinit var ingredientlist: RecyclerView
    lateinit var directionsTextview: TextView


    /**
     * These fields are set only by jsonProcess and read by showResult and the favorite toggle.
     * Reading one before it is set throws UninitializedPropertyAccessException.
     */
    private lateinit var recipename: String
    private lateinit var imageurl: String
    private lateinit var directions: String
    private lateinit var ingredients: String
    private lateinit var duration: String
    private lateinit var lang: String
    private lateinit var nutritionalfacts: String
    private lateinit var servings: String
    private lateinit var calories: String
    private lateinit var favcount: String
    private lateinit var recipeviews: String
    /**
     * Comes from the intent extra. Favorite lookups call toInt on it, so it must hold a decimal
     * integer, or NumberFormatException is thrown.
     */
    lateinit var id: String
    /**
     * The value "home" hides edit, delete and the status board, shows the report link, and stops
     * back navigation from reopening the recipes grid.
     */
    lateinit var frompage: String
    lateinit var progressBar: LinearProgressIndicator
    lateinit var urlString: String
    lateinit var pageTitle: String
    lateinit var parentLayout: View
    /**
     * Read from preferences. A value of 0 sends the print button to the purchase screen, and any
     * other value prints.
     */
    var premiumuser:Int = 0
    /**
     * 1 selects the dark theme and any other value the light one. It is decided from
     * theme_selection before setContentView runs.
     */
    var themeflag: Int=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = getSharedPreferences("pref", MODE_PRIVATE)
        val themeselected = sharedPref.getInt("theme_selection",0)
        premiumuser  = sharedPref.getInt("premiumuser",0)
        lang = sharedPref.getString("lang","").toString()
        val email = sharedPref.getString("email","").toString()
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // A theme_selection of 0 follows the system night mode, 1 forces light and 2 forces dark.
        // Each branch also stores the chosen style id under "theme" using commit, which writes
        // synchronously. Any other value leaves themeflag at 0, so the light theme is applied and
        // nothing is stored.
        when(themeselected){
            0 -> {
                when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme",R.style.DarkTheme)
                        editor.commit()
                        themeflag=1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme",R.style.AppTheme)
                        editor.commit()
                        themeflag=0
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme",R.style.AppTheme)
                        editor.commit()
                        themeflag=0
                    }
                }
            }
            1 -> {
                editor.putInt("theme",R.style.AppTheme)
                editor.commit()
                themeflag=0
            }
            2 -> {
                editor.putInt("theme",R.style.DarkTheme)
                editor.commit()
                themeflag=1
            }
        }

        // setTheme must run before setContentView, because the theme only affects views inflated
        // after it is set.
        when(themeflag){
            1 ->{
                setTheme(R.style.DarkTheme)
            }else->{
            setTheme(R.style.AppTheme)
            }
        }

        setContentView(R.layout.activity_my_recipe_detail)
        db = DatabaseHandler(this)
        parentLayout = findViewById(android.R.id.content)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        detailcontentRelativelayout = findViewById(R.id.detailcontentRelativelayout)
        recipeImageview = findViewById(R.id.recipeImageview)
        recipenameTextview = findViewById(R.id.recipenameTextview)
        durationTextview = findViewById(R.id.durationTextview)
        nutrifactsLinearlayout = findViewById(R.id.nutrifactsLinearlayout)
        calorytext = findViewById(R.id.calorytext)
        sertext = findViewById(R.id.sertext)
        sharerecipeLinearlayout = findViewById(R.id.sharerecipeLinearlayout)
        unitchartLinearlayout = findViewById(R.id.unitchartLinearlayout)
        printLinearlayout = findViewById(R.id.printLinearlayout)
        ingredientcount = findViewById(R.id.ingredientcount)
        ingredientlist = findViewById(R.id.ingredientlist)
        directioncount = findViewById(R.id.directioncount)
        directionsTextview = findViewById(R.id.directionsTextview)
        recipeedit = findViewById(R.id.recipeedit)
        recipedelete = findViewById(R.id.recipedelete)
        reportproblemText = findViewById(R.id.reportproblemText)
        favoriteImageview = findViewById(R.id.favoriteImageview)
        statusboardLinearlayout = findViewById(R.id.statusboardLinearlayout)
        recipeviewsTextview = findViewById(R.id.recipeviewsTextview)
        recipefavoritesTextview = findViewById(R.id.recipefavoritesTextview)


        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The content stays hidden until showResult reveals it, so a failed load shows only the
        // toolbar and the progress bar.
        detailcontentRelativelayout.visibility = View.GONE

        // A string template turns a missing extra into the text "null", so these fields are never
        // null. An absent url then fails URL parsing inside loadFromServer, and an absent id makes
        // toInt throw below.
        urlString = "${intent.getStringExtra("url")}"
        pageTitle = "${intent.getStringExtra("pageTitle")}"
        id = "${intent.getStringExtra("id")}"
        frompage = "${intent.getStringExtra("frompage")}"

        if(frompage=="home"){
            recipeedit.visibility = View.GONE
            recipedelete.visibility = View.GONE
            reportproblemText.visibility = View.VISIBLE
            statusboardLinearlayout.visibility = View.GONE
        }

        toolbar.title = pageTitle;
        progressBar.visibility = View.VISIBLE
        loadFromServer(urlString)

        recipedelete.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // The email is URL-encoded so characters such as @ or + survive in the query string.
            // loadDeleteFromServer decides from the reply whether the delete succeeded.
            loadDeleteFromServer("https://203.0.113.10/~recipeuser/" +getString(R.string.hbrecipes2)+ "/commoncodes/deleterecipe.php?id=" + id + "&email="+URLEncoder.encode(email, "UTF-8"))
        }

        recipeedit.setOnClickListener {
            // finish runs before the editor starts, so this screen is no longer on the back stack
            // when the editor closes.
            finish()
            val i = Intent(this, AddMyRecipeActivity::class.java)
            i.putExtra("id",id)
            startActivity(i)
        }

        try {
            val bundle = Bundle()
            bundle.putString("screen_class", "MyRecipeDetailActivity")
            val appnameid = getString(R.string.appname)+"_MyRecipe_Detail_Activity"
        }
        catch (ex : Exception){
        }

        reportproblemText.setOnClickListener {
            reportRecipe()
        }

        // The icon reflects only the local database: favrg marks a stored favorite and favr an
        // absent one. The toggle in showResult keeps the same pairing.
        if(db.getFavoriteCount(id.toInt()) > 0){
            favoriteImageview.setImageResource(R.drawable.favrg)
        }
        else{
            favoriteImageview.setImageResource(R.drawable.favr)
        }

    }

    /**
     * When the screen was not opened from home, leaving it starts the recipes grid as a new
     * activity instead of returning through the back stack.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            if(frompage!="home"){
                val detailintent = Intent(this, MyRecipesGridActivity::class.java)
                startActivity(detailintent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Follows the same exit rule as the toolbar up button. super is not called, so finish alone
     * closes the screen.
     */
    override fun onBackPressed() {
        finish()
        if(frompage!="home"){
            val detailintent = Intent(this, MyRecipesGridActivity::class.java)
            startActivity(detailintent)
        }
    }

    /**
     * A malformed URL gives null, so readText is skipped and the await yields null. An IOException
     * makes the try expression evaluate to Unit instead. Either way toString gives "null" or
     * "kotlin.Unit", and neither contains the quoted "data" key, so the retry dialog appears.
     */
    fun loadFromServer(url:String){
        val nurl: URL? = try {
            URL(url)
        } catch (e: MalformedURLException) {
            null
        }

        val deferred = lifecycleScope.async(Dispatchers.IO){
            try {
                nurl?.readText()
            } catch (e: IOException) { }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val output = deferred.await()
            // Only the quoted key text is searched for, not whether the body parses. A body that
            // contains the key but is malformed passes this check and is handled by jsonProcess
            // and the isInitialized test below.
            if (!output.toString().contains("\"data\"")) {
                val builder = AlertDialog.Builder(this@MyRecipeDetailActivity)
                builder.setMessage(getString(R.string.connection_error))
                // Retry finishes this screen and starts a fresh copy with the same four extras, so
                // loading starts again from onCreate.
                builder.setPositiveButton(getString(R.string.retry)){ _, _ ->
                    finish()
                    val detailintent = Intent(this@MyRecipeDetailActivity, MyRecipeDetailActivity::class.java)
                    detailintent.putExtra("url",urlString)
                    detailintent.putExtra("id",id)
                    detailintent.putExtra("pageTitle",pageTitle)
                    detailintent.putExtra("frompage",frompage)
                    startActivity(detailintent)
                }
                builder.show()
            } else{
                progressBar.setVisibility(View.GONE)
                // Awaiting a Deferred that has already completed returns the same value at once,
                // so this re-reads the output without sending another request.
                jsonProcess(deferred.await().toString())
                // A reply that did not fill every field is reported instead of shown.
                if (::recipeviews.isInitialized) showResult()
                else Toast.makeText(this@MyRecipeDetailActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Uses the same fetch pattern as loadFromServer. Success depends only on the reply containing
     * "deleted", and a failed parse, null or Unit result falls to the else branch with a generic
     * toast.
     */
    fun loadDeleteFromServer(url:String){
        val nurl: URL? = try {
            URL(url)
        } catch (e: MalformedURLException) {
            null
        }

        val deferred = lifecycleScope.async(Dispatchers.IO){
            try {
                nurl?.readText()
            } catch (e: IOException) { }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val output = deferred.await()
            if (output.toString().contains("deleted")) {
                progressBar.setVisibility(View.GONE)
                Toast.makeText(this@MyRecipeDetailActivity, getString(R.string.recipe_deleted), Toast.LENGTH_SHORT).show()
                finish()
                val detailintent = Intent(this@MyRecipeDetailActivity, MyRecipesGridActivity::class.java)
                startActivity(detailintent)
            } else{
                progressBar.setVisibility(View.GONE)
                Toast.makeText(this@MyRecipeDetailActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends a GET whose body is read on IO and awaited on the main thread. No later step depends
     * on the reply, so callers go on without knowing whether the request succeeded.
     */
    fun requestServer(url:String){
        val nurl: URL? = try {
            URL(url)
        } catch (e: MalformedURLException) {
            null
        }

        val deferred = lifecycleScope.async(Dispatchers.IO){
            try {
                nurl?.readText()
            } catch (e: IOException) { }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val output = deferred.await()
        }
    }

    /**
     * The message sent is the checked radio button's label, a space, and then the typed feedback,
     * encoded as one query value. For example, the label "Wrong image" with the text "blurry" is
     * sent as Wrong+image+blurry.
     */
    fun reportRecipe() {
        val inflater = LayoutInflater.from(this)
        val promptsView: View = inflater.inflate(R.layout.dialogbox_report_recipe, null)
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(promptsView)
        val input = promptsView.findViewById(R.id.feedback) as EditText
        val radioGroup = promptsView.findViewById(R.id.radioGroup1) as RadioGroup
        alertDialogBuilder.setTitle(getString(R.string.report_a_problem))
        alertDialogBuilder.setPositiveButton(R.string.report) { _, _ ->
            val feed = promptsView.findViewById(radioGroup.checkedRadioButtonId) as RadioButton
            val selectedRadio = feed.text.toString()
            val feedencode = URLEncoder.encode("$selectedRadio ${input.text}", "utf-8")
            requestServer("https://203.0.113.10/~recipeuser/hbrecipes/reportbug.php?id=$id&msg=$feedencode")
            // The thank-you toast appears as soon as the request is started, without waiting for
            // the server's reply.
            Toast.makeText(this, "Details reported, we will look in to the issue soon. Thank you.", Toast.LENGTH_SHORT).show()
        }
        alertDialogBuilder.show()

    }

    /**
     * Each value is cast to String, so a missing key or a non-string value throws. The catch then
     * ends parsing silently, leaving that field and every field after it unset. Fields are
     * overwritten on each pass of the loop, so the last item visited supplies the values.
     */
    fun jsonProcess(response: String) {
        try {
            val json = JSONObject(response)
            val data = json.get("data") as JSONArray
            for (i in 0 until data.length() - 1) {
                val recipeitem = data.get(i) as JSONObject
                recipename = recipeitem["name"] as String
                imageurl = recipeitem["imageurl"] as String
                directions = recipeitem["description"] as String
                ingredients = recipeitem["ingradiants"] as String
                duration = recipeitem["tduration"] as String
                servings = recipeitem["servings"] as String
                calories = recipeitem["calories"] as String
                nutritionalfacts = recipeitem["nutritionalfacts"] as String
                favcount = recipeitem["favcount"] as String
                // recipeviews is assigned last, so it is initialized only when every earlier field
                // of the same item was read. This is why loadFromServer tests this field in
                // particular.
                recipeviews = recipeitem["recipeviews"] as String
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Needs every string field set by jsonProcess. It builds the ingredient and direction lists
     * from text separated by <br> tags and sets listeners that capture those lists. The share
     * text, favorite data and print data therefore all reflect the values from this call.
     */
    @SuppressLint("SetTextI18n")
    fun showResult() {

        detailcontentRelativelayout.visibility = View.VISIBLE

        Glide.with(this).load(imageurl)
            .centerCrop().into(recipeImageview)

        val htmlcontentclearer = HtmlContentCleaner()
        val aftername = htmlcontentclearer.htmlcontentclearer(recipename)
        var directobj = htmlcontentclearer.htmlcontentclearer(directions)
        recipenameTextview.text = aftername
        durationTextview.text = htmlcontentclearer.htmlcontentclearer(duration)
        sertext.text = htmlcontentclearer.htmlcontentclearer(servings)
        calorytext.text = htmlcontentclearer.htmlcontentclearer(calories)


        // Appending a <br> when none exists makes split return the text plus a trailing empty
        // piece, which the next step drops. "Boil" becomes ["Boil", ""] and then ["Boil"], one
        // step, while "Boil<br>Serve<br>" gives two steps. Only the final blank piece is removed,
        // so blank pieces in the middle still count.
        if(!directobj.contains("<br>")){
            directobj+="<br>"
        }
        // The list is split before the replacements below run. directionslist therefore keeps the
        // original pieces used for counting, sharing and printing, while the TextView gets the
        // version with newlines.
        var directionslist = ArrayList<String>(directobj.split("<br>"))
        if(directionslist.get(directionslist.size-1).isBlank()){
            directionslist.removeAt(directionslist.size-1)
        }
        // turn the line break tags into blank lines for display
        directobj = directobj.replace(".r<br> ", ".\n\n").replace("<br> ", "\n\n").replace("<br>", "\n\n")
            .replace("<br >", "\n\n").replace("<BR>", "\n\n").replace("<BR >", "\n\n")

        // The text set here was replaced longest pattern first. ".r<br> " and "<br> " go before
        // "<br>" so the space after a tag is removed together with it, and "Boil.<br> Serve" shows
        // as "Boil.", a blank line, then "Serve".
        directionsTextview.setText(directobj)

        var ingrebj = htmlcontentclearer.htmlcontentclearer(ingredients)
        // For languages other than en, a space is appended, and the next replace turns a trailing
        // "<br> " back into "<br>". "Salt<br>Oil<br>" becomes "Salt<br>Oil<br> " and then returns
        // to "Salt<br>Oil<br>", which gives two items once the blank tail is dropped.
        if(lang!="en"){
            ingrebj = "$ingrebj "
        }
        ingrebj = ingrebj.replace("<br> ", "<br>")
        if(!ingrebj.contains("<br>")){
            ingrebj+="<br>"
        }
        val ingrelist = ArrayList<String>(ingrebj.split("<br>"))

        // Only the last blank entry is removed. Blank entries between tags stay in the list and
        // count toward ingredientcount.
        if(ingrelist.get(ingrelist.size-1).isBlank()){
            ingrelist.removeAt(ingrelist.size-1)}

        val recyclerLayoutManager = LinearLayoutManager(this)
        recyclerLayoutManager.orientation = RecyclerView.VERTICAL

        ingredientlist.layoutManager = recyclerLayoutManager

        val dAdapter = RecyclerDetailIngredientAdapter(this,this,id,aftername,ingrelist)
        ingredientlist.adapter = dAdapter
        // Each count shows the number and its label on two lines, for example 5 above the items
        // string.
        ingredientcount.text = "${ingrelist.size}\n${getString(R.string.items)}"
        directioncount.text = "${directionslist.size}\n${getString(R.string.steps)}"

        // The facts text is split on <br> with no trimming. nutritionalInfoDialog reads indexes 0
        // to 7, so the text needs at least eight pieces, or get throws IndexOutOfBoundsException
        // when the dialog opens.
        val nutrifactslist = ArrayList<String>(nutritionalfacts.split("<br>"))

        nutrifactsLinearlayout.setOnClickListener {
            nutritionalInfoDialog(nutrifactslist)
        }

        // The share text is built once, here. It holds the name, then every ingredient, then every
        // direction, each followed by a blank line, and ends with a line built from the console
        // string resource.
        var text = "$aftername\n\n\n${getString(R.string.ingredients)}\n__________\n\n"
        for (i in 0 until ingrelist.size){
            text += ingrelist.get(i)+"\n\n"
        }
        text += "\n${getString(R.string.directions)}\n__________\n\n"
        for (i in 0 until directionslist.size){
            text += directionslist.get(i)+"\n\n"
        }

        val webaddress = "https://play.google.com/store/apps/developer?id="+getString(R.string.console)
        text +="\n${getString(R.string.find_more)} : $webaddress"



        sharerecipeLinearlayout.setOnClickListener {
            val i = Intent()
            i.action = Intent.ACTION_SEND
            i.putExtra(Intent.EXTRA_TEXT,text)
            i.type = "text/plain"
            startActivity(Intent.createChooser(i,null))
        }

        unitchartLinearlayout.setOnClickListener {
            unitchartDialog()
        }

        // The toggle decides by the local database count at the moment of the click. Removing
        // deletes the row and notifies the server. Adding stores the recipe locally, with extra
        // <br> markers around ingredients and directions, and notifies the server. The icon
        // switches before either call is made.
        favoriteImageview.setOnClickListener {
            if(db.getFavoriteCount(id.toInt()) > 0){
                favoriteImageview.setImageResource(R.drawable.favr)
                db.deleteFavoriteRecipe(id.toInt())
                requestServer("https://203.0.113.10/~recipeuser/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipefavoriteminus.php?recipeid=$id")
                val snackbar = Snackbar
                    .make(parentLayout, getString(R.string.favoriteremoved), Snackbar.LENGTH_SHORT)
                snackbar.show()
            } else {
                favoriteImageview.setImageResource(R.drawable.favrg)
                db.addFavoriteRecipe(id.toInt(),recipename,imageurl,duration,"<br> $ingredients","<br> $directions<br>",servings,calories,nutritionalfacts)
                val deviceIdentifier = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                requestServer("https://203.0.113.10/~recipeuser/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipefavoriteadd.php?recipeid=$id")
                val snackbar = Snackbar
                    .make(parentLayout, getString(R.string.favoriteadded), Snackbar.LENGTH_SHORT)
                    .setAction(getString(R.string.favviewall)) {
                        val fvintent = Intent(this, FavoritesActivity::class.java)
                        startActivity(fvintent)
                    }
                snackbar.show()
            }

        }

        // Non-premium users are sent to the purchase screen. Premium users print from the name,
        // image URL and lists captured when showResult ran.
        printLinearlayout.setOnClickListener {
            if(premiumuser == 0){
                val intent = Intent(this@MyRecipeDetailActivity, PurchaseActivity::class.java)
                startActivity(intent)
                Toast.makeText(this@MyRecipeDetailActivity, getString(R.string.purchase_to_use), Toast.LENGTH_SHORT).show()
            }
            else{
                doWebViewPrint(aftername,imageurl,ingrelist,directionslist)
            }
        }

        // The counts are the raw server strings placed in front of their labels, with no number
        // parsing, so any text the server returns is shown as is.
        val favorited = "$favcount ${getString(R.string.favorited)}"
        val viewed = "$recipeviews ${getString(R.string.views)}"

        recipefavoritesTextview.text = favorited
        recipeviewsTextview.text = viewed
    }

    /**
     * Fills eight fixed TextViews by index, in order. FEATURE_NO_TITLE is requested before
     * setContentView, because window features must be set before the content is.
     */
    fun nutritionalInfoDialog(nutrifactslist: ArrayList<String>) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_nutri_info)

        val titem1 = dialog.findViewById(R.id.titem1) as TextView
        val titem2 = dialog.findViewById(R.id.titem2) as TextView
        val titem3 = dialog.findViewById(R.id.titem3) as TextView
        val titem4 = dialog.findViewById(R.id.titem4) as TextView
        val titem5 = dialog.findViewById(R.id.titem5) as TextView
        val titem6 = dialog.findViewById(R.id.titem6) as TextView
        val titem7 = dialog.findViewById(R.id.titem7) as TextView
        val titem8 = dialog.findViewById(R.id.titem8) as TextView

        titem1.text = nutrifactslist.get(0)
        titem2.text = nutrifactslist.get(1)
        titem3.text = nutrifactslist.get(2)
        titem4.text = nutrifactslist.get(3)

        titem5.text = nutrifactslist.get(4)
        titem6.text = nutrifactslist.get(5)
        titem7.text = nutrifactslist.get(6)
        titem8.text = nutrifactslist.get(7)

        dialog.show()
    }

    /**
     * Shows the static unit chart layout in a plain dialog. None of its content comes from the
     * recipe data.
     */
    fun unitchartDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialogbox_unitchart,null)
        builder.setView(view)
        builder.show()
    }

    /**
     * Loads the image on a background coroutine, then builds an HTML page on the main thread and
     * loads it into a WebView that is never added to the layout. Printing starts only from
     * onPageFinished, once the page has loaded.
     */
    private fun doWebViewPrint(name: String,imgurl: String,ingredientsData: ArrayList<String>,directionsData: ArrayList<String>) {

        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {

            // Runs once the HTML has loaded. It hands the view to the print manager and clears the
            // field that kept the view reachable during loading.
            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(view)
                mWebView = null
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // Returning false lets the WebView load the URL itself instead of passing it to
                // another app.
                return false
            }
        }

        var bitmap: Bitmap? = null

        // GlobalScope is not tied to this activity's lifecycle, so the work goes on even after the
        // screen closes. submit().get() blocks the IO thread until the bitmap arrives or fails,
        // and any failure leaves bitmap null.
        GlobalScope.launch(Dispatchers.IO) {

            try {
                bitmap = Glide.with(webView)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .load(imgurl)
                    .submit().get()
            } catch (e: Exception) {
            }

            // This child coroutine starts only after the load attempt above has finished, so
            // bitmap is settled by the time it is read.
            launch(Dispatchers.Main) {
                var imgContent = ""
                // The image is embedded only on API level 29 or higher, and only when a bitmap
                // loaded. It is re-encoded as JPEG at quality 90 and inlined as a base64 data URI,
                // so the page needs no network access to show it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bitmap != null) {

                    try {
                        val baos = ByteArrayOutputStream()
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                        val b: ByteArray = baos.toByteArray()
                        val encodedImage: String = Base64.encodeToString(b, Base64.DEFAULT)
                        imgContent =
                            "<style>\nimg {\n" + "  max-width: 100%;\n" + "  height: auto;\n" + "}\n" + "</style>" + "<img src=\"data:image/jpeg;base64," + encodedImage + "\" width=\"300\">" + "<br><br>"
                    } catch (ex: Exception) {
                        imgContent = ""
                    }
                }

                // Each ingredient and direction is followed by two <br> tags to separate entries
                // on the printed page. An empty list gives an empty string, so its heading prints
                // with nothing under it.
                var ingredientsstring = ""
                val ingredientsListSize = ingredientsData.size
                if (ingredientsListSize > 0) {
                    for (i in 0 until ingredientsListSize) {
                        ingredientsstring = ingredientsstring + ingredientsData.get(i) + "<br><br>"
                    }
                }

                var directionsstring = ""
                val directionsListSize = directionsData.size
                if (directionsListSize > 0) {
                    for (i in 0 until directionsListSize) {
                        directionsstring = directionsstring + directionsData.get(i) + "<br><br>"
                    }
                }

                // trimIndent removes the common leading indentation from the template lines. The
                // two section headings are fixed English text, unlike the localized labels used on
                // screen.
                val htmlDocument = """
            <html><body>
            <center>
            <h2><u>
            ${name}
            </u>
            </h2>
            <br>
            $imgContent
            <h3>
            INGREDIENTS REQUIRED
            </h3>
            </center>
            ${ingredientsstring}
            <br>
            <h3><center>
            DIRECTIONS TO PREPARE
            </h3></center>
            ${directionsstring}
            </body></html>
            """.trimIndent()

                // With a null base URL, loadDataWithBaseURL renders the string directly. Storing
                // the WebView in mWebView after that keeps it referenced until onPageFinished
                // clears it.
                webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null)
                mWebView = webView
            }
        }
    }

    /**
     * The job name joins the app name, an underscore, the current epoch milliseconds and ".pdf",
     * so names differ between jobs started in different milliseconds. An empty PrintAttributes
     * leaves the print options to the system print dialog.
     */
    private fun createWebPrintJob(webView: WebView) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName: String = getString(R.string.app_name) + "_" + System.currentTimeMillis() +".pdf"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)
        printManager.print(
            jobName,
            printAdapter,
            PrintAttributes.Builder().build()
        )
    }



}
