/*
 * Holds the database file name and version, the table and column names of the local SQLite store,
 * and a projection map for each table. Each nested class lists a table's bare column names, the
 * same names qualified with the table name, and a static map from the name a caller asks for to
 * the SQL written in its place. The leads map also defines two computed columns, built by
 * makeConcatenation when that class is first loaded. None of the classes can be instantiated, and
 * every member is static.
 */
package com.norratro.leads.database;

import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Contract for the create and use the local DB
 */
public class MyTableContracts {

    public static final String DATABASE_NAME = "followUps.db";
    public static final int DATABASE_VERSION = 2;

    /**
     * Private so that the class serves only as a holder of constants and the static helper.
     */
    private MyTableContracts() {
    }

    /**
     * Builds an SQL expression that joins the given column expressions with the || operator and
     * places the separator, in double quotes, between each pair. For example, (" ", "leads.title",
     * "leads.firstName") gives leads.title||" "||leads.firstName. The separator is inserted as it
     * is, so "\n" puts a real newline character inside the quotes. Under SQL rules, a NULL in any
     * joined column makes the whole expression NULL.
     */
    private static String makeConcatenation(final String seperator, final String... args) {
        final int numArgs = args.length;
        // With no arguments there is no first term to start from, so the call is rejected rather
        // than returning an empty expression.
        if (numArgs <= 0) {
            throw new IllegalArgumentException("args must be at least 1 long");
        }

        final StringBuilder sb = new StringBuilder();
        // The first argument has no separator before it, and each later one is prefixed by
        // ||"sep"||, so N arguments produce N-1 separators.
        sb.append(args[0]);
        if (numArgs > 1) {
            for (int n = 1; n < numArgs; n++) {
                sb.append("||\"").append(seperator).append("\"||").append(args[n]);
            }
        }
        return sb.toString();
    }

    /**
     * Names for the leads table. Implementing BaseColumns brings in _ID and _COUNT, but _ID is not
     * added to sProjectionMap below.
     */
    public static final class LeadsColumns implements BaseColumns {

        /**
         * Several stored names differ from the constant names. For example, SURNAME is lastName,
         * ZIPCODE is postcode, CAPTURED is dateTime and RATING is starRating, so SQL must use the
         * string values.
         */
        public static final String TABLENAME = "leads";
        public static final String SERVER_ID = "serverId";
        public static final String TITLE = "title";
        public static final String FIRST_NAME = "firstName";
        public static final String SURNAME = "lastName";
        public static final String EMAIL = "email";
        public static final String COMPANY_NAME = "company";
        public static final String JOB_TITLE = "jobTitle";
        public static final String TELEPHONE = "phone";
        public static final String MOBILE = "mobile";
        public static final String ADDRESS1 = "address";
        public static final String ADDRESS2 = "address2";
        public static final String ADDRESS3 = "address3";
        public static final String TOWN_CITY = "city";
        public static final String STATE_COUNTY = "county";
        public static final String ZIPCODE = "postcode";
        public static final String COUNTRY = "country";
        /**
         * IS_DELETED and IS_NEW hold 1 for true. The sync adapter drops rows with both set without
         * sending them. It sends other deleted rows as D and new ones as N, and it removes deleted
         * rows once they are synced.
         */
        public static final String IS_DELETED = "is_deleted";
        public static final String IS_NEW = "is_new";
        /**
         * CAPTURED, RATING, the six follow-up codes and NOTES are the fields the sync adapter
         * sends for each lead. Title, names, email, company, job title and phone are written back
         * from the server's reply.
         */
        public static final String CAPTURED = "dateTime";
        public static final String RATING = "starRating";
        public static final String NOTES = "note";
        public static final String FOLLOWUP_CODE_ONE = "followup1";
        public static final String FOLLOWUP_CODE_TWO = "followup2";
        public static final String FOLLOWUP_CODE_THREE = "followup3";
        public static final String FOLLOWUP_CODE_FOUR = "followup4";
        public static final String FOLLOWUP_CODE_FIVE = "followup5";
        public static final String FOLLOWUP_CODE_SIX = "followup6";
        /**
         * The sync adapter reads 1 as waiting to be sent and moves those rows to 2 while a sync
         * runs. It sets 0 once the server has taken the change.
         */
        public static final String REQUIRES_SYNC = "requires_sync";
        public static final String MODIFIED = "modified";

