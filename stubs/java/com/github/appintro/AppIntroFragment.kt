// Stands in for AppIntro 6's AppIntroFragment: a slide built in code showing a title, an image and
// a description on a background colour, in the given text colours and fonts (font resources).
package com.github.appintro

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

class AppIntroFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val args = requireArguments()
        fun label(key: String, size: Float) = TextView(requireContext()).apply {
            text = args.getCharSequence(key)
            textSize = size
            gravity = Gravity.CENTER
            // Colours of 0 are applied as given here, so text or background turns transparent,
            // whereas AppIntro leaves its own colour in place when a colour is 0.
            setTextColor(args.getInt("$key.color"))
            val font = args.getInt("$key.font")
            if (font != 0) typeface = ResourcesCompat.getFont(context, font)
        }
        val image = ImageView(requireContext())
        if (args.getInt("image") != 0) image.setImageResource(args.getInt("image"))
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(args.getInt("background"))
            addView(label("title", 24f))
            addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(label("description", 16f))
        }
    }

    companion object {
        fun newInstance(
            title: CharSequence?,
            description: CharSequence?,
            imageDrawable: Int,
            backgroundColor: Int,
            titleColor: Int,
            descriptionColor: Int,
            titleTypefaceFontRes: Int,
            descriptionTypeFaceFontRes: Int
        ) = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence("title", title)
                putCharSequence("description", description)
                putInt("image", imageDrawable)
                putInt("background", backgroundColor)
                putInt("title.color", titleColor)
                putInt("description.color", descriptionColor)
                putInt("title.font", titleTypefaceFontRes)
                putInt("description.font", descriptionTypeFaceFontRes)
            }
        }
    }
}
