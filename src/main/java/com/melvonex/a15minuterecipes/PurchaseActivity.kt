package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class PurchaseActivity : AppCompatActivity() {

    // code block start - properties
    var themeflag: Int = 0
    var billingClient: BillingClient? = null
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    var skudetailsmonthly: SkuDetails? = null
    var skudetailsyearly: SkuDetails? = null
    var skudetailsonetime: SkuDetails? = null
    lateinit var monthlyrate: TextView
    lateinit var yearlyrate: TextView
    lateinit var onetimerate: TextView
    lateinit var monthlycard: CardView
    lateinit var yearlycard: CardView
    lateinit var onetimecard: CardView
    lateinit var managesubscriptionbtn: Button
    lateinit var freetrialmsg: TextView
    // code block end - properties

    // code block start - connect billing client
    fun connectBillingClient() {

        // buildup billing client
        billingClient = BillingClient
            .newBuilder(this@PurchaseActivity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // connect to billing client to the google play servers
        billingClient!!.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // if connection with google play servers is successful

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // code block start - list here all products from store

                    // products to be purchased for subscriptions (monthly, yearly)
                    val skusubs: MutableList<String> = ArrayList()
                    skusubs.add("recipes_monthly3")
                    skusubs.add("recipes_yearly3")

                    // products to be purchased for inapp (one time)
                    val skuinapp: MutableList<String> = ArrayList()
                    skuinapp.add("recipes_inapp")

                    // data collected from store for above products
                    val skuparams = SkuDetailsParams.newBuilder()
                    val skuinappparams = SkuDetailsParams.newBuilder()
                    skuparams.setSkusList(skusubs).setType(BillingClient.SkuType.SUBS)
                    skuinappparams.setSkusList(skuinapp).setType(BillingClient.SkuType.INAPP)

                    // code block end - list here all products from store

                    // code block start - call api to fetch data from store for each product

                    // api to get data from store for each product for subscriptions
                    billingClient!!.querySkuDetailsAsync(skuparams.build()) { billingResult, skuDetailsList ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            this@PurchaseActivity.runOnUiThread(java.lang.Runnable {
                                // data for each product (subs)
                                for (skuDetails in skuDetailsList) {
                                    when (skuDetails.sku) {
                                        "recipes_monthly3" -> {
                                            monthlyrate.text = skuDetails.price + " / " + getString(R.string.month)
                                            skudetailsmonthly = skuDetails
                                        }
                                        "recipes_yearly3" -> {
                                            yearlyrate.text = skuDetails.price + " / " + getString(R.string.year)
                                            skudetailsyearly = skuDetails
                                        }
                                    }
                                    if (skuDetails.freeTrialPeriod.isNotEmpty()) freetrialmsg.visibility =
                                        View.VISIBLE
                                }
                            })
                        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            this@PurchaseActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(
                                    this@PurchaseActivity,
                                    getString(R.string.no_network),
                                    Toast.LENGTH_SHORT
                                ).show()
                            })
                        }
                    }

                    // api to get data from store for each product for inapp
                    billingClient!!.querySkuDetailsAsync(skuinappparams.build()) { billingResult, skuDetailsList ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                            this@PurchaseActivity.runOnUiThread(java.lang.Runnable {
                                // data for each product (inapp)
                                for (skuDetails in skuDetailsList) {
                                    when (skuDetails.sku) {
                                        "recipes_inapp" -> {
                                            onetimerate.text = skuDetails.price
                                            skudetailsonetime = skuDetails
                                        }
                                    }
                                }
                            })
                        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            this@PurchaseActivity.runOnUiThread(java.lang.Runnable {
                                Toast.makeText(
                                    this@PurchaseActivity,
                                    getString(R.string.no_network),
                                    Toast.LENGTH_SHORT
                                ).show()
                            })
                        }
                    }
                    // code block end - call api to fetch data from store for each product
                }
            }

            override fun onBillingServiceDisconnected() {

                billingClient!!.endConnection()
                billingClient = null
                // restart connection to billing client
                connectBillingClient()
            }
        })
    }
    // code block end - connect billing client

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // code block start - select theme based on user selection

        val currentuserpreferences = this.getSharedPreferences("pref", Activity.MODE_PRIVATE)
        val themeselected = currentuserpreferences.getInt("theme_selection", 0)
        val currentusereditor = this.getSharedPreferences("pref", Activity.MODE_PRIVATE).edit()

        when (themeselected) {

            0 -> {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        currentusereditor.putInt("theme", R.style.DarkTheme)
                        currentusereditor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        currentusereditor.putInt("theme", R.style.AppTheme)
                        currentusereditor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        currentusereditor.putInt("theme", R.style.AppTheme)
                        currentusereditor.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                currentusereditor.putInt("theme", R.style.AppTheme)
                currentusereditor.commit()
                themeflag = 0
            }
            2 -> {
                currentusereditor.putInt("theme", R.style.DarkTheme)
                currentusereditor.commit()
                themeflag = 1
            }
        }
        when (themeflag) {

            1 -> {
                setTheme(R.style.DarkTheme)
            }
            else -> {
                setTheme(R.style.AppTheme)
            }
        }
        // code block end - select theme based on user selection

        setContentView(R.layout.activity_purchase)

        // code block start - xml variables
        val purchaseheading = findViewById<TextView>(R.id.purchase_heading)
        monthlyrate = findViewById(R.id.monthlyrate)
        yearlyrate = findViewById(R.id.yearlyrate)
        onetimerate = findViewById(R.id.onetimerate)
        monthlycard = findViewById(R.id.monthlycard)
        yearlycard = findViewById(R.id.yearlycard)
        onetimecard = findViewById(R.id.onetimecard)
        freetrialmsg = findViewById(R.id.freetrialmsg)
        val buttonrestore = findViewById<Button>(R.id.button_restore)
        val closepurchaseactivity = findViewById<ImageView>(R.id.close_button)
        val termsofuse = findViewById<TextView>(R.id.termsofuse)
        managesubscriptionbtn = findViewById(R.id.managesubscriptionbtn)

        closepurchaseactivity.setOnClickListener {
            this.onBackPressed()
        }

        // code block start - library purchases updated listener
        purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                for (purchase in purchases) {

                    handlePurchase(purchase)
                }
            }
        }
        // code block end - library purchases updated listener

        connectBillingClient()

        monthlycard.setOnClickListener {

            if (skudetailsmonthly != null) {

                // api to launch billing flow
                val billingflowparams = BillingFlowParams.newBuilder().setSkuDetails(skudetailsmonthly!!).build()
                val response22 = billingClient!!.launchBillingFlow(this@PurchaseActivity, billingflowparams)
                response22.responseCode
            } else {

                Toast.makeText(this@PurchaseActivity, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }

        yearlycard.setOnClickListener {

            if (skudetailsyearly != null) {

                // api to launch billing flow
                val billingflowparams = BillingFlowParams.newBuilder().
                setSkuDetails(skudetailsyearly!!).
                build()
                val response22 = billingClient!!.launchBillingFlow(this@PurchaseActivity, billingflowparams)
                response22.responseCode
            } else {

                Toast.makeText(this@PurchaseActivity, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }

        onetimecard.setOnClickListener {

            if (skudetailsonetime != null) {

                // api to launch billing flow
                val billingflowparams = BillingFlowParams.newBuilder().
                setSkuDetails(skudetailsonetime!!).
                build()
                val response22 = billingClient!!.launchBillingFlow(this@PurchaseActivity, billingflowparams)
                response22.responseCode
            } else {

                Toast.makeText(this@PurchaseActivity, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }

        // code block start - restore purchases
        buttonrestore.setOnClickListener {
            try {
                billingClient = BillingClient.newBuilder(this@PurchaseActivity).
                        setListener(purchasesUpdatedListener).
                        enablePendingPurchases().
                        build()
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingServiceDisconnected() {
                    }
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                            queryPurchases()
                        }
                    }
                })
            } catch (e: Exception) {
            }
        }
        // code block end - restore purchases

        // code block start - open subscription for subscribers

        managesubscriptionbtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/account/subscriptions")
            this@PurchaseActivity.startActivity(intent)
        }
        // code block end - open subscription for subscribers

        // code block start - terms of use
        termsofuse.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/terms.php"))
                this@PurchaseActivity.startActivity(intent)
            } catch (e: Exception) {
            }
        }
        // code block end - term of use

        // code block start - screen analytics tracking

        try {
            val bundleremoteconfig = Bundle()
            bundleremoteconfig.putString("screen_class", "PurchaseActivity")
            val screenname = getString(R.string.appname) + "_Purchase_Activity"
        } catch (e: Exception) {
        }

        // code block end - screen analytics tracking
    }

    // code block start - acknowledge purchase
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            // acknowledge purchase
            val listener: AcknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { }
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams: AcknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, listener)
            }

            val currentuserdetailsedit = this@PurchaseActivity.
            getSharedPreferences("pref", Activity.MODE_PRIVATE).edit()
            currentuserdetailsedit.putInt("premiumuser", 1)
            currentuserdetailsedit.commit()

            Toast.makeText(
                this@PurchaseActivity, getString(R.string.congrats_premium_member), Toast.LENGTH_SHORT
            ).show()

            // code block start - open HomeActivity as a new task
            val intent1 = Intent(this@PurchaseActivity,HomeActivity::class.java)
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent1)
            // code block end - open HomeActivity
        }
    }
    // code block end - acknowledge purchase

    // code block start - restore purchases
    fun queryPurchases() {

        val currentuserdetailsedit = this@PurchaseActivity.
        getSharedPreferences("pref", Activity.MODE_PRIVATE).edit()

        // code block start - request queryPurchasesAsync for subscriptions to check active subscriptions
        billingClient!!.queryPurchasesAsync(BillingClient.SkuType.SUBS) {
                                                            billingResult, list ->
            if (list.size > 0) {
                currentuserdetailsedit.putInt("premiumuser", 1)
                currentuserdetailsedit.commit()

                this.runOnUiThread(java.lang.Runnable {
                    // completed restore of previous subscription
                    Toast.makeText(this, resources.getString(R.string.sub_restored), Toast.LENGTH_SHORT).show()
                })

                for (purchase in list) {
                    handlePurchase(purchase)
                }
            } else {
                // code block start - request queryPurchasesAsync for inapp to check one time purchases

                billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, list ->


                    if (list.size > 0) {

                        currentuserdetailsedit.putInt("premiumuser", 1)
                        currentuserdetailsedit.commit()

                        for (purchase in list) {
                            handlePurchase(purchase)
                        }
                    } else {

                        currentuserdetailsedit.putInt("premiumuser", 0)
                        currentuserdetailsedit.commit()

                        this.runOnUiThread(java.lang.Runnable {
                            // no previous subscription found to complete restore
                            Toast.makeText(this, resources.getString(R.string.sub_no_records), Toast.LENGTH_SHORT).show()
                        })

                    }
                }
                // code block end - request queryPurchasesAsync for inapp to check one time purchases
            }
        }
        // code block end - request queryPurchasesAsync for subscriptions to check active subscriptions
    }
    // code block end - restore purchases
}
