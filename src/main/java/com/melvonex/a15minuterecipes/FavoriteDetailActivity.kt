/*
 * Shows one saved favorite recipe passed in through Intent extras, with actions to share it, print
 * it, view nutrition facts and a unit chart, and remove it from favorites. onCreate picks and
 * applies a theme from shared preferences, binds the views and copies the extras into fields.
 * onResume then calls contentLoader, which cleans the text with HtmlContentCleaner, splits
 * ingredients and directions on <br> markers, fills the views and attaches every click listener.
 * Printing goes through doWebViewPrint, which fetches the image on a background coroutine, builds
 * an HTML page on the main thread and passes the loaded WebView to the print service. Removing the
 * favorite deletes the local database row, sends a GET request through requestServer and closes
 * the screen.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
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
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Screen for one favorite recipe; all of its content comes from the launching Intent, and none is
 * read back from the database.
 */
class FavoriteDetailActivity:AppCompatActivity()
{
    //view
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var detailcontentRelativelayout: RelativeLayout
    lateinit var recipeImageview: ImageView
    lateinit var recipenameTextview: TextView
    lateinit var durationTextview: TextView
    lateinit var nutrifactsLinearlayout: LinearLayout
    lateinit var calorytext: TextView
    lateinit var sertext: TextView
    lateinit var sharerecipeLinearlayout: LinearLayout
    lateinit var unitchartLinearlayout: LinearLayout
    lateinit var printLinearlayout: LinearLayout
    lateinit var ingredientcount: TextView
    lateinit var ingredientlist: RecyclerView
    lateinit var directioncount: TextView
    lateinit var directionsTextview: TextView
    lateinit var favoriteImageview: ImageView

