/*
 * Handles an NFC tag scan. handleIntent builds a Tag from the scanned tag's raw id and asks a
 * fresh FBTagDB to fill it. An empty page shows until the listener's onTagChanged calls
 * displayTagPage. That method chooses the existing-tag screen, the new-tag form, or a limit screen
 * for unpaid users. The three click listeners read fields from whichever layout is current, write
 * scans and tag updates through the shared tagdb field, and then move to TagView or TagList, so
 * they depend on handleIntent having set tagdb first.
 */
package at.alsanix.alsanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TagUpdate extends AppCompatActivity {
    public static final String MIME_TEXT_PLAIN = "text/plain";
    private Activity mActivity;
    private ActionBar mActionBar;
    /**
     * Replaced on every NFC intent; the click listeners below read this field at click time, so
     * they use the instance created by the latest scan.
     */
    private FBTagDB tagdb;

    private NfcAdapter mNfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mActionBar = getSupportActionBar();
        mActionBar.setElevation(0);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // The launch intent is processed here; intents that reach an already running instance come
        // in through onNewIntent instead.
        handleIntent(getIntent());
    }

    /**
     * Only NDEF_DISCOVERED or TECH_DISCOVERED actions are handled; any other action leaves the
     * screen untouched.
     */
    protected void handleIntent(Intent intent){
        String action = intent.getAction();

        // The time is taken when the intent is handled, not when the user confirms, and it is
        // final so the listener below can capture it.
        Calendar c = Calendar.getInstance();
        final Date scanTime = c.getTime();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)){
            android.nfc.Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The raw id bytes go to the app's Tag constructor, and the resulting Tag is what
            // tagFillFromDB is asked to look up.
            byte[] mytag_raw_id = mytag.getId();
            Tag tag_scanned = new Tag(mytag_raw_id);
            tagdb = new FBTagDB();
            // The listener is registered before the fill request is made, so the result of this
            // lookup reaches displayTagPage together with the scanTime captured above.
            tagdb.addListener(new FBTagDB.FBTagDBListener() {
                @Override
                public void onTagChanged() {
                    displayTagPage(tagdb.t, scanTime);
                }
                @Override
                public void onScansChanged() {
                    //do nothing
                }
            });
            tagdb.tagFillFromDB(tag_scanned);

            // A placeholder layout is set after the request; each onTagChanged call later replaces
            // it through displayTagPage.
            displayEmptyPage();
        }
    }
    protected void displayEmptyPage() {
        setContentView(R.layout.activity_empty_page);
    }
    /**
     * The screen is chosen from tagdb.tagInDb(), not from t itself; t is the tagdb.t object that
     * the listener passes in.
     */
    protected void displayTagPage(Tag t, Date scantime){
        if (tagdb.tagInDb())
        {
            displayExistingTagPage(t, scantime);
        }
        else
            displayNewTagPage(t, scantime);
    }
    protected void displayNewTagPage(Tag t, Date scantime) {
        // Blocked only while TagList's PAIED flag is false and its cached tag count has reached
        // 5. A count of 4 still allows adding. TagList writes both into its own preferences.
        SharedPreferences tagListPreferences = getSharedPreferences(TagList.class.getSimpleName(), Context.MODE_PRIVATE);
        if (!tagListPreferences.getBoolean(TagList.PREFKEY_PAIED, false)
                && tagListPreferences.getInt(TagList.PREFKEY_TAGCOUNT, 0) >= 5) {
            setContentView(R.layout.activity_too_many_tags);
            mActionBar.setTitle(R.string.title_too_many_tags);
            View tvPurchaseButton = findViewById(R.id.too_many_tags_button);
            tvPurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase button only opens TagList with the PURCHASE extra set to true;
                    // the scanned tag is not stored.
                    Intent intent = new Intent(mActivity, TagList.class);
                    intent.putExtra("at.alsanix.alsanix.PURCHASE", true);
                    intent.setAction(Intent.ACTION_VIEW);
                    startActivity(intent);
                }
            });
        }
        else {
            setContentView(R.layout.activity_tag_add);
            mActionBar.setTitle(R.string.new_tag_scanned);

            EditText etName = (EditText) findViewById(R.id.edit_name);
            // The default name is "Tag-" plus the tag id, so an id string "123" gives "Tag-123".
            etName.setText("Tag-" + t.tag_id);
            etName.requestFocus();

            TextView tvTagId = (TextView) findViewById(R.id.new_tag_id);
            tvTagId.setText(t.tag_id);

            TextView tvScanTime = (TextView) findViewById(R.id.scan_time);
            // Date.toString() is used here, so the format differs from the DateFormat.MEDIUM style
            // used in the tag list.
            tvScanTime.setText(scantime.toString());

            Button btAddTag = (Button) findViewById(R.id.button_add_tag);
            btAddTag.setOnClickListener(new TagAddOnClickListener(t, scantime));
        }
    }

    protected void displayExistingTagPage(Tag t, Date scantime) {
        setContentView(R.layout.activity_tag_scan);
        Log.d("AlsaNixE", t.tag_id);

        mActionBar.setTitle(R.string.action_tag_scanned);

        TextView tvName = (TextView) findViewById(R.id.tag_name);
        tvName.setText(t.tag_name);

        TextView tvTagId = (TextView) findViewById(R.id.new_scan_tag_id);
        tvTagId.setText(t.tag_id);

        TextView tvScanTime = (TextView) findViewById(R.id.scan_time);
        tvScanTime.setText(scantime.toString());

        Button btViewScanTag = (Button) findViewById(R.id.button_view_scan_tag);
        // The view button only navigates; only the scan button below records anything.
        btViewScanTag.setOnClickListener(new TagScanViewOnClickListener(t));

        Button btScanTag = (Button) findViewById(R.id.button_scan_tag);
        btScanTag.setOnClickListener(new TagScanOnClickListener(t, scantime));
    }
    @Override
    protected void onNewIntent(Intent intent){
        // When the activity is already running, a new scan reuses this instance, and handleIntent
        // rebuilds the page for that scan.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public class TagScanOnClickListener implements View.OnClickListener {
        Tag tag;
        Date scantime;
        public TagScanOnClickListener(Tag t, Date st){
            this.tag = t;
            this.scantime = st;
        }

        @Override
        public void onClick(View v) {
            // save potential new scan comment to db
            Log.d("TaggedScanClick", tag.tag_id);
            // The comment is looked up at click time from the layout set by
            // displayExistingTagPage.
            TextView tvScanComment = (TextView)findViewById(R.id.edit_scan_comment);
            String new_scan_comment = tvScanComment.getText().toString();
            Scan new_scan = new Scan(tag, new_scan_comment, scantime);
            // The scan is inserted first. The tag's last-scan time and comment are then set to the
            // same values, so the two stay in step.
            tagdb.scanInsert(new_scan);
            tagdb.tagSetLastScan(scantime, new_scan_comment);


            Intent intent = new Intent(v.getContext(), TagView.class);
            intent.putExtra(TagList.EXTRA_TAG_KEY, tag.tag_key);
            // TagView's handleIntent turns this extra into its tagChanged flag, which it later
            // forwards to TagList.
            intent.putExtra(TagList.EXTRA_TAG_CHANGED, true);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        }
    }

    public class TagScanViewOnClickListener implements View.OnClickListener {
        Tag tag;
        public TagScanViewOnClickListener(Tag t){
            this.tag = t;
        }

        @Override
        public void onClick(View v) {
            Log.d("TaggedScanViewClick", tag.tag_id);
            Intent intent = new Intent(v.getContext(), TagView.class);
            intent.putExtra(TagList.EXTRA_TAG_KEY, tag.tag_key);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        }
    }

    public class TagAddOnClickListener implements View.OnClickListener {
        /* updates the unsaved tag with the values from the interface and saves it to the db
           brings the user to the TagList and sends the id of the new tag
        */
        Tag tag;
        Date scantime;
        public TagAddOnClickListener(Tag t, Date st){
            this.tag = t;
            this.scantime = st;
        }

        @Override
        public void onClick(View v) {
            Log.d("AlsaNixClick", tag.tag_id);


            EditText etName = (EditText)findViewById(R.id.edit_name);
            tag.tag_name = etName.getText().toString();

            // Init time and last-scan time are both set to the scan time, so a new tag starts with
            // this scan as its only one.
            tag.tag_init_time = scantime;
            tag.tag_last_scan_time = scantime;
            TextView tvScanComment = (TextView)findViewById(R.id.edit_scan_comment);
            tag.tag_last_scan_comment = tvScanComment.getText().toString();

            // tagInsertOrReplace takes no tag argument. The edits above were made on the object
            // that came from tagdb.t through onTagChanged.
            tagdb.tagInsertOrReplace();

            // Init Scan:
            Scan s = new Scan();
            // The first Scan copies the tag's last-scan comment and time and is linked to the tag
            // by tag_id.
            s.scan_comment = tag.tag_last_scan_comment;
            s.scan_time = scantime;
            s.scan_tag_id = tag.tag_id;
            tagdb.scanInsert(s);

            Intent intent = new Intent(v.getContext(), TagList.class);
            intent.putExtra(TagList.EXTRA_TAG_ADDED, true);
            intent.putExtra(TagList.EXTRA_TAG_ID, tag.tag_id);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            // finish() ends the add form, so Back from TagList does not return to it.
            finish();
        }
    }
}
