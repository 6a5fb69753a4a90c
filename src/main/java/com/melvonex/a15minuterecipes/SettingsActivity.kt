/*
 * Builds and runs the settings screen: it chooses a light or dark theme from saved preferences,
 * fills in the rows, and wires each row to an action. Nearly all state lives in the private "pref"
 * preferences, read once at the start of onCreate and written back when the user changes theme,
 * notifications or terms consent. The theme is applied before the layout is inflated, so a new
 * theme choice is written by themeDialogbox and then takes effect through themeApplied, which
 * restarts the app from the home screen. Other rows open activities, dialogs, the store, a share
 * sheet or social pages, with fallbacks when an app is missing.
 */
package com.melvonex.a15minuterecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

class SettingsActivity : AppCompatActivity() {
    /**
     * Theme used by onCreate for this screen: 0 means the light AppTheme and 1 means DarkTheme; it
     * stays 0 when the saved selection is outside 0 to 2.
     */
    var themeflag: Int = 0
    /**
     * Language code saved in preferences; it forms the messaging topic name, so "en" gives the
     * topic "recipe_en".
     */
    var lang: String = ""
    lateinit var db: DatabaseHandler
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar

    lateinit var themelin: LinearLayout
    lateinit var themestatus: TextView
    lateinit var languages: TextView
    lateinit var accountLinearlayout: LinearLayout
    lateinit var profileimg: ImageView
    lateinit var signinTextview: TextView
    lateinit var premiumlin: LinearLayout
    lateinit var removeads: TextView
    lateinit var premiumcrown: ImageView
    lateinit var notificationLinearlayout: LinearLayout
    lateinit var notificationTextview: TextView
    lateinit var notificationstatusTextview: TextView
    lateinit var moreapp: TextView
    lateinit var shareapp: TextView
    lateinit var terms: TextView
    lateinit var yt: ImageView
    lateinit var fb: ImageView
    lateinit var insta: ImageView
    lateinit var progressBar: LinearProgressIndicator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each preference is read once here, so the premium and profile rows reflect the values at
        // creation and change only when the activity is created again.
        val sharedpreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val selection = sharedpreferences.getInt("theme_selection", 0)
        val premiumuser = sharedpreferences.getInt("premiumuser", 0)
        val displayname = sharedpreferences.getString("displayname", "")
        val photourl = sharedpreferences.getString("photourl", "")
        lang = sharedpreferences.getString("lang", "")+""
        val notification = sharedpreferences.getInt("notification", 0)

        // This editor is also captured by the notification click listeners below, so their writes
        // go through the same editor.
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // theme_selection 0 follows the system, 1 forces light and 2 forces dark; each branch also
        // saves the chosen style under "theme" and sets themeflag.
        if (selection == 0) {
            // Follow the system night mode
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                // An undefined night mode is treated like day, so it gets the light theme.
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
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
        } else if (selection == 1) {
            editor.putInt("theme", R.style.AppTheme)
            editor.commit()
            themeflag = 0
        } else if (selection == 2) {
            editor.putInt("theme", R.style.DarkTheme)
            editor.commit()
            themeflag = 1
        }

        // setTheme must run before setContentView, because views inflated earlier would keep the
        // old theme's attributes.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_settings)

        db = DatabaseHandler(this@SettingsActivity)
        appBar = findViewById<AppBarLayout>(R.id.appBar)
        toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        // The up arrow is shown only when the toolbar was installed as the action bar; its tap is
        // handled in onOptionsItemSelected.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        toolbar.title = getString(R.string.settings)
        toolbar.subtitle = "✨ Release by Corvane' ✨"

        themelin = findViewById<LinearLayout>(R.id.themelin)
        themestatus = findViewById<TextView>(R.id.themestatus)
        languages = findViewById<TextView>(R.id.languages)

        accountLinearlayout = findViewById<LinearLayout>(R.id.accountLinearlayout)
        profileimg = findViewById<ImageView>(R.id.profileimg)
        signinTextview = findViewById<TextView>(R.id.signinTextview)

        premiumlin = findViewById<LinearLayout>(R.id.premiumlin)
        removeads = findViewById<TextView>(R.id.removeads)
        premiumcrown = findViewById<ImageView>(R.id.premiumcrown)

        notificationLinearlayout = findViewById<LinearLayout>(R.id.notificationLinearlayout)
        notificationTextview = findViewById<TextView>(R.id.notificationTextview)
        notificationstatusTextview = findViewById<TextView>(R.id.notificationstatusTextview)

        moreapp = findViewById<TextView>(R.id.moreapp)
        shareapp = findViewById<TextView>(R.id.shareapp)
        terms = findViewById<TextView>(R.id.terms)
        yt = findViewById<ImageView>(R.id.yt)
        fb = findViewById<ImageView>(R.id.fb)
        insta = findViewById<ImageView>(R.id.insta)

