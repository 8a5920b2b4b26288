/*
 * Runs each of the app's jobs end to end under Robolectric, as a user would. Tests sign in or
 * store tags through Phone, build activities from intents, tap views and menu items, and let
 * queued work run with AppStart.settle. They then check screens, toasts and stored data. Screens
 * hand results on by starting another activity. A test fetches that intent with Phone.nextStarted
 * and delivers it to the controller still alive. Tag rows read "name | time | comment" and scan
 * rows "time | comment".
 */
package at.alsanix.alsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, each run from the app's start as its users run it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String USER = "anna@example.org";
    /**
     * Expected times use this medium date-time format, so they equal the row text in whatever
     * locale and time zone the run uses.
     */
    private static final DateFormat DF = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    @Before
    public void setUp() {
        // AsyncTask bodies run inline on the calling thread, so their results are in place before
        // the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bound before each test, so every TagList started in that test can bind to billing.
        Phone.bindBilling();
    }

    private static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void startShowsTagListAndSendsToSignIn() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("at.alsanix.alsanix");
        assertEquals(TagList.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof AlsaNixApp);
        TagList tagList = Phone.start(TagList.class, launch).get();

        assertEquals("My Tags", title(tagList));
        assertEquals(SignIn.class.getName(), Phone.nextStarted().getComponent().getClassName());
    }

    @Test
    public void signInRefusesEmptyFieldsSignsInAndOut() throws Exception {
        ActivityController<TagList> tagList = Phone.startTagList();
        SignIn signIn = Phone.start(SignIn.class, Phone.nextStarted()).get();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(USER);
        signIn.findViewById(R.id.sign_in_button).performClick();
        AppStart.settle();
        // The e-mail alone is not enough. The toast appears and no user exists yet.
        assertEquals("Enter your e-mail and password", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("secret");
        signIn.findViewById(R.id.sign_in_button).performClick();
        AppStart.settle();
        assertTrue(signIn.isFinishing());
        // Pausing and resuming the same controller drives onResume, which reloads the list for
        // whoever is now signed in.
        tagList.pause().resume();
        // The tag is stored after the resume, so a count of one shows a live listener rather than
        // a one-time read.
        Phone.storeTag(USER, "01", "Kitchen", 1000, 2000, "new");
        assertEquals(1, Phone.rows(tagList.get(), R.id.tag_list_view).size());
        // The login item is retitled in prepare once a user is signed in. AppStart.menu runs
        // prepare, so the title is "logout".
        assertEquals("logout", AppStart.menu(tagList.get()).findItem(R.id.action_login).getTitle().toString());
        assertTrue(Phone.pick(tagList.get(), R.id.action_login));

        SignIn account = Phone.start(SignIn.class, Phone.nextStarted()).get();
        assertEquals("Signed in as " + USER, ((TextView) account.findViewById(R.id.sign_in_user)).getText().toString());
        account.findViewById(R.id.sign_out_button).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        tagList.pause().resume();
        SignIn other = Phone.start(SignIn.class, Phone.nextStarted()).get();
        ((EditText) other.findViewById(R.id.sign_in_email)).setText("dave@example.com");
        ((EditText) other.findViewById(R.id.sign_in_password)).setText("secret");
        other.findViewById(R.id.sign_in_button).performClick();
        AppStart.settle();
        tagList.pause().resume();
        AppStart.settle();
        assertEquals(0, Phone.rows(tagList.get(), R.id.tag_list_view).size());
        // The default of -1 proves the count was written as 0 for the new account, not merely left
        // unset.
        assertEquals(0, Phone.tagListPreferences().getInt(TagList.PREFKEY_TAGCOUNT, -1));
        // A tag stored under the first account after the switch must not reach this list. The
        // count stays at 0.
        Phone.storeTag(USER, "02", "Garage", 1000, 2000, "from another phone");
        assertEquals(0, Phone.rows(tagList.get(), R.id.tag_list_view).size());
    }

    @Test
    public void scanOfUnknownTagAddsIt() throws Exception {
        Phone.signIn(USER);
        ActivityController<TagList> tagList = Phone.startTagList();
        // Tag id bytes 0x04, 0xA1 are shown as "04A1". An unknown id also gets the default name
        // "Tag-04A1".
        TagUpdate update = Phone.start(TagUpdate.class, Phone.scan(new byte[] {0x04, (byte) 0xA1})).get();

        assertEquals("New tag scanned", title(update));
        assertEquals("Tag-04A1", ((EditText) update.findViewById(R.id.edit_name)).getText().toString());
        assertEquals("04A1", ((TextView) update.findViewById(R.id.new_tag_id)).getText().toString());
        update.findViewById(R.id.button_add_tag).performClick();
        // Adding starts TagList with EXTRA_TAG_ADDED. Delivering that intent to the running list
        // is what makes the new row appear.
        Intent back = Phone.nextStarted();
        assertTrue(back.getBooleanExtra(TagList.EXTRA_TAG_ADDED, false));
        Phone.deliver(tagList, back);

        assertEquals(1, Phone.rows(tagList.get(), R.id.tag_list_view).size());
        assertTrue(Phone.rows(tagList.get(), R.id.tag_list_view).get(0).startsWith("Tag-04A1 | "));
    }

    @Test
    public void tagListShowsOwnTagsLive() throws Exception {
        Phone.signIn(USER);
        Tag kitchen = Phone.storeTag(USER, "01", "Kitchen", 1000, 2000, "clean");
        // This tag belongs to another account, so it must not appear in the list below.
        Phone.storeTag("ben@example.org", "02", "Garage", 1000, 2000, "not mine");
        TagList tagList = Phone.startTagList().get();
        assertEquals(Arrays.asList("Kitchen | " + DF.format(new Date(2000)) + " | clean"),
                Phone.rows(tagList, R.id.tag_list_view));

        Tag attic = Phone.storeTag(USER, "03", "Attic", 1000, 3000, "dusty");
        // The stored tag is changed and written back under its key after the list is open. The row
        // must update without a restart.
        kitchen.tag_last_scan_comment = "changed";
        Phone.table("tags_table").child(kitchen.tag_key).setValue(kitchen);
        AppStart.settle();
        assertEquals(Arrays.asList("Attic | " + DF.format(new Date(3000)) + " | dusty",
                "Kitchen | " + DF.format(new Date(2000)) + " | changed"), Phone.rows(tagList, R.id.tag_list_view));

        // Removing the node drops its row, leaving one.
        Phone.table("tags_table").child(attic.tag_key).removeValue();
        AppStart.settle();
        assertEquals(1, Phone.rows(tagList, R.id.tag_list_view).size());
    }

    @Test
    public void sortChoiceIsAppliedAndKeptForTheNextStart() throws Exception {
        Phone.signIn(USER);
        Phone.storeTag(USER, "01", "Attic", 1000, 2000, "");
        Phone.storeTag(USER, "02", "Kitchen", 1000, 5000, "");
        Phone.storeTag(USER, "03", "Garage", 1000, 3000, "");
        ActivityController<TagList> tagList = Phone.startTagList();
        assertTrue(Phone.pick(tagList.get(), R.id.action_sort));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(6, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(SortingDialog.SORT_LAST_SCAN_TIME_DESC);
        AppStart.settle();
        assertEquals(Arrays.asList("Kitchen", "Garage", "Attic"), names(tagList.get()));

        tagList.pause().stop().destroy();
        assertEquals(Arrays.asList("Kitchen", "Garage", "Attic"), names(Phone.startTagList().get()));
    }

    private static List<String> names(TagList tagList) {
        List<String> names = new ArrayList<>();
        // The regex escapes the pipe, and the first field of each row is the tag name.
        for (String row : Phone.rows(tagList, R.id.tag_list_view)) names.add(row.split(" \\| ")[0]);
        return names;
    }

    @Test
    public void searchShowsNamesContainingTheTextInAnyCase() throws Exception {
        Phone.signIn(USER);
        Phone.storeTag(USER, "01", "Kitchen Door", 1000, 2000, "");
        Phone.storeTag(USER, "02", "Garage", 1000, 2000, "");
        TagList tagList = Phone.startTagList().get();
        SearchView search = (SearchView) AppStart.menu(tagList).findItem(R.id.action_search).getActionView();

        search.setQuery("KIT", false);
        AppStart.settle();
        assertEquals(Arrays.asList("Kitchen Door"), names(tagList));
        search.setQuery("", false);
        AppStart.settle();
        assertEquals(Arrays.asList("Garage", "Kitchen Door"), names(tagList));
    }

    @Test
    public void writeNewTagWritesTheMimeRecord() throws Exception {
        Phone.signIn(USER);
        TagList tagList = Phone.startTagList().get();
        assertTrue(Phone.pick(tagList, R.id.action_write_new_tag));
        ActivityController<WriteNewTag> write = Phone.start(WriteNewTag.class, Phone.nextStarted());

        List<Object> written = new ArrayList<>();
        Bundle ndef = new Bundle();
        // Ndef.get reads its maximum length, card state and type from these per-technology extras.
        // Read-write state makes the tag report itself as writable.
        ndef.putInt("ndefmaxlength", 100);
        ndef.putInt("ndefcardstate", Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt("ndeftype", Ndef.TYPE_2);
        // written collects the messages sent to the tag. A size of one after delivery means
        // exactly one write happened.
        Phone.deliver(write, Phone.nfcIntent(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {1, 2},
                Phone.device(written), new int[] {TagTechnology.NDEF}, new android.os.Bundle[] {ndef}));

        assertEquals(1, written.size());
        NdefRecord record = ((NdefMessage) written.get(0)).getRecords()[0];
        assertEquals(TagUpdate.MIME_TEXT_PLAIN, record.toMimeType());
        assertEquals("The tag was written", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeLimitShowsTooManyTagsAndStartsThePurchase() throws Exception {
        Phone.signIn(USER);
        // Exactly MAX_FREE_TAGS tags exist, so the scan of a new id hits the limit instead of
        // offering to add the tag.
        for (int i = 0; i < TagList.MAX_FREE_TAGS; i++) Phone.storeTag(USER, "0" + i, "Tag " + i, 1000, 2000, "");
        ActivityController<TagList> tagList = Phone.startTagList();
        TagUpdate update = Phone.start(TagUpdate.class, Phone.scan(new byte[] {0x77})).get();

        assertEquals("Too many tags", title(update));
        update.findViewById(R.id.too_many_tags_button).performClick();
        Intent purchase = Phone.nextStarted();
        // The button sends TagList an intent flagged EXTRA_PURCHASE. Delivered to the running
        // list, it starts a purchase that ends in the failure toast under the bound billing.
        assertTrue(purchase.getBooleanExtra(TagList.EXTRA_PURCHASE, false));
        Phone.deliver(tagList, purchase);
        assertEquals("The purchase failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * INIT < OLD < NEW, so newest-first lists must show NEW before OLD. A fresh init time must
     * come after NEW.
     */
    private static final long INIT = 1000, OLD = 2000, NEW = 3000;

    /** A signed-in user's tag "Kitchen" (id 04A1) with an older and a newer scan. */
    private static Tag kitchen() throws Exception {
        Phone.signIn(USER);
        // The tag's last scan fields are set to the NEW scan, matching the newer of the two stored
        // scans.
        Tag t = Phone.storeTag(USER, "04A1", "Kitchen", INIT, NEW, "newer");
        Phone.storeScan(t, OLD, "older");
        Phone.storeScan(t, NEW, "newer");
        return t;
    }

    private static ActivityController<TagView> tagView(Tag t) throws Exception {
        // Opens the detail screen by key alone, without going through the list.
        return Phone.start(TagView.class, new Intent().putExtra(TagList.EXTRA_TAG_KEY, t.tag_key));
    }

    @Test
    public void scanOfKnownTagRecordsTheScanAndOpensTagView() throws Exception {
        Tag t = kitchen();
        TagUpdate update = Phone.start(TagUpdate.class, Phone.scan(new byte[] {0x04, (byte) 0xA1})).get();
        assertEquals("Tag scanned", title(update));
        assertEquals("Kitchen", ((TextView) update.findViewById(R.id.tag_name)).getText().toString());
        assertEquals("04A1", ((TextView) update.findViewById(R.id.new_scan_tag_id)).getText().toString());

        ((EditText) update.findViewById(R.id.edit_scan_comment)).setText("watered");
        update.findViewById(R.id.button_scan_tag).performClick();
        AppStart.settle();
        Intent open = Phone.nextStarted();
        assertEquals(t.tag_key, open.getStringExtra(TagList.EXTRA_TAG_KEY));
        assertEquals("watered", Phone.read("tags_table/" + t.tag_key, Tag.class).tag_last_scan_comment);
        TagView view = Phone.start(TagView.class, open).get();
        assertEquals(3, Phone.rows(view, R.id.scan_time_list_view).size());
        assertTrue(Phone.rows(view, R.id.scan_time_list_view).get(0).endsWith(" | watered"));
    }

    @Test
    public void tagDetailShowsTheTagAndItsScansNewestFirst() throws Exception {
        Tag t = kitchen();
        TagList tagList = Phone.startTagList().get();
        RecyclerView list = tagList.findViewById(R.id.tag_list_view);
        // Clicking the only row opens TagView for that tag. The scans are listed NEW then OLD.
        list.getChildAt(0).performClick();
        TagView view = Phone.start(TagView.class, Phone.nextStarted()).get();

        assertEquals("Kitchen", ((TextView) view.findViewById(R.id.tag_name_view)).getText().toString());
        assertEquals(DF.format(new Date(INIT)), ((TextView) view.findViewById(R.id.init_scan_time_view)).getText().toString());
        assertEquals("04A1", ((TextView) view.findViewById(R.id.tag_id_view)).getText().toString());
        assertEquals(Arrays.asList(DF.format(new Date(NEW)) + " | newer", DF.format(new Date(OLD)) + " | older"),
                Phone.rows(view, R.id.scan_time_list_view));
    }

    @Test
    public void renameIsStoredAndShownInSortOrder() throws Exception {
        Tag t = kitchen();
        Phone.storeTag(USER, "05", "Garage", INIT, OLD, "");
        ActivityController<TagList> tagList = Phone.startTagList();
        TagView view = tagView(t).get();
        assertTrue(Phone.pick(view, R.id.action_tag_rename));
        Dialog dialog = Phone.dialog(view, "NameChangeDialog");
        ((EditText) dialog.findViewById(R.id.dialog_edit_name)).setText("Attic");
        dialog.findViewById(R.id.dialog_edit_name_button).performClick();
        AppStart.settle();
        assertEquals("Attic", Phone.read("tags_table/" + t.tag_key, Tag.class).tag_name);

        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Phone.deliver(tagList, Phone.nextStarted());
        assertEquals(Arrays.asList("Attic", "Garage"), names(tagList.get()));
    }

    @Test
    public void commentOfTheChosenScanIsEditedOrDeleted() throws Exception {
        Tag t = kitchen();
        TagView view = tagView(t).get();
        RecyclerView scans = view.findViewById(R.id.scan_time_list_view);
        // Rows are newest first, so child 1 is the OLD scan. Its comment "older" prefills the
        // dialog.
        scans.getChildAt(1).performClick();
        AppStart.settle();
        EditText comment = Phone.dialog(view, "CommentChangeDialog").findViewById(R.id.dialog_edit_comment);
        assertEquals("older", comment.getText().toString());
        comment.setText("edited");
        // The keyboard's done action saves the edit without a button press.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle();
        assertEquals(Arrays.asList(DF.format(new Date(NEW)) + " | newer", DF.format(new Date(OLD)) + " | edited"),
                Phone.rows(view, R.id.scan_time_list_view));

        scans.getChildAt(0).performClick();
        AppStart.settle();
        // Deleting the NEW scan leaves OLD. The tag's last scan comment and time then fall back to
        // that remaining scan.
        Phone.dialog(view, "CommentChangeDialog").findViewById(R.id.dialog_edit_comment_delete_button).performClick();
        AppStart.settle();
        assertEquals(Arrays.asList(DF.format(new Date(OLD)) + " | edited"), Phone.rows(view, R.id.scan_time_list_view));
        Tag stored = Phone.read("tags_table/" + t.tag_key, Tag.class);
        assertEquals("edited", stored.tag_last_scan_comment);
        assertEquals(new Date(OLD), stored.tag_last_scan_time);
    }

    @Test
    public void initTagOnYesOnly() throws Exception {
        Tag t = kitchen();
        TagView view = tagView(t).get();
        assertTrue(Phone.pick(view, R.id.action_init_tag));
        ((AlertDialog) Phone.dialog(view, "InitConfirmDialog")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        assertEquals(2, Phone.rows(view, R.id.scan_time_list_view).size());

        assertTrue(Phone.pick(view, R.id.action_init_tag));
        ((AlertDialog) Phone.dialog(view, "InitConfirmDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        List<String> rows = Phone.rows(view, R.id.scan_time_list_view);
        assertEquals(1, rows.size());
        // After yes, both scans are replaced by one "Tag Initialized" scan. The init time equals
        // the last scan time and is later than NEW.
        assertTrue(rows.get(0).endsWith(" | Tag Initialized"));
        Tag stored = Phone.read("tags_table/" + t.tag_key, Tag.class);
        assertEquals(stored.tag_init_time, stored.tag_last_scan_time);
        assertTrue(stored.tag_init_time.getTime() > NEW);
    }

    @Test
    public void deleteTagOnYesOnly() throws Exception {
        Tag t = kitchen();
        ActivityController<TagList> tagList = Phone.startTagList();
        TagView view = tagView(t).get();
        assertTrue(Phone.pick(view, R.id.action_delete_tag));
        ((AlertDialog) Phone.dialog(view, "DeleteConfirmDialog")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        // No starts no activity, so nothing is pending.
        assertNull(Phone.nextStarted());

        assertTrue(Phone.pick(view, R.id.action_delete_tag));
        ((AlertDialog) Phone.dialog(view, "DeleteConfirmDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertTrue(view.isFinishing());
        Phone.deliver(tagList, Phone.nextStarted());
        assertEquals(0, Phone.rows(tagList.get(), R.id.tag_list_view).size());
        assertNull(Phone.read("tags_table/" + t.tag_key, Tag.class));
        // Yes finishes TagView and hands TagList an intent that empties its list. The tag node is
        // gone, and so is the whole scan table, because this tag held the only scans.
        assertNull(Phone.read("scan_table", Object.class));
    }

    @Test
    public void purchaseIsRefusedAndThePurchaseCheckClearsPremium() throws Exception {
        Phone.signIn(USER);
        SharedPreferences preferences = Phone.tagListPreferences();
        // Premium is set as stored before TagList starts. The purchase check at start clears it,
        // because the bound billing reports no purchase.
        preferences.edit().putBoolean(TagList.PREFKEY_PAIED, true).commit();
        TagList tagList = Phone.startTagList().get();
        assertFalse(preferences.getBoolean(TagList.PREFKEY_PAIED, true));

        assertTrue(Phone.pick(tagList, R.id.action_purchase_unlimited));
        // Choosing the purchase fails with a toast and doesn't set the flag again.
        assertEquals("The purchase failed", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBoolean(TagList.PREFKEY_PAIED, true));
    }

    @Test
    public void backFromTagViewHandsTheChangeToTagList() throws Exception {
        Tag t = kitchen();
        ActivityController<TagList> tagList = Phone.startTagList();
        TagView view = Phone.start(TagView.class, new Intent().putExtra(TagList.EXTRA_TAG_KEY, t.tag_key)
                .putExtra(TagList.EXTRA_TAG_CHANGED, true)).get();
        // Home passes the key and the changed flag back to TagList. The name-changed extra is left
        // off because no rename happened.
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent back = Phone.nextStarted();
        assertEquals(TagList.class.getName(), back.getComponent().getClassName());
        assertEquals(t.tag_key, back.getStringExtra(TagList.EXTRA_TAG_KEY));
        assertTrue(back.getBooleanExtra(TagList.EXTRA_TAG_CHANGED, false));
        assertFalse(back.hasExtra(TagList.EXTRA_TAG_NAME_CHANGED));

        final int[] refreshed = {0};
        ((RecyclerView) tagList.get().findViewById(R.id.tag_list_view)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    // Only notifyDataSetChanged reaches onChanged, so a positive count proves the
                    // delivered intent refreshed the whole list.
                    public void onChanged() {
                        refreshed[0]++;
                    }
                });
        Phone.deliver(tagList, back);
        assertTrue(refreshed[0] > 0);
    }
}