        /**
         * Table-qualified forms, used as projection map values so that a column stays unambiguous
         * when a query reads more than one table.
         */
        public static final String FULL_SERVER_ID = TABLENAME + "." + SERVER_ID;
        public static final String FULL_TITLE = TABLENAME + "." + TITLE;
        public static final String FULL_FIRST_NAME = TABLENAME + "." + FIRST_NAME;
        public static final String FULL_SURNAME = TABLENAME + "." + SURNAME;
        public static final String FULL_EMAIL = TABLENAME + "." + EMAIL;
        public static final String FULL_COMPANY_NAME = TABLENAME + "." + COMPANY_NAME;
        public static final String FULL_JOB_TITLE = TABLENAME + "." + JOB_TITLE;
        public static final String FULL_TELEPHONE = TABLENAME + "." + TELEPHONE;
        public static final String FULL_MOBILE = TABLENAME + "." + MOBILE;
        public static final String FULL_ADDRESS1 = TABLENAME + "." + ADDRESS1;
        public static final String FULL_ADDRESS2 = TABLENAME + "." + ADDRESS2;
        public static final String FULL_ADDRESS3 = TABLENAME + "." + ADDRESS3;
        public static final String FULL_TOWN_CITY = TABLENAME + "." + TOWN_CITY;
        public static final String FULL_STATE_COUNTY = TABLENAME + "." + STATE_COUNTY;
        public static final String FULL_ZIPCODE = TABLENAME + "." + ZIPCODE;
        public static final String FULL_COUNTRY = TABLENAME + "." + COUNTRY;
        public static final String FULL_IS_DELETED = TABLENAME + "." + IS_DELETED;
        public static final String FULL_IS_NEW = TABLENAME + "." + IS_NEW;
        public static final String FULL_CAPTURED = TABLENAME + "." + CAPTURED;
        public static final String FULL_RATING = TABLENAME + "." + RATING;
        public static final String FULL_FOLLOWUP_CODE_ONE = TABLENAME + "." + FOLLOWUP_CODE_ONE;
        public static final String FULL_FOLLOWUP_CODE_TWO = TABLENAME + "." + FOLLOWUP_CODE_TWO;
        public static final String FULL_FOLLOWUP_CODE_THREE = TABLENAME + "." + FOLLOWUP_CODE_THREE;
        public static final String FULL_FOLLOWUP_CODE_FOUR = TABLENAME + "." + FOLLOWUP_CODE_FOUR;
        public static final String FULL_FOLLOWUP_CODE_FIVE = TABLENAME + "." + FOLLOWUP_CODE_FIVE;
        public static final String FULL_FOLLOWUP_CODE_SIX = TABLENAME + "." + FOLLOWUP_CODE_SIX;
        public static final String FULL_MODIFIED = TABLENAME + "." + MODIFIED;
        public static final String FULL_NOTES = TABLENAME + "." + NOTES;
        public static final String FULL_REQUIRES_SYNC = TABLENAME + "." + REQUIRES_SYNC;

        /**
         * Computed columns: no stored column has these names, and the map below turns each into a
         * concatenation expression with an AS alias.
         */
        public static final String CONTACT_NAME = "contact_name";
        public static final String ADDRESS = "contact_info";
        /**
         * Keys are the names a caller may request, and values are the SQL placed in the query
         * instead. Each stored column maps to its qualified form, for example firstName to
         * leads.firstName.
         */
        public static final HashMap<String, String> sProjectionMap; // bind these with full string names

