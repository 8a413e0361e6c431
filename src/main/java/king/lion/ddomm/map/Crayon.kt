/*
 * Shows a splash screen whose progress bar fills in about three seconds while it asks the Play
 * billing service whether the user has a subscription, then opens Anketa or Milk. onCreate builds
 * the billing client, starts the connection and starts a background counter thread at the same
 * time. When setup succeeds, onBillingSetupFinished queries subscriptions and sets TOL if any is
 * purchased. The counter thread reads TOL once, when the count reaches 98, so the routing depends
 * on whether that answer has arrived by then.
 */
package king.lion.ddomm.map

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails

class Crayon: AppCompatActivity(), BillingClientStateListener,
    PurchasesUpdatedListener {

    private var progressBar: ProgressBar? = null
    private var progress = 0
    /**
     * Created while the activity is constructed on the main thread, so posted blocks run there and
     * may touch views.
     */
    private val handler = Handler()

    /**
     * Set only from the subscription query callback; left false if the query fails, finds nothing
     * purchased or answers after step 98.
     */
    var TOL = false


    private lateinit var billingClient: BillingClient
    private var skuDetails: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_masq)

        progressBar = findViewById(R.id.progress_splash)

        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(this)

        startProgress()


        }


    override fun onBillingServiceDisconnected() {

    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {


    }

    /**
     * Each step adds one and sleeps 30 ms, so the routing check at count 98 comes about 98 × 30 =
     * 2940 ms after start; the loop then runs on to 100.
     */
    fun startProgress() {
        Thread {
            while (progress < 100) {

                // Near the end of the splash, subscribers go to Anketa, everyone else to Milk
                if(progress == 98){

                    if(TOL){
                        startActivity(Intent(this, Anketa::class.java))
                        finish()
                        // The connection is ended after navigation because this screen no longer
                        // needs billing once it has chosen a destination.
                        billingClient.endConnection()
                    }else if(!TOL){

                        startActivity(Intent(this, Milk::class.java))
                        finish()
                        billingClient.endConnection()

                    }



                }
                progress++
                handler.post() {
                    // The counter runs off the main thread, so the bar is updated through the
                    // handler.
                    progressBar!!.progress = progress
                }

                try {
                    Thread.sleep(30)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

        }.start()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {

        // On any other response code no query is made and TOL stays false, which sends the user to
        // Milk.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                PurchasesResponseListener { p0, p1 ->
                    if (p0.responseCode == BillingClient.BillingResponseCode.OK) {

                        if (p1.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                            TOL = true

                        }
                    }
                })
        }
    }




}
