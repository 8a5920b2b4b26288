package at.alsanix.alsanix;

import java.util.Date;

/**
 * Sub table of a single Tag, which holds information
 * about every scan of the source tag
 */

public class Scan {
    public Date scan_time;
    public String scan_tag_key; //The key identifies the Tag in the tag_table
    public String scan_tag_id; //The id identifies the physical tag by its hardware id
    public String scan_key; //The key identifies the Scan uniquely in the scan_table
    public String scan_owner;
    public String scan_comment;


    // Default constructor (required for reading a Scan from the database)
    public Scan () { }

    /**
     * Leaves scan_key and scan_owner null. FBTagDB.scanInsert assigns both.
     */
    public Scan(Tag t, String c, Date d) {
        this.scan_tag_id = t.tag_id;
        this.scan_tag_key = t.tag_key;
        this.scan_comment = c;
        this.scan_time = d;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by scan_key alone, which list indexOf and remove depend on. obj must be a
        // Scan, and both keys must be non-null.
        Scan o = (Scan) obj;
        return this.scan_key.equals(o.scan_key);
    }
}
