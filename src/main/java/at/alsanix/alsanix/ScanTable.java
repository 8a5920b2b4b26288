package at.alsanix.alsanix;

import android.provider.BaseColumns;

/**
 * Describes the structure of this Table. These constants
 * specify the table name and columns
 */
public class ScanTable {

    /* Inner class that defines the table contents */
    public static abstract class ScanTableInfo implements BaseColumns {
        /**
         * These names match the Scan field names and the child paths queried in FBTagDB and
         * FBTagListDB, such as "scan_table" and "scan_tag_key". BaseColumns also adds _ID and
         * _COUNT.
         */
        public static final String TABLE_NAME = "scan_table";
        public static final String SCAN_TIME = "scan_time";
        public static final String SCAN_TAG_KEY = "scan_tag_key";
        public static final String SCAN_KEY = "scan_key";
        public static final String SCAN_TAG_ID = "scan_tag_id";
        public static final String SCAN_COMMENT = "scan_comment";
        public static final String SCAN_OWNER = "scan_owner";
    }
}
