/*
 * Models one scanned tag as a bag of public and package-visible fields (id, name, key, owner,
 * timestamps, last-scan comment) plus a set of static comparators that sort tag lists by name,
 * init time, last scan time or id. The natural order from compareTo uses tag_id, while equals and
 * hashCode use tag_key, so sorting and set or map membership rest on different fields. A tag built
 * from raw bytes gets its tag_id derived from those bytes through getHexString and the lookup
 * table.
 */
package at.alsanix.alsanix;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

public class Tag implements Comparable<Tag> {

    /**
     * Lookup table with two characters per possible byte value, read by getHexString at index
     * value*2 and value*2+1, so the table needs 512 entries.
     */
    private static final char[] BYTE2HEX = (
            "000102030405060708090A0B0C0D0E0F" +
                    "101112131415161718191A1B1C1D1E1F" +
                    "202122232425262728292A2B2C2D2E2F" +
                    "303132333435363738393A3B3C3D3E3F" +
                    "404142434445464748494A4B4C4D4E4F" +
                    "505152535455565758595A5B5C5D5E5F" +
                    "606162636465666768696A6B6C6D6E6F" +
                    "707172737475767778797A7B7C7D7E7F" +
                    "808182838485868788898A8B8C8D8E8F" +
                    "909192939495969798999A9B9C9D9E9F" +
                    "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF" +
                    "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF" +
                    "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF" +
                    "D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF" +
                    "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF" +
                    "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF").toCharArray();

    /**
     * Each constructor sets only some of these fields and leaves the rest null, so code that reads
     * them must allow for null.
     */
    public String tag_id, tag_name, tag_key, tag_owner;
    Date[] tag_dates;
    public Date tag_init_time, tag_last_scan_time;
    public String tag_last_scan_comment;
    byte[] tag_raw_id;
    /**
     * Case-insensitive name order done by uppercasing both names, so "abc" against "ABD" compares
     * "ABC" with "ABD" and gives a negative result. Both tags need a non-null tag_name.
     */
    public static Comparator<Tag> TagNameAscComparator = new Comparator<Tag>() {
        // Überschreibt compare, da der Name (tag_name) als String abgeglichen wird
        @Override
        public int compare(Tag o1, Tag o2) {
            String tag1_name = o1.tag_name.toUpperCase();
            String tag2_name = o2.tag_name.toUpperCase();

            // Ascending order
            return tag1_name.compareTo(tag2_name);
        }
    };
    /**
     * Same uppercased names as the ascending comparator, but the arguments are swapped in
     * compareTo to reverse the order.
     */
    public static Comparator<Tag> TagNameDescComparator = new Comparator<Tag>() {
        @Override
        public int compare(Tag o1, Tag o2) {
            String tag1_name = o1.tag_name.toUpperCase();
            String tag2_name = o2.tag_name.toUpperCase();

            // Descending order
            return tag2_name.compareTo(tag1_name);
        }
    };
    /**
     * Chronological order by Date; both tags need a non-null tag_init_time, which only the
     * name/time constructor sets here.
     */
    public static Comparator<Tag> TagInitTimeAscComparator = new Comparator<Tag>() {
        @Override
        public int compare(Tag o1, Tag o2) {
            Date tag1_init_time = o1.tag_init_time;
            Date tag2_init_time = o2.tag_init_time;

            // Ascending order
            return tag1_init_time.compareTo(tag2_init_time);
        }
    };
    public static Comparator<Tag> TagInitTimeDescComparator = new Comparator<Tag>() {
        @Override
        public int compare(Tag o1, Tag o2) {
            Date tag1_init_time = o1.tag_init_time;
            Date tag2_init_time = o2.tag_init_time;

            // Descending order
            return tag2_init_time.compareTo(tag1_init_time);
        }
    };
    /**
     * Chronological order of the last scan time; both tags need a non-null tag_last_scan_time,
     * which no constructor here sets.
     */
    public static Comparator<Tag> TagLastScanTimeAscComparator = new Comparator<Tag>() {
        @Override
        public int compare(Tag o1, Tag o2) {
            Date tag1_last_scan_time = o1.tag_last_scan_time;
            Date tag2_last_scan_time = o2.tag_last_scan_time;

            // Ascending order
            return tag1_last_scan_time.compareTo(tag2_last_scan_time);
        }
    };
    public static Comparator<Tag> TagLastScanTimeDescComparator = new Comparator<Tag>() {
        @Override
        public int compare(Tag o1, Tag o2) {
            Date tag1_last_scan_time = o1.tag_last_scan_time;
            Date tag2_last_scan_time = o2.tag_last_scan_time;

            // Descending order
            return tag2_last_scan_time.compareTo(tag1_last_scan_time);
        }
    };
    /**
     * Plain String order of tag_id, so it is case-sensitive and gives the same order as compareTo.
     */
    public static Comparator<Tag> TagIDComparator = new Comparator<Tag>() {
        // Überschreibt compare, da ID (tag_id) als String abgeglichen wird
        @Override
        public int compare(Tag o1, Tag o2) {
            String tag1_id = o1.tag_id;
            String tag2_id = o2.tag_id;

            // Ascending order
            return tag1_id.compareTo(tag2_id);
        }
    };

    /**
     * Stores the caller's array itself, not a copy, next to the id derived from it.
     */
    public Tag(byte[] raw) {
        this.tag_id = getHexString(raw);
        this.tag_raw_id = raw;
    }
    public Tag(String id) {
        this.tag_id = id;
    }
    /**
     * tag_id stays null here, so compareTo and TagIDComparator cannot be used on tags built this
     * way.
     */
    public Tag(String name, Date initTime) {
        this.tag_name = name;
        this.tag_init_time = initTime;
    }
    public Tag() {}

    /**
     * Output is always twice the input length: 3 bytes give 6 characters, and an empty array gives
     * an empty string.
     */
    private static String getHexString(byte[] bytes) {
        final int len = bytes.length;
        char[] chars = new char[len << 1];
        for (int i=0, pos=0; i<len; i++) {
            // Masking with 0xFF turns negative Java bytes into 0..255 before doubling, so byte -1
            // gives index 510 rather than a negative index.
            final int highIndex = (bytes[i] & 0xFF) << 1;
            final int lowIndex = highIndex + 1;
            chars[pos++] = BYTE2HEX[highIndex];
            chars[pos++] = BYTE2HEX[lowIndex];
        }
        return new String(chars);
    }

    @Override
    public int compareTo(Tag o) {
        // Compare of Tags is implemented via compare of IDs:
        String tag1_id = this.tag_id;
        String tag2_id = o.tag_id;

        // Case-sensitive String order of tag_id; both this tag and o need a non-null tag_id.
        return tag1_id.compareTo(tag2_id);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses tag_key alone. Anything but a Tag is unequal, and this tag's tag_key must
        // be non-null.
        if (!(obj instanceof Tag)) return false;
        Tag o = (Tag) obj;
        return tag_key.equals(o.tag_key);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal tags hash alike; a null tag_key hashes to 0
        // instead of throwing.
        return Objects.hashCode(tag_key);
    }
}
