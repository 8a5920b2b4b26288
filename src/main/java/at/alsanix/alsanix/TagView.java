/*
 * Shows one tag and its scan list, loaded by the key in the launching intent through an FBTagDB.
 * That object's listener refreshes the header views and the ScanListAdapter. Menu actions open
 * init, delete and rename dialogs. Their callbacks write through tagdb and set tagChanged or
 * tagNameChanged, and the Home action forwards these flags to TagList as extras. Editing or
 * deleting the first scan in the list also rewrites the tag's last-scan fields.
 */
package at.alsanix.alsanix;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class TagView extends AppCompatActivity implements DeleteConfirmDialog.DeleteConfirmDialogListener
        , InitConfirmDialog.InitConfirmDialogListener
        , NameChangeDialog.NameChangeDialogListener
        , CommentChangeDialog.CommentChangeDialogListener {

    /**
     * Starts as an empty Tag and is replaced by tagdb.t in onTagChanged. Until that first
     * callback, the menu actions read the empty Tag's name and key.
     */
    Tag tag = new Tag();
    private FBTagDB tagdb;
    private boolean tagChanged = false;
    /**
     * The initial true is overwritten by handleIntent, which onCreate always calls.
     */
    private boolean tagNameChanged = true;

    private TextView tvTagID;
    private TextView tvInitScan;
    private TextView tvTagName;
    private RecyclerView scanListView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_view);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setTitle(R.string.title_activity_tag_view);
        mActionBar.setElevation(0);

        tagdb = new FBTagDB();
        // The callbacks use views and mAdapter that are assigned further down in onCreate;
        // handleIntent, which requests the data, runs only after those assignments.
        tagdb.addListener(new FBTagDB.FBTagDBListener() {
            @Override
            public void onTagChanged() {
                tag = tagdb.t;

                tvTagName.setText(tag.tag_name);

                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                tvInitScan.setText(df.format(tag.tag_init_time));

                tvTagID.setText(tag.tag_id);
            }
            @Override
            public void onScansChanged() {
                // The adapter was built from tagdb.listScans; this call only asks it to redraw.
                mAdapter.notifyDataSetChanged();
            }
        });

        tvTagName = (TextView) findViewById(R.id.tag_name_view);
        tvInitScan = (TextView) findViewById(R.id.init_scan_time_view);
        tvTagID = (TextView) findViewById(R.id.tag_id_view);

        scanListView = (RecyclerView) findViewById(R.id.scan_time_list_view);
        mLayoutManager = new LinearLayoutManager(this);
        scanListView.setLayoutManager(mLayoutManager);

        mAdapter = new ScanListAdapter(tagdb.listScans, this);
        scanListView.setAdapter(mAdapter);

        handleIntent(getIntent());

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tag_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    private void handleIntent(Intent intent){
        tagChanged = false;
        tagNameChanged = false;
        Bundle extras = intent.getExtras();
        // Only the presence of EXTRA_TAG_CHANGED counts, not its boolean value.
        if (extras.containsKey(TagList.EXTRA_TAG_CHANGED)) {
            tagChanged = true;
        }
        if (extras.containsKey(TagList.EXTRA_TAG_KEY)) {
            String tag_key = extras.getString(TagList.EXTRA_TAG_KEY);
            // The header and list are filled later, by the listener callbacks, not here.
            tagdb.tagFillFromDBByKey(tag_key);

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case (android.R.id.home):
                // Home starts TagList with the tag key and any change flags instead of plain up
                // navigation, then finishes this activity.
                Intent intent = new Intent(this, TagList.class);
                intent.putExtra(TagList.EXTRA_TAG_KEY, tag.tag_key);
                if (tagChanged)
                    intent.putExtra(TagList.EXTRA_TAG_CHANGED, true);
                if (tagNameChanged)
                    intent.putExtra(TagList.EXTRA_TAG_NAME_CHANGED, true);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                finish();
                return true;
            case R.id.action_init_tag:
                // init tag dialog
                DialogFragment mInitConfirmDialog = new InitConfirmDialog();
                mInitConfirmDialog.show(getFragmentManager(), "InitConfirmDialog");
                return true;
            case R.id.action_delete_tag:
                //ask if you really want to delete
                DialogFragment mDeleteConfirmDialog = new DeleteConfirmDialog();
                mDeleteConfirmDialog.show(getFragmentManager(), "DeleteConfirmDialog");
                return true;
            case R.id.action_tag_rename:
                //dialog for editing the name of the tag
                DialogFragment mNameChangeDialog = new NameChangeDialog();
                Bundle args = new Bundle();
                //put Original string in the arguments for the display
                args.putString(NameChangeDialog.KEY_ORIGINAL_STRING, tag.tag_name);
                mNameChangeDialog.setArguments(args);
                mNameChangeDialog.show(getFragmentManager(), "NameChangeDialog");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onFinishDeleteConfirmDialog(boolean result) {
        if (result) {
            Intent intent = new Intent(this, TagList.class);
            intent.putExtra(TagList.EXTRA_TAG_DELETE, true);
            // No delete call is made here; the intent carries EXTRA_TAG_DELETE and the key to
            // TagList, and tagdb is closed before finishing.
            intent.putExtra(TagList.EXTRA_TAG_KEY, tagdb.t.tag_key);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            tagdb.close();
            finish();
        }
    }

    @Override
    public void onFinishNameChangeDialog(String result) {
        Log.d("AlsaNix", result);
        tagdb.tagSetName(result);
        // Set so that Home adds EXTRA_TAG_NAME_CHANGED to the TagList intent.
        tagNameChanged = true;
    }

    @Override
    public void onFinishCommentChangeDialog(String result, boolean delete, int position) {
        // position indexes tagdb.listScans, and index 0 is treated as the scan that the tag's
        // last-scan fields mirror.
        Scan s = tagdb.listScans.get(position);
        if (delete)
        {
            tagdb.scanDelete(s);

            // After the first entry is deleted, the last-scan fields are taken from whatever is at
            // index 0 afterwards. If the list is empty, they reset to an empty comment and the
            // init time.
            if (position == 0){
                if (tagdb.listScans.size() > 0) {
                    tag.tag_last_scan_comment = tagdb.listScans.get(0).scan_comment;
                    tag.tag_last_scan_time = tagdb.listScans.get(0).scan_time;
                }
                else {
                    tag.tag_last_scan_comment = "";
                    tag.tag_last_scan_time = tag.tag_init_time;
                }
                tagdb.tagSetLastScan(tag.tag_last_scan_time, tag.tag_last_scan_comment);
                tagChanged = true;
            }
        }
        else {
            s.scan_comment = result;
            tagdb.scanUpdate(s);

            // Update Tag entry if first entry in list has been updated
            if (position == 0) {
                // Only the comment changes; the tag keeps its last-scan time.
                tag.tag_last_scan_comment = s.scan_comment;

                tagdb.tagSetLastScan(tag.tag_last_scan_time, tag.tag_last_scan_comment);
                tagChanged = true;
            }
        }

    }

    private void initTag(String scan_comment, Date scan_time){
        tagdb.tagInit(scan_comment, scan_time);

        // Set so that Home adds EXTRA_TAG_CHANGED for TagList.
        tagChanged = true;
    }

    @Override
    public void onFinishInitConfirmDialog(boolean result) {
        if (result) {
            // The fixed comment "Tag Initialized" and a null time are passed straight to tagInit.
            initTag("Tag Initialized", null);
        }
    }
}
