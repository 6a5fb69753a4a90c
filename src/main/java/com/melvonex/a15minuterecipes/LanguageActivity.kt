/*
 * Lets the user choose the app language from a radio group and stores the choice under "lang" in
 * the "pref" preferences. Before the layout is inflated, a light or dark theme is chosen from the
 * stored "theme_selection" option and the system night mode, and the chosen theme is also written
 * under "theme". onCreate also starts a background text request; when it finishes, its reply is
 * stored under "region" if it is a known region code, and "NA" is stored otherwise. Confirming the
 * choice opens the introduction screen if "welcome_done" is 0, or clears the task and opens the
 * home screen.
 */
package com.melvonex.a15minuterecipes

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class LanguageActivity : AppCompatActivity() {
    var appBar: AppBarLayout? = null
    var toolbar: Toolbar? = null
    /**
     * 1 means dark and 0 means light; it stays 0 when "theme_selection" is anything other than 0,
     * 1 or 2.
     */
    var themeflag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sp = getSharedPreferences("pref", MODE_PRIVATE)
        val option = sp.getInt("theme_selection", 0)
        val isPremiumUser = sp.getInt("premiumuser", 0)
        val spe = getSharedPreferences("pref", MODE_PRIVATE).edit()

        // Option 0 follows the system night mode, 1 forces light and 2 forces dark; any other
        // value writes no "theme" entry.
        if (option == 0) {
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    spe.putInt("theme", R.style.AppTheme)
                    spe.commit()
                    themeflag = 0
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    spe.putInt("theme", R.style.DarkTheme)
                    spe.commit()
                    themeflag = 1
                }
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    spe.putInt("theme", R.style.AppTheme)
                    spe.commit()
                    themeflag = 0
                }
            }
        } else if (option == 1) {
            spe.putInt("theme", R.style.AppTheme)
            spe.commit()
            themeflag = 0
        } else if (option == 2) {
            spe.putInt("theme", R.style.DarkTheme)
            spe.commit()
            themeflag = 1
        }

        // setTheme has to run before setContentView, or the views already inflated would not use
        // the chosen theme.
        if (themeflag == 1) setTheme(R.style.DarkTheme)
        else setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_language)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        // getStringExtra returns null when the extra is absent, and the string template turns that into
        // "null". So the up button and title are set only when the caller passed "yes".
        if ("${intent.getStringExtra("enableBackpress")}" == "yes") {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            toolbar!!.title = getString(R.string.languages)
        }

        // Returns at once; the reply is handled later in a coroutine on the main thread, after the
        // rest of onCreate has run.
        requestServer("https://203.0.113.10/~example/api/ipcountry.php")

        // A missing or empty "lang" checks English; a stored code not listed below leaves the
        // group as the layout set it.
        var language = sp.getString("lang", "")
        when (language) {
            "en", "" -> {
                findViewById<RadioButton>(R.id.radio0).isChecked = true
            }
            "it" -> {
                findViewById<RadioButton>(R.id.radio3).isChecked = true
            }
            "es" -> {
                findViewById<RadioButton>(R.id.radio4).isChecked = true
            }
            "nl" -> {
                findViewById<RadioButton>(R.id.radio7).isChecked = true
            }
            "fr" -> {
                findViewById<RadioButton>(R.id.radio8).isChecked = true
            }
            "ru" -> {
                findViewById<RadioButton>(R.id.radio18).isChecked = true
            }
            "de" -> {
                findViewById<RadioButton>(R.id.radio20).isChecked = true
            }
            "pl" -> {
                findViewById<RadioButton>(R.id.radio21).isChecked = true
            }
            "pt-BR" -> {
                findViewById<RadioButton>(R.id.radio22).isChecked = true
            }
            "hi" -> {
                findViewById<RadioButton>(R.id.radio23).isChecked = true
            }
            "zh-CN" -> {
                findViewById<RadioButton>(R.id.radio24).isChecked = true
            }
            "ar" -> {
                findViewById<RadioButton>(R.id.radio25).isChecked = true
            }
        }

        val button = findViewById<Button>(R.id.button1)
        button.setOnClickListener {
            // with no known selection the previously stored language is kept
            val selectedId = findViewById<RadioGroup>(R.id.radioGroup1).checkedRadioButtonId
            // language is captured by the listener, so an unlisted or absent selection
            // (checkedRadioButtonId is -1) saves the value read in onCreate.
            when (selectedId) {
                R.id.radio0 -> language = "en"
                R.id.radio18 -> language = "ru"
                R.id.radio3 -> language = "it"
                R.id.radio4 -> language = "es"
                R.id.radio7 -> language = "nl"
                R.id.radio8 -> language = "fr"
                R.id.radio20 -> language = "de"
                R.id.radio21 -> language = "pl"
                R.id.radio22 -> language = "pt-BR"
                R.id.radio23 -> language = "hi"
                R.id.radio24 -> language = "zh-CN"
                R.id.radio25 -> language = "ar"
            }
            val preferences = getSharedPreferences("pref", MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("lang", language)
            editor.commit()
            val sp = getSharedPreferences("pref", MODE_PRIVATE)
            // 0 means the introduction has not been completed, so it is shown next and only this
            // activity is closed.
            if (sp.getInt("welcome_done", 0) == 0) {
                startActivity(Intent(this@LanguageActivity, IntroductionActivity::class.java))
                finish()
            } else {
                // Closes this activity and every activity below it in the task, so the home screen
                // opens as the task's only activity.
                finishAffinity()
                val i = Intent(this@LanguageActivity, HomeActivity::class.java)
                startActivity(i)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // The superclass result is returned even after the up button was handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A malformed address gives a null URL, and the async block then yields null without making a
     * request.
     */
    fun requestServer(address: String?) {
        val url = try {
            URL(address)
        } catch (e: MalformedURLException) {
            null
        }

        // The value is the reply text, null when there is no URL, or Unit when reading throws an
        // IOException, so its type is Any?.
        val result = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText()
            } catch (e: IOException) {
            }
        }

        // Both coroutines belong to lifecycleScope and are cancelled if the activity is destroyed;
        // await suspends without blocking the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            // toString turns null into "null" and Unit into "kotlin.Unit", and neither matches a
            // region code, so both go to the else branch.
            val res = result.await().toString()
            when (res) {
                "EU", "NA", "AS", "AF", "SA", "OC", "AN", "IN" -> {
                    val pref = getSharedPreferences("pref", MODE_PRIVATE)
                    val edit = pref.edit()
                    edit.putString("region", res)
                    edit.commit()
                }
                else -> {
                    // if not one of the known region codes, consider user from North America;
                    // a failed lookup keeps a region stored earlier
                    val pref = getSharedPreferences("pref", MODE_PRIVATE)
                    // Examples: a reply of "XX" is a String, so "NA" is stored; a failed read with
                    // "EU" already stored returns early and keeps "EU"; a failed read with nothing
                    // stored writes "NA".
                    if (result.await() !is String && pref.getString("region", "") != "") return@launch
                    val edit = pref.edit()
                    edit.putString("region", "NA")
                    edit.commit()
                }
            }
        }
    }
}