        static {
            sProjectionMap = new HashMap<>();
            sProjectionMap.put(LeadsColumns.ADDRESS1, FULL_ADDRESS1);
            sProjectionMap.put(LeadsColumns.ADDRESS2, FULL_ADDRESS2);
            sProjectionMap.put(LeadsColumns.ADDRESS3, FULL_ADDRESS3);
            sProjectionMap.put(LeadsColumns.COMPANY_NAME, FULL_COMPANY_NAME);
            sProjectionMap.put(LeadsColumns.COUNTRY, FULL_COUNTRY);
            sProjectionMap.put(LeadsColumns.CAPTURED, FULL_CAPTURED);
            sProjectionMap.put(LeadsColumns.EMAIL, FULL_EMAIL);
            sProjectionMap.put(LeadsColumns.FIRST_NAME, FULL_FIRST_NAME);
            sProjectionMap.put(LeadsColumns.IS_DELETED, FULL_IS_DELETED);
            sProjectionMap.put(LeadsColumns.IS_NEW, FULL_IS_NEW);
            sProjectionMap.put(LeadsColumns.JOB_TITLE, FULL_JOB_TITLE);
            sProjectionMap.put(LeadsColumns.FOLLOWUP_CODE_ONE, FULL_FOLLOWUP_CODE_ONE);
            sProjectionMap.put(LeadsColumns.FOLLOWUP_CODE_TWO, FULL_FOLLOWUP_CODE_TWO);
            sProjectionMap.put(LeadsColumns.FOLLOWUP_CODE_THREE, FULL_FOLLOWUP_CODE_THREE);
            sProjectionMap.put(LeadsColumns.FOLLOWUP_CODE_FOUR, FULL_FOLLOWUP_CODE_FOUR);
            sProjectionMap.put(LeadsColumns.FOLLOWUP_CODE_FIVE, FULL_FOLLOWUP_CODE_FIVE);
            sProjectionMap.put(LeadsColumns.FOLLOWUP_CODE_SIX, FULL_FOLLOWUP_CODE_SIX);
            sProjectionMap.put(LeadsColumns.MOBILE, FULL_MOBILE);
            sProjectionMap.put(LeadsColumns.MODIFIED, FULL_MODIFIED);
            sProjectionMap.put(LeadsColumns.NOTES, FULL_NOTES);
            sProjectionMap.put(LeadsColumns.RATING, FULL_RATING);
            sProjectionMap.put(LeadsColumns.REQUIRES_SYNC, FULL_REQUIRES_SYNC);
            sProjectionMap.put(LeadsColumns.SERVER_ID, FULL_SERVER_ID);
            sProjectionMap.put(LeadsColumns.STATE_COUNTY, FULL_STATE_COUNTY);
            sProjectionMap.put(LeadsColumns.SURNAME, FULL_SURNAME);
            sProjectionMap.put(LeadsColumns.TELEPHONE, FULL_TELEPHONE);
            sProjectionMap.put(LeadsColumns.TITLE, FULL_TITLE);
            sProjectionMap.put(LeadsColumns.TOWN_CITY, FULL_TOWN_CITY);
            sProjectionMap.put(LeadsColumns.ZIPCODE, FULL_ZIPCODE);

            // Gives leads.title||" "||leads.firstName||" "||leads.lastName AS contact_name, so a
            // NULL title or name leaves the whole contact_name NULL.
            String concatCols = MyTableContracts.makeConcatenation(" ", FULL_TITLE, FULL_FIRST_NAME, FULL_SURNAME);
            sProjectionMap.put(LeadsColumns.CONTACT_NAME, concatCols + " AS " + LeadsColumns.CONTACT_NAME);
            // The address parts are joined with newlines using bare column names, unlike the name
            // above. This gives address||"\n"||address2||...||country AS contact_info.
            concatCols = MyTableContracts.makeConcatenation("\n",
                    LeadsColumns.ADDRESS1,
                    LeadsColumns.ADDRESS2,
                    LeadsColumns.ADDRESS3,
                    LeadsColumns.TOWN_CITY,
                    LeadsColumns.STATE_COUNTY,
                    LeadsColumns.ZIPCODE,
                    LeadsColumns.COUNTRY);
            sProjectionMap.put(LeadsColumns.ADDRESS, concatCols + " AS " + LeadsColumns.ADDRESS);
        }

        /**
         * Private, like the outer constructor, so that only the static members are used.
         */
        private LeadsColumns() {
        }
    }

    /**
     * Names for the follow-up code table, whose _ID and name the sync adapter sends to the server
     * as FD<id> parameters.
     */
    public static final class FollowupCodeColumns implements BaseColumns {

        public static final String TABLENAME = "followUps";
        public static final String NAME = "name";

        /**
         * Unlike LeadsColumns, this map includes _ID, qualified as followUps._ID.
         */
        public static final String FULL_ID = TABLENAME + "." + BaseColumns._ID;
        public static final String FULL_NAME = TABLENAME + "." + NAME;

        public static final HashMap<String, String> sProjectionMap;

        static {
            sProjectionMap = new HashMap<>();
            sProjectionMap.put(BaseColumns._ID, FULL_ID);
            sProjectionMap.put(NAME, FULL_NAME);
        }

        private FollowupCodeColumns() {
        }
    }

    /**
     * Names for the languages table. It does not implement BaseColumns, so its key column is the
     * one named id.
     */
    public static final class LanguageNamesColumns {

        public static final String TABLENAME = "languages";
        public static final String SERVER_ID = "id";
        public static final String NAME = "dsc";

        public static final String FULL_SERVER_ID = TABLENAME + "." + SERVER_ID;
        public static final String FULL_NAME = TABLENAME + "." + NAME;

        public static final HashMap<String, String> sProjectionMap;

        static {
            sProjectionMap = new HashMap<>();
            sProjectionMap.put(SERVER_ID, FULL_SERVER_ID);
            sProjectionMap.put(NAME, FULL_NAME);
        }

        private LanguageNamesColumns() {
        }
    }

    /**
     * Names for the dictionary table. Columns are stored under the names as given, with
     * language_id beside each entry.
     */
    public static final class DictionaryColumns {

        public static final String TABLENAME = "dictionary";
        public static final String SERVER_ID = "i";
        public static final String NAME = "t";
        public static final String LANGUAGE_ID = "language_id";

        public static final String FULL_SERVER_ID = TABLENAME + "." + SERVER_ID;
        public static final String FULL_NAME = TABLENAME + "." + NAME;
        public static final String FULL_LANGUAGE_ID = TABLENAME + "." + LANGUAGE_ID;

        public static final HashMap<String, String> sProjectionMap;

        static {
            sProjectionMap = new HashMap<>();
            sProjectionMap.put(SERVER_ID, FULL_SERVER_ID);
            sProjectionMap.put(NAME, FULL_NAME);
            sProjectionMap.put(LANGUAGE_ID, FULL_LANGUAGE_ID);
        }

        private DictionaryColumns() {
        }
    }
}
