/*
 * Serves as the app-wide singleton that holds router session state, user settings, billing state
 * and helper routines shared by the activities. Almost every setting is a pair of methods: the
 * setter updates an in-memory field and writes the "UserInfo" preferences, and the getter either
 * reloads that field lazily or rereads it on each call. The billing flow runs from SetupSku to
 * GetPurchases to SetSub, while OpenSubscription and handlePurchase feed back into SetSub, and
 * SetSub can re-run GetPurchases. Band helpers turn band numbers into single-bit hex masks and
 * turn a combined mask back into band names. routerOp and the billing setup share the public lock
 * flag, which decides whether router requests go out at all.
 */
package pl.eldazo.huactrlpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class MyApp extends Application {


    /**
     * Preferences handle for the private "UserInfo" file; each accessor below creates it on first
     * use instead of relying on onCreate.
     */
    public SharedPreferences settings;
    private String _cookie = "";
    private String _recentBand = "";
    private String _recentIPs = "";
    private String _token = "";
    public String token2 = "";
    public String devName = "";
    private String _hostip = "";
    private String _user = "admin";
    private String _pass = "";
    private String _passO = "";
    private String _prevRouter = "";

    public String currentBand = "";
    public String oldBand = "";
    public String oldBandName = "";
    private String savedEnbid ="";
    public String verifyEnbid ="";
    public String currentEnbid ="";

    public String currentBand2 = "";
    public String currentBandName = "";
    public String currentBandName2 = "";
    public String netMode = "";
    public String netMode2 = "";
    public String netType = "2g";
    public String netType2 = "";
    public String ispName = "none";
    public String cell = "";
    public String lac = "";
    public String plmn = "";
    public String soft = "";
    public String gui = "";
    public String wanIp = "";
    public String mac = "";
    public String intIp = "";
    public String dns = "";
    public String dns2 = "";
    public String sim = "";
    public String rssi = "";
    /**
     * Kept as a boxed Long starting at 0L, so readers unboxing it never meet a null before it is
     * first assigned.
     */
    public Long  headerDate = 0L;

    public String statMonthLimitGB = "";
    public BigInteger  statMonthDownload = BigInteger.ZERO;
    public BigInteger  statMonthUpload = BigInteger.ZERO;
    public BigInteger  statMonthLimit = BigInteger.ZERO;

    public boolean  statMonthLimitEnabled = false;
    public BigInteger  statDayData = BigInteger.ZERO;


    /**
     * Zero means not loaded yet: getMaxSpeed reads preferences while this is 0, so a stored 0 is
     * reread on every call.
     */
    private int _maxSpeed = 0;
    /**
     * 99 is the not-loaded marker tested by getMyTheme; real values are 0 for the dark style and
     * any other number for the light style.
     */
    private int theme = 99;
    public int themeRes = R.style.hueTheme;
    public int smsCount = 0;
    public int smsUCount = 0;
    public int smsPCount = 0;
    public int seconds = 0;
    public float chartsRange = 20f;

    public boolean readSms = true;
    public boolean firstLogin = true;
    public boolean logged = false;
    public boolean loginFlag = false;
    public boolean btnReconnectVisible = false;
    public boolean btnReconnectAuto = true;
    public boolean showChartValues = true;
    public boolean isChartExpanded = false;
    public boolean keepScreenOn = false;
    public boolean init = true;
    public boolean isFirstTime = true;
    /**
     * Stays null until the first addFragment call, so getFragments can return null before that.
     */
    private ArrayList<Fragment> _fragments;
    private Timer timer;
    private BillingClient billingClient;
    /**
     * Set to true only after a successful billing setup; OpenSubscription checks it and re-runs
     * setup instead of querying when it is false.
     */
    private boolean skuComplete = false;
    /**
     * Filled by GetSkuList in a fixed order; SetSub matches on the same positions, so the order of
     * entries matters.
     */
    public List<String> skuList = new ArrayList<>();
    /**
     * Holds purchase signatures rather than product ids; each GetPurchases callback replaces the
     * list, so whichever of the two queries answers last decides its content.
     */
    public List<String> buyedSkuList = new ArrayList<>();
    /**
     * Only appended to in this class, and kept in the same order as the signatures added
     * alongside.
     */
    public List<String> buyedSkuTokenList = new ArrayList<>();




    /**
     * Built once by getBands from resources and then reused for the life of the process.
     */
    private List<Band> bands = null;


    /**
     * Returns the live list itself, so changes made by the caller are visible to every other user
     * of the application object.
     */
    public ArrayList<Fragment> getFragments(){
        return _fragments;
    }

    /**
     * Creates the list lazily, so the first call also makes getFragments non-null.
     */
    public void addFragment(Fragment f){
        if(_fragments == null)
            _fragments = new ArrayList<>();
        _fragments.add(f);
    }




    /**
     * Fills the list with five product ids only when it is empty, so repeated calls keep one copy;
     * the position of each id is what SetSub uses to pick its label.
     */
    public List<String> GetSkuList(){
        if(skuList.size() == 0) {
            skuList.add("m10");
            skuList.add("m20");
            skuList.add("m50");
            skuList.add("m100");
            skuList.add("y1000");
        }


        return skuList;
    }

    /**
     * Builds the billing client only once and starts a connection whenever the client is missing
     * or not ready, so calling it again while ready does nothing.
     */
    public void SetupSku(final MainActivity activity, boolean showDialog) {
        if (billingClient == null || !billingClient.isReady()) {

            // Purchase updates are handled only on an OK response with a non-null list, and each
            // purchase is passed to handlePurchase.
            PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(activity, purchase);
                    }
                }
            };

            // The client keeps the listener from its first construction; later calls reuse that
            // client and only reconnect it.
            if(billingClient == null)
            {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
            }


            // Setup runs asynchronously, so the result reaches skuComplete and GetPurchases only
            // from inside this callback.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // On success, purchases are loaded right away so the info screen can show the
                    // current subscriptions.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                    {
                        skuComplete = true;
                        GetPurchases(activity);
                    }
                    else
                    {
                        // Setting lock also makes every later routerOp call return at once, so a
                        // failed billing setup stops router traffic as well as calling the
                        // activity's Lock.
                        lock = true;
                        activity.Lock();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {}
            });


        }
    }



    /**
     * Does nothing unless the client is ready, and then issues two independent queries (in-app and
     * subscription) whose callbacks may run in either order.
     */
    public void GetPurchases(final MainActivity activity) {

        if(billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(), (billingResult, list) -> {
                // Each callback starts a fresh signature list, so the second callback to arrive
                // overwrites what the first one found.
                buyedSkuList = new ArrayList<>();
                List<String> productName = new ArrayList<>();
                for (Purchase p : list) {
                    // Only purchases whose state equals 1 are counted; the inner loop walks all
                    // product names gathered so far in this callback and records the signature and
                    // token for each name that is a known product id.
                    if (p.getPurchaseState() == 1) {
                        productName.addAll(p.getProducts());
                        for (String name : productName)
                            if (skuList.indexOf(name) >= 0) {
                                buyedSkuList.add(p.getSignature());
                                buyedSkuTokenList.add(p.getPurchaseToken());
                            }
                    }
                }

                // SetSub is called only when some counted purchase was found, with force false so
                // that it does not start GetPurchases again.
                if (activity != null && productName.size() > 0)
                    SetSub(activity, productName, false);

            });

            // Same handling as the in-app query above, but for subscription purchases.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(), (billingResult, list) -> {
                buyedSkuList = new ArrayList<>();
                List<String> productName = new ArrayList<>();
                for (Purchase p : list) {
                    if (p.getPurchaseState() == 1) {
                        productName.addAll(p.getProducts());
                        for (String name : productName)
                            if (skuList.indexOf(name) >= 0) {
                                buyedSkuList.add(p.getSignature());
                                buyedSkuTokenList.add(p.getPurchaseToken());
                            }
                    }
                }

                if (activity != null && productName.size() > 0)
                    SetSub(activity, productName, false);

            });
        }

    }

    /**
     * Scales by the display density; for example, 50 dp at density 2.0 gives 100 px.
     */
    public float convertDpToPx(Context context,float dp){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Turns product ids into a comma-separated label string and hands it to the info fragment;
     * with force set, it also reloads purchases afterwards.
     */
    private void SetSub(final MainActivity activity,  List<String> newSub,  boolean force)
    {
        // Labels are matched by position to GetSkuList, so both lists must keep the same order and
        // length of five.
        String[] names = {"10€/m", "20€/m", "50€/m", "100€/m", "350€/y"};
        String s = "";
        for(String sub : newSub)
        {
            // Unknown ids are skipped; for example, ["m20", "y1000"] gives "20€/m, 350€/y",
            // because s only equals the initial "" literal on the first append and no separator
            // goes before the first label.
            int index = GetSkuList().indexOf(sub);
            if(index >= 0)

                s += (s == "" ? "" : ", ") + names[GetSkuList().indexOf(sub)];

        }
        String finalName = s;

        // The fragment update is posted to the activity's UI thread because view changes must run
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            activity.SetInfoFragmentSubs(finalName);
            }
        });
        // Forced refresh is used after a purchase is consumed, so the stored signature lists are
        // rebuilt from the store.
        if(force)
            GetPurchases(activity);

    }

    /**
     * Shows a dialog listing the subscription products not yet bought, sorted by price, and starts
     * the purchase flow for the tapped row.
     */
    public void OpenSubscription(final MainActivity activity)
    {
        final AlertDialog[] dialog = new AlertDialog[1];
        // Without a completed setup it falls through to the else branch, which restarts setup and
        // reports the failure with a toast.
        if(skuComplete) {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for(String sku : GetSkuList()) {
                // All five ids are queried as subscription products.
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

            // The product query is asynchronous; the dialog is built inside the callback and shown
            // on the UI thread.
            if(billingClient != null && billingClient.isReady()) {
                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull List<ProductDetails> productDetailsList) {


                                // The title switches to "change" wording when buyedSkuList has any
                                // entry.
                                final AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                                dlg.setTitle(buyedSkuList.size() > 0 ? R.string.change_subscription : R.string.buy_subscription);
                                TextView tv = new TextView(activity);
                                LinearLayout ll = new LinearLayout(activity);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                tv.setText(R.string.additional_support_DLG);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) convertDpToPx(activity,  50 * productDetailsList.size()));
                                lp.setMargins(20, 20, 20, 20);
                                ll2.setMargins(20, 20, 20, 20);
                                final ListView listView = new ListView(activity);
                                List<String> listName = new ArrayList<>();
                                List<Integer> listPrice = new ArrayList<>();
                                List<Integer> listInd = new ArrayList<>();
                                // ind counts every returned product, including skipped ones, so
                                // listInd can map a sorted row back to its position in
                                // productDetailsList.
                                int ind = -1;
                                for (ProductDetails productDetails : productDetailsList) {
                                    ind++;


                                    // A product is listed unless buyedSkuList holds an entry equal
                                    // to its name.
                                    if(buyedSkuList.size() <=  0 || buyedSkuList.indexOf(productDetails.getName()) < 0) {

                                        // The price is the numeric part of the product id after
                                        // its first character, for example "m20" gives 20 and
                                        // "y1000" gives 1000; an id without a number after the
                                        // first character would throw here.
                                        int price = Integer.parseInt(productDetails.getProductId().substring(1));

                                        // Picks the first emoji string for prices under 50 and the
                                        // second one otherwise.
                                        String emoji = price < 50 ? "\uD83D\uDCB2" : "\uD83D\uDCB0";
                                        productDetails.getName().toLowerCase().contains("month");
                                        // Only the part of the title before its first "(" is kept,
                                        // followed by the euro sign and the description.
                                        String name = String.format("%s %s€ ➜ %s" , emoji,   productDetails.getTitle().split("\\(")[0], productDetails.getDescription());
                                        // keep the list sorted by price
                                        int i = 0;
                                        // Insertion point is the count of earlier prices below
                                        // this one; for example, prices arriving as 50, 10, 20 end
                                        // up as 10, 20, 50, and equal prices go in front of the
                                        // ones already there.
                                        for (Integer p : listPrice)
                                            if (p < price)
                                                i++;
                                            else
                                                break;
                                        // The three lists are inserted at the same index so that
                                        // the name, price and source index of each row stay
                                        // aligned.
                                        listName.add(i, name);
                                        listPrice.add(i, price);
                                        listInd.add(i, ind);
                                    }
                                }


                                // position is a row in the sorted list, so it goes through listInd
                                // to reach the matching ProductDetails.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        // The row index is looked up in listInd, not used
                                        // directly, because the sort above reordered the rows.
                                        ProductDetails productDetails = productDetailsList.get(listInd.get(position));

                                        // Takes the first subscription offer of the product; its
                                        // offer token is required for a subscription purchase
                                        // flow.
                                        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                                new ArrayList<>();

                                                productDetailsParamsList.add(
                                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                .setProductDetails(productDetails)
                                                                .setOfferToken(offerToken)
                                                                .build()
                                                );
                                        // Launch the billing flow

                                            if(buyedSkuList.size() > 0)
                                            {
                                                // The flow is launched from the activity, and a
                                                // non-OK result is shown with its debug message in a
                                                // long toast.
                                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .build();

                                                BillingResult billingResult1 = billingClient.launchBillingFlow(activity, billingFlowParams);
                                                if(billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                                {
                                                    Toast.makeText(activity, billingResult1.getDebugMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else
                                            {
                                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .build();

                                                BillingResult billingResult1 = billingClient.launchBillingFlow(activity, billingFlowParams);
                                                if(billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                                {
                                                    Toast.makeText(activity, billingResult1.getDebugMessage(), Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        // dialog[0] is assigned only when the dialog is shown on
                                        // the UI thread, and the tap is handled after that, so
                                        // dismiss closes the dialog that is open.
                                        dialog[0].dismiss();
                                    }
                                });
                                listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, listName));
                                ll.addView(tv, lp);
                                ll.addView(listView, lp);
                                dlg.setView(ll);
                                // A null listener makes the close button simply dismiss the
                                // dialog.
                                dlg.setPositiveButton(getResources().getString(R.string.close), null);

                                // The response may arrive off the UI thread, so the dialog is
                                // shown through runOnUiThread, and the array slot lets the click
                                // listener reach the shown instance.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog[0] = dlg.show();
                                    }
                                });
                            }
                        }
                );
            }
            else
                Toast.makeText(activity, R.string.unable_connect_to_goolge, Toast.LENGTH_LONG).show();

        }
        else
        {
            // Restarts the billing connection so a later attempt can succeed, and tells the user
            // now that this one could not.
            SetupSku(activity, true);
            Toast.makeText(activity, R.string.unable_connect_to_goolge , Toast.LENGTH_LONG).show();
        }
    }




    /**
     * Consumes each updated purchase by its token and, once the store confirms it, thanks the user
     * and refreshes the subscription labels.
     */
    void handlePurchase(final MainActivity activity, final Purchase purchase) {

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // ITEM_ALREADY_OWNED is treated the same as OK, so a repeated update still refreshes the
        // displayed state.
        ConsumeResponseListener listener = (billingResult2, purchaseToken) -> {
            if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult2.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, getResources().getString(R.string.many_thank_blabla), Toast.LENGTH_LONG).show();
                    }
                });

                // force true makes SetSub reload purchases afterwards, which rebuilds buyedSkuList
                // from the store.
                SetSub(activity, purchase.getProducts(), true);
            }

        };
        // Consumption is asynchronous; nothing happens on responses other than the two accepted
        // codes.
        billingClient.consumeAsync(consumeParams, listener);
    }






    /**
     * Shows a centred toast whose background is the positive drawable when type is true and the
     * negative drawable otherwise.
     */
    private void MyToast(Activity activity,  String message, int time, boolean type)
    {
        Toast toast = Toast.makeText(activity, message, time);
        toast.setGravity(Gravity.CENTER, 0,0);
        // The toast's own view is restyled, so this depends on makeText returning a toast whose
        // view is available.
        View v = toast.getView();
        if(type)
        v.setBackgroundResource(R.drawable.mytoast);
        else
            v.setBackgroundResource(R.drawable.mytoast_neg);
        toast.show();
    }

    /**
     * Formats a byte count with two decimals in the default locale, then trims a trailing zero;
     * for example, 1536 bytes gives 1536/1024 = "1.50", trimmed to "1.5KB".
     */
    @SuppressLint("DefaultLocale")
    public String GetValueDataUnitByBigInt(BigInteger value){
        String param = "B";
        BigInteger temp = BigInteger.valueOf(1024);
        // Integer division truncates toward zero, so only values of -1024 or lower give a negative
        // sizeKB; smaller negatives fall into the KB branch.
        BigInteger sizeKB = value.divide(temp);
        // Negative totals at or below -1024 are reported as zero gigabytes.
        if(sizeKB.compareTo(BigInteger.ZERO) == -1) {
            return "0.0GB";
        }
        String size = "";
        // Below 1024 KB the KB figure comes from the full byte value, so 512 bytes gives "0.50",
        // trimmed to "0.5KB".
        if(sizeKB.compareTo(temp) == -1) {
            param = "KB";
            size = String.format("%.2f", (value.floatValue()/1024))   ;

        }
        else
        {
            // Each further level divides the whole-unit count from the previous level by 1024; for
            // example, 1048576 bytes gives sizeKB 1024, sizeMB 1, and prints 1024/1024 = 1.00 in
            // MB.
            BigInteger sizeMB = sizeKB.divide(temp);
            if(sizeMB.compareTo(temp) == -1) {
                param = "MB";
                size = String.format("%.2f", (sizeKB.floatValue()/1024))   ;
            }
            else
            {

                BigInteger sizeGB = sizeMB.divide(temp);
                if( sizeGB.compareTo(temp) == -1) {
                    param = "GB";
                    size = String.format("%.2f", (sizeMB.floatValue()/1024));
                }
                else
                {
                    // At or beyond 1024 TB, no unit is assigned, so the raw byte value is printed
                    // with the initial "B" unit.
                    if(sizeGB.divide(temp).compareTo(temp) == -1) {
                        param = "TB";

                        size = String.format("%.2f", (sizeGB.floatValue()/1024)) ;
                    }
                    else
                        size = String.format("%.2f", (value.floatValue()))   ;
                }
            }
        }
            // Only one zero is dropped, unless the text ends in ",0" followed by that zero, in
            // which case the whole decimal part goes: "2,00" becomes "2", while "2.00" becomes
            // "2.0".
            if(size.endsWith("0"))
            {
                if(size.substring(0,size.length() - 1).endsWith(",0"))
                    size = size.substring(0, size.length() - 3);
                else
                    size = size.substring(0, size.length() - 1);
            }
        return size + param;
    }

    /**
     * Updates the cached band and writes it with apply, so the field changes at once and the disk
     * write follows asynchronously.
     */
    public void setRecent(String value)
    {
        _recentBand = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("RecentBand", value);
        editor.apply();
    }

    /**
     * Loads from preferences only while the field is still the initial empty literal; after that
     * the cached value is returned without touching preferences.
     */
    public String getRecent()
    {
        if(_recentBand == "")
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _recentBand = settings.getString("RecentBand" , "");
        }
        return _recentBand;
    }

    public void setIPs(String value)
    {
        _recentIPs = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("RecentIPs", value);
        editor.apply();
    }

    /**
     * Semicolon-separated address list, loaded lazily like getRecent.
     */
    public String getIPs()
    {
        if(_recentIPs == "")
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            // On first use, a built-in list of four semicolon-separated addresses is the fallback
            // when nothing has been stored.
            _recentIPs = settings.getString("RecentIPs" , "192.168.1.1;192.168.2.1;192.168.4.1;192.168.8.1");
        }
        return _recentIPs;
    }


    /**
     * Saves the theme and applies it at once, which changes themeRes for later readers.
     */
    public void setMyTheme(int value)
    {
        theme = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Theme", value);
        editor.apply();
        // ApplyTheme maps 0 to the dark style and any other value to the light style.
        ApplyTheme(theme);

    }

    /**
     * Builds the band list once from the bandsName resource; every entry must contain a ";" or the
     * split below throws.
     */
    public  List<Band> getBands() {
        if(bands == null)
        {
            bands = new ArrayList<>();
            List<String> list = Arrays.asList(getResources().getStringArray(R.array.bandsName));
            for(int i =0 ;i < list.size(); i++) {
                Band b = new Band();
                b.id = i + 1;
                // Each resource entry has the form name;hex, and ids are 1-based positions in the
                // resource array.
                String[] g = list.get(i).split(";");
                b.name = g[0];
                b.hex = g[1];
                // The duplex type is TDD when the name contains "tdd" in any letter case, and FDD
                // in every other case.
                b.type = b.name.toLowerCase().contains("tdd") ? "TDD" : "FDD";

                bands.add(b);
            }
        }
        return bands;
    }

    public  ArrayList<String> getBandNames(List<Band> bands){
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < bands.size(); i++) {
            strings.add(bands.get(i).name);
        }
        return strings;
    }


    /**
     * Returns the hex string of the single bit for a band number, 2^(n-1): the leading digit is 1,
     * 2, 4 or 8, followed by n/4 zeros, with one zero fewer when n is a multiple of 4.
     */
    public String getHexByBandNo(int rowNumber) {
        String hex = "";
        // bt is the count of whole hex digits below the band's bit, and rest picks the digit
        // value; for example, 20 gives bt 5 and rest 0, so the result is "8" plus four zeros,
        // which is 0x80000 = 2^19.
        int bt = rowNumber / 4;
        int rest = rowNumber % 4;

        switch (rest) {
            case 0:
                for(int z =0; z < bt -1;z++)
                    hex += "0";
                // When n is a multiple of 4, the bit is the top one of the previous digit, so one
                // zero fewer is written; 4 gives "8".
                return "8"+hex;
            default:
                // rest 1 means the lowest bit of its digit: 1 gives "1" and 5 gives "10".
                if (rowNumber == 1 || rest == 1) {
                    for(int z =0; z < bt;z++)
                        hex += "0";
                    return "1"+hex;
                }
                // Even here means rest 2: 6 gives "20" (2^5).
                if (rowNumber%2 == 0) {
                    for(int z =0; z < bt;z++)
                        hex += "0";
                    return "2"+hex;
                }
                if (rowNumber%2 == 1) {
                    for(int z =0; z < bt;z++)
                        hex += "0";
                    return "4"+hex;
                }
        }
        // Reached only for negative odd input, where both % results are -1.
        return "error";
    }



    /**
     * Returns the hex strings in the same order as the given bands.
     */
    public  ArrayList<String> getBandHexes(List<Band> bands){
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < bands.size(); i++) {
            strings.add(bands.get(i).hex);
        }
        return strings;
    }

    /**
     * Linear search by exact name, returning the first match or -1 when nothing matches.
     */
    public  int getIndexByName(List<Band> bands,  String name){
        int index = -1;
        for (int i = 0; i < bands.size(); i++) {
            if(bands.get(i).name.equals(name))
            {
                index = i;
                break;
            }

        }
        return index;
    }

    /**
     * Splits a combined band mask into the entries of the bands resource whose bits it contains,
     * returning them joined by CRLF, or "" when the input is not valid hex or is negative.
     */
    public String getAggValByHex(String hex)
    {
        BigInteger INPUTLTE;
        List<String> list;
        String res;
        try {
            // Parsed as unsigned hex text; a leading minus sign is the only way to reach the
            // negative check.
            INPUTLTE = new BigInteger(hex, 16) ;
            if(INPUTLTE.compareTo(BigInteger.ZERO) < 0)
                return "";
            list = Arrays.asList(getResources().getStringArray(R.array.bands));
            // The list is walked from its last resource entry first, so with entries in ascending
            // band order the highest bit is removed first.
            Collections.reverse(list);
            res = "";
        } catch (Exception x){
            return "";
        }
        try {
            for(int i =0 ;i < list.size(); i++) {
                String bandNumraw =  list.get(i);
                // The band number is read from after the first character of the entry up to the
                // first dash, then turned into its bit mask.
                String strHex = getHexByBandNo(Integer.parseInt(bandNumraw.substring(1).split("-")[0]));

                BigInteger bigHEXBAND = new BigInteger(strHex, 16);
                // The entry is taken when its bit still fits in the remainder; for example, mask
                // 0x84 takes band 8 (0x80) and leaves 4, then takes band 3 (4) and leaves 0.
                if(  INPUTLTE.subtract(bigHEXBAND).compareTo(BigInteger.ZERO) >= 0)
                {
                    INPUTLTE = INPUTLTE.subtract(bigHEXBAND);
                    // Entries are prepended, and the separator goes in only while bits remain, so
                    // the 0x84 example returns the band 3 entry, then CRLF, then the band 8 entry.
                    res = (INPUTLTE.compareTo(BigInteger.ZERO) == 0 ? "" : "\r\n") +list.get(i) + res;
                }
                // Returns as soon as every bit has been matched; bits that match no entry leave a
                // remainder, and the loop then ends with a partial result.
                if(INPUTLTE.compareTo(BigInteger.ZERO) == 0)
                    return res;

            }


            // Reached when the list runs out before the remainder hits zero.
            return res;
        } catch (Exception x){
            // return the bands collected so far
        }
        // An entry that fails to parse ends the walk, and the bands matched before it are
        // returned.
        return res;
    }

    /**
     * Linear search by exact hex string, returning the first match or -1.
     */
    public  int getIndexByHex(List<Band> bands,  String hex){
        int index = -1;
        for (int i = 0; i < bands.size(); i++) {
            if(bands.get(i).hex.equals(hex))
            {
                index = i;
                break;
            }

        }
        return index;
    }

    /**
     * Returns the name of the first band with this exact hex string, or null when none matches.
     */
    public  String getNameByHex(List<Band> bands,  String hex){
        String name = null;
        for (int i = 0; i < bands.size(); i++) {
            if(bands.get(i).hex.equals(hex))
            {
                name = bands.get(i).name;
                break;
            }

        }
        return name;
    }
    /**
     * Returns the hex of the first band with this exact name, or null when none matches.
     */
    public  String getHexByName(List<Band> bands,  String name){
        String hex =null;
        for (int i = 0; i < bands.size(); i++) {
            if(bands.get(i).name.equals(name))
            {
                hex = bands.get(i).hex;
                break;
            }
        }
        return hex;
    }

    /**
     * Calls setTheme on the application context and records the chosen style in themeRes for
     * activities to read.
     */
    private void ApplyTheme(int value)
    {
        if(value == 0)
            themeRes = R.style.hueTheme;
        else
            themeRes = R.style.hueThemeLight;
        setTheme(themeRes);


    }

    /**
     * On the first call the stored theme is loaded (0 when none is stored) and applied; later
     * calls return the cached value without reapplying it.
     */
    public int getMyTheme()
    {
        // The 99 marker set at field initialisation means preferences have not been read yet.
        if(theme == 99)
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            theme = settings.getInt("Theme" , 0);
            ApplyTheme(theme);
        }
        return theme;

    }

    /**
     * Stores the session cookie both in memory and in preferences, so it survives a restart.
     */
    public void setCookie(String value)
    {
        _cookie = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Cookie", value);
        editor.apply();

    }

    /**
     * Loads the cookie lazily, with the same first-use rule as getRecent.
     */
    public String getCookie()
    {
        if(_cookie == "")
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _cookie = settings.getString("Cookie" , "");
        }
        return _cookie;

    }

    public void setChartVisible(boolean value)
    {
        isChartExpanded = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isChartExpanded", value);
        editor.apply();

    }

    public void setKeepScreenOn(boolean value)
    {
        keepScreenOn = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("keepScreenOn", value);
        editor.apply();
    }

    /**
     * Unlike the string getters, this rereads preferences on every call and overwrites the public
     * field, discarding any direct assignment to it.
     */
    public boolean getKeepScreenOn()
    {
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        // Defaults to false when nothing is stored.
        keepScreenOn = settings.getBoolean("keepScreenOn" , false);

        return keepScreenOn;
    }



    /**
     * Rereads the stored flag on every call, with false as the default.
     */
    public boolean getChartVisible()
    {
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        isChartExpanded = settings.getBoolean("isChartExpanded" , false);

        return isChartExpanded;
    }

    public void setChartValues(boolean value)
    {
        showChartValues = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("showChartValues", value);
        editor.apply();

    }

    /**
     * Rereads the stored flag on every call, with true as the default, matching the field's
     * initial value.
     */
    public boolean getChartValues()
    {
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        showChartValues = settings.getBoolean("showChartValues" , true);

        return showChartValues;
    }

    public void setChartsRange(float value)
    {
        chartsRange = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("chartsRange", value);
        editor.apply();

    }

    /**
     * Rereads the stored range on every call, with 20 as the default.
     */
    public float getChartsRange()
    {
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        chartsRange = settings.getFloat("chartsRange" , 20f);

        return chartsRange;
    }

    public void setBtnReconnectVisible(boolean value)
    {
        btnReconnectVisible = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("btnReconnectVisible", value);
        editor.apply();
    }

    /**
     * Rereads preferences each time, with false as the default.
     */
    public boolean getBtnReconnectVisible()
    {
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        btnReconnectVisible = settings.getBoolean("btnReconnectVisible" , false);
        return btnReconnectVisible;
    }

    public void setBtnReconnectAuto(boolean value)
    {
        btnReconnectAuto = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("btnReconnectAuto", value);
        editor.apply();
    }

    /**
     * Rereads preferences each time, with true as the default.
     */
    public boolean getBtnReconnectAuto()
    {
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        btnReconnectAuto = settings.getBoolean("btnReconnectAuto" , true);
        return btnReconnectAuto;
    }

    /**
     * Loads the saved eNB id lazily on first use and caches it afterwards.
     */
    public String getEnbid()
    {
        if(savedEnbid == "")
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            savedEnbid = settings.getString("eNBID" , "");
        }
        return savedEnbid;
    }

    /**
     * Writes the value to the cache and to preferences together, so getEnbid returns it without
     * reloading.
     */
    public void setEnbid(String value)
    {
        savedEnbid = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("eNBID", value);
        editor.apply();
    }


    /**
     * Persists the token so that getToken can restore it after a restart.
     */
    public void setToken(String value)
    {

        _token = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Token", value);
        editor.apply();
    }

    /**
     * Loads lazily, like the other cached strings.
     */
    public String getToken()
    {
        if(_token == "")
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _token = settings.getString("Token" , "");
        }
        return _token;
    }

    /**
     * Parses a decimal band number and returns its single-bit hex, for example "3" gives "4"; text
     * that is not a number gives "".
     */
    public String GetBandHex(String value) {

        try {
            return getHexByBandNo(Integer.parseInt(value));
        } catch (Exception x) {

            return "";
        }

    }


    /**
     * Saves the value; storing 0 makes getMaxSpeed read preferences again on every call.
     */
    public void setMaxSpeed(int value)
    {
        _maxSpeed = value;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("MaxSpeed", value);
        editor.apply();
    }


    /**
     * Lazily loads the stored maximum speed, using 100 when none is stored.
     */
    public int getMaxSpeed()
    {
        // Zero is the not-loaded marker, so a stored 0 is read again on each call.
        if(_maxSpeed == 0)
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _maxSpeed = settings.getInt("MaxSpeed" , 100);
        }
        return _maxSpeed;
    }



    /**
     * devName must be set before calling, because it is appended after a ";" and both the field
     * and preferences hold the combined string.
     */
    public void setPrevRouter(String value)
    {
        // Since the cache holds the combined value, getPrevRouter returns value;devName rather
        // than the plain value.
        _prevRouter = value + ";" + devName;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PrevRouter", _prevRouter);
        editor.apply();
    }
    /**
     * Loads lazily on first use and returns the combined value;devName string.
     */
    public String getPrevRouter()
    {
        if(_prevRouter == "")
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _prevRouter = settings.getString("PrevRouter" , "");
        }
        return _prevRouter;
    }
    /**
     * Stores the login user name in memory and in preferences.
     */
    public void setUser(String user)
    {
        _user = user;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("User", user);
        editor.apply();
    }
    /**
     * Reloads only when the field is the initial empty literal; the field starts with a non-empty
     * default, so the stored name is read only after it has been set to that literal.
     */
    public String getUserName()
    {
        if(_user == "")
        {
            if(settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _user = settings.getString("User" , "");
        }
        return _user;
    }

    /**
     * Changing the host also clears wanIp, so the shown WAN address is not left over from the
     * previous router.
     */
    public void setIP(String ip)
    {
        _hostip = ip;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("IP", ip);
        editor.apply();
        // Cleared here so that stale WAN data from another host is not shown.
        wanIp = "";
    }


    /**
     * Saves the user, both passwords and the host in one apply, and clears wanIp like setIP.
     */
    public void setUserSettings(String user, String pass, String passO, String ip)
    {
        _hostip = ip;
        _user = user;
        _pass = pass;
        _passO = passO;

        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Pass", pass);
        editor.putString("PassO", passO);
        editor.putString("IP", ip);
        editor.putString("User", user);
        editor.apply();
        // The WAN address belongs to the previous host, so it is reset.
        wanIp = "";
    }

    /**
     * Returns true exactly once per preferences file: the first call sees the default true and
     * stores false for all later calls.
     */
    public boolean getSetStart()
    {
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The result is also kept in the public isFirstTime field.
        isFirstTime = settings.getBoolean("isFirstTime", true);
        if(isFirstTime)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isFirstTime", false);
            editor.apply();
        }
        return  isFirstTime;
    }
    /**
     * Host address used to build router URLs in routerOp, loaded lazily from preferences.
     */
    public String getIP()
    {
        if(_hostip == "") {
            if (settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _hostip = settings.getString("IP", "");
        }
        return _hostip;
    }
    /**
     * Updates both passwords in memory and in preferences in one apply.
     */
    public void setPass(String pass, String passO)
    {
        _pass = pass;
        _passO = passO;
        if(settings == null)
            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Pass", pass);
        editor.putString("PassO", passO);
        editor.apply();
    }
    /**
     * Loads the password lazily on first use.
     */
    public String getPass()
    {
        if(_pass == "") {
            if (settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _pass = settings.getString("Pass", "");
        }
        return _pass;
    }



    /**
     * Loads the second password value lazily, like getPass.
     */
    public String getPassO()
    {
        if(_passO == "") {
            if (settings == null)
                settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            _passO = settings.getString("PassO", "");
        }
        return _passO;
    }


    /**
     * Puts plain text with an empty label onto the system clipboard, replacing its current
     * content.
     */
    public void SetClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }


    /**
     * Builds a horizontal row with a 24 dp tinted icon and 14 sp text, wrapped in an outer layout
     * that is returned to the caller.
     */
    public View createTitle(Activity context, int resourceId, int iconColor, String value)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float scale = context.getResources().getDisplayMetrics().density;
        // The icon size is converted to pixels by density, while the margins below are raw pixels.
        int dpAsPixels = (int) (24*scale);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dpAsPixels, dpAsPixels);
        lp.setMargins(10, 10, 10, 10);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(10, 0, 0, 0);
        ImageView imageView = new ImageView(context);
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setLayoutParams(lp);
        imageView.setImageResource(resourceId);
        imageView.setColorFilter(iconColor);
        TextView textView = new TextView(context);
        textView.setText(value);
        // The fixed id 1 lets callers find the text view inside the returned row.
        textView.setId(1);
        textView.setLayoutParams(lp1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        linearLayout2.addView(imageView, ll);
        linearLayout2.addView(textView);
        linearLayout.addView(linearLayout2);
        return  linearLayout;
    }

    /**
     * Sends one request to the router through AsyncTask, choosing among three constructor flag
     * sets: quiet, normal, or a login attempt.
     */
    public void routerOp(Activity activity, boolean showError, String responseUrl, String post){
        // Returns without sending while lock is set, or during reconnection unless the path is the
        // net-mode endpoint or a post body is present.
        if(lock || (reconnection && !responseUrl.equals("/api/net/net-mode")   && post.equals("")))
            return;
        String url = responseUrl.startsWith("http") ? responseUrl : "http://" + getIP() + responseUrl;
        if(!showError) {
            // With showError false the request is sent with empty credentials and the first
            // boolean flag set, and none of the login state changes.
            AsyncTask task = new AsyncTask(activity, getIP(),  url, post, "",  getCookie(), getToken(), true, false);
            task.execute();
            return;
        }

        try {


            String basicAuth  = "";
            // Credentials are passed only on the first request after start, because firstLogin is
            // cleared right after.
            if(firstLogin){
                basicAuth = getUserName() + ":" + getPass() ;
            }


            // Cleared after its first use, so later requests carry an empty basicAuth on the
            // normal path.
            if(firstLogin )
                firstLogin = false;

            AsyncTask task;
            // Once a login has started or succeeded, requests use the normal path without the last
            // flag set.
            if (loginFlag || logged) {
                task = new AsyncTask(activity, getIP(), url, post, basicAuth,   getCookie(), getToken(), false, false);
            } else {

                // The first call before login marks the login as started, so later calls take the
                // normal path.
                loginFlag = true;
                String  basicAuth2  = getUserName() + ":" + getPass() ;
                // While lock stays true, every later routerOp call returns at the first check.
                this.lock = true;
                task = new AsyncTask(activity, getIP(), url, post, basicAuth2, getCookie(), getToken(), false, true);
            }
            task.execute();
        } catch (Exception x) {
            x.getMessage();
        }
    }

    /**
     * Shared gate checked by routerOp; the login path and a failed billing setup both set it.
     */
    public boolean lock = false;
    /**
     * While true, routerOp lets through only net-mode requests and requests that carry a post
     * body.
     */
    public boolean reconnection = false;

    public List<String> queue = new ArrayList<>();

    /**
     * Loads and applies the stored theme when the process starts, before any activity reads
     * themeRes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        getMyTheme();
    }

    /**
     * Reads a whole file into memory and closes it in every case, including when reading fails.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // Casting to int drops the high bits, so any length that the cast changes, for example
            // a 3 GB file, is caught by the check below.
            int length = (int) longlength;
            // Files whose length does not fit in an int are rejected before the buffer is
            // allocated.
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

}
