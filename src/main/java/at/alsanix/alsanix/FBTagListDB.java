package at.alsanix.alsanix;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps a sorted, live list of the current user's tags, reordered with the last chosen sort
 * option.
 */
public class FBTagListDB {

    public List<Tag> listTags = new ArrayList<>();
    private DatabaseReference db;
    private FirebaseUser user;
    private FBTagListDBListener myListener;

    private ChildEventListener tagListQueryListener;
    /** The query tagListQueryListener listens to, with the email of the user it was set up for. */
    private Query tagListListenedQuery;

    /**
     * Keeps track of which sorting option the user selected last.
     */
    private int current_sort_option;

    /**
     * getTags registers the child listener right away, and its callbacks call myListener without a
     * check. addListener must therefore run before the first snapshot is delivered.
     */
    public FBTagListDB(Context context) {
        // Initialize a reference to our database
        db = FirebaseDatabase.getInstance().getReference("/alsanix");

        // Keep the data of this reference synchronized locally
        db.keepSynced(true);

        current_sort_option = SortingDialog.SORT_NAME_ASC;

        getTags();
    }

    interface FBTagListDBListener {
        void onDataChange();
    }

    public void addListener(FBTagListDBListener listener) {
        myListener = listener;
    }

    /**
     * Get all tags belonging to the current user
     * and register a ChildEventListener that keeps them updated
     *
     * @return list of tags of all tags belonging to the current user
     */
    public List<Tag> getTags() {
        //Clear the current list before repopulating it
        listTags.clear();

        // The user is read on every call, so calling again after a sign-in change queries the new
        // account.
        user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return listTags;
        }

        //Initialize a query with which we want to obtain only the Tags that belong to this user
        Query tagListQuery = db.child("tags_table").orderByChild("tag_owner").equalTo(user.getEmail());

        // If a query has already a listener registered, remove it
        if (tagListQueryListener != null) {
            // Removing the previous listener from its own query, which may name the previous
            // user, stops each tag from being added twice after clear() and re-registration.
            tagListListenedQuery.removeEventListener(tagListQueryListener);
        }
        tagListListenedQuery = tagListQuery;

