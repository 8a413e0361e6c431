/*
 * Sells the coffee_oclock subscription and opens Anketa once the user has one. onCreate wires the
 * privacy and terms links, starts a looping video and a GIF, and connects to billing. When setup
 * succeeds, a purchased subscription sends the user straight to Anketa; otherwise the product
 * details are requested, stored and used to put the store price into the offer text. The buy
 * button launches the purchase flow only after those details are stored. A completed purchase is
 * acknowledged, and only a successful acknowledgment opens Anketa.
 */
package king.lion.ddomm.map

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import king.lion.ddomm.map.databinding.ForcePowerBinding

class Milk : AppCompatActivity(), BillingClientStateListener,
    SkuDetailsResponseListener, AcknowledgePurchaseResponseListener,
    PurchasesUpdatedListener{

    private lateinit var binding: ForcePowerBinding

    private var skuDetails: SkuDetails? = null

    /**
     * This id is the only entry in skuList and is matched against each returned product in
     * onSkuDetailsResponse.
     */
    private var skuId = "coffee_oclock"

    private var skuList = arrayListOf(skuId)

    private lateinit var billingClient: BillingClient

    /**
     * Set only in the purchase query callback, just before leaving for Anketa.
     */
    private var hasSubscription = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ForcePowerBinding.inflate(layoutInflater)
        setContentView(binding.root)


        binding.po4Priv.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linkaPriv))))
        }
        binding.po4Term.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linkaTerm))))
        }

        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(this)

        binding.femk.setOnClickListener {

            // skuDetails is filled only by onSkuDetailsResponse, so taps before the details
            // arrive, or after a failed query, just show a toast.
            if(skuDetails != null){
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails!!)
                    .build()

                billingClient.launchBillingFlow(this, billingFlowParams)
            }else{
                Toast.makeText(this, "no sku", Toast.LENGTH_SHORT).show()
            }

        }
        Glide.with(this).asGif().load(R.drawable.wooden).into(binding.filka)
        // The android.resource URI made from the package name and raw resource id lets the video
        // view play the bundled offer clip.
        binding.conster.setVideoPath("android.resource://" + packageName + "/" + R.raw.offer)
        binding.conster.setOnPreparedListener {
            // The clip restarts on its own so the offer video keeps playing while the screen is
            // open.
            it.isLooping = true
            it.start()
        }

    }


    override fun onBillingSetupFinished(p0: BillingResult) {
        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                PurchasesResponseListener { p0, p1 ->

                    if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

                        if (p1.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {

                            hasSubscription = true
                            startActivity(Intent(this, Anketa::class.java))
                            finish()


                        }
                    }
                })

            // Asks for the subscription's details so the button and price text can be filled; the
            // answer comes back in onSkuDetailsResponse.
            if (!hasSubscription) {
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.SUBS)
                    .build()

                billingClient.querySkuDetailsAsync(params, this)


            }



        }
    }

    override fun onBillingServiceDisconnected() {

    }

    override fun onSkuDetailsResponse(
        p0: BillingResult,
        p1: MutableList<SkuDetails>?
    ) {
        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

            if(!p1.isNullOrEmpty()){

                for(skuDetails in p1){
                    // Only the product whose id equals skuId is kept; any other returned entry is
                    // ignored.
                    if(skuDetails.sku == skuId){
                        // Stored here so the buy button can build its BillingFlowParams from it.
                        this.skuDetails = skuDetails

                        // Show the store price in place of the placeholder price
                        findViewById<TextView>(R.id.po4emText).setText(getString(R.string.uuuuuuu).
                        replace("$ 30.99", skuDetails.price))


                    }
                }

            }

        }
    }

    /**
     * Anketa opens only when acknowledgment succeeds; any other response code leaves the user on
     * this screen.
     */
    override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

            startActivity(Intent(this, Anketa::class.java))
            finish()


        }
    }

    override fun onPurchasesUpdated(
        p0: BillingResult,
        p1: MutableList<Purchase>?
    ) {
        // A cancelled or failed purchase flow arrives here with a non-OK code and is ignored.
        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

            if(!p1.isNullOrEmpty()){

                for(purchase in p1){
                    // Pending purchases and purchases belonging to other packages are skipped, so
                    // only completed purchases of this app are acknowledged.
                    if(purchase.packageName == packageName &&
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED){

                        val params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                        // Play Billing requires purchases to be acknowledged; the result is
                        // delivered to onAcknowledgePurchaseResponse.
                        billingClient.acknowledgePurchase(params, this)

                    }
                }

            }

        }

    }
}
