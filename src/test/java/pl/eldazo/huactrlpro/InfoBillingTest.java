package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.eldazo.huactrlpro.Harness.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class InfoBillingTest {
    /** The store stand-in's own state, set from the tests alone. */
    @SuppressWarnings("unchecked")
    private static List<Purchase> paid() throws Exception {
        // get(null) reads the static field and returns the live list, so adding to it changes what
        // the store reports.
        Field f = BillingClient.class.getDeclaredField("paid");
        f.setAccessible(true);
        return (List<Purchase>) f.get(null);
    }

    private static void reachable(boolean value) throws Exception {
        Field f = BillingClient.class.getDeclaredField("reachable");
        f.setAccessible(true);
        f.setBoolean(null, value);
    }

    private static Purchase purchase(String product) throws Exception {
        // Each purchase names one product and carries a token and a signature built from that
        // product id.
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":1,\"purchaseToken\":\"token-" + product + "\"}", "sig-" + product);
    }

    @After
    public void storeAsShipped() throws Exception {
        paid().clear();
        reachable(true);
    }

    @Test
    public void infoPageOpensTheManualAndTheSupportMail() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        assertEquals("huaCtrl PRO v.1.0.43", text(main, R.id.tvVersion));

        main.findViewById(R.id.btnDownloadManual).performClick();
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("application/pdf", manual.getType());
        // With checkActivities on, Robolectric fails a start that no installed activity can
        // handle, so this second click finds no PDF viewer and the app shows its toast; turning it
        // off restores the default.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.btnDownloadManual).performClick();
        assertEquals(main.getString(R.string.installPdfViewer), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        main.findViewById(R.id.tvMail).performClick();
        // The mail intent travels in the started intent's EXTRA_INTENT, as a chooser carries it.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = android.net.Uri.decode(mail.getData().toString());
        assertTrue(body.contains("My router model: B535-232 - 11.0.2.1(H100SP8C00)"));
        assertTrue(body.contains("3;12345678;48225") && body.contains("Plus") && body.contains("RSSI:-65"));
        router.stop();
    }

    @Test
    public void storeWithNothingBoughtListsProductsByPriceAndRefusesPurchase() throws Exception {
        MainActivity main = Harness.launch(false).get();
        Harness.run(0.2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvPremium).getVisibility());

        main.findViewById(R.id.btnSubscription).performClick();
        Harness.run(0.2);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer's list is child 1 of the dialog's custom view.
        ListView products = (ListView) ((android.view.ViewGroup) shadowOf(offer).getView()).getChildAt(1);
        String[] order = {"10", "20", "50", "100", "1000"};
        // Products come in rising price, from 10 to 1000 €.
        for (int i = 0; i < order.length; i++) assertTrue(((String) products.getAdapter().getItem(i)).contains("Support " + order[i] + " €"));
        products.performItemClick(null, 0, 0);
        assertEquals("Purchase refused: not paid", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.tvPremium).getVisibility());
    }

    @Test
    public void unreachableStoreLocksTheApp() throws Exception {
        // The store is made unreachable before launching, so the app meets the outage from its
        // start.
        reachable(false);
        MainActivity main = Harness.launch(false).get();
        Harness.run(0.2);
        assertEquals(View.GONE, main.findViewById(R.id.navigation).getVisibility());
        assertFalse(main.findViewById(R.id.sv).isEnabled());
        assertTrue(ShadowToast.showedToast("LOCKED! PURCHASE APP FIRST!"));
    }

    @Test
    public void paidSubscriptionsAreNamedAndThanked() throws Exception {
        paid().add(purchase("m10"));
        paid().add(purchase("y1000"));
        MainActivity main = Harness.launch(false).get();
        Harness.run(0.2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvPremium).getVisibility());
        // Both purchases are named in one line, monthly then yearly, with the amounts given in the
        // expected string.
        assertEquals(main.getString(R.string.additional_support_TEXTB, "10€/m, 350€/y"), text(main, R.id.tvAdditionalSupportText));

        main.findViewById(R.id.btnSubscription).performClick();
        Harness.run(0.2);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) ((android.view.ViewGroup) shadowOf(offer).getView()).getChildAt(1)).performItemClick(null, 0, 0);
        Harness.run(0.2);
        assertEquals(main.getString(R.string.many_thank_blabla), ShadowToast.getTextOfLatestToast());
    }
}
