/*
 * Shows one recipe in full: a JSON reply for the URL passed in the intent is taken first from the
 * offline store in DatabaseHandler when a cached copy exists and then requested from the server.
 * jsonProcess parses the reply into shared recipe fields and a photo list, and showResult renders
 * those fields, so showResult is only meaningful after a parse. showResult also wires every action
 * on the screen: share, print for premium users, favorites kept in the local database and mirrored
 * to the server, reporting, reviews and photo upload. A picked photo goes through
 * onActivityResult, where it is compressed, stored in Firebase Storage, and its download URL is
 * sent to the server. onCreate sets the theme and native ads from shared preferences.
 */
package com.melvonex.a15minuterecipes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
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
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask

import java.io.ByteArrayOutputStream
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import me.gujun.android.taggroup.TagGroup

import org.json.JSONArray
import org.json.JSONObject

class DetailActivity : AppCompatActivity() {
    /**
     * Photos other users attached to the recipe; jsonProcess appends to this list without clearing
     * it, and the horizontal photo adapter in showResult is given this list.
     */
    var itemPhotoDataList:ArrayList<ItemPhotoData> = ArrayList()
    lateinit var id:String
    lateinit var lang:String
    /**
     * The recipe fields below are lateinit and are only set by jsonProcess. auther is assigned
     * last in its parse loop, so when auther is set, all the others are set as well; showResult
     * relies on this.
     */
    private lateinit var recipename:String
    /**
     * Starts empty so Glide and the favorites call have a value before any parse; jsonProcess
     * overwrites it from the reply.
     */
    var imageurl:String = ""
    private lateinit var directions:String
    private lateinit var ingredients:String
    private lateinit var duration:String
    private lateinit var servings:String
    private lateinit var calories:String
    private lateinit var nutritionalfacts:String
    private lateinit var favoritecount:String
    private lateinit var auther:String
    private lateinit var tags:String
    lateinit var progressBar: LinearProgressIndicator
    lateinit var recipeImageview: ImageView
    lateinit var recipenameTextview: TextView
    lateinit var durationTextview: TextView
    lateinit var calorytext: TextView
    lateinit var sertext: TextView
    lateinit var ingredientcount: TextView
    lateinit var ingredientlist: RecyclerView
    lateinit var directioncount: TextView
    lateinit var directionsTextview: TextView
    lateinit var authernametext: TextView
    lateinit var autherimage: ImageView
    lateinit var uploadimage: Button
    lateinit var imagelist: RecyclerView
    lateinit var writereview: TextView
    lateinit var reportproblemText: TextView
    lateinit var favoriteImageview: ImageView
    lateinit var tag_group: TagGroup
    lateinit var detailcontentRelativelayout:RelativeLayout
    /**
     * Cleared once a print job has been handed to the print manager.
     */
    var mWebView:WebView? = null
    /**
     * 1 selects the dark theme and 0 the light one; onCreate decides it from the stored preference
     * and the system night mode.
     */
    var themeflag=0
    /**
     * Read from preferences in onCreate; 0 means ads are loaded and the print action opens the
     * purchase screen instead of printing.
     */
    var premiumuser=0
    /**
     * Used as the key for the offline store lookup and as the server request address.
     */
    private lateinit var urlString:String
    lateinit var pageTitle:String
    /**
     * Uri of the last image picked in the gallery, set in onActivityResult.
     */
    var selectedFileUri: Uri? = null
    lateinit var db: DatabaseHandler
    lateinit var parentLayout: View
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var nutrifactsLinearlayout: LinearLayout
    lateinit var sharerecipeLinearlayout: LinearLayout
    lateinit var printLinearlayout: LinearLayout
    lateinit var unitchartLinearlayout: LinearLayout
    /**
     * Request code passed to the permission helper when storage and camera access are asked for.
     */
    val CAMERA_PERMISSIONS_REQUEST = 2
    /**
     * Request code that ties the gallery chooser to its result in onActivityResult.
     */
    private val GALLERY_IMAGE_REQUEST = 1