    //variable
    private lateinit var id: String
    /**
     * Raw Intent values, set once in onCreate and cleaned again on every contentLoader call.
     */
    private lateinit var recipename: String
    private lateinit var imageurl: String
    private lateinit var duration: String
    private lateinit var ingredients: String
    private lateinit var directions: String
    private lateinit var servings: String
    private lateinit var calories: String
    private lateinit var nutritionalfacts: String
    private lateinit var pageTitle: String
    lateinit var db: DatabaseHandler
    /**
     * Holds the print WebView from the moment its HTML is loaded until onPageFinished clears it,
     * so a live reference exists while the page renders.
     */
    var mWebView: WebView? = null
    /**
     * 1 means the dark style was chosen in onCreate, and 0 means the light one.
     */
    var themeflag = 0
    /**
     * Read from preferences in onCreate; 0 sends the print button to PurchaseActivity instead of
     * printing.
     */
    var premiumuser = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val themepreference: SharedPreferences =
            getSharedPreferences("pref", Context.MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces the light style and 2 forces
        // the dark one; any other value leaves themeflag at 0.
        val extracttheme: Int = themepreference.getInt("theme_selection", 0)
        premiumuser = themepreference.getInt("premiumuser", 0)
        val editor =
            getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        if (extracttheme == 0) {
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme", R.style.DarkTheme)
                    editor.commit()
                    themeflag = 1
                }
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
            }
        } else {
            if (extracttheme == 1) {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            } else if (extracttheme == 2) {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }
        // setTheme must run before setContentView, or the inflated views would not pick up the
        // chosen style.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_favorite_detail)
        db = DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        detailcontentRelativelayout=findViewById(R.id.detailcontentRelativelayout)
        recipeImageview=findViewById(R.id.recipeImageview)
        recipenameTextview=findViewById(R.id.recipenameTextview)
        durationTextview=findViewById(R.id.durationTextview)
        nutrifactsLinearlayout=findViewById(R.id.nutrifactsLinearlayout)
        calorytext=findViewById(R.id.calorytext)
        sertext=findViewById(R.id.sertext)
        sharerecipeLinearlayout=findViewById(R.id.sharerecipeLinearlayout)
        unitchartLinearlayout=findViewById(R.id.unitchartLinearlayout)
        printLinearlayout=findViewById(R.id.printLinearlayout)
        ingredientcount=findViewById(R.id.ingredientcount)
        ingredientlist=findViewById(R.id.ingredientlist)
        directioncount=findViewById(R.id.directioncount)
        directionsTextview=findViewById(R.id.directionsTextview)
        favoriteImageview=findViewById(R.id.favoriteImageview)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // The id defaults to 0 when the extra is absent. The string extras go through templates,
        // so a missing one becomes the text "null" rather than a Kotlin null.
        id="${intent.getIntExtra("id",0)}"
        recipename="${intent.getStringExtra("recipename")}"
        imageurl="${intent.getStringExtra("imageurl")}"
        duration="${intent.getStringExtra("duration")}"
        ingredients="${intent.getStringExtra("ingredients")}"
        directions="${intent.getStringExtra("directions")}"
        servings="${intent.getStringExtra("servings")}"
        calories="${intent.getStringExtra("calory")}"
        nutritionalfacts="${intent.getStringExtra("nutfacts")}"
        pageTitle="${intent.getStringExtra("pageTitle")}"
        toolbar.title = pageTitle
        // Loads the header image, center-cropped into the ImageView; Glide cancels the request
        // with the activity's lifecycle.
        Glide.with(this).load(imageurl).centerCrop()
            .into(recipeImageview)
        try {
            var bundle = Bundle()
            bundle.putString("screen_class", "FavoriteDetailActivity")
            var nam= getString(R.string.appname)+"_Favorite_Detail_Activity"
        }
        catch (e:Exception){}
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        // The toolbar's up arrow acts as the back button. The super result is still returned, so
        // other items keep the default handling.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the views and all click listeners are rebuilt each time from
        // the fields set in onCreate.
        contentLoader()
    }
    /**
     * Parses the cleaned recipe text into ingredient and direction lists and attaches every
     * action. The share text, print data and counts all come from the same lists, so they always
     * agree.
     */
    fun contentLoader(){
        val hcc=HtmlContentCleaner()
        val rname=hcc.htmlcontentclearer(recipename)
        recipenameTextview.text=rname
        ////duration
        val dur=hcc.htmlcontentclearer(duration)
        durationTextview.text=dur

        sertext.text=hcc.htmlcontentclearer(servings)
        calorytext.text=hcc.htmlcontentclearer(calories)
        //directions
        val hcchtml=hcc.htmlcontentclearer(directions)
        var hcchtml2=""
        // Directions use one of two cases. Without a leading <br>, "<br> " is prepended and
        // stripped again after the replace. For example, "Boil.\n\nServe." becomes
        // "Boil.<br>Serve.". With a leading marker, the first five characters are cut, so "<br>
        // Boil<br> Serve" becomes "Boil<br> Serve".
        if(!hcchtml.take(5).contains("<br>")){
            // blank lines separate the steps when no <br> markup is present
            hcchtml2= ("<br> "+hcchtml).replace("\n\n","<br>")
            hcchtml2 = hcchtml2.substring(5)
            // Appending a marker to single-step text keeps the split below producing a trailing
            // blank piece, which is then dropped.
            if (!hcchtml2.contains("<br>")) {
                hcchtml2 = hcchtml2 + "<br>"
            }
        }else{
            hcchtml2= hcchtml.substring(5)
            if (!hcchtml2.contains("<br>")) {
                hcchtml2 = hcchtml2 + "<br>"
            }
        }
        // For "Boil.<br>Serve.<br>", the split gives ["Boil.", "Serve.", ""], and removing the
        // blank tail leaves 2 steps.
        val list:MutableList<String> =hcchtml2.split("<br>").toMutableList()
        if(list[list.size-1].isBlank()){
            list.removeAt(list.size-1)
        }
        var directlist= arrayListOf<String>()
        directlist.addAll(list)
        // This only rewrites the displayed text; directlist keeps the split pieces. ".r<br> " is
        // replaced first so the shorter "<br> " pattern cannot consume it before it matches.
        hcchtml2=hcchtml2.replace(".r<br> ",".\n\n").replace("<br> ","\n\n").replace("<br>","\n\n").replace("<br >","\n\n").replace("<BR>","\n\n").replace("<BR >","\n\n")
        directionsTextview.text=hcchtml2

        //ingredients
        val hcchtml3=hcc.htmlcontentclearer(ingredients)
        var hccigd=""
        // Prepending "<br> " and cutting five characters gives back the cleaned text unchanged.
        // The appended space turns a trailing "<br>" into "<br> ", which the replace brings back
        // to "<br>".
        if(!hcchtml3.take(5).contains("<br>")){
            hccigd= "<br> "+hcchtml3
            // For example, "Egg<br> Milk<br>" becomes "Egg<br>Milk<br>", which splits into ["Egg",
            // "Milk", ""] and leaves 2 items after the blank tail is dropped. "Egg<br> Milk"
            // instead ends as "Milk " with a trailing space.
            hccigd=  (hccigd.substring(5)+" ").replace("<br> ","<br>")
            if (!hccigd.contains("<br>")) {
                hccigd = hccigd + "<br>"
            }
        }else{
            hccigd= (hcchtml3.substring(5)+" ").replace("<br> ","<br>")
            if (!hccigd.contains("<br>")) {
                hccigd = hccigd + "<br>"
            }
        }
        val list2=hccigd.split("<br>").toMutableList()
        if(list2[list2.size-1].isBlank()){
            list2.removeAt(list2.size-1)
        }
        var inglist= arrayListOf<String>()
        inglist.addAll(list2)
        val lm = LinearLayoutManager(this)
        lm.orientation = LinearLayoutManager.VERTICAL
        // A new layout manager and adapter are attached on each resume, replacing the previous
        // ones.
        ingredientlist.layoutManager = lm
        var adapter=RecyclerDetailIngredientAdapter(this,this,id,rname,inglist)
        ingredientlist.adapter=adapter

        //ingredientcount
        ingredientcount.text=inglist.size.toString()+"\n"+this.getString(R.string.items)
        directioncount.text=directlist.size.toString()+"\n"+this.getString(R.string.steps)
        //nutritional prefactschartbox
        // This text is not run through HtmlContentCleaner. nutritionalInfoDialog reads indexes 0
        // to 7, so it needs at least eight <br>-separated entries.
        val list3=nutritionalfacts.split("<br>").toMutableList()
        // Each click passes this same list to the dialog, which fills eight fields by position.
        var nfactlist= arrayListOf<String>()
        nfactlist.addAll(list3)
        nutrifactsLinearlayout.setOnClickListener(View.OnClickListener {
            nutritionalInfoDialog(nfactlist)
        })
        //sharerecipe

        var share=rname+"\n\n\n"+this.getString(R.string.ingredients)+"\n__________\n\n"
        for(i in inglist){
            share+=i+"\n\n"
        }
        share+="\n"+this.getString(R.string.directions)+"\n__________\n\n"
        for(i in directlist){
            share+=i+"\n\n"
        }
        share+="\n"+this.getString(R.string.find_more)+" : "+"https://play.google.com/store/apps/developer?id="+this.getString(R.string.console)
        sharerecipeLinearlayout.setOnClickListener(View.OnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, share)
            sendIntent.type = "text/plain"
            // A null chooser title lets the system supply its default.
            startActivity(Intent.createChooser(sendIntent, null))
        })
        unitchartLinearlayout.setOnClickListener(View.OnClickListener {
            unitchartDialog()
        })
        //print
        printLinearlayout.setOnClickListener(View.OnClickListener {
            // Free users get the purchase screen and a toast; premium users get the print flow
            // with the parsed lists.
            if(premiumuser==0){
                val intent=Intent(this,PurchaseActivity::class.java)
                startActivity(intent)
                Toast.makeText(this,this.getString(R.string.purchase_to_use), Toast.LENGTH_SHORT).show()
            }else{
                doWebViewPrint(rname,imageurl,inglist,directlist)
            }
        })
        //favriteimageview
        favoriteImageview.setImageResource(R.drawable.favrg)
        favoriteImageview.setOnClickListener(View.OnClickListener {
            favoriteImageview.setImageResource(R.drawable.favr)
            db.deleteFavoriteRecipe(Integer.parseInt(id))
            requestServer("https://203.0.113.10/~appuser/"+this.getString(R.string.hbrecipes2)+"/commoncodes/favoriteminus.php?"+"recipeid="+id)
            finish()
        })
    }
    /**
     * Names the job after the app name plus the current time in milliseconds with a ".pdf" suffix,
     * and prints with default attributes so the system print dialog lets the user choose them.
     */
    private fun createWebPrintJob(webView: WebView) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName: String = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".pdf"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)
        val builder: PrintAttributes.Builder = PrintAttributes.Builder()
        printManager.print(jobName, printAdapter, builder.build())
    }

    /**
     * Runs the image fetch on IO, then builds HTML on Main. Loading that HTML into an offscreen
     * WebView ends in onPageFinished, which starts the print job.
     */
    private fun doWebViewPrint(rn:String,imageurl:String,ingre:ArrayList<String>,dir:ArrayList<String>) {
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps any navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // The print job starts only after the HTML has finished loading, so the adapter
                // sees the complete page.
                createWebPrintJob(view)
                mWebView = null
            }
        }

        // Written on the IO coroutine and read in the child Main coroutine, which starts only
        // after the write.
        var recipeimage: Bitmap? = null
        GlobalScope.launch(Dispatchers.IO) {
            // submit().get() blocks until the bitmap is ready, so it runs on the IO dispatcher.
            // The WebView work that follows switches back to Main. A failed load leaves the
            // image out of the page.
            try {
                recipeimage = Glide.with(webView).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).load(imageurl).submit().get()
            } catch (e: Exception) {
            }
            launch(Dispatchers.Main) {
                var htmlrecipeimage=""
                // The recipe image is embedded only on Android Q and newer. On older versions, or
                // if loading or encoding fails, the page prints without it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recipeimage != null){
                        try {
                            val stream = ByteArrayOutputStream()
                            // JPEG at quality 90, Base64-encoded into a data URI, so the page
                            // needs no network access. The CSS caps the width at the page width.
                            recipeimage?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                            htmlrecipeimage ="<style>\n"+
                                    "img {\n"+
                                    "  max-width: 100%;\n"+
                                    "  height: auto;\n"+
                                    "}" +
                                    "\n"+"</style>"+
                                    "<img src=\"" + "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT) + "\" width=\"300\">" + "<br><br>"}
                        catch (e: Exception) {
                        }}
                var hccigd=""
                // Each ingredient and step is followed by two <br> tags, which leaves a blank line
                // between entries on paper. The text is inserted as raw HTML.
                for(i in ingre){
                    hccigd+=i+"<br><br>"
                }
                var hccdir=""
                for(i in dir){
                    hccdir+=i+"<br><br>"
                }
                var finalhtml="\n" +
                        "            <html><body>\n" +
                        "            <center>\n" +
                        "            <h2><u>\n" +
                        "            "+rn+"\n" +
                        "            </u>\n" +
                        "            </h2>\n" +
                        "            <br>\n" +
                        "            "+htmlrecipeimage+"\n" +
                        "            <h3>\n" +
                        "            INGREDIENTS REQUIRED\n" +
                        "            </h3>\n" +
                        "            </center>\n" +
                        "            "+hccigd+"\n" +
                        "            <br>\n" +
                        "            <h3><center>\n" +
                        "            DIRECTIONS TO PREPARE\n" +
                        "            </h3></center>\n" +
                        "            "+hccdir+"\n" +
                        "            </body></html>\n" +
                        "            "
                // trimIndent removes the common leading indentation and the first and last blank
                // lines from the template.
                finalhtml = finalhtml.trimIndent()
                // With a null base URL the page loads from the given string only; the embedded
                // image is self-contained.
                webView.loadDataWithBaseURL(null, finalhtml, "text/HTML", "UTF-8", null)
                mWebView = webView// mWebView is a Global Variable of Activity class.
            }
        }
    }

    fun nutritionalInfoDialog(nlist:ArrayList<String>){
        // Uses a title-less Dialog with eight fixed TextViews, filled in order from positions 0
        // through 7 of the list.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_nutri_info)
        val item1:TextView=dialog.findViewById(R.id.titem1)
        val item2:TextView=dialog.findViewById(R.id.titem2)
        val item3:TextView=dialog.findViewById(R.id.titem3)
        val item4:TextView=dialog.findViewById(R.id.titem4)
        val item5:TextView=dialog.findViewById(R.id.titem5)
        val item6:TextView=dialog.findViewById(R.id.titem6)
        val item7:TextView=dialog.findViewById(R.id.titem7)
        val item8:TextView=dialog.findViewById(R.id.titem8)
        item1.text=nlist[0]
        item2.text=nlist[1]
        item3.text=nlist[2]
        item4.text=nlist[3]
        item5.text=nlist[4]
        item6.text=nlist[5]
        item7.text=nlist[6]
        item8.text=nlist[7]
        dialog.show()
    }
    fun unitchartDialog(){
        // Shows a static layout with no data bound; the dialog is dismissed the usual way, by back
        // or an outside tap.
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.dialogbox_unitchart, null)
        builder.setView(v)
        val ad = builder.create()
        ad.show()
    }
    /**
     * Sends a GET request and ignores the response. A malformed address gives a null URL, so
     * readText is skipped. An IOException is caught, so a network failure leaves no trace.
     */
    fun requestServer(address: String) {
        val url = try {
            URL(address)
        } catch (e: MalformedURLException) {
            null
        }
        // readText blocks, so it runs on the IO dispatcher inside the activity's lifecycleScope.
        val result = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText(Charsets.UTF_8)
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // The awaited value is not used; this only waits for the request to end on the main
            // thread.
            result.await()
        }
    }
}
