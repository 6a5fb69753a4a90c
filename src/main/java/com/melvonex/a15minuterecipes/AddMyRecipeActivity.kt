/*
 * Provides a screen for creating or editing a user recipe and sending it to the recipe server.
 * onCreate applies the theme, binds the views and prepares the nutrition dialog. When an "id"
 * extra is present, it fetches that recipe's JSON through loadFromServer, jsonProcess and
 * showResult to pre-fill the form. A gallery pick is compressed, uploaded to Firebase Storage and
 * its download URL is kept in imageurl. Pressing create packs every field into GET query
 * parameters for the add or update script, and the screen closes only when uploadRecipeToServer
 * sees "done" in the reply.
 */
package com.melvonex.a15minuterecipes

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class AddMyRecipeActivity : AppCompatActivity() {

    /**
     * 0 means the light AppTheme was applied and 1 means DarkTheme; onCreate sets it before
     * setContentView.
     */
    var themeflag = 0
    /**
     * Request code that onActivityResult matches to recognise the gallery pick started by
     * showFileChooser.
     */
    private val GALLERY_IMAGE_REQUEST = 1
    val CAMERA_PERMISSIONS_REQUEST = 2
    val CAMERA_IMAGE_REQUEST = 3
    val FILE_NAME = "temp.jpg"
    /**
     * Set only from a successful gallery result in onActivityResult; reading it before then throws
     * because it is lateinit.
     */
    lateinit var selectedFileUri: Uri
    lateinit var toolbar: Toolbar
    lateinit var erecipename: EditText
    lateinit var eservings: EditText
    lateinit var eduration: EditText
    lateinit var eingredients: EditText
    lateinit var edirections: EditText
    lateinit var eurl: EditText
    lateinit var englishtags: EditText
    lateinit var calories: EditText

    lateinit var trecipename: TextView
    lateinit var tservings: TextView
    lateinit var tduration: TextView
    lateinit var tingredients: TextView
    lateinit var tdirections: TextView
    lateinit var nametext: TextView
    lateinit var or: TextView
    lateinit var userimage: ImageView
    lateinit var recipeimg: ImageView

    lateinit var progressBar: LinearProgressIndicator
    lateinit var create: Button
    lateinit var btnimg: Button
    lateinit var appBar: AppBarLayout

    //NUTRITIONAL ITEMS
    lateinit var nutrifacts:Button
    // Eight values joined by "<br>", "-" marks an empty value
    var nutritionalfacts:String="-<br>-<br>-<br>-<br>-<br>-<br>-<br>-"
    lateinit var titem1: EditText
    lateinit var titem2: EditText
    lateinit var titem3: EditText
    lateinit var titem4: EditText
    lateinit var titem5: EditText
    lateinit var titem6: EditText
    lateinit var titem7: EditText
    lateinit var titem8: EditText


    /**
     * Empty means create mode and any other value is the recipe id being edited. It decides the
     * button text, the initial server load and which script the create button calls.
     */
    var rqstid = ""
    /**
     * Filled in one of three ways: by the Storage download URL after an upload, by jsonProcess
     * from the server record, or from the typed eurl text when saving.
     */
    var imageurl = ""

    /**
     * The chooser opens only when PermissionUtils.requestPermission returns true for the storage
     * and camera permissions; otherwise nothing is launched here.
     */
    private fun showFileChooser() {

        if (PermissionUtils.requestPermission(
                this,
                CAMERA_PERMISSIONS_REQUEST,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
        ) {


            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_PICK
            startActivityForResult(Intent.createChooser(intent,getString(R.string.select_photo)), GALLERY_IMAGE_REQUEST)

        }

    }


    /**
     * Called from the btnimg listener after that listener hides the URL field, so the picked image
     * replaces a typed URL.
     */
    fun imageuploadAlertdialog(){
        showFileChooser()
    }


    /**
     * Copies of the server record's fields, filled by jsonProcess and copied into the form by
     * showResult.
     */
    var ids = ""
    var nameString = ""
    var description = ""
    var ingradiants = ""
    var durationString = ""
    var servings = ""
    var caloriesstring = ""
    var categories = ""
    var ln = ""



    /**
     * Expects an object with a "data" array whose items hold string fields. Each item visited
     * overwrites the same fields, so the last item read wins. Any missing key or non-string value
     * throws, and the catch shows a toast while keeping the values assigned so far.
     */
    fun jsonProcess(s: String) {
        try {
            val jobject = JSONObject(s)
            var jArray = jobject.get("data") as JSONArray

            // The bound is jArray.length() - 1, so with a two-item array only index 0 is read, and
            // with a one-item array the loop body never runs.
            for (i in 0 until jArray.length() - 1) {
                val item = jArray.get(i) as JSONObject

                ids = item.get("id") as String
                nameString = item.get("name") as String
                imageurl = item.get("imageurl") as String
                description = item.get("description") as String
                ingradiants = item.get("ingradiants") as String
                durationString = item.get("tduration") as String
                servings = item.get("servings") as String
                caloriesstring = item.get("calories") as String
                categories = item.get("categories") as String
                nutritionalfacts = item.get("nutritionalfacts") as String
                ln = item.get("ln") as String
            }

            // Trimmed, so the newline and <br> that saving adds around the text do not pile up.
            ingradiants = ingradiants.replace("<br>".toRegex(), "\n").trim()
            description = description.replace("<br>".toRegex(), "\n").trim()
        } catch (ex: Exception) {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Reads the URL on the IO dispatcher and handles the text on Main. A malformed URL gives null,
     * and null.toString() is "null", which lacks "data", so the failure toast is shown. The
     * progress bar is hidden on both branches.
     */
    fun loadFromServer(urlstring: String) {
        val url =
            try {

                URL(urlstring)
            } catch (e: MalformedURLException) {
                null
            }
        val result =  lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText()
            } catch (e: IOException) {
            }
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // Only a reply containing the quoted key "data" is parsed. jsonProcess must run before
            // showResult because showResult reads the fields it sets.
            if (result.await().toString().contains("\"data\"")) {
                progressBar.visibility = View.GONE
                jsonProcess(result.await().toString())
                showResult()
            } else {
                progressBar.visibility = View.GONE
                Toast.makeText(
                    this@AddMyRecipeActivity,
                    getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Builds the dialog once and wires it to the nutrifacts button. Each click refills the eight
     * inputs from nutritionalfacts, and dismissing the dialog writes them back. It must run before
     * showResult, which writes to the same titem fields.
     */
    fun nutritionalInfoDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_nutri_info2)
        dialog.findViewById<TextView>(R.id.nutdialoghead).text = getString(R.string.nutrifacts)
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        dialog.findViewById<TextView>(R.id.item1).text = getString(R.string.totalfat)
        dialog.findViewById<TextView>(R.id.item2).text = getString(R.string.saturatedfat)
        dialog.findViewById<TextView>(R.id.item3).text = getString(R.string.cholesterol)
        dialog.findViewById<TextView>(R.id.item4).text = getString(R.string.sodium)
        dialog.findViewById<TextView>(R.id.item5).text = getString(R.string.totalcarbo)
        dialog.findViewById<TextView>(R.id.item6).text = getString(R.string.dietaryfiber)
        dialog.findViewById<TextView>(R.id.item7).text = getString(R.string.sugars)
        dialog.findViewById<TextView>(R.id.item8).text = getString(R.string.protein)

        // Kept as fields so showResult can also fill these inputs after a server load.
        titem1 = dialog.findViewById(R.id.titem1)
        titem2 = dialog.findViewById(R.id.titem2)
        titem3 = dialog.findViewById(R.id.titem3)
        titem4 = dialog.findViewById(R.id.titem4)
        titem5 = dialog.findViewById(R.id.titem5)
        titem6 = dialog.findViewById(R.id.titem6)
        titem7 = dialog.findViewById(R.id.titem7)
        titem8 = dialog.findViewById(R.id.titem8)

        nutrifacts.setOnClickListener{
            try{
            // The all-dash value is the untouched default, so every input is cleared.
            if (nutritionalfacts == "-<br>-<br>-<br>-<br>-<br>-<br>-<br>-") {
                titem1.setText("")
                titem2.setText("")
                titem3.setText("")
                titem4.setText("")
                titem5.setText("")
                titem6.setText("")
                titem7.setText("")
                titem8.setText("")
            } else {
                if (nutritionalfacts.contains("<br>")) {
                    // Assumes at least eight parts. A shorter string throws on indexing, and the
                    // catch swallows the error, so the dialog is not shown.
                    val nvalues = nutritionalfacts.split("<br>".toRegex(), 0).toTypedArray()
                    if (nvalues[0] == "-") titem1.setText("") else titem1.setText(nvalues[0])
                    if (nvalues[1] == "-") titem2.setText("") else titem2.setText(nvalues[1])
                    if (nvalues[2] == "-") titem3.setText("") else titem3.setText(nvalues[2])
                    if (nvalues[3] == "-") titem4.setText("") else titem4.setText(nvalues[3])
                    if (nvalues[4] == "-") titem5.setText("") else titem5.setText(nvalues[4])
                    if (nvalues[5] == "-") titem6.setText("") else titem6.setText(nvalues[5])
                    if (nvalues[6] == "-") titem7.setText("") else titem7.setText(nvalues[6])
                    if (nvalues[7] == "-") titem8.setText("") else titem8.setText(nvalues[7])
                }
            }
                dialog.show()

                // Store the edited values back, "-" for empty fields
                dialog.setOnDismissListener {
                    val i1 =
                        if (titem1.text.toString().isNotEmpty()) titem1.text.toString() else "-"
                    val i2 =
                        if (titem2.text.toString().isNotEmpty()) titem2.text.toString() else "-"
                    val i3 =
                        if (titem3.text.toString().isNotEmpty()) titem3.text.toString() else "-"
                    val i4 =
                        if (titem4.text.toString().isNotEmpty()) titem4.text.toString() else "-"
                    val i5 =
                        if (titem5.text.toString().isNotEmpty()) titem5.text.toString() else "-"
                    val i6 =
                        if (titem6.text.toString().isNotEmpty()) titem6.text.toString() else "-"
                    val i7 =
                        if (titem7.text.toString().isNotEmpty()) titem7.text.toString() else "-"
                    val i8 =
                        if (titem8.text.toString().isNotEmpty()) titem8.text.toString() else "-"


                    nutritionalfacts =
                        listOf(i1, i2, i3, i4, i5, i6, i7, i8).joinToString("<br>")
                }
            }catch(ex:Exception){

            }
        }

    }

    /**
     * Handles only a successful gallery result. The chosen image is decoded, re-encoded as JPEG at
     * quality 70 and uploaded. The download URL is then fetched and shown, and the progress bar
     * stays visible until either outcome.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            selectedFileUri = data.data!!
            progressBar.visibility = View.VISIBLE
            val storage = FirebaseStorage.getInstance()
            val storageReference = storage.reference
            val urioriginal :Uri = selectedFileUri
            // The object name joins the signed-in user's uid with a random UUID, so repeated
            // uploads by the same user never share a path.
            val imageStorageReference = storageReference.child("recipeimages/" + FirebaseAuth.getInstance().currentUser!!.uid+ UUID.randomUUID()+".jpg")

            try {
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, urioriginal)
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
                val newbytes = baos.toByteArray()
                val uploadTask=imageStorageReference.putBytes(newbytes)

                // A failed upload rethrows its exception so the completion listener sees an
                // unsuccessful task. Otherwise the chain continues into the downloadUrl request.
                uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let{
                            throw it
                        }
                    }
                    imageStorageReference.downloadUrl
                }.addOnCompleteListener{ task ->
                    if(task.isSuccessful){
                        // This URL replaces any earlier one, and the create button later sends it
                        // as the image.
                        imageurl=task.result.toString()
                        recipeimg.visibility=View.VISIBLE
                        Glide.with(this)
                            .load(imageurl)
                            .transition(withCrossFade())
                            .apply(
                                RequestOptions()
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                            )
                            .into(recipeimg)
                        progressBar.visibility = View.GONE
                    }else{
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                }


            } catch (ex:Exception){
                progressBar.visibility = View.GONE
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Closes this screen and opens MyRecipesGridActivity as a new start rather than returning
     * through the back stack.
     */
    override fun onBackPressed() {
        finish()
        startActivity(Intent(this, MyRecipesGridActivity::class.java))

    }

    /**
     * Theme work must come before setContentView so the inflated views pick up the chosen style.
     * The account values read here are captured by the create listener and sent with each request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = getSharedPreferences("pref", MODE_PRIVATE)
        val themeselection = pref.getInt("theme_selection", 0)
        val premiumuser=pref.getInt("premiumuser",0)
        var languages=pref.getString("lang","").toString()
        val email=pref.getString("email","").toString()
        val displayname=pref.getString("displayname","").toString()
        val photourl=pref.getString("photourl","").toString()

        val preferences: SharedPreferences =  getSharedPreferences("pref", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark. Any
        // other value writes nothing to "theme" and leaves themeflag at 0, which gives the light
        // theme.
        if (themeselection == 0) {
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    // commit writes synchronously, so the stored "theme" value is already saved
                    // when this method continues.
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

        } else if (themeselection == 1) {
            editor.putInt("theme", R.style.AppTheme)
            editor.commit()
            themeflag = 0
        } else if (themeselection == 2) {
            editor.putInt("theme", R.style.DarkTheme)
            editor.commit()
            themeflag = 1
        }

        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_add_my_recipe)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        erecipename = findViewById(R.id.erecipename)
        eservings = findViewById(R.id.eservings)
        eduration = findViewById(R.id.eduration)
        eingredients = findViewById(R.id.eingredients)
        edirections = findViewById(R.id.edirections)
        eurl = findViewById(R.id.eurl)
        englishtags = findViewById(R.id.englishtags)
        calories = findViewById(R.id.calories)
        trecipename = findViewById(R.id.trecipename)
        tservings = findViewById(R.id.tservings)
        tduration = findViewById(R.id.tduration)
        tingredients = findViewById(R.id.tingredients)
        tdirections = findViewById(R.id.tdirections)

        nametext = findViewById(R.id.nametext)

        or = findViewById(R.id.or)
        userimage = findViewById(R.id.userimage)
        recipeimg = findViewById(R.id.recipeimg)
        create = findViewById(R.id.create)
        btnimg = findViewById(R.id.btnimg)
        nutrifacts = findViewById(R.id.nutrifacts)




        toolbar.title = getString(R.string.recipe_create)



        progressBar.visibility = View.GONE
        // Must precede any loadFromServer call, because showResult writes to the dialog inputs
        // this sets up.
        nutritionalInfoDialogbox()
        Glide.with(getApplicationContext()).load(
            photourl
        ).circleCrop().into(
            userimage
        )

        val username = getString(R.string.recipe_by) + displayname
        nametext.text = username

        btnimg.setOnClickListener {
            or.visibility = View.GONE
            eurl.visibility = View.GONE
            imageuploadAlertdialog()

        }

        // getStringExtra returns null when the extra is absent, and the template turns that into
        // the text "null", which the check below resets to empty.
        rqstid = "${intent.getStringExtra("id")}"
        if (rqstid == "null") {
            rqstid = ""
        }

        // In edit mode the button reads as update, and the stored recipe is fetched to fill the
        // form.
        if (rqstid != "" && rqstid !="null") {
            create.text = getString(R.string.recipe_update)
            val atempturl="https://203.0.113.10/~cookbook/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipedetail2.php?id="+rqstid
            loadFromServer(atempturl)
            progressBar.visibility = View.VISIBLE
        }


        // Saves the form after checking that the name, servings, duration, ingredients and
        // directions are filled in.
        create.setOnClickListener {


            // Each text is wrapped in a leading newline and a trailing "<br>"; jsonProcess undoes
            // this with replace and trim when the recipe is loaded again.
            val description="\n"+edirections.text.toString() +"<br>"
            val ingradiants="\n"+eingredients.text.toString() + "<br>"

            if (description.isNotEmpty() && ingradiants.isNotEmpty() && erecipename.text.toString().isNotEmpty() && eservings.text.toString()
                    .isNotEmpty() && eduration.text.toString().isNotEmpty() && eingredients.text.toString().isNotEmpty() && edirections.text.toString().isNotEmpty()
            ) {

                // Blocks double submission; uploadRecipeToServer makes the button clickable again
                // only when the reply lacks "done".
                create.setClickable(false)
                //Use the uploaded image if there is one, otherwise the url typed by the user,
                //then upload to server.


                if (rqstid == "") {
                    // In create mode an empty imageurl means nothing was uploaded, so the typed
                    // eurl text is used instead, and it may also be empty.
                    if (imageurl == "") {
                        imageurl = eurl.text.toString()
                    }

                    val baseUri= Uri.parse("https://203.0.113.10/~cookbook/"+getString(R.string.hbrecipes2)+"/commoncodes/addrecipe.php")
                    // appendQueryParameter encodes each value, so line breaks, "<br>" and spaces
                    // in the fields reach the server intact.
                    val requestUri=baseUri.buildUpon()
                        .appendQueryParameter("email",email)
                        .appendQueryParameter("displayname",displayname)
                        .appendQueryParameter("photourl",photourl)
                        .appendQueryParameter("recipename",erecipename.text.toString())
                        .appendQueryParameter("imageurl",imageurl)
                        .appendQueryParameter("servings",eservings.text.toString())
                        .appendQueryParameter("duration",eduration.text.toString())
                        .appendQueryParameter("ingredients",ingradiants)
                        .appendQueryParameter("directions",description)
                        .appendQueryParameter("lang",languages)
                        .appendQueryParameter("categories",englishtags.text.toString())
                        .appendQueryParameter("calories",calories.text.toString())
                        .appendQueryParameter("nutritionalfacts",nutritionalfacts)
                        .build()

                    uploadRecipeToServer(requestUri.toString())

                } else {
                    // In edit mode the server's placeholder image address means the recipe has no
                    // image, so the typed URL takes its place. Any other stored or uploaded URL is
                    // kept.
                    if (imageurl == "http://cookbook.example/images/noimage.jpg") {
                        imageurl = eurl.text.toString()
                    }

                    val baseUri= Uri.parse("https://203.0.113.10/~cookbook/"+getString(R.string.hbrecipes2)+"/commoncodes/updaterecipe.php")
                    val requestUri=baseUri.buildUpon()
                        .appendQueryParameter("email",email)
                        .appendQueryParameter("id",rqstid)
                        .appendQueryParameter("recipename",erecipename.text.toString())
                        .appendQueryParameter("imageurl",imageurl)
                        .appendQueryParameter("servings",eservings.text.toString())
                        .appendQueryParameter("duration",eduration.text.toString())
                        .appendQueryParameter("ingredients",ingradiants)
                        .appendQueryParameter("directions",description)
                        .appendQueryParameter("categories",englishtags.text.toString())
                        .appendQueryParameter("calories",calories.text.toString())
                        .appendQueryParameter("nutritionalfacts",nutritionalfacts)
                        .build()
                    uploadRecipeToServer(requestUri.toString())
                }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.fill_fields),
                    Toast.LENGTH_SHORT
                ).show()
            }


        }

        try {
            val params = Bundle()
            params.putString("screen_class", "AddMyRecipeActivity")
            getString(R.string.appname) + "_Add_Recipes"
        } catch (ex: Exception) {

        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                startActivity(Intent(this, MyRecipesGridActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Copies the fields parsed by jsonProcess into the form. It assumes nutritionalInfoDialogbox
     * has already bound the titem inputs.
     */
    fun showResult() {
        erecipename.setText(nameString)
        // The placeholder address leaves the URL input visible so an image can still be given. A
        // real image hides the URL input and the "or" label and shows the picture.
        if (imageurl == "http://cookbook.example/images/noimage.jpg") {
            recipeimg.visibility = View.GONE
        } else {
            eurl.visibility = View.GONE
            or.visibility = View.GONE
            recipeimg.visibility = View.VISIBLE
            Glide.with(this)
                .load(imageurl)
                .transition(withCrossFade())
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(recipeimg)

        }
        eservings.setText(servings)
        eduration.setText(durationString)
        eingredients.setText(ingradiants)
        edirections.setText(description)
        englishtags.setText(categories)
        // The server stores a missing calorie value as "-", which is shown as an empty field.
        if(caloriesstring=="-"){
            calories.setText("")
        }else{
            calories.setText(caloriesstring)
        }

        // Same decoding as the dialog's click handler. Here an eight-part value with fewer parts
        // throws without a surrounding catch.
        if (nutritionalfacts == "-<br>-<br>-<br>-<br>-<br>-<br>-<br>-") {
            titem1.setText("")
            titem2.setText("")
            titem3.setText("")
            titem4.setText("")
            titem5.setText("")
            titem6.setText("")
            titem7.setText("")
            titem8.setText("")
        } else {
            if (nutritionalfacts.contains("<br>")) {
                val nvalues =
                    nutritionalfacts.split("<br>".toRegex(), 0).toTypedArray()
                if (nvalues[0] == "-") titem1.setText("") else titem1.setText(
                    nvalues[0]
                )
                if (nvalues[1] == "-") titem2.setText("") else titem2.setText(
                    nvalues[1]
                )
                if (nvalues[2] == "-") titem3.setText("") else titem3.setText(
                    nvalues[2]
                )
                if (nvalues[3] == "-") titem4.setText("") else titem4.setText(
                    nvalues[3]
                )
                if (nvalues[4] == "-") titem5.setText("") else titem5.setText(
                    nvalues[4]
                )
                if (nvalues[5] == "-") titem6.setText("") else titem6.setText(
                    nvalues[5]
                )
                if (nvalues[6] == "-") titem7.setText("") else titem7.setText(
                    nvalues[6]
                )
                if (nvalues[7] == "-") titem8.setText("") else titem8.setText(
                    nvalues[7]
                )
            }
        }

    }


    /**
     * The request is a plain GET built by the create listener. The reply is read on the IO
     * dispatcher and checked on Main. An IOException makes the async block yield Unit, and a
     * malformed URL yields null; neither contains "done", so both only re-enable the button.
     */
    fun uploadRecipeToServer(myurl:String) {
        val url = try {
            URL(myurl)
        } catch (e: MalformedURLException) {
            null
        }

            val result =  lifecycleScope.async(Dispatchers.IO) {
                try {
                    url?.readText()
                } catch (e: IOException) {

                }
            }

            lifecycleScope.launch(Dispatchers.Main) {
                // Success depends only on "done" appearing anywhere in the reply text. The same
                // toast and return to MyRecipesGridActivity follow for both add and update.
                if (result.await().toString().contains("done")) {

                    Toast.makeText(
                        this@AddMyRecipeActivity,
                        getString(R.string.recipe_added),
                        Toast.LENGTH_LONG
                    ).show()
                    this@AddMyRecipeActivity.finish()
                    val intent = Intent(this@AddMyRecipeActivity, MyRecipesGridActivity::class.java)
                    startActivity(intent)

                } else {

                    create.setClickable(true)
                }
            }

    }
}