        //Add the ChildEventListener to keep the tagListDataSet updated
        tagListQueryListener = tagListQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Tag tag = dataSnapshot.getValue(Tag.class);
                // Appends, then re-sorts with the stored option, so order never depends on arrival
                // order.
                listTags.add(tag);
                sortTags();
                myListener.onDataChange();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Tag tag = dataSnapshot.getValue(Tag.class);
                // Relies on Tag equality matching the stored entry. If nothing matches, set()
                // receives -1 and throws.
                int i = listTags.indexOf(tag);
                listTags.set(i, tag);
                sortTags();
                myListener.onDataChange();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Tag tag = dataSnapshot.getValue(Tag.class);
                // No re-sort is needed, because removing an element keeps the rest in order.
                listTags.remove(tag);
                myListener.onDataChange();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //Do nothing
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Do nothing
            }
        });
        return listTags;
    }

    /**
     * Options 0 to 5 are the SortingDialog constants. Any other value sorts by name ascending but
     * is still stored, so sortTags() repeats that fallback.
     */
    public void sortTags(int sort_option) {
        current_sort_option = sort_option;
        switch (sort_option) {
            case SortingDialog.SORT_NAME_ASC:
                Collections.sort(listTags, Tag.TagNameAscComparator);
                break;
            case SortingDialog.SORT_NAME_DESC:
                Collections.sort(listTags, Tag.TagNameDescComparator);
                break;
            case SortingDialog.SORT_LAST_SCAN_TIME_ASC:
                Collections.sort(listTags, Tag.TagLastScanTimeAscComparator);
                break;
            case SortingDialog.SORT_LAST_SCAN_TIME_DESC:
                Collections.sort(listTags, Tag.TagLastScanTimeDescComparator);
                break;
            case SortingDialog.SORT_INIT_TIME_ASC:
                Collections.sort(listTags, Tag.TagInitTimeAscComparator);
                break;
            case SortingDialog.SORT_INIT_TIME_DESC:
                Collections.sort(listTags, Tag.TagInitTimeDescComparator);
                break;
            default:
                Collections.sort(listTags, Tag.TagNameAscComparator);
                break;
        }

        myListener.onDataChange();
    }

    // Sorts again using the last selected sorting option
    public void sortTags() {
        switch (current_sort_option) {
            case SortingDialog.SORT_NAME_ASC:
                Collections.sort(listTags, Tag.TagNameAscComparator);
                break;
            case SortingDialog.SORT_NAME_DESC:
                Collections.sort(listTags, Tag.TagNameDescComparator);
                break;
            case SortingDialog.SORT_LAST_SCAN_TIME_ASC:
                Collections.sort(listTags, Tag.TagLastScanTimeAscComparator);
                break;
            case SortingDialog.SORT_LAST_SCAN_TIME_DESC:
                Collections.sort(listTags, Tag.TagLastScanTimeDescComparator);
                break;
            case SortingDialog.SORT_INIT_TIME_ASC:
                Collections.sort(listTags, Tag.TagInitTimeAscComparator);
                break;
            case SortingDialog.SORT_INIT_TIME_DESC:
                Collections.sort(listTags, Tag.TagInitTimeDescComparator);
                break;
            default:
                Collections.sort(listTags, Tag.TagNameAscComparator);
                break;
        }

        myListener.onDataChange();
    }

    public int tagCount() {
        return listTags.size();
    }

    /**
     * Linear scan by tag_id using Objects.equals, so two null ids count as a match.
     */
    public boolean tagInDB(Tag t) {
        boolean result = false;

        for (Tag i: listTags) {
            if (Objects.equals(i.tag_id, t.tag_id)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the last list entry with a matching tag_id, or the argument unchanged when there is
     * none.
     */
    public Tag tagFillFromDB(Tag t) {
        for (Tag i: listTags) {
            if (Objects.equals(i.tag_id, t.tag_id)) {
                t = i;
            }
        }
        return t;
    }

    public void tagInsertOrReplace(Tag t) {
        // Daten in der DB Updaten
        Map<String, Object> values = new HashMap<>();
        values.put("tag_id", t.tag_id);
        // The key goes with the values, as in FBTagDB's writes, so the live list can match the tag.
        values.put("tag_key", t.tag_key);
        values.put("tag_name", t.tag_name);
        values.put("tag_owner", user.getEmail());
        // Times are stored as whole seconds: getTime()/1000 turns 1500000000123 ms into
        // 1500000000. Both dates and t.tag_key must be non-null.
        values.put("tag_init_time", t.tag_init_time.getTime()/1000);
        values.put("tag_last_scan_time", t.tag_last_scan_time.getTime()/1000);
        values.put("tag_last_scan_comment", t.tag_last_scan_comment);

        // Update the tag at its key position with the new values
        db.child("tags_table").child(t.tag_key).setValue(values);
    }

    /**
     * Scan deletion starts asynchronously. The tag node is removed straight away, without waiting
     * for the scans to go.
     */
    public void tagDelete(String tag_key) {
        // Firstly delete all scans associated to this tag_key
        tagDeleteScans(tag_key);

        // Then delete the Tag itself
        db.child("tags_table").child(tag_key).removeValue();
    }

    private void tagDeleteScans(String tag_key) {
        // Scans are found by scan_tag_key, the tag's database key, not by its hardware tag_id.
        Query dbquery = db.child("scan_table").orderByChild("scan_tag_key").equalTo(tag_key);

        // We use the ValueEventListener here because we only need to get a single value
        dbquery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child: dataSnapshot.getChildren()){
                    db.child("scan_table").child(child.getKey()).removeValue();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Do nothing
            }
        });
    }

    public boolean close() {
        return true;
    }
}
