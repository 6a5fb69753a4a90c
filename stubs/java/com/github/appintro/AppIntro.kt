// Stands in for AppIntro 6's AppIntro: an AppCompatActivity that builds its view in code (slide
// container with a generated id, separator, bottom bar with Skip, dots, Next and, on the last
// slide, Done) and shows the added slides one at a time. Skip and Done call the overridable
// onSkipPressed/onDonePressed; the colour and text setters apply to that bar.
package com.github.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class AppIntro : AppCompatActivity() {
    private val slides = ArrayList<Fragment>()
    private var current = 0
    private var selectedDot = Color.DKGRAY
    private var unselectedDot = Color.LTGRAY
    private lateinit var container: FrameLayout
    private lateinit var separator: View
    private lateinit var bar: LinearLayout
    private lateinit var dots: LinearLayout
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private lateinit var doneButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // Subclasses add their slides anew on each create, so old fragments are not restored
        // (they would look for the container id of an earlier instance).
        super.onCreate(null)
        container = FrameLayout(this).apply { id = View.generateViewId() }
        separator = View(this)
        skipButton = button("Skip") { onSkipPressed(slides.getOrNull(current)) }
        nextButton = button("Next") { showSlide(current + 1) }
        doneButton = button("Done") { onDonePressed(slides.getOrNull(current)) }
        dots = LinearLayout(this).apply { gravity = Gravity.CENTER }
        bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(skipButton)
            addView(dots, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(nextButton)
            addView(doneButton)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(container, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(separator, LinearLayout.LayoutParams(MATCH_PARENT, 1))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        updateBar()
    }

    protected fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        if (slides.size == 1) showSlide(0) else updateBar()
    }

    protected open fun onSkipPressed(currentFragment: Fragment?) {}

    protected open fun onDonePressed(currentFragment: Fragment?) {}

    protected fun setBarColor(color: Int) = bar.setBackgroundColor(color)

    protected fun setSeparatorColor(color: Int) = separator.setBackgroundColor(color)

    protected fun setColorSkipButton(color: Int) = skipButton.setTextColor(color)

    protected fun setColorDoneText(color: Int) = doneButton.setTextColor(color)

    protected fun setNextArrowColor(color: Int) = nextButton.setTextColor(color)

    protected fun setSkipText(text: CharSequence?) = skipButton.setText(text)

    protected fun setDoneText(text: CharSequence?) = doneButton.setText(text)

    protected fun setIndicatorColor(selectedIndicatorColor: Int, unselectedIndicatorColor: Int) {
        selectedDot = selectedIndicatorColor
        unselectedDot = unselectedIndicatorColor
        updateBar()
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun showSlide(index: Int) {
        if (index !in slides.indices) return
        current = index
        supportFragmentManager.beginTransaction().replace(container.id, slides[index]).commit()
        updateBar()
    }

    private fun updateBar() {
        val last = current >= slides.size - 1
        nextButton.visibility = if (last) View.GONE else View.VISIBLE
        doneButton.visibility = if (last) View.VISIBLE else View.GONE
        dots.removeAllViews()
        for (i in slides.indices) {
            dots.addView(TextView(this).apply {
                text = "\u25CF"
                setTextColor(if (i == current) selectedDot else unselectedDot)
            })
        }
    }
}
