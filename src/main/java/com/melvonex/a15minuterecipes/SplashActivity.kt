/*
 * Turns the saved theme choice into a style resource stored under "theme", then opens the language
 * screen if no language is saved, or the home screen if one is, and closes itself. Choice 0
 * follows the system night mode, 1 forces the light style and 2 the dark style.
 */
package com.melvonex.a15minuterecipes

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    /**
     * Set to 1 when the dark style is chosen and to 0 for the light style.
     */
    var themeflag=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = getSharedPreferences("pref", MODE_PRIVATE)

        val language = sharedPref.getString("lang", "")
        val theme = sharedPref.getInt("theme_selection", 0)
        val editor: SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // Any other stored value leaves "theme" as it was.
        when(theme){
            // 0 follows the system night mode
            0 -> {
                when ((resources.configuration.uiMode)
                    .and(Configuration.UI_MODE_NIGHT_MASK)){
                    // An undefined night mode is treated as light.
                    Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO->{
                        editor.putInt("theme", R.style.AppTheme)
                        // commit writes synchronously, so the style is stored before the next
                        // activity starts.
                        editor.commit()
                        themeflag=0
                    }
                    Configuration.UI_MODE_NIGHT_YES ->{
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag=1
                    }
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag=0
            }
            2->{
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag=1
            }
        }
        // A missing "lang" key reads as "", so this covers both a missing and an empty value.
        val intent = if (language=="")
            Intent(this, LanguageActivity::class.java)
        else
            Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so Back does not return to it.
        finish()
    }
}
