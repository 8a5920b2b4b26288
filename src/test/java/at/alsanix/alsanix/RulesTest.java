/*
 * Tests, under Robolectric, the tag id format, the six sort orders and their fallback, the
 * case-blind name filter, purchase signature checks, the free-tag limit, which of several intent
 * flags TagList acts on, and how deleting a tag's only scan resets its last-scan fields. Each test
 * starts with AsyncTask work run on the calling thread and a fresh billing service bound, drives
 * screens and seeds data through Phone, and checks the database, preferences or what a screen
 * shows.
 */
package at.alsanix.alsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String USER = "anna@example.org";
    private BillingServiceStandIn billing;

    @Before
    public void setUp() {
        // AsyncTask background work runs inside execute on the calling thread, so no test waits on
        // another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bound before every test, so each test starts with a service that lists no purchases.
        billing = Phone.bindBilling();
    }

    private static Tag tag(String name, long init, long lastScan) {
        Tag t = new Tag(name, new Date(init));
        t.tag_last_scan_time = new Date(lastScan);
        return t;
    }

    private static List<String> names(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        for (Tag t : tags) names.add(t.tag_name);
        return names;
    }

    @Test
    public void tagIdIsTheHexOfTheRawBytes() {
        // Each byte becomes two upper-case hex digits read unsigned: 0x0A gives "0A", -1 gives
        // "FF", (byte) 0x80 gives "80"; no bytes give an empty id.
        assertEquals("0AFF80", new Tag(new byte[] {0x0A, -1, (byte) 0x80}).tag_id);
        assertEquals("", new Tag(new byte[0]).tag_id);
    }

    @Test
    public void sortOrdersAndTheirFallback() {
        FBTagListDB db = new FBTagListDB(RuntimeEnvironment.getApplication());
        db.addListener(() -> { });
        // The times are chosen so each option gives a different order: name up and down, then last
        // scan oldest and newest first (beta 1, gamma 2, Alpha 3), then init oldest and newest
        // first (gamma 1, Alpha 2, beta 3).
        db.listTags.addAll(Arrays.asList(tag("beta", 3, 1), tag("Alpha", 2, 3), tag("gamma", 1, 2)));
        String[][] orders = {{"Alpha", "beta", "gamma"}, {"gamma", "beta", "Alpha"}, {"beta", "gamma", "Alpha"},
                {"Alpha", "gamma", "beta"}, {"gamma", "Alpha", "beta"}, {"beta", "Alpha", "gamma"}};
        for (int option = 0; option < orders.length; option++) {
            db.sortTags(option);
            assertEquals("option " + option, Arrays.asList(orders[option]), names(db.listTags));
        }
        // An unknown option sorts by name ascending, as option 0 does.
        db.sortTags(42);
        assertEquals(Arrays.asList(orders[0]), names(db.listTags));
        db.sortTags(SortingDialog.SORT_NAME_DESC);
        // The argument-free sort must keep the order the last chosen option gave, here name
        // descending.
        db.sortTags();
        assertEquals(Arrays.asList(orders[1]), names(db.listTags));
    }

    @Test
    public void nameFilterIgnoresCaseAndEmptyTextShowsAll() throws Exception {
        List<Tag> tags = new ArrayList<>(Arrays.asList(tag("Kitchen Door", 1, 1), tag("Garage", 1, 1)));
        TagListAdapter adapter = new TagListAdapter(tags);
        // "DOOR" matches "Kitchen Door" although the case differs; an Android Filter publishes its
        // result asynchronously, hence the settle before counting.
        adapter.getFilter().filter("DOOR");
        AppStart.settle();
        assertEquals(1, adapter.getItemCount());
        adapter.getFilter().filter("");
        AppStart.settle();
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void onlyAValidSignatureVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The data is signed with SHA1withRSA and the key passed as Base64 of its X.509 encoding,
        // the forms verifyPurchase has to accept.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"purchaseState\":0}".getBytes("UTF-8"));
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Security.verifyPurchase(key, "{\"purchaseState\":0}", signature));
        // Changed data, the app's own key, an undecodable or null signature and an empty key must
        // each give false rather than throw, since an exception would fail the test.
        assertFalse(Security.verifyPurchase(key, "{\"purchaseState\":1}", signature));
        assertFalse(Security.verifyPurchase(TagList.SIGNATURE, "{\"purchaseState\":0}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"purchaseState\":0}", "not*base64"));
        assertFalse(Security.verifyPurchase("", "{\"purchaseState\":0}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"purchaseState\":0}", null));
    }

    @Test
    public void purchaseThatDoesNotVerifyGrantsNothing() throws Exception {
        billing.addPurchase(TagList.SKU_UNLIMITED_TAGS,
                "{\"productId\":\"unlimited_tags\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        // The flag is set true first, so the test proves that the app clears it.
        Phone.tagListPreferences().edit().putBoolean(TagList.PREFKEY_PAIED, true).commit();
        Phone.signIn(USER);
        Phone.startTagList();
        // With true as the default, the check passes only if false was written, not if the key was
        // removed.
        assertFalse(Phone.tagListPreferences().getBoolean(TagList.PREFKEY_PAIED, true));
    }

    private static String pageAfterScan(boolean paid, int count) throws Exception {
        Phone.tagListPreferences().edit().putBoolean(TagList.PREFKEY_PAIED, paid)
                .putInt(TagList.PREFKEY_TAGCOUNT, count).commit();
        // The scanned id is one byte equal to count; the title TagUpdate puts up tells which
        // branch it took.
        AppCompatActivity update = Phone.start(TagUpdate.class, Phone.scan(new byte[] {(byte) count})).get();
        return update.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void freeLimitAppliesToUnpaidAccountsFromFiveTags() throws Exception {
        Phone.signIn(USER);
        // Paid at the limit, unpaid just below it and unpaid at it: only the last reaches the
        // limit page.
        assertEquals("New tag scanned", pageAfterScan(true, TagList.MAX_FREE_TAGS));
        assertEquals("New tag scanned", pageAfterScan(false, TagList.MAX_FREE_TAGS - 1));
        assertEquals("Too many tags", pageAfterScan(false, TagList.MAX_FREE_TAGS));
    }

    @Test
    public void tagListHandlesOnlyTheFirstFlagInItsOrder() throws Exception {
        Phone.signIn(USER);
        Tag t = Phone.storeTag(USER, "01", "Kitchen", 1, 2, "");
        ActivityController<TagList> tagList = Phone.startTagList();
        // With TAG_ADDED and PURCHASE in one intent, no toast may appear afterwards.
        Phone.deliver(tagList, new Intent().putExtra(TagList.EXTRA_TAG_ADDED, true)
                .putExtra(TagList.EXTRA_PURCHASE, true));
        assertNull(ShadowToast.getLatestToast());
        // Given both the rename and the delete flag, the stored tag must be gone afterwards, so
        // delete is the flag acted on.
        Phone.deliver(tagList, new Intent().putExtra(TagList.EXTRA_TAG_KEY, t.tag_key)
                .putExtra(TagList.EXTRA_TAG_NAME_CHANGED, true).putExtra(TagList.EXTRA_TAG_DELETE, true));
        assertNull(Phone.read("tags_table/" + t.tag_key, Tag.class));
    }

    @Test
    public void deletingTheOnlyScanPutsTheLastScanBackToTheInitTime() throws Exception {
        Phone.signIn(USER);
        Tag t = Phone.storeTag(USER, "01", "Kitchen", 1000, 2000, "only");
        Phone.storeScan(t, 2000, "only");
        TagView view = Phone.start(TagView.class, new Intent().putExtra(TagList.EXTRA_TAG_KEY, t.tag_key)).get();
        ((android.support.v7.widget.RecyclerView) view.findViewById(R.id.scan_time_list_view)).getChildAt(0).performClick();
        AppStart.settle();
        // The row clicked above is the tag's only scan, at 2000; this presses the delete button of
        // the CommentChangeDialog that the click put up.
        Phone.dialog(view, "CommentChangeDialog").findViewById(R.id.dialog_edit_comment_delete_button).performClick();
        AppStart.settle();
        Tag stored = Phone.read("tags_table/" + t.tag_key, Tag.class);
        // With no scan left, the last scan goes back to the init time, 1000 rather than 2000, and
        // the comment to empty, while the name shows the rest of the record was kept.
        assertEquals(new Date(1000), stored.tag_last_scan_time);
        assertEquals("", stored.tag_last_scan_comment);
        assertNotNull(stored.tag_name);
    }
}
