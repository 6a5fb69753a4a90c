/*
 * Runs the account screen of the recipe app, where a user signs in with Google or with email and
 * password, signs up, verifies an email, resets a password, signs out, or deletes the account.
 * Every Firebase sign-in, sign-up, deletion or sign-out path ends in updateUI, which switches the
 * layout between the signed-in and signed-out states. It also mirrors the user's email, uid, photo
 * URL and display name into the shared "pref" preferences. The feature buttons and other screens
 * read that copy. onCreate must bind the views and create auth and googleSignInClient before
 * onStart calls updateUI, and dialog callbacks reuse the dialog1, dialog2, datadelete and
 * progressBar fields.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Activity that owns all account state for the screen; each Firebase and Google callback is
 * registered on the main thread, so the fields below are only touched from UI code and the
 * coroutine launched on Dispatchers.Main.
 */
class UserProfileActivity : AppCompatActivity() {

    lateinit var auth: FirebaseAuth
    lateinit var googleSignInClient: GoogleSignInClient

    lateinit var sign_out_button: Button
    lateinit var sign_in_button: SignInButton
    lateinit var verifyEmailButton: Button
    lateinit var emailSignin : Button
    lateinit var uploadrecipe : ImageView
    lateinit var communitybtn : ImageView
    lateinit var recipeimages : ImageView
    lateinit var profileback : ImageView
    lateinit var google_icon : ImageView
    lateinit var cloudimg : ImageView
    lateinit var cloudtxt : TextView
    lateinit var deleteAccount : TextView
    lateinit var profilerel : RelativeLayout
    lateinit var signedincontent : RelativeLayout
    lateinit var verifyemaillin : LinearLayout
    lateinit var title_text : TextView
    lateinit var termsnprivacy : TextView
    lateinit var db: DatabaseHandler
    /**
     * Holds the email sign-in dialog so the success callback in EmailsignIn can dismiss it after
     * the dialog's own click handler has returned.
     */
    private var dialog1: Dialog? = null
    /**
     * Holds the sign-up dialog; createAccount dismisses it only once the profile update succeeds,
     * so a failed sign-up leaves the form open for correction.
     */
    private var dialog2: Dialog? = null
    /**
     * The "pref" store, shared with other screens; updateUI, signOut and requestServer keep its
     * email, uid, photourl and displayname keys in step with the Firebase user.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Set in onCreate from the theme preference and the system night mode; 1 selects DarkTheme and
     * 0 selects AppTheme.
     */
    var themeflag: Int = 0
    /**
     * Set to the Firebase uid by updateUI on sign-in and cleared to an empty string on sign-out or
     * after server-side data deletion.
     */
    lateinit var uid: String
    lateinit var appBar : AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var progressBar: LinearProgressIndicator


    companion object {
        private const val TAG = "GoogleActivity"
        /**
         * Request code that onActivityResult matches to recognise the result of the Google sign-in
         * intent started by signIn.
         */
        private const val RC_SIGN_IN = 9001
    }

