package at.alsanix.alsanix;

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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Database connector class for a single Tag object and the corresponding Scans
 */
public class FBTagDB {

    /**
     * Only one listener is held, and addListener replaces it. The callbacks call it without a null
     * check, so it must be set before any fill method's data arrives.
     */
    public interface FBTagDBListener {
        /**
         * A callback for handling data changes in the FBTagDB
         *
         */
        void onScansChanged();
        void onTagChanged();
    }

    public Tag t = new Tag();
    public List<Scan> listScans = new ArrayList<>();
    /**
     * Set once a tag is found, so getScans registers its ChildEventListener only once, even though
     * the value listeners fire again on every change.
     */
    public boolean filled = false;
    private DatabaseReference db;
    private boolean tagInDb;
    private FirebaseUser user;
    private FBTagDBListener myListener;

    /**
     * Requires a signed-in user, since getEmail() is called on the current user right away. The
     * null check in getScans therefore only matters if the user field is later cleared.
     */
    public FBTagDB() {
        // Initialize a reference to our database
        db = FirebaseDatabase.getInstance().getReference("/alsanix");

        // Keep the data of this reference synchronized locally
        db.keepSynced(true);

        user = FirebaseAuth.getInstance().getCurrentUser();
        t.tag_owner = user.getEmail();
    }

    public void addListener(FBTagDBListener listener) {
        myListener = listener;
    }

    /**
     * Fills the listScans with all Scans associated with the current Tag and
     * registers a ChildEventListener to get notified when something changes
     *
     * @return a List of Scans
     */
    public List<Scan> getScans() {
        //Clear the current list before repopulating it
        listScans.clear();

        if (user == null) {
            return listScans;
        }

        //Initialize a query with which we want to obtain only the Scans that are associated with this Tag
        Query scanListQuery = db.child("scan_table").orderByChild("scan_tag_key").equalTo(t.tag_key);

        //Add the ChildEventListener to keep the scanListDataSet updated
        scanListQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Scan scan = dataSnapshot.getValue(Scan.class);
                // New scans are prepended, so the list runs in reverse of arrival order.
                listScans.add(0, scan);
                myListener.onScansChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Scan scan = dataSnapshot.getValue(Scan.class);
                // indexOf depends on Scan.equals comparing scan_key, because the snapshot yields a
                // new object. The scan must already be in the list, or set() gets index -1 and
                // throws.
                int i = listScans.indexOf(scan);
                listScans.set(i, scan);
                myListener.onScansChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Scan scan = dataSnapshot.getValue(Scan.class);
                listScans.remove(scan);
                myListener.onScansChanged();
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
        // Returns the live list, which keeps filling asynchronously, so holders such as an adapter
        // see later additions.
        return listScans;
    }