    /**
     * Prints the page already loaded in the given WebView. The job name joins the app name, an
     * underscore, the current time in milliseconds and .pdf, so each print gets a distinct name;
     * an empty attribute set is passed, so no paper or layout is fixed here.
     */
    private fun createWebPrintJob(webView: WebView) {
        val printManager = this.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = getString(R.string.app_name) + "_" + System.currentTimeMillis()+".pdf"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)
        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
    }

    /**
     * Builds an off-screen WebView whose client starts the print job as soon as a page finishes
     * loading, and returning false keeps any navigation inside this view. Nothing here loads a
     * page: the view, an empty bitmap holder, the image URL and both lists go to
     * FetchImageAndPrint.
     */
    private fun doWebViewPrint(recipename:String,imageurl:String,ingredientlist:ArrayList<String>,directionlist:ArrayList<String>) {
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(view)
                mWebView = null
            }
        }
        // Starts empty and is handed to FetchImageAndPrint together with the WebView.
        val bitmap = Ref.ObjectRef<Bitmap>()
        // GlobalScope is not bound to this activity's lifecycle, so the work keeps running if the
        // screen is closed.
        GlobalScope.launch(Dispatchers.IO) {
            FetchImageAndPrint(bitmap,webView,imageurl,ingredientlist,directionlist,recipename,this@DetailActivity).invoke(this)
        }
    }

    /**
     * Registers the headline, media and call-to-action views on the NativeAdView and fills them
     * before setNativeAd hands the ad over. A missing call to action is hidden with INVISIBLE, so
     * the layout keeps its space.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById<MediaView>(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)
        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView!!.mediaContent=nativeAd.mediaContent
        if (nativeAd.callToAction == null) {
            adView.callToActionView!!.visibility = View.INVISIBLE
        } else {
            adView.callToActionView!!.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }
        adView.setNativeAd(nativeAd)
    }

    /**
     * Opens the gallery only when PermissionUtils.requestPermission reports true for storage and
     * camera access; otherwise nothing is opened here. The chooser's result comes back to
     * onActivityResult under GALLERY_IMAGE_REQUEST.
     */
    private fun showFileChooser() {
        val canAccessReadExternalStorage = PermissionUtils.requestPermission(
            this,
            CAMERA_PERMISSIONS_REQUEST,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
        if (canAccessReadExternalStorage) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_PICK
            startActivityForResult(Intent.createChooser(intent,getString(R.string.select_photo)),GALLERY_IMAGE_REQUEST)
        }
    }

    /**
     * Parses a reply holding a data array of recipe objects and a photosdata array of photo
     * objects. Each recipe entry that is read overwrites the same fields, so the values kept are
     * those of the last entry read. Any error, such as a missing key or a value of another type,
     * is swallowed, and fields already set keep their values.
     */
    fun jsonProcess(result: String) {
        try
        {
            val jsonObject = JSONObject(result)
            val jsonArray = jsonObject.get("data") as JSONArray
            val jsonArray1 = jsonObject.get("photosdata") as JSONArray
            // the last entry of each array is not read
            val len = jsonArray.length()-1
            // The loop needs len of at least 1, which means two or more entries. With three
            // entries, len is 2, indexes 0 and 1 are read, and the fields end up holding index 1.
            // With one entry, nothing is read.
            if(len>0) {
                var pos2=0
                while (true) {
                    var jsonObject2 = jsonArray.get(pos2) as JSONObject
                    // Each value is cast to String, so a number or null in the reply throws
                    // ClassCastException and ends the whole parse.
                    favoritecount = jsonObject2.get("fav") as String
                    recipename = jsonObject2.get("name") as String
                    imageurl = jsonObject2.get("imageurl") as String;
                    directions = jsonObject2.get("description") as String
                    ingredients = jsonObject2.get("ingradiants") as String
                    duration = jsonObject2.get("tduration") as String
                    servings = jsonObject2.get("servings") as String
                    calories = jsonObject2.get("calories") as String
                    nutritionalfacts = jsonObject2.get("nutritionalfacts") as String
                    tags = jsonObject2.get("categories") as String
                    auther = jsonObject2.get("auther") as String
                    pos2++
                    if (pos2 >= len) {break}
                }
            }
            // The photos use the same bound: a photosdata array of four entries adds three
            // ItemPhotoData items. Another call appends them again.
            val len1 = jsonArray1.length()-1
            if(len1>0) {
                var pos3=0
                while (true) {
                    val jsonObject2 = jsonArray1.get(pos3) as JSONObject
                    val jsonImageUrl = jsonObject2.get("imageurl") as String
                    val jsonUserName = jsonObject2.get("username") as String
                    itemPhotoDataList.add(ItemPhotoData(jsonImageUrl,jsonUserName))
                    pos3++
                    if (pos3 >= len1) {break}
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches the reply with FetchServerText on the IO dispatcher and lets SyncServerResponse take
     * the deferred result on the main thread, together with the activity, the URL text and the
     * URL. Both coroutines run in lifecycleScope and are cancelled when the activity is destroyed.
     * A malformed URL leaves url null, and that null is passed on.
     */
    fun loadFromServer(urlString:String){
        var url: URL? = null
        try { url = URL(urlString) } catch (e: MalformedURLException) {}
        val getRequest = lifecycleScope.async(Dispatchers.IO) {
            FetchServerText(url).invoke(this)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            SyncServerResponse(getRequest,this@DetailActivity,urlString,url).invoke(this)
        }
    }

    /**
     * Fills the eight rows of the dialog in order from the first eight list entries. A list with
     * fewer than eight entries throws IndexOutOfBoundsException before the dialog is shown, and
     * entries after the eighth are ignored.
     */
    fun nutritionalInfoDialog(nutritionList:ArrayList<String>){
        val dialogBox= Dialog(this)
        dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBox.setContentView(R.layout.dialogbox_nutri_info)
        val item1:TextView=dialogBox.findViewById(R.id.titem1)
        val item2:TextView=dialogBox.findViewById(R.id.titem2)
        val item3:TextView=dialogBox.findViewById(R.id.titem3)
        val item4:TextView=dialogBox.findViewById(R.id.titem4)
        val item5:TextView=dialogBox.findViewById(R.id.titem5)
        val item6:TextView=dialogBox.findViewById(R.id.titem6)
        val item7:TextView=dialogBox.findViewById(R.id.titem7)
        val item8:TextView=dialogBox.findViewById(R.id.titem8)
        item1.text=nutritionList.get(0)
        item2.text=nutritionList.get(1)
        item3.text=nutritionList.get(2)
        item4.text=nutritionList.get(3)
        item5.text=nutritionList.get(4)
        item6.text=nutritionList.get(5)
        item7.text=nutritionList.get(6)
        item8.text=nutritionList.get(7)
        dialogBox.show()
    }

    /**
     * Handles only a successful gallery pick that carries data, and ignores every other result.
     * The image is decoded, re-encoded as JPEG at quality 70 and uploaded. Its download URL,
     * together with the stored profile details, then goes to uploadImageInfoToServer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            selectedFileUri= data.data
            progressBar.visibility= View.VISIBLE
            // Requires a signed-in Firebase user: the !! throws when there is none, and this line
            // is outside the try block.
            val userid=FirebaseAuth.getInstance().currentUser!!.uid
            val storageReference=FirebaseStorage.getInstance().getReference()
            val mobileimage= UUID.randomUUID().toString() + ".jpg"
            // The object name is the user id followed directly by a random UUID and .jpg under
            // recipeimages/, so each upload gets a fresh name.
            val imageStorageReference=storageReference.child("recipeimages/"+userid+mobileimage)
            var bitmap:Bitmap?=null
            try{
                bitmap= MediaStore.Images.Media.getBitmap(contentResolver, selectedFileUri)
                val baos = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                var uploadTask = imageStorageReference.putBytes(baos.toByteArray())
                // Rethrowing the upload error makes the chained task fail, so the listener below
                // takes its failure branch and no download URL is requested.
                uploadTask.continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    return@Continuation imageStorageReference.downloadUrl
                }).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        val sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
                        val uemail = sharedPreferences.getString("email", "")
                        // The display name is rewritten before it is sent: & becomes and, a double
                        // quote becomes a single quote, @ becomes at and a line break becomes
                        // <br>. For example, A & B turns into A and B.
                        val urname = sharedPreferences.getString("displayname", "")!!.replace("&","and").replace("\"","'").replace("@","at").replace("\n","<br>")
                        val uphoto = sharedPreferences.getString("photourl", "")
                        // appendQueryParameter encodes each value. The progress bar is left
                        // visible here while uploadImageInfoToServer sends the request.
                        var urlbuilder = Uri.parse("https://203.0.113.10/~recipes/hbrecipesvideos/userrecipeimage2.php").buildUpon()
                        urlbuilder.appendQueryParameter("id", id)
                        urlbuilder.appendQueryParameter("imageurl", downloadUri.toString())
                        urlbuilder.appendQueryParameter("username", urname)
                        urlbuilder.appendQueryParameter("usermail", uemail)
                        urlbuilder.appendQueryParameter("userphoto", uphoto)
                        urlbuilder.appendQueryParameter("lang", lang)
                        uploadImageInfoToServer(urlbuilder.build().toString())
                    }else{
                        progressBar.visibility= View.GONE
                        Toast.makeText(this,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()
                    }
                }
            }catch (e:Exception){
                progressBar.visibility= View.GONE
                Toast.makeText(this,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The order matters: the theme has to be set before setContentView inflates the layout, and
     * the views have to be found before a cached reply is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences= getSharedPreferences("pref", Context.MODE_PRIVATE)
        // 0 follows the system night mode, 1 forces the light theme and 2 the dark one, and the
        // chosen style is written back under theme. Any other value writes nothing and leaves
        // themeflag at 0, so the light theme is used.
        var themeSelection:Int=sharedPreferences.getInt("theme_selection",0)
        premiumuser=sharedPreferences.getInt("premiumuser",0)
        var sharedPreferenceseditor=getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when(themeSelection){
            0 ->{
                when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                    Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                        sharedPreferenceseditor.putInt("theme",R.style.AppTheme)
                        sharedPreferenceseditor.commit()
                        themeflag=0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        sharedPreferenceseditor.putInt("theme",R.style.DarkTheme)
                        sharedPreferenceseditor.commit()
                        themeflag=1
                    }
                }
            }
            1 -> {
                sharedPreferenceseditor.putInt("theme",R.style.AppTheme)
                sharedPreferenceseditor.commit()
                themeflag=0
            }
            2 -> {
                sharedPreferenceseditor.putInt("theme",R.style.DarkTheme)
                sharedPreferenceseditor.commit()
                themeflag=1
            }
        }
        if(themeflag==1){
            setTheme(R.style.DarkTheme)
        }else{ setTheme(R.style.AppTheme) }
        setContentView(R.layout.activity_detail)
        parentLayout = findViewById(android.R.id.content)
        db= DatabaseHandler(this)
        appBar=findViewById(R.id.appBar)
        toolbar=findViewById(R.id.toolbar)
        progressBar=findViewById(R.id.progressBar)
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
        authernametext=findViewById(R.id.authernametext)
        autherimage=findViewById(R.id.autherimage)
        uploadimage=findViewById(R.id.uploadimage)
        imagelist=findViewById(R.id.imagelist)
        writereview=findViewById(R.id.writereview)
        reportproblemText=findViewById(R.id.reportproblemText)
        favoriteImageview=findViewById(R.id.favoriteImageview)
        tag_group=findViewById(R.id.tag_group)
        setSupportActionBar(toolbar)
        if (getSupportActionBar() != null){getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)}
        detailcontentRelativelayout.visibility=View.GONE
        // A missing extra becomes the text null through the string template, which is why
        // showResult compares pageTitle with null.
        urlString= "${getIntent().getStringExtra("url")}"
        pageTitle= "${getIntent().getStringExtra("pageTitle")}"
        id= "${getIntent().getStringExtra("id")}"
        lang= "${getIntent().getStringExtra("lang")}"
        toolbar.setTitle(pageTitle)
        // A cached reply is parsed and shown at once, without the progress bar. The server request
        // below is sent whether or not a cached copy exists.
        if(db.responseCountOfflinestore(urlString)>0){
            progressBar.visibility= View.GONE
            val result=db.getResponseOfflinestore(urlString)
            jsonProcess(result)
            showResult()
        }else{ progressBar.visibility= View.VISIBLE }
        loadFromServer(urlString)
        // Both ad frames stay hidden until an ad arrives for them.
        val adFrameLayout = findViewById<FrameLayout>(R.id.ad_frame)
        val adFrameLayout2 = findViewById<FrameLayout>(R.id.ad_frame2)
        adFrameLayout.visibility=View.GONE
        adFrameLayout2.visibility=View.GONE
        if(premiumuser==0) {
            // Two loaders with the same ad unit each fill their own frame, replacing any view
            // already in it.
            val builder = AdLoader.Builder(this, getString(R.string.native_ad_unit_content))
            builder.forNativeAd { nativeAd ->
                adFrameLayout.visibility=View.VISIBLE
                val adView = layoutInflater.inflate(R.layout.nativead_detail, null) as NativeAdView
                populateNativeAdView(nativeAd, adView)
                adFrameLayout.removeAllViews()
                adFrameLayout.addView(adView)
            }
            val adLoader = builder.build()
            val builder2 = AdLoader.Builder(this, getString(R.string.native_ad_unit_content))
            builder2.forNativeAd { nativeAd ->
                adFrameLayout2.visibility=View.VISIBLE
                val adView = layoutInflater.inflate(R.layout.nativead_detail, null) as NativeAdView
                populateNativeAdView(nativeAd, adView)
                adFrameLayout2.removeAllViews()
                adFrameLayout2.addView(adView)
            }
            val adLoader2 = builder2.build()
            // When termsaccept is 2, both requests carry the npa extra set to 1, which asks AdMob
            // for non-personalized ads; otherwise plain requests are sent.
            if (sharedPreferences.getInt("termsaccept", 0) == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adLoader.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                adLoader2.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
            } else {
                adLoader.loadAd(AdRequest.Builder().build())
                adLoader2.loadAd(AdRequest.Builder().build())
            }
        }
        try {
            val bundle = Bundle()
            bundle.putString("screen_class","DetailActivity")
            getString(R.string.appname)+"_Detail_Activity"
        } catch (e: Exception) {
        }
    }

    /**
     * The home arrow acts as back, and super is still called afterwards for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) { onBackPressed() }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() { super.onResume() }

    /**
     * Shows the whole image, centred inside, in a dialog whose window background is transparent.
     */
    fun photoPreviewDialog(imageurl1:String){
        val dialogBox= Dialog(this)
        dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBox.setContentView(R.layout.dialogbox_photo_preview3)
        val previewImageview: ImageView =dialogBox.findViewById(R.id.previewImageview)
        Glide.with(this).load(imageurl1).centerInside().into(previewImageview)
        dialogBox.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogBox.show()
    }

    /**
     * ratevar counts calls and is read as 1 when unset; 0 stops all prompting. A multiple of 3
     * shows the dialog, and any other value is incremented: 1 becomes 2, 2 becomes 3, and the call
     * at 3 shows the dialog. Later leaves the value at 3, so the next call shows it again. Never
     * and Rate now both store 0.
     */
    fun ratingRequest(){
        val rateVar=getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("ratevar",1)
        if(rateVar!=0){
            if((rateVar%3)==0) {
                val dialogBox=AlertDialog.Builder(this)
                dialogBox.setTitle(getString(R.string.love_using))
                dialogBox.setMessage(getString(R.string.enjoyed_using) + getString(R.string.toolbarname) + getString(R.string.would_you_rate))
                dialogBox.setNeutralButton(
                    R.string.later
                ) { dialogInterface: DialogInterface?, i: Int -> }
                dialogBox.setNegativeButton(R.string.never) { dialogInterface, i ->
                    var sharedPreferenceseditor = getSharedPreferences(
                        "pref",
                        Context.MODE_PRIVATE
                    ).edit()
                    sharedPreferenceseditor.putInt("ratevar", 0)
                    sharedPreferenceseditor.commit()
                }
                dialogBox.setPositiveButton(R.string.rate_now) { dialogInterface, i ->
                    var sharedPreferenceseditor = getSharedPreferences(
                        "pref",
                        Context.MODE_PRIVATE
                    ).edit()
                    sharedPreferenceseditor.putInt("ratevar", 0)
                    sharedPreferenceseditor.commit()
                }
                dialogBox.show()
            }else{
                var sharedPreferenceseditor=getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                sharedPreferenceseditor.putInt("ratevar",rateVar+1)
                sharedPreferenceseditor.commit()
            }
        }
    }

    /**
     * The message is the checked radio button's label, a space and the typed feedback, URL-encoded
     * as UTF-8 and sent with the recipe id. The toast appears as soon as the request has started,
     * without waiting for a reply.
     */
    fun reportRecipe(){
        val dialogView= LayoutInflater.from(this).inflate(R.layout.dialogbox_report_recipe,null)
        val feedback=dialogView.findViewById<EditText>(R.id.feedback)
        val radiogroup1=dialogView.findViewById<RadioGroup>(R.id.radioGroup1)
        val builder=AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.setTitle(getString(R.string.report_a_problem))
        builder.setPositiveButton(R.string.report){
            dialog, which ->
            val msg=URLEncoder.encode(dialogView.findViewById<RadioButton>(radiogroup1.checkedRadioButtonId).text.toString()+" "+feedback.text.toString(),"utf-8")
            val url = "https://203.0.113.10/~recipes/hbrecipes/reportbug.php?id="+id+"&msg="+msg
            requestServer(url)
            Toast.makeText(this,"Details reported, we will look in to the issue soon. Thank you.",Toast.LENGTH_SHORT).show()
        }
        builder.show()
    }

    /**
     * Sends a request whose reply this class does not read: FetchRequestText runs on the IO
     * dispatcher and AwaitRequest takes its deferred result on the main thread, both in
     * lifecycleScope. A malformed URL is passed on as null.
     */
    fun requestServer(urlString:String){
        var url: URL? = null
        try { url = URL(urlString) } catch (e: MalformedURLException) {}
        val getRequest = lifecycleScope.async(Dispatchers.IO) {
            FetchRequestText(url).invoke(this)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            AwaitRequest(getRequest).invoke(this)
        }
    }

    /**
     * Renders the parsed fields and attaches every click handler; it reads only what jsonProcess
     * stored.
     */
    fun showResult(){
        // A reply that did not fill every field is reported instead of shown.
        if (!::auther.isInitialized) {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            return
        }
        detailcontentRelativelayout.visibility=View.VISIBLE
        // Tapping the header image opens it full size through photoPreviewDialog.
        Glide.with(this).load(imageurl).centerCrop().into(recipeImageview)
        recipeImageview.setOnClickListener {
            photoPreviewDialog(imageurl)
        }
        val recipeNameClean = HtmlContentCleaner().htmlcontentclearer(recipename)
        recipenameTextview.text = recipeNameClean
        // The recipe name becomes the toolbar title only when no title came with the intent, that
        // is, when the title is the text null or is empty.
        if(pageTitle=="null"||pageTitle=="") { toolbar.title = recipeNameClean }
        durationTextview.text = HtmlContentCleaner().htmlcontentclearer(duration)
        sertext.text = HtmlContentCleaner().htmlcontentclearer(servings)
        calorytext.text = HtmlContentCleaner().htmlcontentclearer(calories)
        // The cleaned directions lose their first five characters, and a text shorter than five
        // characters throws here. A text with no <br> gets one appended, so the split yields the
        // text and a blank entry; the next check drops the blank, leaving one step.
        var directionsData=HtmlContentCleaner().htmlcontentclearer(directions).substring(5)
        if (!directionsData.contains("<br>")) { directionsData=directionsData.plus("<br>") }
        var directionslist:ArrayList<String> = ArrayList(directionsData.split("<br>"))
        if(directionslist.last().isBlank()){ directionslist.removeAt(directionslist.size-1) }
        // Breaks become blank lines in the display text. For example, Mix.<br>Bake. is shown as
        // Mix., a blank line and Bake., and it counts as 2 steps.
        var directions=directionsData.replace(".r<br> ",".\n\n")
            .replace("<br> ","\n\n")
            .replace("<br>","\n\n")
            .replace("<br >","\n\n")
            .replace("<BR>","\n\n")
            .replace("<BR >","\n\n")
        directionsTextview.text = directions
        val autherName=HtmlContentCleaner().htmlcontentclearer(auther)
        authernametext.text = autherName
        // profile icon named after the author's first letter
        val autherImageurl:String
        // An empty name or a first character that is not a letter falls back to default.png; a
        // name starting with b loads B.png.
        if(autherName!=""){
            val fchar=autherName.first()
            if(Character.isLetter(fchar)){
                val fcharupper=Character.toUpperCase(fchar)
                autherImageurl = "http://203.0.113.10/~recipes/images/profileicons/" + fcharupper + ".png"
            }else{ autherImageurl = "http://203.0.113.10/~recipes/images/profileicons/default.png"}
        }else{ autherImageurl = "http://203.0.113.10/~recipes/images/profileicons/default.png"}
        Glide.with(this).load(autherImageurl).circleCrop().into(autherimage)
        // The first five characters are dropped here too. For a language other than en, a space is
        // appended before each <br> followed by a space is collapsed to <br>. salt<br>oil<br> then
        // splits into salt, oil and a blank, and once the blank is removed 2 items remain. Text
        // with no <br> becomes a single item.
        val ingredientsData=HtmlContentCleaner().htmlcontentclearer(ingredients).substring(5)
        val ingredientsData1=if(lang!="en"){ (ingredientsData+" ").replace("<br> ","<br>") }
        else{ ingredientsData.replace("<br> ","<br>") }
        val ingredientslist:ArrayList<String> = if (!ingredientsData1.contains("<br>")) {
            ArrayList(ingredientsData1.plus("<br>").split("<br>"))
        } else{ ArrayList(ingredientsData1.split("<br>")) }
        if(ingredientslist.last().isBlank()){ ingredientslist.removeAt(ingredientslist.size-1) }
        val layoutManager2= LinearLayoutManager(this)
        layoutManager2.orientation=RecyclerView.VERTICAL
        ingredientlist.layoutManager=layoutManager2
        val ingredientadapter=RecyclerDetailIngredientAdapter(this,this,id,recipeNameClean,ingredientslist)
        ingredientlist.adapter=ingredientadapter
        // The counts are the list sizes after any trailing blank entry has been removed.
        ingredientcount.text = ingredientslist.size.toString() + "\n"+ getString(R.string.items)
        directioncount.text = directionslist.size.toString() + "\n" + getString(R.string.steps)
        // Split on <br> without cleaning; nutritionalInfoDialog needs at least eight pieces.
        val nutritionList:ArrayList<String> = ArrayList(nutritionalfacts.split("<br>"))
        nutrifactsLinearlayout.setOnClickListener {
            nutritionalInfoDialog(nutritionList)
        }
        // The shared text is the cleaned name, an ingredients heading with each item followed by a
        // blank line, a directions heading with each step laid out the same way, and a closing
        // line linking to the developer's store page. It is built once here, so the share action
        // always sends this text.
        var shareRecipevar=recipeNameClean+"\n\n\n"+getString(R.string.ingredients)+"\n__________\n\n"
        var len1=ingredientslist.size
        if(len1>0){
            var pos1=0
            while(true){
                shareRecipevar=shareRecipevar+ingredientslist.get(pos1)+"\n\n"
                pos1++
                if(pos1>=len1){ break; }
            }
        }
        shareRecipevar=shareRecipevar+"\n"+getString(R.string.directions)+"\n__________\n\n"
        len1=directionslist.size
        if(len1>0){
            var pos1=0
            while(true){
                shareRecipevar=shareRecipevar+directionslist.get(pos1)+"\n\n"
                pos1++
                if(pos1>=len1){ break; }
            }
        }
        shareRecipevar=shareRecipevar+"\n"+getString(R.string.find_more)+" : https://play.google.com/store/apps/developer?id="+getString(R.string.console)
        sharerecipeLinearlayout.setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, shareRecipevar)
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, null))
        }
        unitchartLinearlayout.setOnClickListener { unitchartDialog() }
        // Printing is for premium users only; everyone else is sent to the purchase screen.
        printLinearlayout.setOnClickListener {
            if(premiumuser==0){
                startActivity(Intent(this,PurchaseActivity::class.java))
                Toast.makeText(this,getString(R.string.purchase_to_use),Toast.LENGTH_SHORT).show()
            }else{
                doWebViewPrint(recipeNameClean,imageurl,ingredientslist,directionslist)
            }
        }
        val layoutManager= LinearLayoutManager(this)
        layoutManager.orientation=RecyclerView.HORIZONTAL
        imagelist.layoutManager=layoutManager
        // Shows itemPhotoDataList as filled by the parses so far.
        val adapter=RecyclerDetailPhotosAdapter(this,this,itemPhotoDataList)
        imagelist.adapter=adapter
        if(tags.isNotBlank()){
            // every comma separated category becomes a "#" tag
            val tagsData="#"
            val tagsData1=tagsData.plus(tags)
            // For the categories quick,vegan the text becomes #quick,vegan, then #quick,#vegan,
            // and it splits into the tags #quick and #vegan.
            val tagsData2=tagsData1.replace(",",",#")
            val tagsDataList=tagsData2.split(",")
            tag_group.setTags(tagsDataList)
            tag_group.setOnTagClickListener { tag ->
                val clickedCategory=tag.substring(1)
                val tagLoadurl = "https://203.0.113.10/~recipes/" + getString(R.string.hbrecipes2) + "/commoncodes/taggrid.php?category=" + URLEncoder.encode(clickedCategory, "UTF-8")+"&lang="+lang
                val intent = Intent(this,GridActivity::class.java)
                intent.putExtra("url", tagLoadurl)
                intent.putExtra("pageTitle",tag)
                intent.putExtra("sortable","no")
                startActivity(intent)
            }
        }
        // id.toInt() needs a numeric recipe id; a missing extra gives the text null, and that
        // throws NumberFormatException.
        if(db.getFavoriteCount(id.toInt())>0){ favoriteImageview.setImageResource(R.drawable.favrg) }
        else{ favoriteImageview.setImageResource(R.drawable.favr) }
        // Toggles the favorite: the icon and the local database row change at once, and
        // requestServer notifies the server. Removing sends only the recipe id. Adding also sends
        // the device's ANDROID_ID, stores the raw recipe fields locally and counts toward the
        // rating prompt.
        favoriteImageview.setOnClickListener {
            var snackbar:Snackbar?=null
            if(db.getFavoriteCount(id.toInt())>0){
                favoriteImageview.setImageResource(R.drawable.favr)
                db.deleteFavoriteRecipe(id.toInt())
                val url="https://203.0.113.10/~recipes/"+getString(R.string.hbrecipes2)+"/commoncodes/favoriteminus.php?recipeid="+id
                requestServer(url)
                snackbar = Snackbar.make(parentLayout, getString(R.string.favoriteremoved),Snackbar.LENGTH_SHORT)
            }else{
                favoriteImageview.setImageResource(R.drawable.favrg)
                db.addFavoriteRecipe(id.toInt(),recipename,imageurl,duration,ingredients,this@DetailActivity.directions,servings,calories,nutritionalfacts)
                val android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                val url="https://203.0.113.10/~recipes/"+getString(R.string.hbrecipes2)+"/commoncodes/favoriteadd.php?userid="+android_id+"&recipeid="+id
                requestServer(url)
                ratingRequest()
                snackbar = Snackbar.make(parentLayout, getString(R.string.favoriteadded),Snackbar.LENGTH_SHORT).setAction(getString(R.string.favviewall)){ startActivity(Intent(this,FavoritesActivity::class.java)) }
            }
            snackbar!!.show()
        }
        reportproblemText.setOnClickListener { reportRecipe() }
        // An empty stored display name counts as signed out and leads to the profile screen
        // instead of the file chooser.
        uploadimage.setOnClickListener {
            val sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
            val uname = sharedPreferences.getString("displayname", "")
            if(uname==""){
                Toast.makeText(this,getString(R.string.please_sign_in),Toast.LENGTH_SHORT).show()
                startActivity(Intent(this,UserProfileActivity::class.java))
            }else{ showFileChooser() }
        }
        // Uses the same sign-in check; signed-in users open the reviews for this recipe id.
        writereview.setOnClickListener {
            val sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
            val uname = sharedPreferences.getString("displayname", "")
            val intent:Intent?
            if(uname==""){
                Toast.makeText(this,getString(R.string.sign_in_to_review),Toast.LENGTH_SHORT).show()
                intent = Intent(this,UserProfileActivity::class.java)
            }else{
                intent = Intent(this,CommentsActivity::class.java)
                intent.putExtra("frompage","reviews")
                intent.putExtra("recipeid",id)
            }
            startActivity(intent)
        }
    }

    /**
     * Shows a fixed layout with no buttons and no bound data.
     */
    fun unitchartDialog(){
        val dialogView= LayoutInflater.from(this).inflate(R.layout.dialogbox_unitchart,null)
        val builder=AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.show()
    }

    /**
     * Uses the same pattern as requestServer: UploadImageInfoFetcher fetches on the IO dispatcher,
     * and UploadImageInfoResultHandler takes the result on the main thread together with the
     * activity.
     */
    fun uploadImageInfoToServer(urlString:String){
        var url: URL? = null
        try { url = URL(urlString) } catch (e: MalformedURLException) {}
        val getRequest = lifecycleScope.async(Dispatchers.IO) {
            UploadImageInfoFetcher(url).fetch()
        }
        lifecycleScope.launch(Dispatchers.Main) {
            UploadImageInfoResultHandler(getRequest,this@DetailActivity).handle()
        }
    }
}