        progressBar = findViewById(R.id.progressBar)


        // The stored flag is inverted: 0 means subscribed (ON) and 1 means unsubscribed (OFF),
        // with 0 as the default, so a fresh install shows ON.
        if(notification == 0){
            notificationstatusTextview.text = "ON"
        }else{
            notificationstatusTextview.text = "OFF"
        }
        notificationLinearlayout.setOnClickListener {

            // The row is disabled and the progress bar shown until the messaging task finishes, so
            // a second tap cannot start an overlapping subscribe or unsubscribe.
            notificationLinearlayout.isClickable = false
            progressBar.visibility = View.VISIBLE

            // The flag is read again on each tap instead of reusing the value from onCreate, so
            // repeated taps alternate correctly; for example 0 leads to unsubscribing and storing
            // 1, and the next tap subscribes and stores 0.
            if(sharedpreferences.getInt("notification", 0) == 0){
                Firebase.messaging.unsubscribeFromTopic("recipe_"+lang)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        notificationstatusTextview.text = "OFF"
                        editor.putInt("notification", 1)
                        editor.commit()
                    }
                    progressBar.visibility = View.GONE
                    notificationLinearlayout.isClickable = true
                }
            }else{
                Firebase.messaging.subscribeToTopic("recipe_"+lang)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        notificationstatusTextview.text = "ON"
                        editor.putInt("notification", 0)
                        editor.commit()
                    }
                    progressBar.visibility = View.GONE
                    notificationLinearlayout.isClickable = true
                }
            }
        }


        // The label follows the raw selection, so a value outside 0 to 2 leaves the layout's
        // default text in place.
        if (selection == 0) {
            themestatus.text = getString(R.string.system_default)
        } else if (selection == 1) {
            themestatus.text = getString(R.string.light)
        } else if (selection == 2) {
            themestatus.text = getString(R.string.dark)
        }
        languages.setOnClickListener {
            var intent = Intent(this, LanguageActivity::class.java)
            intent.putExtra("enableBackpress", "yes")
            startActivity(intent)
        }
        themelin.setOnClickListener { themeDialogbox() }


        // An empty display name is treated as signed out and hides the avatar; the row still opens
        // the profile screen.
        if (displayname != "") {
            profileimg.visibility = View.VISIBLE
            signinTextview.text = displayname
            // The launcher icon is shown when the saved photo address is empty or equals the fixed
            // default-image address; any other address is loaded with Glide and cropped to a
            // circle.
            if (photourl != "http://203.0.113.10/~examplecorp/images/default.jpg" && photourl != "") {
                Glide.with(this).load(photourl).circleCrop().into(profileimg)
            } else { //default
                Glide.with(this).load(R.mipmap.ic_launcher).circleCrop().into(profileimg)
            }
        } else {
            profileimg.visibility = View.GONE
        }

        accountLinearlayout.setOnClickListener {
            val intent = Intent(this@SettingsActivity, UserProfileActivity::class.java)
            startActivity(intent)
        }


        premiumlin.setOnClickListener {
            // Premium users get a dialog whose link opens the store's subscription page; everyone
            // else is sent to PurchaseActivity.
            if(premiumuser == 1){
                val view = layoutInflater.inflate(R.layout.dialogbox_premium_user,null)
                val manageSubscription = view.findViewById<TextView>(R.id.manage_subscription)
                val alertDialog = AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(view).create()
                alertDialog.show()
                manageSubscription.setOnClickListener {
                    val intent  = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/account/subscriptions"))
                    startActivity(intent)
                }
            }else{
                startActivity(Intent(this, PurchaseActivity::class.java))
            }
        }
        if(premiumuser == 1){
            removeads.text = getString(R.string.premium_member)
            premiumcrown.setImageResource(R.drawable.crown)
        }else{
            removeads.text = getString(R.string.purchase_menu)
            premiumcrown.setImageResource(R.drawable.ic_premium)
        }

        // The store-app search link is tried first; MyStartActivity returns false when no app
        // handles it, and the same publisher is then opened as a web page.
        moreapp.setOnClickListener {
            var intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://search?q=pub:" + getString(R.string.console))
            if (MyStartActivity(intent) == false) {
                intent.data = Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R.string.console))
                MyStartActivity(intent)
            }
        }
        shareapp.setOnClickListener {
            var intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // The shared text is the caption followed by the store page address built from the
            // packagename string.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_caption) + " https://play.google.com/store/apps/details?id=" + getString(R.string.packagename))
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
        }
        terms.text = getString(R.string.privacy) + " & " + getString(R.string.terms)
        terms.setOnClickListener {
            termsDialogbox()
        }

        yt.setOnClickListener {
            // setPackage limits the intent to the YouTube app; if it is missing, startActivity
            // throws, and the catch opens the same channel address without a package restriction.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"))
                intent.setPackage("com.google.android.youtube")
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")))
            }
        }


        fb.setOnClickListener {
            val intent = getOpenFacebookIntent(this)
            // resolveActivity guards the launch so nothing starts, and nothing throws, when no app
            // can handle the intent.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
        insta.setOnClickListener {
            val intent = getOpenInstaIntent(this)
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }


        try {
            val screen_class = "SettingsActivity"
            val bundle = Bundle()
            bundle.putString("screen_class", screen_class)
            val mFirebaseAnalytics_classname = getString(R.string.appname) + "_Settings_Activity"
        } catch (e: Exception) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the toolbar's up arrow is handled, by acting as back; every item still goes on to
        // the superclass.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun getOpenFacebookIntent(context: Context): Intent {
        return try {
            // getPackageInfo throws when the Facebook app is not installed, which selects the web
            // page instead of the app's page link.
            context.packageManager.getPackageInfo("com.facebook.katana", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"))
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/samplekitchen"))
        }
    }

    fun getOpenInstaIntent(context: Context): Intent {
        return try {
            //Check if instagram app is installed or not
            context.packageManager.getPackageInfo("com.instagram.android", 0)
            // Instagram's "_u" link form is used when the app is installed.
            Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/samplekitchen"))
        } catch (e: Exception) {
            //If instagram app is not installed then open instagram page in mobile browser
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/samplekitchen"))
        }
    }

    /**
     * Shows the policy and terms dialog and records the user's answer under "termsaccept": 1 for
     * agree, 2 for disagree.
     */
    fun termsDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets the layout's own background and shape show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialogbox_policy_and_terms)
        // findViewById on the dialog only works once its content view is set, which setContentView
        // above does.
        dialog.show()
        val messageTextview = dialog.findViewById<TextView>(R.id.messageTextview)
        val privacylinkTextview = dialog.findViewById<TextView>(R.id.privacylinkTextview)
        val termslinkTextview = dialog.findViewById<TextView>(R.id.termslinkTextview)
        val disagreeTextview = dialog.findViewById<TextView>(R.id.disagreeTextview)
        val agreeTextview = dialog.findViewById<TextView>(R.id.agreeTextview)
        // LinkMovementMethod makes the anchor tags parsed by HtmlCompat tappable; without it the
        // links would show but do nothing.
        messageTextview.movementMethod = LinkMovementMethod.getInstance()
        val message = "Refer : <a href=\"https://www.youtube.com/t/terms\">YouTube's Terms of Service</a> and <a href=\"http://www.google.com/policies/privacy\">Google Privacy Policy</a> for more details."
        // The consent_dialog string is joined with the HTML reference text before parsing, so it
        // may contain markup too.
        messageTextview.text = HtmlCompat.fromHtml(getString(R.string.consent_dialog)+message, HtmlCompat.FROM_HTML_MODE_LEGACY)
        termslinkTextview.setOnClickListener {
            // Exceptions from starting the link are swallowed, so a device with no browser just
            // ignores the tap.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://policies.example/terms.php"))
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
        privacylinkTextview.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://policies.example/privacy.php"))
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
        agreeTextview.setOnClickListener {
            // commit writes synchronously, so the answer is saved before the dialog closes.
            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("termsaccept", 1)
            editor.commit()
            dialog.dismiss()
        }
        disagreeTextview.setOnClickListener {
            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("termsaccept", 2)
            editor.commit()
            dialog.dismiss()
        }
    }

    /**
     * Starts an intent and reports whether an activity was found, so callers can try a fallback
     * instead of crashing.
     */
    private fun MyStartActivity(aIntent: Intent): Boolean {
        return try {
            startActivity(aIntent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * finishAffinity closes this task's activities and HomeActivity is started fresh; screens then
     * run onCreate again and use the newly saved theme selection.
     */
    fun themeApplied() {
        Toast.makeText(this@SettingsActivity, getString(R.string.theme_applied), Toast.LENGTH_SHORT).show()
        finishAffinity()
        startActivity(Intent(this, HomeActivity::class.java))
    }

    /**
     * Offers the three theme choices; each saves its value for theme_selection (0 system, 1 light,
     * 2 dark) and then restarts through themeApplied.
     */
    fun themeDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_theme)
        dialog.show()
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        val theme0 = dialog.findViewById<TextView>(R.id.theme0)
        val theme1 = dialog.findViewById<TextView>(R.id.theme1)
        val theme2 = dialog.findViewById<TextView>(R.id.theme2)
        theme0.setOnClickListener {
            // commit is used rather than apply so the new selection is on disk before themeApplied
            // tears down the activities.
            editor.putInt("theme_selection", 0)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
        theme1.setOnClickListener {
            editor.putInt("theme_selection", 1)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
        theme2.setOnClickListener {
            editor.putInt("theme_selection", 2)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
    }
}