    /**
     * Builds and shows the email sign-in dialog, checking the input locally before any network
     * call: the fields must be non-empty, the email must contain both "@" and ".", and the
     * password must have at least 8 characters.
     */
    private fun EmailSignIn() {
        dialog1 = Dialog(this)
        dialog1?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog1?.setContentView(R.layout.dialogbox_signin)
        dialog1?.show()
        // The dialog was created and shown just above, so the non-null assertions cannot fail
        // here.
        val usersigninemail: EditText = dialog1!!.findViewById(R.id.usersigninemail)
        val usersigninpass: EditText = dialog1!!.findViewById(R.id.usersigninpass)
        val sign_in_button1: Button = dialog1!!.findViewById(R.id.sign_in_button)
        val dontHaveAccount: TextView = dialog1!!.findViewById(R.id.dontHaveAccount)
        val forgotPassword: TextView = dialog1!!.findViewById(R.id.forgotPassword)
        sign_in_button1.setOnClickListener {
            val email = usersigninemail.text.toString()
            val password = usersigninpass.text.toString()
            if(email.isNotEmpty() && password.isNotEmpty()) {
                if (email.contains("@")&&email.contains(".")) {
                    // A 7-character password is rejected here with wrong_password, without
                    // contacting Firebase.
                    if(password.length >= 8){
                        // The progress bar is hidden again by EmailsignIn's completion callback on
                        // both success and failure.
                        progressBar.visibility = View.VISIBLE
                        EmailsignIn(email, password)
                    }else{
                        Toast.makeText(this, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(this, getString(R.string.enter_email_password), Toast.LENGTH_SHORT).show()
            }
        }
        // Swaps to the sign-up dialog; dialog1 is dismissed first so only one form is on screen.
        dontHaveAccount.setOnClickListener {
            dialog1?.dismiss()
            EmailSignUp()
        }
        // Password reset uses whatever is typed in the email field, with the same "@" and "."
        // check as sign-in.
        forgotPassword.setOnClickListener {
            val email = usersigninemail.text.toString()
            if(email.isEmpty()){
                Toast.makeText(this, getString(R.string.enter_email), Toast.LENGTH_SHORT).show()
            }else{
                if(email.contains("@")&&email.contains(".")){
                    // The dialog closes before the request, so sendPasswordReset reports its
                    // result through a toast instead of the form.
                    dialog1!!.dismiss()
                    progressBar.visibility = View.VISIBLE
                    sendPasswordReset(email)
                }else{
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Shows the sign-up dialog and checks all four fields: none empty, a plausible email, both
     * passwords at least 8 characters long, and the two identical. Only then does it call
     * createAccount, which needs the non-empty username this check guarantees.
     */
    private fun EmailSignUp() {
        dialog2 = Dialog(this)
        dialog2?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog2?.setContentView(R.layout.dialogbox_signup)
        dialog2?.show()
        val username1: EditText = dialog2!!.findViewById(R.id.username)
        val useremail: EditText = dialog2!!.findViewById(R.id.useremail)
        val userpass1: EditText = dialog2!!.findViewById(R.id.userpass1)
        val userpass2: EditText = dialog2!!.findViewById(R.id.userpass2)
        val sign_up_button: Button = dialog2!!.findViewById(R.id.sign_up_button)
        sign_up_button.setOnClickListener {
            val username = username1.text.toString()
            val email = useremail.text.toString()
            val password = userpass1.text.toString()
            val password2 = userpass2.text.toString()
            if(username.isNotEmpty() && email.isNotEmpty() && password.isNotEmpty() && password2.isNotEmpty()) {
                if (email.contains("@")&&email.contains(".")) {
                    // Both entries are length-checked before comparing, so "abc" typed twice
                    // reports weak_password rather than a match.
                    if(password.length >= 8 && password2.length >= 8){
                        if(password == password2){
                            progressBar.visibility = View.VISIBLE
                            createAccount(email, password, username)
                        }else{
                            Toast.makeText(this, getString(R.string.passwords_not_match), Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(this, getString(R.string.weak_password), Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(this, getString(R.string.fill_the_fields), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Signs in through Firebase with email and password; on success it closes the sign-in dialog
     * and hands the new current user to updateUI, and on failure it maps the exception to a toast
     * message.
     */
    private fun EmailsignIn(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    progressBar.visibility = View.GONE
                    dialog1?.dismiss()
                    updateUI(auth.currentUser)
                } else {
                    progressBar.visibility = View.GONE
                    // Starts with the generic message and narrows it by the exception type below;
                    // any other type keeps the generic text.
                    var toastmsg = R.string.something_went_wrong
                    try {
                        // Rethrowing lets the catch clauses select by type; if the task has no
                        // exception, the !! throws a NullPointerException, which the final catch
                        // absorbs, so the generic message is shown.
                        throw task.exception!!
                    } catch (e: FirebaseAuthInvalidCredentialsException) {
                        toastmsg = R.string.incorrect_password
                    } catch (e: FirebaseAuthInvalidUserException) {
                        toastmsg = R.string.account_not_found
                    } catch (e: Exception) { }
                    Toast.makeText(this, getString(toastmsg), Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Creates a Firebase email account, then sets its display name and a letter avatar as the
     * profile photo. On success it sends the verification email, which ends in a sign-out, and on
     * failure it shows a collision-specific or generic message.
     */
    private fun createAccount(email: String, password: String, displayname: String) {
        // Indexing [0] requires a non-empty display name; EmailSignUp only calls here after
        // checking that the username is not empty.
        val letter = displayname[0].uppercaseChar()
        // The avatar is one image per uppercased initial, e.g. display name "ana" picks the "A"
        // icon.
        val photoUri = "http://203.0.113.10/~devstudio/images/profileicons/$letter.png"
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser!!
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(displayname)
                        .setPhotoUri(Uri.parse(photoUri))
                        .build()
                    // The profile update is a second asynchronous step; the dialog, verification
                    // email and UI refresh wait for it so that user.displayName is already set for
                    // the welcome toast.
                    user.updateProfile(profileUpdates).addOnCompleteListener {
                        if(it.isSuccessful) {
                            progressBar.visibility = View.GONE
                            dialog2?.dismiss()
                            // Shows the verification prompt and signs the user out once the mail
                            // is sent, so the updateUI(user) on the next line is soon replaced by
                            // the signed-out layout.
                            sendEmailVerification()
                            updateUI(user)
                            Toast.makeText(this,
                                getString(R.string.welcome)+" "+ user.displayName,
                                Toast.LENGTH_SHORT).show()
                        } else {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    var toastmsg = R.string.something_went_wrong
                    try {
                        throw task.exception!!
                    } catch (e: FirebaseAuthUserCollisionException) {
                        // FirebaseAuthUserCollisionException means the email already has an
                        // account; every other failure falls back to the generic message.
                        toastmsg = R.string.already_registered
                    } catch (e: Exception) {}
                    Toast.makeText(this, getString(toastmsg), Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                    // Resets the screen to the signed-out layout and clears the stored profile
                    // copy after a failed sign-up.
                    updateUI(null)
                }
            }
    }

    /**
     * Exchanges the Google ID token from onActivityResult for a Firebase credential and signs in
     * with it; user stays null on failure, so updateUI shows the signed-out layout in that case.
     */
    private fun firebaseAuthWithGoogle(idToken: String?) {
        progressBar.visibility = View.VISIBLE
        // Only the ID token is passed; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                var user: FirebaseUser? = null

                if (task.isSuccessful) {
                    user = auth.currentUser
                } else {
                    val exception = task.exception
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
                // Called on both outcomes so the layout always matches the sign-in result.
                updateUI(user)
                progressBar.visibility = View.GONE
            }
    }

    /**
     * Sends a verification email to the current user. On success it hides the "verify email"
     * banner, tells the user where the mail went, and signs out, so the next sign-in picks up the
     * verified state.
     */
    private fun sendEmailVerification() {
        progressBar.visibility = View.VISIBLE
        // Requires a signed-in user; the verify button lives in verifyemaillin, which updateUI
        // shows only for a signed-in, unverified user, and createAccount calls this right after a
        // successful sign-up.
        val user = auth.currentUser!!
        user.sendEmailVerification()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    progressBar.visibility = View.GONE
                    verifyemaillin.visibility = View.GONE
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.setMessage(getString(R.string.verification_mail_to)+" "+user.email+
                            "\n\n"+getString(R.string.click_to_verify))
                    alertDialog.setPositiveButton(getString(R.string.okay)) {
                            _, _ ->
                    }
                    alertDialog.show()
                    // The sign-out runs as soon as the dialog is shown; the dialog's OK button
                    // does nothing further.
                    signOut()
                }else{
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Starts the Google account picker; the outcome arrives in onActivityResult under RC_SIGN_IN.
     */
    private fun signIn() {
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * Signs out of Firebase at once and out of the Google client asynchronously, then clears the
     * stored profile and shows the signed-out layout once the Google sign-out completes.
     */
    private fun signOut() {
        auth.signOut()
        // Cleared synchronously so code that reads uid before the Google callback runs already
        // sees the signed-out value.
        uid = ""
        googleSignInClient.signOut().addOnCompleteListener(this) {
            val prefEditor = prefs.edit()
            prefEditor.putString("email", "")
            prefEditor.putString("uid", "")
            prefEditor.putString("photourl", "")
            prefEditor.putString("displayname", "")
            // commit writes synchronously, so other screens that read these keys next see them
            // cleared.
            prefEditor.commit()
            // updateUI(null) clears the same keys again and also resets favoriteempty.
            updateUI(null)
        }
    }

    /**
     * Asks Firebase to send a reset email and reports the result in a long toast; the caller has
     * already shown the progress bar, which is hidden here.
     */
    fun sendPasswordReset(email: String) {
        auth.sendPasswordResetEmail(email)
            .addOnCompleteListener { task ->
                val resetmsg: Int = if (task.isSuccessful) {
                    R.string.password_reset_mail_sent
                } else {
                    R.string.something_went_wrong
                }
                Toast.makeText(this, getString(resetmsg), Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
    }
    /**
     * Brings the screen and the stored profile copy in line with the given user. A non-null user
     * gets the avatar, name, verification banner, stored profile and signed-in controls; null
     * clears the stored fields, resets favoriteempty to 0 and shows the sign-in options.
     */
    fun updateUI(user: FirebaseUser?) {
        progressBar.visibility = View.GONE
        if (user != null) {
            // Fall back to the launcher icon when there is no custom profile photo
            if(user.photoUrl == null || user.photoUrl.toString() == "http://203.0.113.10/~devstudio/images/default.jpg"  || user.photoUrl.toString() == ""){
                // The launcher icon is shown when the photo is missing, empty, or equal to the
                // default image URL that this method itself stores for users without a photo.
                Glide.with(this).load(R.mipmap.ic_launcher).circleCrop().into(google_icon)
            }else{
                Glide.with(this).load(user.photoUrl.toString()).circleCrop().into(google_icon)
            }
            title_text.text = user.displayName
            // The verify banner appears only for unverified accounts, e.g. a new email sign-up
            // before its link is clicked.
            if(user.isEmailVerified) {
                verifyemaillin.visibility = View.GONE
            }else{
                verifyemaillin.visibility = View.VISIBLE
            }
            uid = user.uid
            // These keys are what the feature buttons in onCreate and other screens read to decide
            // whether someone is signed in.
            val prefEditor = prefs.edit()
            prefEditor.putString("email", user.email)
            prefEditor.putString("uid", user.uid)
            // A missing or empty photo is stored as the default image URL instead, so readers of
            // "photourl" get a URL whenever a user is signed in.
            if(user.photoUrl == null || user.photoUrl.toString() == ""){
                prefEditor.putString("photourl", "http://203.0.113.10/~devstudio/images/default.jpg")
            }else{
                prefEditor.putString("photourl", user.photoUrl.toString())
            }
            prefEditor.putString("displayname", user.displayName)
            prefEditor.commit()
            cloudimg.setImageResource(R.drawable.ic_cloud_done_black_24dp)
            cloudtxt.text = getString(R.string.signin_cloud_saved)
            profilerel.visibility = View.VISIBLE
            // INVISIBLE keeps the space of the sign-in buttons in the layout, while the signed-out
            // branch uses GONE for the signed-in controls.
            sign_in_button.visibility = View.INVISIBLE
            emailSignin.visibility = View.INVISIBLE
            sign_out_button.visibility = View.VISIBLE
            deleteAccount.visibility = View.VISIBLE
        } else {
            // Opens the same "pref" file that prefs points to, through a fresh lookup.
            val prefEditor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            prefEditor.putString("email", "")
            prefEditor.putString("uid", "")
            prefEditor.putString("photourl", "")
            prefEditor.putString("displayname", "")
            // favoriteempty is reset only on this signed-out path.
            prefEditor.putInt("favoriteempty", 0)
            prefEditor.commit()
            cloudimg.setImageResource(R.drawable.ic_cloud_upload_black_24dp)
            cloudtxt.text = getString(R.string.signin_cloud)
            profilerel.visibility = View.GONE
            sign_in_button.visibility = View.VISIBLE
            emailSignin.visibility = View.VISIBLE
            sign_out_button.visibility = View.GONE
            verifyemaillin.visibility = View.GONE
            deleteAccount.visibility = View.GONE

        }
    }
    /**
     * Chooses what deleteUser does after Firebase deletes the account: 0 deletes the account only,
     * 1 also asks the server to delete the user's data. It is set just before each deleteUser
     * call.
     */
    var datadelete = 0
    /**
     * Asks for confirmation with three choices: delete the account only, cancel, or delete the
     * account together with its stored data.
     */
    fun accountDeleteFunction() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(getString(R.string.sure_to_delete))
        alertDialog.setMessage(getString(R.string.account_deletion_msg))
        alertDialog.setPositiveButton(getString(R.string.delete_account)) {
                _, _ ->
            progressBar.visibility = View.VISIBLE
            datadelete = 0
            deleteUser()
        }

        alertDialog.setNeutralButton(getString(R.string.cancel)) { _, _ ->
        }

        // The negative button is used for the stronger option, deleting the account and its data.
        alertDialog.setNegativeButton(getString(R.string.delete_account_data)) {
                _, _ ->
            progressBar.visibility = View.VISIBLE
            datadelete = 1
            deleteUser()
        }
        alertDialog.show()
    }

    /**
     * Deletes the current Firebase user, then either signs out (account only) or asks the server
     * to remove the user's data through requestServer, which clears the local profile itself. A
     * stale sign-in offers to sign the user out so they can sign in again.
     */
    fun deleteUser(){
        // Requires a signed-in user; the delete link is only visible in the signed-in layout.
        val user = auth.currentUser!!
        user.delete()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if(datadelete == 1){
                        // The email comes from the stored copy, since the Firebase user has just
                        // been deleted.
                        val email = prefs.getString("email", "")
                        // The email is URL-encoded as UTF-8 so characters such as "+" or "@" reach
                        // the server as part of the query value.
                        val url = "https://203.0.113.10/~devstudio/"+getString(R.string.hbrecipes2)+"/commoncodes/deletealluserdata.php?email=" + URLEncoder.encode(email.toString(), "UTF-8")
                        requestServer(url)
                    }else{
                        Toast.makeText(this, getString(R.string.account_deleted), Toast.LENGTH_SHORT).show()
                        signOut()
                    }
                } else {
                    try {
                        // Same rethrow-and-catch pattern as EmailsignIn;
                        // FirebaseAuthRecentLoginRequiredException means Firebase needs a fresh
                        // sign-in before it will delete the account.
                        throw task.exception!!
                    } catch (e: FirebaseAuthRecentLoginRequiredException) {
                        val alertDialog = AlertDialog.Builder(this)
                        alertDialog.setMessage(getString(R.string.signin_again_msg))
                        alertDialog.setPositiveButton(getString(R.string.sign_in_again)) {
                                _, _ ->
                            signOut()
                        }
                        alertDialog.setNegativeButton(getString(R.string.cancel)) { _, _ ->
                        }
                        alertDialog.show()
                    } catch (e: Exception) {
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs on every outcome; in the data-deletion branch requestServer is still
                // running in the background at this point.
                progressBar.visibility = View.GONE
            }
    }


    /**
     * Handles the Google account picker result; only RC_SIGN_IN is acted on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            // An ApiException from getResult below, such as a cancelled picker, leads to the
            // signed-out layout.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)!!
                firebaseAuthWithGoogle(account.idToken)
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                updateUI(null)
            }
        }
    }

    /**
     * Applies the theme before inflating the layout, binds views, loads the header images, sets up
     * Google sign-in and Firebase auth, and wires the buttons. updateUI is not called here;
     * onStart does that once these fields exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark; any
        // other value writes no "theme" key and leaves themeflag at 0.
        val theme = prefs.getInt("theme_selection", 0)
        val premiumuser = prefs.getInt("premiumuser", 0)
        // Stores the resolved theme resource under "theme" for other screens to read.
        val prefEditor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // themeflag: 0 = light theme, 1 = dark theme
        when (theme) {
            0 -> {
                // Masking keeps only the night bits of uiMode, e.g. a dark system setting yields
                // UI_MODE_NIGHT_YES and sets themeflag to 1.
                val nightModeFlags: Int = this.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK
                when (nightModeFlags) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        prefEditor.putInt("theme", R.style.DarkTheme)
                        prefEditor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        prefEditor.putInt("theme", R.style.AppTheme)
                        prefEditor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        prefEditor.putInt("theme", R.style.AppTheme)
                        prefEditor.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                prefEditor.putInt("theme", R.style.AppTheme)
                prefEditor.commit()
                themeflag = 0
            }
            2 -> {
                prefEditor.putInt("theme", R.style.DarkTheme)
                prefEditor.commit()
                themeflag = 1
            }
        }
        // setTheme has to run before setContentView so the inflated views use the chosen theme.
        if(themeflag == 1){
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_user_profile)
        appBar = findViewById(R.id.appBar)
        toolbar= findViewById(R.id.toolbar)
        progressBar= findViewById(R.id.progressBar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.account)
        // Views
        sign_out_button = findViewById(R.id.sign_out_button)
        sign_in_button = findViewById(R.id.sign_in_button)
        emailSignin = findViewById(R.id.emailSignin)
        verifyEmailButton = findViewById(R.id.verifyEmailButton)
        uploadrecipe = findViewById(R.id.uploadrecipe)
        communitybtn = findViewById(R.id.communitybtn)
        recipeimages = findViewById(R.id.recipeimages)
        profileback = findViewById(R.id.profileback)
        google_icon = findViewById(R.id.google_icon)
        cloudimg = findViewById(R.id.cloudimg)
        title_text = findViewById(R.id.title_text)
        termsnprivacy = findViewById(R.id.termsnprivacy)
        cloudtxt = findViewById(R.id.cloudtxt)
        deleteAccount = findViewById(R.id.deleteAccount)
        profilerel = findViewById(R.id.profilerel)
        signedincontent = findViewById(R.id.signedincontent)
        verifyemaillin = findViewById(R.id.verifyemaillin)

        // LinkMovementMethod, set on the next line, is what makes the two anchors in this HTML
        // clickable.
        termsnprivacy.text = HtmlCompat.fromHtml("Read our <a href='http://www.foodapp.example/terms.php'>Terms of Service</a> " +
                "and <a href='http://www.foodapp.example/privacy.php'>Privacy Policy</a>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        termsnprivacy.movementMethod = LinkMovementMethod.getInstance()
        // Glide is tied to the application context here, so these loads are not bound to this
        // activity's lifecycle.
        Glide.with(this.applicationContext).load("http://devstudio.example/images/chefback.webp").centerCrop().into(profileback)
        Glide.with(this.applicationContext).load("http://devstudio.example/images/icrecipefood.webp").centerCrop().into(uploadrecipe)
        Glide.with(this.applicationContext).load("http://devstudio.example/images/icrecipename.webp").centerCrop().into(recipeimages)
        Glide.with(this.applicationContext).load("http://devstudio.example/images/chefcommunity.webp").centerCrop().into(communitybtn)

        // Each feature button checks the stored display name, which updateUI sets on sign-in and
        // clears on sign-out; an empty value shows please_sign_in instead of opening the screen.
        uploadrecipe.setOnClickListener {
            val displayname = prefs.getString("displayname", "")
            if(displayname == ""){
                Toast.makeText(this, getString(R.string.please_sign_in), Toast.LENGTH_SHORT).show()
            }else {
                val intent = Intent(this, MyRecipesGridActivity::class.java)
                startActivity(intent)
            }
        }
        communitybtn.setOnClickListener {
            val displayname = prefs.getString("displayname", "")
            if(displayname == ""){
                Toast.makeText(this, getString(R.string.please_sign_in), Toast.LENGTH_SHORT).show()
            }else {
                val intent = Intent(this, CommentsActivity::class.java)
                // Tells CommentsActivity it was opened from this screen as the community view.
                intent.putExtra("frompage", "community")
                startActivity(intent)
            }
        }
        recipeimages.setOnClickListener {
            val displayname = prefs.getString("displayname", "")
            if(displayname == ""){
                Toast.makeText(this, getString(R.string.please_sign_in), Toast.LENGTH_SHORT).show()
            }else {
                val intent = Intent(this, MyRecipeImagesActivity::class.java)
                startActivity(intent)
            }
        }
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.signin_request_token))
            .requestEmail()
            .build()
        // The requested ID token is what onActivityResult passes to firebaseAuthWithGoogle.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // auth must be set before onStart runs, because updateUI and every listener below use it.
        auth = Firebase.auth
        // Button listeners
        sign_in_button.setOnClickListener { signIn() }
        sign_out_button.setOnClickListener { signOut() }
        emailSignin.setOnClickListener { EmailSignIn() }
        verifyEmailButton.setOnClickListener { sendEmailVerification() }
        deleteAccount.setOnClickListener { accountDeleteFunction() }
        try {
            val userProfileActScreen = "UserProfileActivity"
            val bundle = Bundle()
            bundle.putString("screen_class", userProfileActScreen)
            val ScreenView = getString(R.string.appname) + "_User_" + "Profile_Activity"
        } catch (e: Exception) {}
    }

    /**
     * The toolbar's up arrow acts as back; the call then still falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the layout and the stored profile from the Firebase session each time the screen
     * becomes visible, e.g. after returning from another activity.
     */
    public override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = auth.currentUser
        updateUI(currentUser)
    }
    /**
     * Calls the server's data-deletion URL off the main thread, then reports the result and clears
     * the local profile on the main thread. It is only called after Firebase has deleted the
     * account.
     */
    fun requestServer(serverurl: String) {
        // A malformed URL becomes null, so no request is made and the result below is not a
        // String.
        val url: URL? = try {
            URL(serverurl)
        } catch (e: MalformedURLException) {
            null
        }
        // The try expression yields the response text on success; after an IOException it yields
        // Unit, and with a null url it yields null.
        val awaitstring = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readBytes()?.let { String(it) }
            } catch (e: IOException) {
            }
        }
        // Awaiting in a main-thread coroutine keeps the toast and view updates on the UI thread;
        // both coroutines use lifecycleScope, so they are cancelled if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            val result = awaitstring.await()
            // The account is gone either way; a failed data deletion is reported.
            Toast.makeText(this@UserProfileActivity, getString(if (result is String) R.string.account_deleted else R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            // Clears the stored profile directly instead of calling signOut, since the Firebase
            // account no longer exists.
            uid = ""
            val prefEditor = prefs.edit()
            prefEditor.putString("email", "")
            prefEditor.putString("uid", "")
            prefEditor.putString("photourl", "")
            prefEditor.putString("displayname", "")
            prefEditor.commit()
            updateUI(null)
        }
    }
}