    /**
     * Checks the Database for a tag of the current user with a matching tag_id and takes it over
     * @param reftag    A reference Tag which contains the data we're interested in (e.g. some tag_id)
     */
    public void tagFillFromDB(Tag reftag) {
        // The caller's Tag object itself is adopted, and its tag_owner is overwritten.
        t = reftag;
        t.tag_owner = user.getEmail();
        // The query can filter on only one child, so it fetches all of the user's tags and matches
        // tag_id on the client.
        Query tagQuery = db.child("tags_table").orderByChild("tag_owner").equalTo(user.getEmail());

        tagQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Tag t = child.getValue(Tag.class);
                    if (t != null && t.tag_id.equals(FBTagDB.this.t.tag_id)) {
                        FBTagDB.this.t = t;
                        tagInDb = true;
                        if (!FBTagDB.this.filled) {
                            FBTagDB.this.filled = true;
                            getScans();
                        }
                    }
                }
                // Fires on every snapshot, even when no tag matched. Listeners should check
                // tagInDb() before trusting t.
                myListener.onTagChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Do nothing
            }
        });
    }

    /**
     * Looks the tag up directly by key. onTagChanged fires only when that node exists.
     */
    public void tagFillFromDBByKey(String key) {
        t = new Tag();
        t.tag_key = key;
        t.tag_owner = user.getEmail();

        Query tagQuery = db.child("tags_table").child(key);

        tagQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Tag reftag = dataSnapshot.getValue(Tag.class);
                if (reftag != null) {
                    t = reftag;
                    tagInDb = true;
                    if (!FBTagDB.this.filled) {
                        FBTagDB.this.filled = true;
                        getScans();
                    }
                    myListener.onTagChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Do nothing
            }
        });
    }

    /**
     * Inserts or updates a tag, identified by the tag key
     *
     */
    public void tagInsertOrReplace() {
        // A key is generated locally by push() only for a tag that has none, so later saves
        // overwrite the same node.
        if (t.tag_key == null) {
            //Assign a new random key to this Tag
            t.tag_key = db.child("tags_table").push().getKey();
        }
        // setValue replaces the whole node with every field of t.
        db.child("tags_table").child(t.tag_key).setValue(t);
        tagInDb = true;
    }

    /**
     * Updates last scan time and comment of this Tag in the Database
     *
     * @param time
     * @param comment
     */
    public void tagSetLastScan(Date time, String comment) {
        t.tag_last_scan_time = time;
        t.tag_last_scan_comment = comment;
        tagInsertOrReplace();
    }

    /**
     * Updates the tag name of this Tag in the Database
     *
     * @param name
     */
    public void tagSetName(String name) {
        t.tag_name = name;
        tagInsertOrReplace();
    }

    /**
     * Method that can be queried to check whether Tag is present in our Database
     *
     */
    public boolean tagInDb() {
        return this.tagInDb;
    }

    /**
     * Sets all tag fields to sane values (optionally_given arguments, or currentTime, empty comment)
     *
     * @param scan_comment
     * @param scan_time
     */
    public void tagInit(String scan_comment, Date scan_time) {
        if (scan_time == null) {
            Calendar c = Calendar.getInstance();
            scan_time = c.getTime();
        }
        if (scan_comment == null) {
            scan_comment = "";
        }

        // Delete ALL scans associated to this tag
        scansDelete();

        t.tag_last_scan_comment = scan_comment;
        t.tag_last_scan_time = scan_time;
        // On init, the init time and the last scan time are the same moment.
        t.tag_init_time = scan_time;
        tagInsertOrReplace();
        Scan s = new Scan(t, scan_comment, scan_time);
        scanInsert(s);
    }

    /**
     * Deletes ALL scans associated to this tag
     *
     */
    private void scansDelete() {
        for (Scan s : listScans) {
            db.child("scan_table").child(s.scan_key).removeValue();
        }
        listScans.clear();
    }

    /**
     * Inserts a scan identified by given scan
     *
     * @param s Scan Object to be stored
     */
    public void scanInsert(Scan s) {
        if (s.scan_key == null) {
            //Assign a new random key to this Scan
            s.scan_key = db.child("scan_table").push().getKey();
        }
        // Stamps the tag id, tag key and owner from the current tag, overriding whatever the Scan
        // was built with.
        s.scan_tag_id = t.tag_id;
        s.scan_tag_key = t.tag_key;
        s.scan_owner = user.getEmail();
        db.child("scan_table").child(s.scan_key).setValue(s);
    }

    /**
     * Updates a scan identified by its key
     *
     * @param s
     */
    public void scanUpdate(Scan s) {
        // Writes s unchanged, so s.scan_key must already be set. Unlike scanInsert, nothing is
        // stamped.
        db.child("scan_table").child(s.scan_key).setValue(s);
    }

    /**
     * Deletes a scan identified by its key
     *
     * @param s
     */
    public void scanDelete(Scan s) {
        // Removes locally first. The later onChildRemoved then finds nothing, and remove() on a
        // missing element does nothing.
        listScans.remove(s);
        db.child("scan_table").child(s.scan_key).removeValue();
    }

    /**
     * Holds no resources to release; always returns true.
     */
    public boolean close() {
        return true;
    }
}
