/*
 * Lets Robolectric tests act as the phone and as the user's other devices: it binds a billing
 * service object, signs in, starts activities, hands them new intents, picks menu items and reads
 * what lists show. Tag and scan records are written straight into the database under "/alsanix" as
 * another device of the owner would write them, and stored values are read back with a one-time
 * listener. Each helper that sets work going calls AppStart.settle() before it returns or reads a
 * result. The helpers share Robolectric's application shadow, the FirebaseAuth and
 * FirebaseDatabase instances and TagList's preferences, and bindBilling has to run before any
 * screen that binds billing starts.
 */
package at.alsanix.alsanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The phone's part in the tests, and the data another device of the user would have stored. */
class Phone {

    /** Binds the billing stand-in where the phone binds Play's service. */
    static BillingServiceStandIn bindBilling() {
        BillingServiceStandIn billing = new BillingServiceStandIn();
        // Action and package are those of the intent the app binds with; Robolectric gives this
        // service only to a bindService call whose intent matches.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // The registration covers later binds only, so it must run before the screen that binds
        // billing starts; the returned object lets a test add purchases to the very service the
        // app gets.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    static void signIn(String email) throws InterruptedException {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        AppStart.settle();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent)
            throws InterruptedException {
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // launch on the device does.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        AppStart.settle();
        return controller;
    }

    static ActivityController<TagList> startTagList() throws InterruptedException {
        return start(TagList.class, new Intent(Intent.ACTION_MAIN));
    }

    static Intent nextStarted() {
        // Each call takes one intent off Robolectric's queue of started activities, so repeated
        // calls step through them in order and give null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Delivers an intent to the running singleTask / singleTop activity, as the phone does. */
    static void deliver(ActivityController<?> controller, Intent intent) throws InterruptedException {
        controller.newIntent(intent);
        AppStart.settle();
    }

    /** Picks a menu item from the menu the activity shows, as a tap on it does. */
    static boolean pick(Activity activity, int itemId) throws InterruptedException {
        MenuItem item = AppStart.menu(activity).findItem(itemId);
        // An item that is not in the menu gives false, so a test can check that an option is
        // absent.
        if (item == null) return false;
        // findItem also returns hidden or disabled items, and this call still runs their handler,
        // which a tap could not.
        activity.onOptionsItemSelected(item);
        AppStart.settle();
        return true;
    }

    /** The dialog that a DialogFragment shown under this tag puts up. */
    static Dialog dialog(Activity activity, String tag) {
        // A tag with no fragment makes getDialog fail with NullPointerException; a fragment not
        // shown as a dialog gives null.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** TagList's preferences: the purchase flag, the cached tag count and the sort option. */
    static SharedPreferences tagListPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TagList", Context.MODE_PRIVATE);
    }

    static DatabaseReference table(String name) {
        return FirebaseDatabase.getInstance().getReference("/alsanix").child(name);
    }

    /** A tag as the app stores it, put there by another device of its owner. */
    static Tag storeTag(String owner, String id, String name, long init, long lastScan, String comment)
            throws InterruptedException {
        Tag t = new Tag(name, new Date(init));
        t.tag_id = id;
        t.tag_owner = owner;
        t.tag_last_scan_time = new Date(lastScan);
        t.tag_last_scan_comment = comment;
        // push() only makes a fresh key and writes nothing; the key goes into the tag before
        // setValue, so the stored record carries its own key, which tests then pass as
        // EXTRA_TAG_KEY and use in read paths.
        t.tag_key = table("tags_table").push().getKey();
        table("tags_table").child(t.tag_key).setValue(t);
        AppStart.settle();
        return t;
    }

    static Scan storeScan(Tag t, long time, String comment) throws InterruptedException {
        Scan s = new Scan(t, comment, new Date(time));
        // The scan takes the tag's owner, so it belongs to the same account as its tag.
        s.scan_owner = t.tag_owner;
        s.scan_key = table("scan_table").push().getKey();
        table("scan_table").child(s.scan_key).setValue(s);
        AppStart.settle();
        return s;
    }

    /** What is stored at a place of the app's data now, read as the app reads it. */
    static <T> T read(String path, final Class<T> type) throws InterruptedException {
        // A list because the listener cannot assign a local variable; it stays empty until the
        // callback has run.
        final List<T> value = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("/alsanix").child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        value.add(snapshot.getValue(type));
                    }

                    // Nothing is added here, so a cancelled read makes get(0) throw
                    // IndexOutOfBoundsException.
                    public void onCancelled(DatabaseError error) {
                    }
                });
        AppStart.settle();
        // getValue gives null where nothing is stored, which is how a test checks that a record
        // was deleted.
        return value.get(0);
    }

    /** Each row of a list as its texts joined with " | ". */
    static List<String> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the row views the RecyclerView has laid out, so rows off
        // screen are missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        // Every view that is not a TextView must be a ViewGroup, or the cast throws
        // ClassCastException, as an ImageView in a row would. Example: a row holding TextViews
        // "Kitchen" and "2" gives "Kitchen | 2"; an empty group gives an empty string.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        return String.join(" | ", texts);
    }

    /** An NFC intent for a tag whose device answers through service (null: no device). */
    static Intent nfcIntent(String action, byte[] id, INfcTag service, int[] techs, Bundle[] extras) {
        android.nfc.Tag tag = new android.nfc.Tag(id, techs, extras, 1, 0, service);
        // Robolectric's connect() doesn't record the connection in the Tag as the platform does
        if (service != null) tag.setConnectedTechnology(techs[0]);
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    static Intent scan(byte[] id) {
        return nfcIntent(NfcAdapter.ACTION_NDEF_DISCOVERED, id, null, new int[0], new Bundle[0]);
    }

    /** A tag device that answers every call with success and keeps what is written to it. */
    static INfcTag device(final List<Object> written) {
        return (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    // ndefWrite calls keep their second argument in the caller's list, in call
                    // order.
                    if (method.getName().startsWith("ndefWrite")) written.add(args[1]);
                    Class<?> type = method.getReturnType();
                    // Methods returning boolean get true and int get 0; everything else gets null,
                    // which for another primitive return type, such as long, makes the proxy throw
                    // NullPointerException.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
    }
}
