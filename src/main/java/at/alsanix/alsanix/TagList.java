/*
 * Main activity listing the signed-in user's tags in a RecyclerView whose adapter is built on the
 * tag list held by the FBTagListDB object. The database listener refreshes the adapter and stores
 * the tag count in the activity's private preferences. onCreate binds the Google Play billing
 * service, and each connection starts a background purchase check that writes the paid flag to the
 * same preferences. onPrepareOptionsMenu reads that flag to pick the premium or free menu. Boolean
 * extras on incoming intents (delete, rename, change, add, purchase) are routed through
 * handleIntent from both onCreate and onNewIntent. The chosen sort option is stored under
 * PREFKEY_SORT_OPTION and applied through db.sortTags.
 */
package at.alsanix.alsanix;

import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets sort choices back through onFinishSortingDialog and search text through the SearchView
 * callbacks.
 */
public class TagList extends AppCompatActivity implements SortingDialog.SortingDialogListener, SearchView.OnQueryTextListener {

    private List<Tag> listTags; // Tagliste
    private TagListAdapter mAdapter;

    /**
     * Read only in onCreate; later re-sorts read the option straight from preferences instead.
     */
    private int SortMode;  // Sortiermodus

    /**
     * Boolean flags tested by handleIntent; EXTRA_TAG_KEY carries the key string of the tag they
     * apply to.
     */
    public static final String EXTRA_TAG_DELETE = "at.alsanix.alsanix.TAG_DELETE";
    public static final String EXTRA_TAG_NAME_CHANGED= "at.alsanix.alsanix.TAG_NAME_CHANGED";
    public static final String EXTRA_TAG_CHANGED= "at.alsanix.alsanix.TAG_CHANGED";
    public static final String EXTRA_TAG_KEY= "at.alsanix.alsanix.TAG_KEY";
    public static final String EXTRA_TAG_ID= "at.alsanix.alsanix.TAG_ID";
    public static final String EXTRA_TAG_ADDED = "at.alsanix.alsanix.TAG_ADDED";
    public static final String EXTRA_PURCHASE = "at.alsanix.alsanix.PURCHASE";

    /**
     * Key passed to Security.verifyPurchase on both the live purchase path and the background
     * ownership check.
     */
    public static final String SIGNATURE = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Written by setPurchased and removePurchased and read by isPurchased, all through
     * getPreferences, so the value belongs to this activity only.
     */
    public static final String PREFKEY_PAIED = "at.alsanix.alsanix.PAIED";
    public static final String PREFKEY_TAGCOUNT = "at.alsanix.alsanix.TAGCOUNT";

    public static final String PREFKEY_SORT_OPTION = "at.alsanix.alsanix.SORT_OPTION";

    private ActionBar mActionBar;   // Actionbar
    private FirebaseAuth mAuth;     // Status der Firebase Authentifizierung
    private FirebaseUser user;      // User Object

    private FBTagListDB db;         // Datenbank

