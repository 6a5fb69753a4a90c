/*
 * Shows one card per shopping list, pairing each entry's title with a nested vertical RecyclerView
 * whose rows come from DatabaseHandler.getIngredients, looked up by the entry's id as a string.
 * Tapping the card's overflow icon opens a themed PopupMenu whose actions reuse the same list
 * entry and database handler. "view" opens a detail screen chosen by id range, "share" turns the
 * stored ingredients into plain text, and "delete" removes them and relaunches
 * ShoppinglistActivity so the screen is rebuilt from the database.
 */
package com.melvonex.a15minuterecipes

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class RecyclerShoppinglistAdapter(
    val activity: Activity,
    val context: Context,
    val list: ArrayList<ItemShoppinglistTitleData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * One handler serves both binding and every popup action, and a card's ingredients are queried
     * again each time it is bound.
     */
    val db = DatabaseHandler(context)
    /**
     * This is replaced on every bind, because a LayoutManager can be attached to only one
     * RecyclerView, so the field holds just the most recently created one.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    var prefs: SharedPreferences? = null
    var lang: String? = null

    init {
        prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE)
        // A missing key yields an empty string. The value is read once here, so later preference
        // changes don't reach this adapter.
        lang = prefs?.getString("lang", "")
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val newHolder = holder as ItemShoppinglistHolder
        val listitemtitle = list[position].recipename
        // Calling toString on a null id gives the text "null", which is then used as the database
        // key.
        val listitemid = list[position].id.toString()
        newHolder.recipetitle.setText(listitemtitle)
        newHolder.popupmenu.setOnClickListener {
            showOptionsPopup(it, position)
        }

        // Each bind builds a fresh layout manager and sub-adapter, so a recycled card never keeps
        // the ingredient rows of the list it showed before.
        linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager?.setOrientation(LinearLayoutManager.VERTICAL)
        newHolder.ingredientlist.setLayoutManager(linearLayoutManager)
        val ingredientList = db.getIngredients(listitemid)
        val recyclersubadapter = RecyclerShoppinglistSubAdapter(activity, context, ingredientList)
        newHolder.ingredientlist.adapter = recyclersubadapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_shoppinglist, parent, false)
        return ItemShoppinglistHolder(view)
    }

    class ItemShoppinglistHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recipetitle: TextView = itemView.findViewById(R.id.recipetitle)
        val popupmenu: ImageView = itemView.findViewById(R.id.popupmenu)
        val ingredientlist: RecyclerView = itemView.findViewById(R.id.ingredientlist)
    }

    @SuppressLint("RestrictedApi")
    fun showOptionsPopup(view: View, position: Int) {
        // findViewById also matches the view it is called on, so v is the clicked icon and anchors
        // the popup.
        val v = view.findViewById<View>(R.id.popupmenu)
        val settings = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        val theme = settings.getInt("theme", R.style.AppTheme)
        var popupstyle = R.style.CustomPopupThemeWhite
        // For example, a stored DarkTheme gives the black popup style through the wrapper,
        // AppTheme uses the plain context, and any other stored theme uses the wrapper with the
        // white style.
        if (theme == R.style.DarkTheme) {
            popupstyle = R.style.CustomPopupThemeBlack
        }
        val wrapper = ContextThemeWrapper(context, popupstyle)
        val popup: PopupMenu
        if (theme == R.style.AppTheme) {
            popup = PopupMenu(context, v, Gravity.RIGHT)
        } else {
            popup = PopupMenu(wrapper, v, Gravity.RIGHT)
        }

        val inflater = popup.getMenuInflater()
        inflater.inflate(R.menu.shoppinglist_options_menu, popup.getMenu())

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.view -> {
                        val intent: Intent
                        val idint = list[position].id?.toInt()
                        // Take id "250000": it exceeds 100000 and opens DetailActivity with lang.
                        // Id "42" opens MyRecipeDetailActivity instead. Id "1", or exactly 100000,
                        // reaches the else branch and returns false without launching anything.
                        if (list[position].id != "1" && idint!! > 100000) {
                            val url = "https://203.0.113.10/~appuser/" +  activity.getString(R.string.hbrecipes2) +"/commoncodes/searchdetails3.php?id=" + list[position].id + "&lang=" + lang
                            intent = Intent(activity, DetailActivity::class.java)
                            intent.putExtra("url", url)
                            intent.putExtra("id", list[position].id)
                            intent.putExtra("lang", lang)
                            intent.putExtra("pageTitle", list[position].recipename)
                        } else if (list[position].id != "1" && idint!! < 100000) {
                            val webapiurl = "https://203.0.113.10/~appuser/" +  context.getString(R.string.hbrecipes2) + "/commoncodes/myrecipedetail2.php?id=" + list[position].id
                            intent = Intent(activity, MyRecipeDetailActivity::class.java)
                            intent.putExtra("url", webapiurl)
                            intent.putExtra("id", list[position].id)
                            intent.putExtra("pageTitle", list[position].recipename)
                            intent.putExtra("frompage", "home")
                        } else {
                            return false
                        }
                        activity.startActivity(intent)
                    }
                    R.id.share -> {
                        var shopingListName = ""
                        // Id "1" is titled with the personal shopping list string. For ingredients
                        // flour and sugar, the text becomes the title, a rule line, "flour",
                        // "sugar", each followed by a blank line, then the share message and the
                        // store link.
                        shopingListName = if (list[position].id == "1") {
                            context.getString(R.string.personal_shopping_list)
                        } else {
                            list[position].recipename.toString()
                        }
                        var ingredientListShare = shopingListName + "\n_________\n\n"
                        val ingredienlist = db.getIngredients(list[position].id.toString())
                        val size = ingredienlist.size
                        // With no stored ingredients the text holds only the heading and the share
                        // message.
                        if (size > 0) {
                            for (i in 0..size -1) {
                                ingredientListShare += ingredienlist[i].ingredient + "\n\n"
                            }
                        }
                        ingredientListShare += "\n\n" + context.getString(R.string.sharemsg) + "\nhttps://play.google.com/store/apps/details?id=" + context.getString(R.string.packagename)
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.setType("text/plain")
                        intent.putExtra(Intent.EXTRA_TEXT, ingredientListShare)
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)))
                    }
                    R.id.delete -> {
                        // Instead of removing the row from list, the activity is finished and
                        // started again, so the new screen reads the reduced data.
                        db.deleteRecipeIngredients(list[position].id.toString())
                        activity.finish()
                        val intent = Intent(activity, ShoppinglistActivity::class.java)
                        activity.startActivity(intent)
                    }
                    else -> return false
                }
                return false
            }
        })
        popup.show()
    }

}
