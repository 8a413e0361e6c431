/*
 * Robolectric tests of the splash activity Crayon and the paywall Milk against the stub billing
 * store, whose listing and purchases each test fills before an activity is built. Each test seeds
 * a price or a purchase, builds and sets up an activity, then checks which activity it started,
 * which toast it showed, or what its views hold. Started activities are read from the shadow's
 * queue of started intents, so each check consumes one.
 */
package king.lion.ddomm.map

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val anketa = Anketa::class.java.name

    @Before
    fun emptyStore() {
        // Both collections live in the stub's companion, so without clearing them a price or
        // purchase seeded in one test would leak into the next.
        BillingClient.listing.clear()
        BillingClient.purchases.clear()
    }

    // Records a purchase in the store, as only a test may.
    private fun bought(packageName: String = "king.lion.ddomm.map", state: Int = Purchase.PurchaseState.PURCHASED) =
        Purchase(packageName, state, "token").also { BillingClient.purchases.add(it) }

    /**
     * Checks that Crayon is the launcher, then sleeps 20 ms and drains the main looper per round,
     * at most 300 rounds, until the progress bar reaches 100; the splash must then be finishing,
     * and the class of the activity it started is returned.
     */
    private fun splashEnd(): String? {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Crayon::class.java.name, launch.component!!.className)
        val crayon = Robolectric.buildActivity(Crayon::class.java, launch).setup().get()
        val bar = crayon.findViewById<ProgressBar>(R.id.progress_splash)
        for (i in 1..300) if (bar.progress < 100) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(100, bar.progress)
        assertTrue(crayon.isFinishing)
        return opened(crayon)
    }

    /**
     * The stub billing client calls its listeners in the calling thread, so whatever Milk queries
     * while being set up has already been answered when this returns.
     */
    private fun paywall() = Robolectric.buildActivity(Milk::class.java).setup().get()

    /**
     * Null when the activity started nothing.
     */
    private fun opened(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun splashSendsNonSubscriberToPaywall() = assertEquals(Milk::class.java.name, splashEnd())

    @Test
    fun splashSendsSubscriberToAnketa() {
        bought()
        assertEquals(anketa, splashEnd())
    }

    @Test
    fun paywallShowsStorePrice() {
        BillingClient.listing["coffee_oclock"] = "4,99 €"
        assertEquals("All features for 4,99 € a month", paywall().findViewById<TextView>(R.id.po4emText).text.toString())
    }

    @Test
    fun subscribeWithoutProductShowsNoSkuAndUnpaidSheetStays() {
        paywall().findViewById<View>(R.id.femk).performClick()
        assertEquals("no sku", ShadowToast.getTextOfLatestToast())
        BillingClient.listing["coffee_oclock"] = "4,99 €"
        val milk = paywall()
        // With the product listed, the stub's sheet reports USER_CANCELED; the toast count staying
        // at 1 shows that this path adds no toast, opens nothing and keeps Milk open.
        milk.findViewById<View>(R.id.femk).performClick()
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(opened(milk))
        assertFalse(milk.isFinishing)
    }

    @Test
    fun onlyThisAppsCompletedPurchaseIsAcknowledgedAndOpensAnketa() {
        val milk = paywall()
        val ok = BillingResult(BillingClient.BillingResponseCode.OK)
        // bought() stores all three purchases, so ignoring the first two must come from Milk's own
        // checks of package and state, not from the store.
        milk.onPurchasesUpdated(ok, mutableListOf(bought("other.app"), bought(state = 2 /* pending */)))
        assertNull(opened(milk))
        milk.onPurchasesUpdated(ok, mutableListOf(bought()))
        assertEquals(anketa, opened(milk))
        assertTrue(milk.isFinishing)
    }

    @Test
    fun returningSubscriberGoesStraightToAnketa() {
        // The purchase is seeded before the paywall is built, so Milk finds it during setup and
        // leaves without any click.
        bought()
        val milk = paywall()
        assertEquals(anketa, opened(milk))
        assertTrue(milk.isFinishing)
    }

    @Test
    fun legalLinksOpenPolicyAndTerms() {
        val milk = paywall()
        for ((view, link) in listOf(R.id.po4Priv to R.string.linkaPriv, R.id.po4Term to R.string.linkaTerm)) {
            milk.findViewById<View>(view).performClick()
            val intent = shadowOf(milk).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(milk.getString(link), intent.dataString)
        }
    }

    @Test
    fun paywallShowsGifAndLoopsVideo() {
        val milk = paywall()
        assertEquals(32, milk.findViewById<ImageView>(R.id.filka).drawable.intrinsicWidth)
        val video = shadowOf(milk.findViewById<VideoView>(R.id.conster))
        val uri = Uri.parse(video.videoPath)
        // The video path must end in a numeric resource id of type raw.
        assertEquals("raw", milk.resources.getResourceTypeName(uri.lastPathSegment!!.toInt()))
        // ShadowMediaPlayer needs media info registered for the URI before a player can use it;
        // the test then fires Milk's prepared listener by hand.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(milk, uri), ShadowMediaPlayer.MediaInfo())
        val player = MediaPlayer().apply { setDataSource(milk, uri); prepare() }
        video.onPreparedListener.onPrepared(player)
        assertTrue(player.isLooping && player.isPlaying)
    }
}