    private NfcAdapter mNfcAdapter; // NFC Schnittstelle
    private IInAppBillingService mService; // Billing Service
    private RecyclerView tagListView;    // ListView
    static final String SKU_UNLIMITED_TAGS = "unlimited_tags";  // ID des In-App Produkts
    public static final int MAX_FREE_TAGS = 5;                  // Maximale Anzahl an nicht bezahlten Tags
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * mService stays null until the binding connects and goes back to null on disconnect;
     * startPurchase returns early while it is null.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {  // Billing Service
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // The purchase check runs on every connect, so the paid flag is re-checked each time
            // the service is bound.
            checkPurchases();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) { // Activity Start
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); // initialise iAB Service intent
        // Setting the package makes the bind intent explicit so that it goes only to the Play
        // Store app.
        serviceIntent.setPackage("com.android.vending"); // service intent to com.android.vending (Google Play)
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE); // bind Service

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Names ascending is used when no sort choice has been saved yet.
        SortMode = preferences.getInt(PREFKEY_SORT_OPTION, SortingDialog.SORT_NAME_ASC);

        // Create FirebaseAuth
        mAuth = FirebaseAuth.getInstance();

        // Check if there is a Firebase User
        if (mAuth.getCurrentUser() == null){
            // If no logged in User, show Login Screen
            Intent signInIntent = new Intent(this, SignIn.class);
            // onCreate does not stop after launching sign-in; the database, views and adapter are
            // still set up below.
            startActivity(signInIntent);
        }

        // Create DB Object
        db = new FBTagListDB(this);
        // The callback uses mAdapter, which is assigned further down, so the adapter must exist
        // before the database reports any change.
        db.addListener(new FBTagListDB.FBTagListDBListener() {
            @Override
            public void onDataChange() {
                mAdapter.notifyDataSetChanged();
                setTagCount(db.tagCount());
            }
        });

        setContentView(R.layout.activity_tag_list); // set Viewlayout
        this.tagListView = (RecyclerView) findViewById(R.id.tag_list_view);  // find ListViewItem

        mActionBar = getSupportActionBar(); // Actionbar
        mActionBar.setTitle(R.string.title_activity_tag_list); // Actionbar Title
        mActionBar.setElevation(0); // Actionbar Shadow Elevation

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        tagListView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new TagListAdapter(db.listTags);
        // The adapter is built on db.listTags, and sorting is then requested through db rather
        // than on a local list.
        tagListView.setAdapter(mAdapter);
        db.sortTags(SortMode); // apply the saved sort option

        // Handles the launch intent too, so a flag that starts this activity is acted on just as
        // it is in onNewIntent.
        handleIntent(getIntent());

    }

    protected void checkPurchases(){
        // The current mService is handed to the task; this runs from onServiceConnected, where it
        // has just been set.
        new updatePurchases().execute(mService); // Check Google Play for purchased items
    }

    protected void startPurchase(){ // Workflow for In-App Purchase Menuitem
        Bundle buyIntentBundle = new Bundle();
        // If getBuyIntent throws, the empty Bundle stays, getInt returns 0, and since the Bundle
        // holds no BUY_INTENT nothing is launched and no toast is shown.
        try {
            if (mService == null) return;

            // Create BuyIntent from BillingService
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    SKU_UNLIMITED_TAGS, "inapp", "YOUR_DEVELOPER_PAYLOAD");
        } catch (RemoteException e) {
            Log.d("AlsaNix", e.toString());
        }
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response == 0) { // Check if response successful
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) { // Create Purchase Intent
                try {
                    // Request code 1001 is the one onActivityResult checks for.
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001,
                            new Intent(),
                            0,
                            0,
                            0);
                } catch (IntentSender.SendIntentException e) {
                    Log.d("AlsaNix", e.toString());
                }
            }

        } else {
            // Any non-zero response code only shows a toast; no retry is made.
            Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {                 // After Purchase try
        // Only results for request 1001 are handled here; all other request codes are ignored.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // The paid flag is set only when the result is OK, the product id matches
            // SKU_UNLIMITED_TAGS and the signature verifies; a JSON error is only logged.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equals(SKU_UNLIMITED_TAGS)
                            && Security.verifyPurchase(SIGNATURE, purchaseData, dataSignature)){
                        setPurchased();
                        invalidateOptionsMenu();
                        Toast.makeText(this, R.string.purchase_success, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    Log.d("AlsaNix", e.toString());
                }
            }
        }
    }

    /**
     * Sets the paid flag true if any owned SKU_UNLIMITED_TAGS entry verifies with purchaseState 0,
     * and false otherwise. A RemoteException or a JSON error returns early and leaves the flag as
     * it was.
     */
    public class updatePurchases extends AsyncTask<IInAppBillingService, Void, Void> { // Get Purchases from Billing Service with Verification
        @Override
        protected Void doInBackground(IInAppBillingService... params) {
            // This parameter hides the activity field, so the task uses the service instance
            // passed to execute.
            IInAppBillingService mService = params[0];

            ArrayList<String> skus = new ArrayList<String>();
            skus.add(SKU_UNLIMITED_TAGS);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skus);

            Bundle ownedItems = new Bundle();
            try {
                // A null continuation token asks for the first page of owned items.
                ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                Log.d("AlsaNix", e.toString());
                return null;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.d("AlsaNix",new Integer(response).toString());
            boolean skuFound = false;
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The SKU, data and signature lists are read in parallel by the same index i.
                if (ownedSkus != null){
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        if (ownedSkus.get(i).equals(SKU_UNLIMITED_TAGS)) {

                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);

                            // Starts at 1 so the entry does not count as owned unless the JSON
                            // gives purchaseState 0.
                            int purchaseStatus = 1;
                            try {
                                JSONObject jo = new JSONObject(purchaseData);
                                purchaseStatus = jo.getInt("purchaseState");
                            } catch (JSONException e) {
                                return null;
                            }
                            if (Security.verifyPurchase(SIGNATURE, purchaseData, signature) && purchaseStatus == 0){
                                Log.d("AlsaNix", "Sku is owned: " + sku);
                                setPurchased();
                                skuFound = true;
                            }
                        }
                    }
                }
                // Also runs when the item list is null, so a zero response without items clears
                // Premium.
                if (!skuFound) removePurchased(); // Remove Premium if purchase can't be verified to be valid

                // if continuationToken != null, call getPurchases again
                // and pass in the token to retrieve more items
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after every return from doInBackground, including early
            // ones, so the menu is rebuilt each time.
            invalidateOptionsMenu();
            super.onPostExecute(aVoid);
        }
    }

    private void setPurchased() { // Set Premium Status in Shared Preferences to true
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREFKEY_PAIED, true);
        // commit writes synchronously, so a later isPurchased call reads the new value.
        editor.commit();
    }

    private void removePurchased() { // Set Premium Status in Shared Preferences to false
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREFKEY_PAIED, false);
        editor.commit();
    }

    private boolean isPurchased() { // Check for Premium
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFKEY_PAIED, false);
    }

    /**
     * Called from the database listener and from onResume after tags are reloaded.
     */
    private void setTagCount(int count) { // Save cached Unique Tag Count in Shared Preferences
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(PREFKEY_TAGCOUNT, count);
        editor.commit();
    }

    protected void handleIntent(Intent intent) { // Handle Scan Intent
        // Flags are tested in this order and only the first true one is handled, so an intent with
        // both TAG_DELETE and TAG_ADDED only deletes.
        if (intent.getBooleanExtra(EXTRA_TAG_DELETE, false)) { // Delete Tag
            deleteTag(intent.getStringExtra(EXTRA_TAG_KEY));
        }
        else if (intent.getBooleanExtra(EXTRA_TAG_NAME_CHANGED, false)){ // Change Tag Name
            // Only a name change asks for a re-sort, since the saved sort order may depend on the
            // name.
            editTag(intent.getStringExtra(EXTRA_TAG_KEY), true);
        }
        else if(intent.getBooleanExtra(EXTRA_TAG_CHANGED, false)){ // Update Tag to Last Scan
            editTag(intent.getStringExtra(EXTRA_TAG_KEY), false);
        }
        else if(intent.getBooleanExtra(EXTRA_TAG_ADDED, false)){ // Tag with ID seen first Time
            mAdapter.notifyDataSetChanged();
        }
        else if(intent.getBooleanExtra(EXTRA_PURCHASE, false)){ // Start In-App Purchase from Popup Dialog in MenuItem Select
            startPurchase();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) { // On new Intent Handle Intent
        super.onNewIntent(intent);
        // Reuses the same routing as onCreate for intents delivered while this activity already
        // exists.
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // CreateOptionsMenu
        return super.onCreateOptionsMenu(menu);
    }

    // Menu is rebuilt every time it is prepared, depending on Premium and login state
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is cleared before inflating because this method runs on every
        // invalidateOptionsMenu call, and without the clear the items would pile up.
        menu.clear();
        int mId;
        // With the paid flag set the full menu is used; otherwise the free menu is used.
        if (isPurchased()){ // Check for Premium
            mId = R.menu.menu_tag_list;
        }
        else {
            mId = R.menu.menu_tag_list_free;
        }
        inflater.inflate(mId, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search listener is attached again each time because the SearchView comes from the
        // menu that was just inflated.
        searchView.setOnQueryTextListener(this);

        MenuItem loginItem = menu.findItem(R.id.action_login);
        // When a user is signed in the item reads as logout; otherwise it keeps the title from the
        // menu resource.
        if (mAuth.getCurrentUser() != null){
            loginItem.setTitle(R.string.action_logout);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // MenuItem selected
        int id = item.getItemId();

        // Workflow: Write new Tag
        if (id == R.id.action_write_new_tag) {
            Intent intent = new Intent(this, WriteNewTag.class);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        }

        // Workflow: Login screen
        else if (id == R.id.action_login) {
            Intent intent_login = new Intent(this, SignIn.class);
            intent_login.setAction(Intent.ACTION_VIEW);
            startActivity(intent_login);
        }

        // Workflow: Sort
        else if (id == R.id.action_sort) {
            // The dialog reports the user's choice back through onFinishSortingDialog.
            DialogFragment SortDialog = new SortingDialog();
            SortDialog.show(getFragmentManager(), "SortingDialog");
        }

        else if (id == R.id.action_purchase_unlimited) { // Workflow: Start Purchase Flow
            startPurchase();
        }

        // Every branch still passes the item on to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishSortingDialog(int sort_option) { // Handle Sorting Choice
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Compares the choice with the saved option, which defaults to name ascending as in
        // onCreate, so picking name ascending with nothing saved changes nothing.
        if (sort_option != preferences.getInt(PREFKEY_SORT_OPTION, SortingDialog.SORT_NAME_ASC)){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(PREFKEY_SORT_OPTION, sort_option);
            editor.commit();

            // SortListTags reads the option back from preferences, so the commit above must happen
            // first.
            SortListTags(); // Start Sorting Process
            mAdapter.notifyDataSetChanged();
        }
    }

    public void SortListTags() { // Sort Tags
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Same default as onCreate, so both paths sort the same way when nothing has been saved.
        int sort_option = preferences.getInt(PREFKEY_SORT_OPTION, SortingDialog.SORT_NAME_ASC);

        db.sortTags(sort_option);
    }

    public void editTag(String tag_key, boolean need_sort) { // Refresh after TagView changed a Tag
        if (need_sort) SortListTags(); // A new name may move the Tag in the saved sort order
        mAdapter.notifyDataSetChanged();
    }

    public void deleteTag(String tag_key) { // Delete Tag from DB
        // The tag is removed by its key through the database object; this method does not refresh
        // the adapter itself.
        db.tagDelete(tag_key);
    }

    public void setTag(View view) {
        Intent intent = new Intent(this, WriteNewTag.class);
        startActivity(intent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling; filtering happens while
        // typing.
        return false;
    }

    private List<Tag> filter(List<Tag> list, String query) {
        final List<Tag> filteredModelList = new ArrayList<>();
        return filteredModelList;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter's Filter runs on every text change, and returning true marks the change as
        // handled.
        mAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    protected void onResume() {
        // check if signed in or if the signed in user changed
        invalidateOptionsMenu();
        super.onResume();
        // This check runs on every resume, so a user who signs out is sent back to the sign-in
        // screen.
        if (mAuth.getCurrentUser()==null){
            Intent intent = new Intent(this, SignIn.class);
            startActivity(intent);
        }
        else if (user != mAuth.getCurrentUser()){
            // The comparison is by reference, so on the first resume user is still null and the
            // tags are loaded for whoever is signed in.
            user = mAuth.getCurrentUser(); // get new User Object
            db.getTags(); // get new Tags
            mAdapter.notifyDataSetChanged(); // an account without tags sends no child event
            // Stores the count right after the reload so the saved count matches the new account.
            setTagCount(db.tagCount());
        }
    }
}
