/*
 * Shows a comment thread fetched from a remote server: either the community feed or the reviews of
 * one recipe, chosen by the "frompage" extra. onCreate picks the theme from saved preferences,
 * builds the list and makes the first request. Posting, deleting and loading all go through
 * loadFromServer, whose JSON reply is parsed by jsonProcess into itemCommentDataList and then
 * drawn by showResult. The adapter holds that same list, so it must be refilled before
 * notifyDataSetChanged runs. Reporting a comment stores the blocked value in preferences, restarts
 * the screen and sends the report from GlobalScope.
 */
package com.melvonex.a15minuterecipes

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class CommentsActivity : AppCompatActivity() {
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    lateinit var progressBar: LinearProgressIndicator
    /**
     * 1 selects the dark style and 0 the light one; onCreate sets it before calling setTheme.
     */
    var themeflag = 0
    lateinit var lang: String
    lateinit var commentslist: RecyclerView
    /**
     * Shared by reference with the adapter; jsonProcess clears and refills this same instance
     * rather than replacing it.
     */
    var itemCommentDataList = ArrayList<ItemCommentData>()
    lateinit var adapter: RecyclerCommentAdapter
    private var gridLayoutManager: GridLayoutManager? = null
    lateinit var messageEdittext: EditText
    lateinit var sendButton: Button
    lateinit var email: String
    lateinit var photourl: String
    lateinit var displayname: String
    /**
     * Holds the "recipeid" extra on the reviews page, and the empty string on the community page.
     */
    lateinit var recipeid: String
    lateinit var frompage: String;

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string preferences fall back to "", so these fields are never null.
        val sharedPref = getSharedPreferences("pref", MODE_PRIVATE)
        val theme_selection = sharedPref.getInt("theme_selection", 0)
        val premiumuser = sharedPref.getInt("premiumuser", 0)
        lang = sharedPref.getString("lang", "").toString()
        email = sharedPref.getString("email", "").toString()
        photourl = sharedPref.getString("photourl", "").toString()
        displayname = sharedPref.getString("displayname", "").toString()
        val pref = getSharedPreferences("pref", MODE_PRIVATE)
        val editor = pref.edit()
        // A selection of 0 follows the system night mode, 1 forces light and 2 forces dark; any
        // other value leaves themeflag at 0. The chosen style id is committed synchronously under
        // "theme".
        if (theme_selection == 0) {
            val flags = resources.configuration.uiMode
            val currentNightMode = flags and Configuration.UI_MODE_NIGHT_MASK
            when (currentNightMode) {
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
        } else if (theme_selection == 1) {
            editor.putInt("theme", R.style.AppTheme)
            editor.commit()
            themeflag = 0
        } else if (theme_selection == 2) {
            editor.putInt("theme", R.style.DarkTheme)
            editor.commit()
            themeflag = 1
        }

        // set your theme.
        if (themeflag == 1) {
            // setTheme has to run before setContentView, or the inflated views would not pick up
            // the style.
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_comments)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        commentslist = findViewById(R.id.commentslist)
        messageEdittext = findViewById(R.id.msg)
        sendButton = findViewById(R.id.send)



        // The string template turns a missing extra into the text "null". Then neither branch
        // below matches, commentsUrl stays "", URL("") fails, and loadFromServer shows the error
        // toast.
        frompage = "${intent.getStringExtra("frompage")}"
        recipeid = "${intent.getStringExtra("recipeid")}"

        var commentsUrl = ""
        if (frompage.equals("community")) {
            toolbar.setTitle(getString(R.string.chef_community))
            tv1.setText(getString(R.string.chef_community))
            tv2.setText(getString(R.string.chef_community_desc))
            // Cleared so that posts made from the community page send an empty recipeid.
            recipeid = ""
            // Only the email is URL-encoded here; lang is inserted as stored.
            commentsUrl =
                "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/community2.php?lang=" + lang + "&email=" + URLEncoder.encode(email, "UTF-8")
        } else if (frompage.equals("reviews")) {
            toolbar.setTitle(getString(R.string.reviews))
            tv1.setText(getString(R.string.write_a_review))
            tv2.setText(getString(R.string.be_first_review))
            commentsUrl =
                "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/community2.php?recipeid=" + recipeid + "&lang=" + lang + "&email=" + URLEncoder.encode(email, "UTF-8")
        }

        gridLayoutManager = GridLayoutManager(this, 1)
        // With one column and reverseLayout, the first list item sits at the bottom and later
        // items stack above it.
        gridLayoutManager!!.reverseLayout = true
        commentslist.layoutManager = gridLayoutManager
        adapter = RecyclerCommentAdapter(this, this, itemCommentDataList)
        commentslist.adapter = adapter
        loadFromServer(commentsUrl)

        sendButton.setOnClickListener(View.OnClickListener {
            val message = messageEdittext.text.toString()
            // The literal text "null" is rejected the same way as an empty message.
            if ((message == "") || (message == "null")) {
                Toast.makeText(this, getString(R.string.type_something), Toast.LENGTH_SHORT).show()
            } else {
                // These replacements rewrite the message before sending, for example "Tom &
                // me@home" becomes "Tom and meathome", and line breaks become "<br>".
                var msg = message.replace("&", "and")
                msg = msg.replace("\"", "'")
                msg = msg.replace("@", "at")
                msg = msg.replace("\n", "<br>")
                // appendQueryParameter encodes every value, unlike the other URLs here, which are
                // built by concatenation.
                var commentsUrl = Uri.parse(
                    "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/communitypost2.php"
                ).buildUpon()
                    .appendQueryParameter("name", displayname)
                    .appendQueryParameter("photourl", photourl)
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("appname", getString(R.string.appname))
                    .appendQueryParameter("recipeid", recipeid)
                    .appendQueryParameter("msg", msg)
                    .appendQueryParameter("lang", lang)
                    .build().toString()
                progressBar.visibility = View.VISIBLE
                // The reply to a post is expected to carry the refreshed "data" list, so the same
                // loader redraws it. The input is cleared at once, without waiting for that reply.
                loadFromServer(commentsUrl)
                messageEdittext.setText("")
            }
        })

        try {
            var bundle = Bundle()
            bundle.putString("screen_class", "CommentsActivity")
            val tag = getString(R.string.appname) + "_Comments_Activity"
        } catch (e: java.lang.Exception) {
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The toolbar's up arrow acts as back; super is still called afterwards.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun showResult() {
        // The two empty-state texts show only while the list is empty.
        if (itemCommentDataList.size > 0) {
            tv1.visibility = View.GONE
            tv2.visibility = View.GONE
        } else {
            tv1.visibility = View.VISIBLE
            tv2.visibility = View.VISIBLE
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Sends a delete request for the comment id together with the user's email. The reply then
     * goes through loadFromServer like any list load, so a reply without "data" shows the error
     * toast.
     */
    fun deleteClickListener(id: String, recipeid: String) {
        progressBar.visibility = View.VISIBLE
        var communityDeleteUrl = ""
        if (recipeid == "-") {
            communityDeleteUrl =
                "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/communitydelete2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id + "&lang=" + lang
        } else {
            communityDeleteUrl =
                "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/communitydelete2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id + "&lang=" + lang
        }
        loadFromServer(communityDeleteUrl)
    }

    fun reportClickListener(
        id: String,
        recipeid: String,
        position: Int,
        blocked: String
    ) {
        progressBar.visibility = View.VISIBLE
        val sharedPref = getSharedPreferences("pref", MODE_PRIVATE)
        // Entries are joined with commas, so a first entry stored over the empty default is saved
        // as ",x".
        val blockedList =
            sharedPref.getString("blockedList", "") + "," + blocked
        val editor = sharedPref.edit()
        editor.putString("blockedList", blockedList)
        editor.commit()
        // The restarted screen receives the recipeid argument, not the recipeid field.
        val intent = Intent(this, CommentsActivity::class.java)
        intent.putExtra("frompage", frompage)
        intent.putExtra("recipeid", recipeid)
        finish()
        this.startActivity(intent);
        var reportUrl = ""
        if (recipeid == "-") {
            reportUrl =
                "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/communityreport2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id
        } else {
            reportUrl =
                "https://203.0.113.10/~appserver/" + getString(R.string.hbrecipes2) + "/commoncodes/communityreport2.php?email=" + URLEncoder.encode(email, "UTF-8") + "&recipeid=" + recipeid + "&id=" + id
        }
        reportToServer(reportUrl)
    }

    //....................... Network Connections Starts............
    fun loadFromServer(commentsUrl: String) {
        // A malformed address yields null, so the IO block below returns null without making a
        // request.
        val url = try {
            URL(commentsUrl)
        } catch (e: MalformedURLException) {
            null
        }
        // If readText throws IOException, the catch swallows it and the block's value becomes Unit
        // instead of a String.
        val result = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readText()
            } catch (e: IOException) {
            }
        }
        // Both coroutines belong to lifecycleScope, so they are cancelled when the screen is
        // destroyed. Success is judged only by the substring "\"data\"": a null result prints as
        // "null" and Unit prints as "kotlin.Unit", so both take the error branch.
        lifecycleScope.launch(Dispatchers.Main) {
            if (!result.await().toString().contains("\"data\"")) {
                progressBar.visibility = View.GONE
                Toast.makeText(
                    this@CommentsActivity,
                    getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                progressBar.visibility = View.GONE
                // Awaiting again returns the same cached reply without a second request. Parsing
                // must finish before showResult notifies the adapter.
                jsonProcess(result.await().toString())
                showResult()
            }
        }
    }

    fun reportToServer(commentsUrl: String) {
        val url = try {
            URL(commentsUrl)
        } catch (e: MalformedURLException) {
            null
        }
        // The screen has already finished, so the report and its answer run outside its lifecycle.
        val result = GlobalScope.async(Dispatchers.IO) {
            try {
                url?.readText()
            } catch (e: IOException) {
            }
        }
        GlobalScope.launch(Dispatchers.Main) {
            progressBar.visibility = View.GONE
            // Any String reply counts as success, whatever its content; a null or Unit result
            // shows the error text.
            Toast.makeText(
                this@CommentsActivity,
                getString(if (result.await() is String) R.string.report_success else R.string.something_went_wrong),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    //....................... Network Connections Ends..............
//..........................JSON Processing Starts......................
    fun jsonProcess(jsonResult: String) {
        try {
            // The list is cleared first, so a reply that fails to parse leaves it empty, or
            // holding only the items added before the failure.
            itemCommentDataList.clear()
            val json = JSONObject(jsonResult)
            // A missing "data" key throws JSONException, and a non-array value fails the cast;
            // both end in the catch below.
            val members = json.get("data")
            val arrayMembers = members as JSONArray
            var i = 0
            var size = arrayMembers.length() - 1
            if (size > 0) {
                do {
                    val member = arrayMembers.get(i) as JSONObject
                    // Each field is cast to String, so a value stored as a JSON number (for
                    // example an id of 12 rather than "12") throws ClassCastException and stops
                    // the loop at that item.
                    val id = member.get("id") as String
                    val recipeid = member.get("recipeid") as String
                    val msg = member.get("msg") as String
                    val source = member.get("source") as String
                    val qsource = member.get("qsource") as String
                    val email = member.get("email") as String
                    val approvestatus = member.get("approvestatus") as String
                    val commentItem =
                        ItemCommentData(
                            id,
                            recipeid,
                            msg,
                            source,
                            qsource,
                            email,
                            approvestatus
                        )
                    itemCommentDataList.add(commentItem)
                    i++
                } while (i < size)
            }
        } catch (e: Exception) {
        }
    } //........................... JSON Processing Ends.....................

}
