/*
 * Shows a five-slide onboarding carousel styled for a light or dark theme, and records in shared
 * preferences that onboarding is finished. onCreate first resolves the theme from the stored
 * theme_selection, writes the matching style resource to the theme key, and sets themeflag, which
 * then picks the dark or light slide colors. Pressing Done or Skip stores welcome_done as 1 before
 * opening HomeActivity and closing this screen; the same flag is stored if building the slides
 * throws.
 */
package com.melvonex.a15minuterecipes

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment

/**
 * Extends AppIntro, which hosts the slides added in onCreate and calls back onDonePressed and
 * onSkipPressed.
 */
class IntroductionActivity : AppIntro() {
    /**
     * Set to 1 when the dark style was chosen and to 0 for the light style; it stays 0 if
     * theme_selection holds any value other than 0, 1 or 2.
     */
    var themeflag = 0
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every read and write in this class goes to the same private preferences file named pref.
        val sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        sharedPreferences.getString("lang", "")
        // Defaults to 0 when the key has never been written, so a first run follows the system
        // night mode.
        val theme_selection = sharedPreferences.getInt("theme_selection", 0)
        // Each branch below commits this editor at once, and commit writes synchronously before
        // returning.
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        when (theme_selection) {
            // Selection 0 follows the system: the night-mode bits of the current uiMode decide
            // between the two styles.
            0 -> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                // An undefined night mode is treated like day mode, so the light style is stored.
                Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag = 0
                }
                // Only an explicit night mode selects the dark style.
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme", R.style.DarkTheme)
                    editor.commit()
                    themeflag = 1
                }
            }
            // Selection 1 forces the light style regardless of the system setting.
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            // Selection 2 forces the dark style regardless of the system setting.
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }
        // Any exception while adding slides or setting colors is caught below, and welcome_done is
        // then stored as 1 just as if the user had finished.
        try {
            // Holds the next-arrow color; both branches assign it, so it is definitely set before
            // setNextArrowColor.
            var next: Int
            // The five slides share titles, descriptions, images and fonts in both branches; only
            // their colors depend on themeflag.
            if (themeflag == 1) {
                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard0),
                    description = getString(R.string.onboard0des),
                    imageDrawable = R.drawable.welcome,
                    backgroundColor = Color.parseColor("#1C1C1E"),
                    titleColor = Color.parseColor("#EDEDED"),
                    descriptionColor = Color.parseColor("#c7c7c7"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard1),
                    description = getString(R.string.onboard1des),
                    imageDrawable = R.drawable.search,
                    backgroundColor = Color.parseColor("#1C1C1E"),
                    titleColor = Color.parseColor("#EDEDED"),
                    descriptionColor = Color.parseColor("#c7c7c7"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard2),
                    description = getString(R.string.onboard2des),
                    imageDrawable = R.drawable.cart,
                    backgroundColor = Color.parseColor("#1C1C1E"),
                    titleColor = Color.parseColor("#EDEDED"),
                    descriptionColor = Color.parseColor("#c7c7c7"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard3),
                    description = getString(R.string.onboard3des),
                    imageDrawable = R.drawable.heart,
                    backgroundColor = Color.parseColor("#1C1C1E"),
                    titleColor = Color.parseColor("#EDEDED"),
                    descriptionColor = Color.parseColor("#c7c7c7"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard4),
                    description = getString(R.string.onboard4des),
                    imageDrawable = R.drawable.store,
                    backgroundColor = Color.parseColor("#1C1C1E"),
                    titleColor = Color.parseColor("#EDEDED"),
                    descriptionColor = Color.parseColor("#c7c7c7"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                // The bottom bar, separator, skip button, done text and page indicators are
                // colored to match the dark slides.
                setBarColor(Color.parseColor("#1C1C1E"))
                setSeparatorColor(Color.parseColor("#EDEDED"))
                setColorSkipButton(Color.parseColor("#EDEDED"))
                setColorDoneText(Color.parseColor("#EDEDED"))
                setIndicatorColor(
                    selectedIndicatorColor = Color.parseColor("#EDEDED"),
                    unselectedIndicatorColor = Color.parseColor("#909090")
                )
                // The arrow takes the same color as the dark branch's titles and done text.
                next = Color.parseColor("#EDEDED")
            } else {
                // Light branch: the same five slides in the same order, with the light branch's
                // fixed background and text colors.
                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard0),
                    description = getString(R.string.onboard0des),
                    imageDrawable = R.drawable.welcome,
                    backgroundColor = Color.parseColor("#ffffff"),
                    titleColor = Color.parseColor("#000000"),
                    descriptionColor = Color.parseColor("#000000"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard1),
                    description = getString(R.string.onboard1des),
                    imageDrawable = R.drawable.search,
                    backgroundColor = Color.parseColor("#ffffff"),
                    titleColor = Color.parseColor("#000000"),
                    descriptionColor = Color.parseColor("#000000"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard2),
                    description = getString(R.string.onboard2des),
                    imageDrawable = R.drawable.cart,
                    backgroundColor = Color.parseColor("#ffffff"),
                    titleColor = Color.parseColor("#000000"),
                    descriptionColor = Color.parseColor("#000000"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard3),
                    description = getString(R.string.onboard3des),
                    imageDrawable = R.drawable.heart,
                    backgroundColor = Color.parseColor("#ffffff"),
                    titleColor = Color.parseColor("#000000"),
                    descriptionColor = Color.parseColor("#000000"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                addSlide(AppIntroFragment.newInstance(
                    title = getString(R.string.onboard4),
                    description = getString(R.string.onboard4des),
                    imageDrawable = R.drawable.store,
                    backgroundColor = Color.parseColor("#ffffff"),
                    titleColor = Color.parseColor("#000000"),
                    descriptionColor = Color.parseColor("#000000"),
                    titleTypefaceFontRes = R.font.roboto_medium,
                    descriptionTypeFaceFontRes = R.font.roboto
                ))

                setBarColor(Color.parseColor("#ffffff"))
                // Here the controls take their colors from the material_drawer color resources,
                // resolved against this activity's theme by ContextCompat.getColor, instead of hex
                // literals.
                setSeparatorColor(
                    ContextCompat.getColor(
                        this,
                        R.color.material_drawer_primary_dark
                    )
                )
                setColorSkipButton(
                    ContextCompat.getColor(
                        this,
                        R.color.material_drawer_primary_dark
                    )
                )
                setColorDoneText(
                    ContextCompat.getColor(
                        this,
                        R.color.material_drawer_primary_dark
                    )
                )
                // The selected dot uses the dark primary resource and the others the plain primary
                // resource, so the current page is told apart from the rest.
                setIndicatorColor(
                    selectedIndicatorColor = ContextCompat.getColor(
                        this,
                        R.color.material_drawer_primary_dark
                    ),
                    unselectedIndicatorColor = ContextCompat.getColor(
                        this,
                        R.color.material_drawer_primary
                    )
                )
                next = ContextCompat.getColor(
                    this,
                    R.color.material_drawer_primary_dark
                )
            }
            setNextArrowColor(next)
            // Skip and Done labels come from string resources, so they follow the app's
            // localization.
            setSkipText(getString(R.string.skip))
            setDoneText(getString(R.string.done))
        } catch (e: Exception) {
            // Reached only when something in the try block throws; slides added before the failure
            // remain, but the flag is committed as if onboarding were finished.
            editor.putInt("welcome_done", 1)
            editor.commit()
        }
    }

    /**
     * Called by AppIntro when the user presses Done.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        // commit writes synchronously, so welcome_done is stored before HomeActivity is started.
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        editor.putInt("welcome_done", 1)
        editor.commit()
        startActivity(Intent(this@IntroductionActivity, HomeActivity::class.java))
        // finish removes this activity from the back stack, so Back from HomeActivity does not
        // return to the slides.
        finish()
    }

    /**
     * Skip ends onboarding the same way as Done: the same flag, the same next screen and the same
     * finish.
     */
    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        editor.putInt("welcome_done", 1)
        editor.commit()
        startActivity(Intent(this@IntroductionActivity, HomeActivity::class.java))
        finish()
    }
}
