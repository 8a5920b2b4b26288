/*
 * Holds string names for a tags table and its columns. TagTableInfo also inherits the standard _ID
 * and _COUNT column names from BaseColumns. Nothing here creates or queries the table.
 */
package at.alsanix.alsanix;

import android.provider.BaseColumns;

public class TagTable {
    public TagTable() {}

    public static abstract class TagTableInfo implements BaseColumns {
        public static final String TABLE_NAME = "tags_table";
        public static final String TAG_ID = "tag_id";
        public static final String TAG_NAME = "tag_name";
        public static final String TAG_OWNER = "tag_owner";
        public static final String TAG_INIT_TIME = "tag_init_time";
        public static final String TAG_KEY = "tag_key";
        public static final String TAG_LAST_SCAN_TIME= "tag_last_scan_time";
        public static final String TAG_LAST_SCAN_COMMENT = "tag_last_scan_comment";
    }
}
