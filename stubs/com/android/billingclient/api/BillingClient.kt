// Stand-in for Google Play Billing, served only as an Android archive: a store that answers unpaid.
// Its listing (product id to price) and the user's purchases start empty; only tests fill them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

class Purchase(val packageName: String, val purchaseState: Int, val purchaseToken: String) {
    object PurchaseState { const val PURCHASED = 1 }
}

class SkuDetails(val sku: String, val price: String)

class SkuDetailsParams {
    var skus = listOf<String>()
    fun setSkusList(skus: List<String>) = apply { this.skus = skus }
    /**
     * The type is ignored in this stub, while Play Billing queries only products of that type.
     */
    fun setType(type: String) = this
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    fun setSkuDetails(skuDetails: SkuDetails) = this
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }
}

class AcknowledgePurchaseParams {
    var purchaseToken = ""
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this
    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor() {
    private var listener: PurchasesUpdatedListener? = null
    private val ok = BillingResult(BillingResponseCode.OK)

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases() = this
    fun build() = this
    /**
     * Reports setup finished with OK at once, in the caller's thread, whereas Play Billing
     * connects to its service and answers later.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    fun endConnection() {}

    /**
     * skuType is ignored here and every stored purchase is returned synchronously, whereas Play
     * Billing returns only purchases of the given type.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, purchases.toList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(ok, params.skus.filter { it in listing }.map { SkuDetails(it, listing.getValue(it)) }.toMutableList())

    // The payment sheet takes no payment.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) =
        BillingResult(BillingResponseCode.USER_CANCELED).also { listener?.onPurchasesUpdated(it, null) }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(if (purchases.any { it.purchaseToken == params.purchaseToken }) ok
            else BillingResult(BillingResponseCode.ITEM_NOT_OWNED))

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType { const val SUBS = "subs" }

    companion object {
        val listing = mutableMapOf<String, String>()
        val purchases = mutableListOf<Purchase>()
        fun newBuilder(context: Context) = BillingClient()
    }
}
