/*
 * Defines the schema of a local SQLite database and the routines that build, index, empty and drop
 * it on a SQLiteDatabase the caller passes in. Private string fragments are joined into DDL, and
 * public fragments give flag filters and ALTER TABLE pieces. One nested contract class per table
 * gives its table name, its column names and a projection array. CreateTables builds the base
 * tables and then calls each CreateV…Tables method, all inside one outer transaction, and
 * CreateIndexes adds lookup indexes. DeleteTables walks two name lists, one always cleared and one
 * cleared only on request, and either drops those tables or deletes their rows and then vacuums.
 */
package org.zaldatro.trackccforandroid;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * The class has no fields, so any instance behaves like any other; its methods only read the
 * static constants and act on the database passed in. Each method that writes opens its own
 * transaction on that database. A caller already inside a transaction therefore has these
 * statements folded into its own, committed or rolled back together with it.
 */
public class DbContract {

    /**
     * Goes before every column definition after the first, and between the two columns of each
     * composite index. Column lists are always built as the first column, then COMMA_SEP plus the
     * next, so no trailing comma ends up before the closing parenthesis.
     */
    private static final String COMMA_SEP =",";
    private static final String UNDERSCORE_SEP ="_";
    /**
     * With IF NOT EXISTS, a create method run on a database that already holds the table does
     * nothing and raises no error. An existing table also keeps its old column set, because this
     * statement never changes a table that is present; new columns need the ALTER TABLE pieces
     * below.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";
    /**
     * Builds DELETE FROM, not DROP TABLE, so it empties a table but keeps the table, its indexes
     * and its AUTOINCREMENT counter in sqlite_sequence. DeleteTables uses it when dropTables is
     * false, so ids handed out after such a wipe continue past the old maximum instead of starting
     * again at 1.
     */
    private static final String DROP_TABLE = "DELETE FROM ";
    /**
     * With IF NOT EXISTS, a second CreateIndexes call finds each index by name and skips it.
     * Changing the columns of an existing index therefore takes a DropIndexes call first, or a new
     * name.
     */
    private static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS ";
    /**
     * With IF EXISTS, DropIndexes can run when CreateIndexes never ran or an index is already
     * gone. A missing index then does not throw, which would otherwise roll back the other drops
     * in the same transaction.
     */
    private static final String DROP_INDEX = "DROP INDEX IF EXISTS ";
    /**
     * Ends every index name, built as table + underscore + first indexed column + this suffix,
     * e.g. attendance_studentid_IDX. DropIndexes must build exactly the same string to reach each
     * index.
     */
    private static final String IDX = "_IDX";
    /**
     * Each type fragment has its own leading space so it can follow a column name directly:
     * "flags" + INTEGER_TYPE gives "flags INTEGER". INTEGER_TYPE and TEXT_TYPE are public; the
     * REAL and BLOB fragments are private to this class.
     */
    public static final String INTEGER_TYPE = " INTEGER";
    /**
     * Used for school longitude and latitude, grading value and max, grading legend weight and
     * grading symbol minvalue and maxvalue. SQLite keeps these as floating point, so fractional
     * values survive.
     */
    private static final String REAL_TYPE = " REAL";
    public static final String TEXT_TYPE = " TEXT";
    /**
     * Used only for raw bytes: the bytes column of photo and the data column of messagefile.
     */
    private static final String BLOB_TYPE = " BLOB";
    /**
     * Already contains INTEGER, so it is appended to _ID with no separate type: "_id" +
     * PRIMARY_KEY gives "_id INTEGER PRIMARY KEY AUTOINCREMENT". With AUTOINCREMENT, SQLite never
     * reuses an id, even one freed by a deleted row, because it records the highest value used in
     * sqlite_sequence.
     */
    private static final String PRIMARY_KEY = " INTEGER PRIMARY KEY AUTOINCREMENT";
    /**
     * Same string as RootColumns.COLUMN_NAME_FLAGS. The bit filters below test this column, so
     * they only work on tables that have it. usersettings, teacherclass, studentclass,
     * parentstudent and deactivation are created without it.
     */
    private static final String FLAGS = "flags";
    /**
     * A where clause that keeps rows whose flags value has the 2 bit clear. Example: flags 5
     * (binary 101) gives 5 & 2 = 0, so the row passes; flags 6 (binary 110) gives 2, so it is left
     * out. No create statement gives flags a default, and a NULL flags makes the whole comparison
     * NULL, so such rows are left out as well.
     */
    public static final String NOT_DELETED = "(" + FLAGS + " & 2) = 0";
    /**
     * Same test as NOT_DELETED, but with a leading AND so it can be appended to an existing
     * clause, e.g. "classid = ?" + AND_NOT_DELETED. The column is unqualified, so in a join of two
     * tables that both have flags SQLite reports an ambiguous column; AND_a_NOT_DELETED covers the
     * aliased case.
     */
    public static final String AND_NOT_DELETED = " AND (flags & 2) = 0";
    /**
     * Appended after a column in a comparison or ORDER BY so that SQLite compares text regardless
     * of case, e.g. "smith" and "Smith" sort together. SQLite's NOCASE folds only the 26 ASCII
     * letters, so accented letters still compare by case.
     */
    public static final String NOCASE = " COLLATE NOCASE";
    /**
     * Qualifies flags with the alias a. It only works in a query that names the table carrying the
     * flag test as a, as in "FROM student a JOIN ..."; without that alias SQLite reports no such
     * column.
     */
    public static final String AND_a_NOT_DELETED = " AND (a." + FLAGS + " & 2) = 0";
    /**
     * The inverse of AND_NOT_DELETED: it keeps only rows with the 2 bit set, e.g. flags 2, 3, 6 or
     * 7. A row whose flags is NULL matches neither this filter nor AND_NOT_DELETED.
     */
    public static final String AND_DELETED = " AND (flags & 2) != 0";
    /**
     * Mask 6 is binary 110, so a row matches when the 2 bit, the 4 bit or both are set. Example:
     * flags 4 gives 4 & 6 = 4 and matches; flags 3 gives 2 and matches; flags 1 gives 0 and does
     * not match.
     */
    public static final String AND_MODIFIED_OR_DELETED = " AND (flags & 6) != 0";

    /**
     * Pieces for adding a column to an existing table, which CREATE TABLE IF NOT EXISTS never
     * does. Joined as ALTER_TABLE + "class" + ADD_COLUMN + "notes" + TEXT_TYPE, they give "ALTER
     * TABLE class ADD COLUMN notes TEXT".
     */
    public static final String ALTER_TABLE = "ALTER TABLE ";
    public static final String ADD_COLUMN = " ADD COLUMN ";
    /**
     * Appending an int to this string turns the number into text: DEFAULT_VALUE + 0 yields "
     * DEFAULT 0". The create statements use this form so that a row inserted without that column
     * reads 0 rather than NULL.
     */
    public static final String DEFAULT_VALUE = " DEFAULT ";

    /**
     * Tables cleared on every DeleteTables call, whatever its flags. Together with
     * PERSISTENT_TABLE_NAMES, this list names each of the 36 table classes in this file exactly
     * once. A new table class must go into one of the two lists, or DeleteTables will leave its
     * rows in place. None of the create statements here declares a foreign key, so the order of
     * entries does not decide whether a delete succeeds.
     */
    private static final String[] USERDATA_TABLE_NAMES = {
            GradingSymbolTable.TABLE_NAME,
            GradingLegendTable.TABLE_NAME,
            BehaviorLegendTable.TABLE_NAME,
            AttendanceLegendTable.TABLE_NAME,
            AikaLegendTable.TABLE_NAME,
            SchoolTermTable.TABLE_NAME,
            StudentPropertyLegendTable.TABLE_NAME,
            StudentPropertyTable.TABLE_NAME,
            PeriodTable.TABLE_NAME,
            BehaviorTable.TABLE_NAME,
            AttendanceTable.TABLE_NAME,
            AikaTable.TABLE_NAME,
            GradingTable.TABLE_NAME,
            ClassNoteTable.TABLE_NAME,
            StudentNoteTable.TABLE_NAME,
            InvitationTable.TABLE_NAME,
            TeacherClassTable.TABLE_NAME,
            StudentClassTable.TABLE_NAME,
            ParentStudentTable.TABLE_NAME,
            ClassTable.TABLE_NAME,
            StudentTable.TABLE_NAME,
            SchoolTable.TABLE_NAME,
            EventTable.TABLE_NAME,
            EventRegistrationTable.TABLE_NAME,
            DeactivationTable.TABLE_NAME,
            AttendanceQuestionTable.TABLE_NAME,
            GradeLevelTable.TABLE_NAME,
            AdminTable.TABLE_NAME,
            TeacherTable.TABLE_NAME,
            ParentTable.TABLE_NAME,
            StudentWebIdTable.TABLE_NAME,
            UserSettingsTable.TABLE_NAME
    };
    
    /**
     * Tables that DeleteTables clears only when deleteForeverTables is true, so their rows survive
     * an ordinary wipe. Their creation is split: user and photo are created only when CreateTables
     * gets persistent = true, while message and messagefile are created by CreateV11Tables on
     * every CreateTables call.
     */
    private static final String[] PERSISTENT_TABLE_NAMES = {
            UserTable.TABLE_NAME,
            PhotoTable.TABLE_NAME,
            MessageTable.TABLE_NAME,
            MessageFileTable.TABLE_NAME
    };

    /**
     * Columns shared by the synced record tables. BaseColumns supplies _ID ("_id"), which every
     * create statement here makes the autoincrement primary key. Each table class that implements
     * this interface inherits the four names below as its own constants.
     */
    public interface RootColumns extends BaseColumns {
        /**
         * Created as TEXT in every table that has it.
         */
        String COLUMN_NAME_UUID = "uuid";
        /**
         * Always INTEGER. Most tables create it with DEFAULT 0. Twelve create it with no default,
         * so there it reads NULL until set: the attendance, behavior and aika records, the four
         * legend tables, gradingsymbol, periods, schoolterm and the two student property tables.
         */
        String COLUMN_NAME_WEB_ID = "webid";
        /**
         * Holds the same string as the private FLAGS constant, so the bit filters at the top of
         * the class apply to any table that has this column.
         */
        String COLUMN_NAME_FLAGS = "flags";
        /**
         * Created as INTEGER in every table that has it.
         */
        String COLUMN_NAME_UPDATED = "updated";
    }
    /**
     * Adds the two image columns to RootColumns. The user table creates imageid as TEXT; every
     * other table here creates it as INTEGER. With TEXT affinity a number written to user.imageid
     * is stored and read back as text.
     */
    public interface ImageColumns extends RootColumns {
        String COLUMN_NAME_IMAGE_ID = "imageid";
        String COLUMN_NAME_IMAGE_UPDATED = "imageupdated";
    }
    /**
     * Contract for user, one of the persistent tables. It is created only when CreateTables gets
     * persistent = true, and DeleteTables empties it only when deleteForeverTables is set.
     */
    public static abstract class UserTable implements ImageColumns {
        public static final String TABLE_NAME = "user";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_ROLE = "role";
        /**
         * parentid, teacherid and studentid are all created with DEFAULT 0, so a user row inserted
         * without them reads 0 in each.
         */
        public static final String COLUMN_NAME_PARENT_ID = "parentid";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_VERIFIED = "verified";
        public static final String COLUMN_NAME_SELFASSESSONLY = "selfassessonly";
        public static final String COLUMN_NAME_LASTUPDATE = "lastupdate";
        public static final String COLUMN_NAME_WEBUPDATE_DATE = "webupdatedate";
        /**
         * Both message time columns are INTEGER with no default, so a row inserted without them
         * reads NULL.
         */
        public static final String COLUMN_NAME_MESSAGES_DOWNLOAD_TIME = "messages_downloadtime";
        public static final String COLUMN_NAME_MESSAGES_UPLOAD_TIME = "messages_uploadtime";

        /**
         * Projection of all 20 columns of the user create statement. A query given this array
         * returns cursor columns in this order, so _id is index 0 and uuid index 1. Code that
         * reads by position depends on this order, and a column added to the create statement is
         * not returned until it is listed here too.
         */
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_FIRSTNAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_ROLE,
                COLUMN_NAME_PARENT_ID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_VERIFIED,
                COLUMN_NAME_SELFASSESSONLY,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_WEBUPDATE_DATE,
                COLUMN_NAME_LASTUPDATE,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED,
                COLUMN_NAME_MESSAGES_DOWNLOAD_TIME,
                COLUMN_NAME_MESSAGES_UPLOAD_TIME
        };
    }

    /**
     * Contract for usersettings. It implements BaseColumns only, so it has no uuid, webid, flags
     * or updated column and none of the flag filters apply to it. It is created on every
     * CreateTables call and is in USERDATA_TABLE_NAMES, so every DeleteTables call clears it.
     */
    public static abstract class UserSettingsTable implements BaseColumns {
        public static final String TABLE_NAME = "usersettings";
        public static final String COLUMN_NAME_OWNER_ID = "ownerid";
        public static final String COLUMN_NAME_ROLE = "role";
        public static final String COLUMN_NAME_FEATURES = "features";
        /**
         * The only column here created with DEFAULT 0; ownerid, role, features and options have no
         * default.
         */
        public static final String COLUMN_NAME_FUTURE_BITCOUNT = "future_bitcount";
        public static final String COLUMN_NAME_OPTIONS = "options";

        /**
         * Projection matching the six columns of the usersettings create statement, in the same
         * order.
         */
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_OWNER_ID,
                COLUMN_NAME_ROLE,
                COLUMN_NAME_FEATURES,
                COLUMN_NAME_FUTURE_BITCOUNT,
                COLUMN_NAME_OPTIONS
        };
    }
    /**
     * Contract for school, a table with image columns, four TEXT address parts and a REAL
     * coordinate pair.
     */
    public static abstract class SchoolTable implements ImageColumns {
        public static final String TABLE_NAME = "school";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_COUNTRY = "country";
        public static final String COLUMN_NAME_STATE = "state";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_ADDRESS = "address";
        /**
         * Longitude and latitude are REAL columns, while country, state, city and address are
         * TEXT.
         */
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LATITUDE = "latitude";

        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_COUNTRY,
                COLUMN_NAME_STATE,
                COLUMN_NAME_CITY,
                COLUMN_NAME_ADDRESS,
                COLUMN_NAME_LONGITUDE,
                COLUMN_NAME_LATITUDE,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED
        };
    }
    /**
     * Contract for photo. It implements RootColumns without the image columns and keeps its
     * picture in the bytes BLOB column. Like user, it is created only for persistent = true and
     * cleared only with deleteForeverTables.
     */
    public static abstract class PhotoTable implements RootColumns {
        public static final String TABLE_NAME = "photo";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * The Java name is TERMNAME but the SQL column is schoolyear. The same constant name means
         * year in parent, admin, teacher, class and parentstudent, so SQL text must take the name
         * from the class of the table it queries.
         */
        public static final String COLUMN_NAME_TERMNAME = "schoolyear";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * INTEGER with DEFAULT 0 in the create statement, unlike type just above it, which has no
         * default.
         */
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_BYTES = "bytes";

        /**
         * Projection of the 12 photo columns; it lists flags, webid and updated before uuid, an
         * order unlike the create statement's, and cursor positions follow this array.
         */
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_UUID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_FIRSTNAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_NAME,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_DATE,
                COLUMN_NAME_BYTES
        };
    }
    /**
     * Contract for parent, a table with image columns, names, a userid and a TEXT term column.
     */
    public static abstract class ParentTable implements ImageColumns {
        public static final String TABLE_NAME = "parent";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        /**
         * Stored in the SQL column year, not schoolyear.
         */
        public static final String COLUMN_NAME_TERMNAME = "year";
        public static final String COLUMN_NAME_USERID = "userid";

        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_FIRSTNAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_USERID,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED
        };
    }
    /**
     * Contract for admin, created only by CreateV9Tables. It has the same person and subscription
     * columns as teacher, plus school, password and license columns.
     */
    public static abstract class AdminTable implements ImageColumns {
        public static final String TABLE_NAME = "admin";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_TERMNAME = "year";
        public static final String COLUMN_NAME_USERID = "userid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SUBSCRIPTION = "subscription";
        /**
         * The Java name spells out SUBSCRIPTION_TYPE but the SQL column is stype, an INTEGER, next
         * to the TEXT subscription column.
         */
        public static final String COLUMN_NAME_SUBSCRIPTION_TYPE = "stype";
        public static final String COLUMN_NAME_EXPIRATION = "expiration";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_SCHOOL_NAME = "school_name";
        /**
         * Created as a plain TEXT column like the other string fields of this table.
         */
        public static final String COLUMN_NAME_DEFAULT_TEACHER_PASSWORD = "default_teacher_password";
        // license info
        public static final String COLUMN_NAME_LICENSE_ID = "license_id";
        /**
         * license_type, teacher_license_count, student_license_count and purchase_date are
         * INTEGER, while license_id is TEXT.
         */
        public static final String COLUMN_NAME_LICENSE_TYPE = "license_type";
        public static final String COLUMN_NAME_TEACHER_LICENSE_COUNT = "teacher_license_count";
        public static final String COLUMN_NAME_STUDENT_LICENSE_COUNT = "student_license_count";
        public static final String COLUMN_NAME_PURCHASE_DATE = "purchase_date";

        /**
         * Projection of all 24 admin columns. Its order differs from the create statement's, e.g.
         * userid comes before year here, and cursor positions follow this array.
         */
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_FIRSTNAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_USERID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_SUBSCRIPTION,
                COLUMN_NAME_SUBSCRIPTION_TYPE,
                COLUMN_NAME_EXPIRATION,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED,
                COLUMN_NAME_NAME,
                COLUMN_NAME_SCHOOL_NAME,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_DEFAULT_TEACHER_PASSWORD,
                COLUMN_NAME_LICENSE_ID,
                COLUMN_NAME_LICENSE_TYPE,
                COLUMN_NAME_TEACHER_LICENSE_COUNT,
                COLUMN_NAME_STUDENT_LICENSE_COUNT,
                COLUMN_NAME_PURCHASE_DATE
        };
    }
    /**
     * Contract for teacher, a table with image columns, subscription data and a scoretype column.
     */
    public static abstract class TeacherTable implements ImageColumns {
        public static final String TABLE_NAME = "teacher";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_ADMIN_EMAIL = "admin_email";
        /**
         * Stored in the SQL column year.
         */
        public static final String COLUMN_NAME_TERMNAME = "year";
        public static final String COLUMN_NAME_USERID = "userid";
        /**
         * INTEGER with no default, unlike webid, which defaults to 0.
         */
        public static final String COLUMN_NAME_USER_WEBID = "user_webid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SUBSCRIPTION = "subscription";
        public static final String COLUMN_NAME_SUBSCRIPTION_TYPE = "stype";
        public static final String COLUMN_NAME_EXPIRATION = "expiration";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_SCORETYPE = "scoretype";
        public static final String COLUMN_NAME_THIRD_GENDER = "third_gender";
        public static final String COLUMN_NAME_DEFAULT_PASSWORD = "defaultpassword";

        /**
         * Projection of the 22 teacher columns; defaultpassword and third_gender are TEXT and
         * scoretype is INTEGER in the create statement.
         */
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_FIRSTNAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_NAME,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_USERID,
                COLUMN_NAME_USER_WEBID,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_ADMIN_EMAIL,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_SUBSCRIPTION,
                COLUMN_NAME_SUBSCRIPTION_TYPE,
                COLUMN_NAME_EXPIRATION,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_DEFAULT_PASSWORD,
                COLUMN_NAME_THIRD_GENDER,
                COLUMN_NAME_SCORETYPE,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED
        };
    }
    /**
     * Contract for student, the table with the most columns here: 33, counting _id.
     */
    public static abstract class StudentTable implements ImageColumns {
        public static final String TABLE_NAME = "student";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        /**
         * Stored in the SQL column schoolyear, as in photo, periods and gradingsymbol.
         */
        public static final String COLUMN_NAME_TERMNAME = "schoolyear";
        /**
         * grade is TEXT here, as in class, while gender, ethnicity and dob are INTEGER.
         */
        public static final String COLUMN_NAME_GRADE = "grade";
        public static final String COLUMN_NAME_GENDER = "gender";
        public static final String COLUMN_NAME_ETHNICITY = "ethnicity";
        public static final String COLUMN_NAME_DATEOFBIRTH = "dob";
        public static final String COLUMN_NAME_SSID = "ssid";
        public static final String COLUMN_NAME_ZALDATRO_ID = "tccid";
        /**
         * classid, webid, parentid, teacherid and schoolid are all created with DEFAULT 0, so a
         * student row inserted without them reads 0 in each.
         */
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_PARENT_ID = "parentid";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_SCHOOL_ID = "schoolid";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_QUALIFIEDNAME = "qualifiedname";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_NONEMAIL = "nonemail";
        public static final String COLUMN_NAME_CONTACTEMAIL = "contactemail";
        public static final String COLUMN_NAME_PHONE = "phone";
        /**
         * The five old_ columns sit beside firstname, lastname, grade, nonemail and schoolyear,
         * and like them all five are TEXT.
         */
        public static final String COLUMN_NAME_OLD_FIRSTNAME = "old_firstname";
        public static final String COLUMN_NAME_OLD_LASTNAME = "old_lastname";
        public static final String COLUMN_NAME_OLD_GRADE = "old_grade";
        public static final String COLUMN_NAME_OLD_NONEMAIL = "old_nonemail";
        public static final String COLUMN_NAME_OLD_TERMNAME = "old_schoolyear";
        /**
         * Both user webid columns are INTEGER with DEFAULT 0.
         */
        public static final String COLUMN_NAME_EMAIL_USER_WEBID = "email_user_webid";
        public static final String COLUMN_NAME_NONEMAIL_USER_WEBID = "non_email_user_webid";

        /**
         * Projection with the same 33 columns as the create statement, in a different order. The
         * comma after the last entry is allowed by Java array initializers and adds no element.
         */
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_FIRSTNAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_GENDER,
                COLUMN_NAME_GRADE,
                COLUMN_NAME_ETHNICITY,
                COLUMN_NAME_DATEOFBIRTH,
                COLUMN_NAME_SSID,
                COLUMN_NAME_ZALDATRO_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_PARENT_ID,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_SCHOOL_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_NONEMAIL,
                COLUMN_NAME_CONTACTEMAIL,
                COLUMN_NAME_PHONE,
                COLUMN_NAME_OLD_FIRSTNAME,
                COLUMN_NAME_OLD_LASTNAME,
                COLUMN_NAME_OLD_GRADE,
                COLUMN_NAME_OLD_NONEMAIL,
                COLUMN_NAME_OLD_TERMNAME,
                COLUMN_NAME_QUALIFIEDNAME,
                COLUMN_NAME_EMAIL_USER_WEBID,
                COLUMN_NAME_NONEMAIL_USER_WEBID,
                COLUMN_NAME_UPDATED,
        };
    }
    /**
     * Contract for class, whose rows carry a term, old_ copies of name, grade and year, and three
     * TEXT attendance columns.
     */
    public static abstract class ClassTable implements ImageColumns {
        public static final String TABLE_NAME = "class";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_GRADE = "grade";
        /**
         * The term is kept twice, as the TEXT name in the SQL column year and as termuuid, also
         * TEXT.
         */
        public static final String COLUMN_NAME_TERMNAME = "year";
        /**
         * Created as TEXT, like uuid.
         */
        public static final String COLUMN_NAME_TERMUUID = "termuuid";
        public static final String COLUMN_NAME_PARENT_ID = "parentid";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_SCHOOL_ID = "schoolid";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_OLD_NAME = "old_name";
        public static final String COLUMN_NAME_OLD_GRADE = "old_grade";
        public static final String COLUMN_NAME_OLD_TERMNAME = "old_year";
        /**
         * attendance_qr_code, checkin_msg and checkout_msg are all TEXT.
         */
        public static final String COLUMN_NAME_ATTENDANCE_QR_CODE = "attendance_qr_code";
        public static final String COLUMN_NAME_CHECKIN_MSG = "checkin_msg";
        public static final String COLUMN_NAME_CHECKOUT_MSG = "checkout_msg";

        /**
         * Projection of the 21 class columns, with termuuid placed before year, an order unlike
         * the create statement's.
         */
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_GRADE,
                COLUMN_NAME_TERMUUID,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_OLD_NAME,
                COLUMN_NAME_OLD_GRADE,
                COLUMN_NAME_OLD_TERMNAME,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_PARENT_ID,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_SCHOOL_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_ATTENDANCE_QR_CODE,
                COLUMN_NAME_CHECKIN_MSG,
                COLUMN_NAME_CHECKOUT_MSG
        };
    }
    /**
     * Join table between teachers and classes: _id plus two INTEGER columns, with no flags. It is
     * created by CreateV13Tables.
     */
    public static abstract class TeacherClassTable implements BaseColumns {
        public static final String TABLE_NAME = "teacherclass";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";

        /**
         * The three columns of the join table; the create statement puts classid before teacherid,
         * but cursor positions follow this array.
         */
        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_CLASS_ID
        };
    }
    /**
     * Join table between students and classes, created in the base part of CreateTables.
     * CreateIndexes indexes its classid column alone, so lookups by classid can use the index.
     */
    public static abstract class StudentClassTable implements BaseColumns {
        public static final String TABLE_NAME = "studentclass";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID
        };
    }

    /**
     * Join table between parents and students that also carries a TEXT year and an INTEGER tccid.
     * It has no flags, so the bit filters do not apply.
     */
    public static abstract class ParentStudentTable implements BaseColumns {
        public static final String TABLE_NAME = "parentstudent";
        public static final String COLUMN_NAME_PARENT_ID = "parentid";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_TERMNAME = "year";
        public static final String COLUMN_NAME_ZALDATRO_ID = "tccid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_PARENT_ID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_ZALDATRO_ID
        };
    }
    /**
     * Contract for invitation. status is created with DEFAULT 0, while type, contactid and userid
     * have no default.
     */
    public static abstract class InvitationTable implements ImageColumns {
        public static final String TABLE_NAME = "invitation";
        public static final String COLUMN_NAME_CONTACT_ID = "contactid";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_PHONE1 = "phone1";
        public static final String COLUMN_NAME_PHONE2 = "phone2";
        public static final String COLUMN_NAME_LAST_VIEWED = "lastviewed";
        public static final String COLUMN_NAME_USERID = "userid";

        /**
         * Projection of the 20 invitation columns, which include the two image columns from
         * ImageColumns.
         */
        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_CONTACT_ID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_FIRSTNAME,
                COLUMN_NAME_LASTNAME,
                COLUMN_NAME_PHONE1,
                COLUMN_NAME_PHONE2,
                COLUMN_NAME_LAST_VIEWED,
                COLUMN_NAME_USERID,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED
        };
    }
    /**
     * Contract for attendance records. CreateIndexes gives this table a composite index on
     * (studentid, date).
     */
    public static abstract class AttendanceTable implements RootColumns {
        public static final String TABLE_NAME = "attendance";
        public static final String COLUMN_NAME_VALUE = "value";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_CREATED = "created";
        /**
         * A TEXT column, the only column here added after updated in both the create statement and
         * the projection.
         */
        public static final String COLUMN_NAME_ANSWERS = "answers";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_VALUE,
                COLUMN_NAME_DATE,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_ANSWERS
        };
    }
    /**
     * Behavior records; like attendance, this table gets a composite index on (studentid, date).
     */
    public static abstract class BehaviorTable implements RootColumns {
        public static final String TABLE_NAME = "behavior";
        public static final String COLUMN_NAME_VALUE = "value";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_CREATED = "created";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_VALUE,
                COLUMN_NAME_DATE,
                COLUMN_NAME_CREATED,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_UPDATED
        };
    }
    /**
     * Contract for aika, created by CreateV12Tables and indexed on (studentid, date).
     */
    public static abstract class AikaTable implements RootColumns {
        public static final String TABLE_NAME = "aika";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * Both Java names end in _INT, and the SQL columns starttime and endtime are both INTEGER.
         */
        public static final String COLUMN_NAME_START_TIME_INT = "starttime";
        public static final String COLUMN_NAME_END_TIME_INT = "endtime";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_START_TIME_INT,
                COLUMN_NAME_END_TIME_INT,
                COLUMN_NAME_DATE,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_UPDATED
        };
    }
    /**
     * Grading records. value and max are REAL, so fractional scores keep their fraction; this
     * table is also indexed on (studentid, date).
     */
    public static abstract class GradingTable implements RootColumns {
        public static final String TABLE_NAME = "grading";
        public static final String COLUMN_NAME_VALUE = "value";
        /**
         * The SQL column is named max, a shorter string than the Java name.
         */
        public static final String COLUMN_NAME_MAX_VALUE = "max";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_NOTES = "notes";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_VALUE,
                COLUMN_NAME_MAX_VALUE,
                COLUMN_NAME_DATE,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_UPDATED
        };
    }
    /**
     * Contract for studentwebid, created in the base part of CreateTables with webid DEFAULT 0.
     */
    public static abstract class StudentWebIdTable implements RootColumns {
        public static final String TABLE_NAME = "studentwebid";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        /**
         * This constant holds the string teacherid, so it refers to the SQL column of that name.
         */
        public static final String COLUMN_NAME_TERM_ID = "teacherid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_TERM_ID
        };
    }
    /**
     * Contract for periods; the table name is plural, unlike the class name, and begin and end are
     * INTEGER columns.
     */
    public static abstract class PeriodTable implements RootColumns {
        public static final String TABLE_NAME = "periods";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_OLDNAME = "oldname";
        /**
         * Stored in the SQL column schoolyear.
         */
        public static final String COLUMN_NAME_TERMNAME = "schoolyear";
        public static final String COLUMN_NAME_BEGIN = "begin";
        public static final String COLUMN_NAME_END = "end";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_OLDNAME,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_BEGIN,
                COLUMN_NAME_END,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED
        };
    }
    /**
     * Contract for schoolterm, created by CreateV3Tables. Like periods, it keeps a name, an
     * oldname and INTEGER begin and end columns.
     */
    public static abstract class SchoolTermTable implements RootColumns {
        public static final String TABLE_NAME = "schoolterm";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_OLDNAME = "oldname";
        /**
         * INTEGER column, like isschoolval and studentcount below it.
         */
        public static final String COLUMN_NAME_RECENT_MS = "recentms";
        public static final String COLUMN_NAME_BEGIN = "begin";
        public static final String COLUMN_NAME_END = "end";
        public static final String COLUMN_NAME_ISSCHOOLVAL = "isschoolval";
        public static final String COLUMN_NAME_STUDENT_COUNT = "studentcount";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_OLDNAME,
                COLUMN_NAME_RECENT_MS,
                COLUMN_NAME_BEGIN,
                COLUMN_NAME_END,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_ISSCHOOLVAL,
                COLUMN_NAME_STUDENT_COUNT,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED
        };
    }

    /**
     * Legend of attendance labels. Unlike the aika, behavior and grading legends, it has teacherid
     * but no classid.
     */
    public static abstract class AttendanceLegendTable implements RootColumns {
        public static final String TABLE_NAME = "attendancelegend";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_LABEL = "label";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_LABEL,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED
        };
    }

    /**
     * Legend of aika labels, created by CreateV12Tables together with the aika table.
     */
    public static abstract class AikaLegendTable implements RootColumns {
        public static final String TABLE_NAME = "aikalegend";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_LABEL = "label";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";

        /**
         * Projection of the nine aikalegend columns; the trailing comma adds no element.
         */
        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_LABEL,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED,
        };
    }
    /**
     * Legend of behavior labels, scoped by both teacherid and classid.
     */
    public static abstract class BehaviorLegendTable implements RootColumns {
        public static final String TABLE_NAME = "behaviorlegend";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_LABEL = "label";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_LABEL,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED,
        };
    }
    /**
     * Like the behavior legend, plus a weight column.
     */
    public static abstract class GradingLegendTable implements RootColumns {
        public static final String TABLE_NAME = "gradinglegend";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_LABEL = "label";
        /**
         * Created as REAL, so fractional weights are kept.
         */
        public static final String COLUMN_NAME_WEIGHT = "weight";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_LABEL,
                COLUMN_NAME_WEIGHT,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED
        };
    }
    /**
     * Contract for gradingsymbol, which stores a TEXT symbol with an oldtext copy and a numeric
     * range.
     */
    public static abstract class GradingSymbolTable implements RootColumns {
        public static final String TABLE_NAME ="gradingsymbol";
        public static final String COLUMN_NAME_TERMNAME = "schoolyear";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_OLD_TEXT = "oldtext";
        /**
         * minvalue and maxvalue are both REAL columns.
         */
        public static final String COLUMN_NAME_MIN_VALUE = "minvalue";
        public static final String COLUMN_NAME_MAX_VALUE = "maxvalue";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_OLD_TEXT,
                COLUMN_NAME_MIN_VALUE,
                COLUMN_NAME_MAX_VALUE,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_TERMNAME,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED
        };
    }

    /**
     * Class notes with image columns. CreateIndexes gives this table a composite index on
     * (classid, date).
     */
    public static abstract class ClassNoteTable implements ImageColumns {
        public static final String TABLE_NAME = "classnote";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_TEXT = "text";

        public static final String COLUMN_NAME_CLASS_ID = "classid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_DATE,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED
        };
    }

    /**
     * Student notes with image columns. Their index from CreateIndexes is on (classid, date), not
     * on studentid.
     */
    public static abstract class StudentNoteTable implements ImageColumns {
        public static final String TABLE_NAME = "studentnote";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_TEXT = "text";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_DATE,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED
        };
    }
    /**
     * Legend of student property texts per teacher, created by CreateV3Tables.
     */
    public static abstract class StudentPropertyLegendTable implements RootColumns {
        public static final String TABLE_NAME = "studentpropertylegend";
        /**
         * The SQL column is propindex in both this table and studentproperty.
         */
        public static final String COLUMN_NAME_INDEX = "propindex";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_INDEX,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED
        };
    }
    /**
     * Student property values, keyed by studentid and propindex.
     */
    public static abstract class StudentPropertyTable implements RootColumns {
        public static final String TABLE_NAME = "studentproperty";
        public static final String COLUMN_NAME_INDEX = "propindex";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_INDEX,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED
        };
    }
    /**
     * Contract for event, created by CreateV6Tables with date, time and repeat columns.
     */
    public static abstract class EventTable implements ImageColumns {
        public static final String TABLE_NAME = "event";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_END_DATE = "enddate";
        public static final String COLUMN_NAME_NOTES = "notes";
        /**
         * fromuuid is TEXT, like uuid.
         */
        public static final String COLUMN_NAME_FROM_UUID = "fromuuid";

        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_START_TIME = "starttime";
        public static final String COLUMN_NAME_END_TIME = "endtime";
        public static final String COLUMN_NAME_FREQUENCY = "frequency";
        public static final String COLUMN_NAME_INTERVAL = "interval";
        public static final String COLUMN_NAME_WEEK_NUMBER = "weeknumber";
        public static final String COLUMN_NAME_WEEKDAYS = "weekdays";
        /**
         * exdates is the one TEXT column among the repeat columns; frequency, interval, weekdays
         * and weeknumber are INTEGER.
         */
        public static final String COLUMN_NAME_EX_DATES = "exdates";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_FROM_UUID,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_CLASS_ID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_DATE,
                COLUMN_NAME_END_DATE,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_NOTES,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_IMAGE_ID,
                COLUMN_NAME_IMAGE_UPDATED,
                COLUMN_NAME_END_TIME,
                COLUMN_NAME_EX_DATES,
                COLUMN_NAME_FREQUENCY,
                COLUMN_NAME_INTERVAL,
                COLUMN_NAME_START_TIME,
                COLUMN_NAME_TITLE,
                COLUMN_NAME_LOCATION,
                COLUMN_NAME_URL,
                COLUMN_NAME_WEEKDAYS,
                COLUMN_NAME_WEEK_NUMBER
        };
    }
    /**
     * Event registrations, created by CreateV10Tables. They refer to the event by eventuuid (TEXT)
     * and to the student by studentwebid (INTEGER), not by local _id values.
     */
    public static abstract class EventRegistrationTable implements RootColumns {
        public static final String TABLE_NAME = "eventregistration";
        public static final String COLUMN_NAME_EVENT_UUID = "eventuuid";
        public static final String COLUMN_NAME_STUDENT_WEBID = "studentwebid";
        public static final String COLUMN_NAME_DATE = "date";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_EVENT_UUID,
                COLUMN_NAME_STUDENT_WEBID,
                COLUMN_NAME_DATE
        };
    }
    /**
     * Contract for deactivation, created by CreateV7Tables. It implements BaseColumns only, so it
     * has no uuid, webid, flags or updated column.
     */
    public static abstract class DeactivationTable implements BaseColumns {
        public static final String TABLE_NAME = "deactivation";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        public static final String COLUMN_NAME_STUDENT_ID = "studentid";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_DATE,
                COLUMN_NAME_STUDENT_ID,
                COLUMN_NAME_CLASS_ID
        };
    }
    // v8
    public static abstract class AttendanceQuestionTable implements RootColumns {
        /**
         * Attendance questions per class, created by CreateV8Tables with webid DEFAULT 0.
         */
        public static final String TABLE_NAME = "attendancequestion";
        public static final String COLUMN_NAME_CLASS_ID = "classid";
        /**
         * The SQL column name begins with an underscore; gradelevel uses the same name.
         */
        public static final String COLUMN_NAME_INDEX = "_index";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_VALUE = "value";
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_INDEX,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_VALUE,
                COLUMN_NAME_CLASS_ID
        };
    }
    // v11
    public static abstract class GradeLevelTable implements RootColumns {
        /**
         * Grade levels per teacher, created by CreateV11Tables.
         */
        public static final String TABLE_NAME = "gradelevel";
        public static final String COLUMN_NAME_INDEX = "_index";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_TEACHER_ID = "teacherid";
        public static final String[] QUERY_COLUMNS = {
                _ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_TEACHER_ID,
                COLUMN_NAME_INDEX,
                COLUMN_NAME_TEXT
        };
    }
    /**
     * Contract for message, created by CreateV11Tables on every CreateTables call, yet listed
     * among the persistent tables.
     */
    public static abstract class MessageTable implements RootColumns {
        public static final String TABLE_NAME = "message";
        /**
         * kind_int, sender_role_int and recip_role_int are INTEGER columns.
         */
        public static final String COLUMN_NAME_KIND_INT = "kind_int";
        public static final String COLUMN_NAME_TEXT = "text";
        public static final String COLUMN_NAME_FILE_NAME = "file_name";
        public static final String COLUMN_NAME_FILE_UUID = "file_uuid";
        public static final String COLUMN_NAME_FILE_ID = "file_id";
        public static final String COLUMN_NAME_SENDER_WEBID = "sender_webid";
        public static final String COLUMN_NAME_SENDER_ROLE_INT = "sender_role_int";
        /**
         * student_webid and admin_webid are created with DEFAULT 0; sender_webid and the two
         * recipient webid columns have no default.
         */
        public static final String COLUMN_NAME_STUDENT_WEBID = "student_webid";
        public static final String COLUMN_NAME_RECIP_WEBID = "recip_webid";
        public static final String COLUMN_NAME_RECIP_WEBID2 = "recip_webid2";
        public static final String COLUMN_NAME_RECIP_ROLE_INT = "recip_role_int";
        public static final String COLUMN_NAME_ADMIN_WEBID = "admin_webid";
        public static final String COLUMN_NAME_CREATED = "created";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_KIND_INT,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_FILE_NAME,
                COLUMN_NAME_FILE_UUID,
                COLUMN_NAME_FILE_ID,
                COLUMN_NAME_RECIP_WEBID,
                COLUMN_NAME_RECIP_WEBID2,
                COLUMN_NAME_RECIP_ROLE_INT,
                COLUMN_NAME_SENDER_WEBID,
                COLUMN_NAME_SENDER_ROLE_INT,
                COLUMN_NAME_STUDENT_WEBID,
                COLUMN_NAME_ADMIN_WEBID,
                COLUMN_NAME_CREATED
        };
    }
    /**
     * Message attachments, created by CreateV11Tables and listed among the persistent tables.
     */
    public static abstract class MessageFileTable implements RootColumns {
        public static final String TABLE_NAME = "messagefile";
        public static final String COLUMN_NAME_FILE_NAME = "filename";
        /**
         * A BLOB column, which holds the attachment bytes.
         */
        public static final String COLUMN_NAME_DATA = "data";

        public static final String[] QUERY_COLUMNS = {_ID,
                COLUMN_NAME_UUID,
                COLUMN_NAME_UPDATED,
                COLUMN_NAME_WEB_ID,
                COLUMN_NAME_FLAGS,
                COLUMN_NAME_FILE_NAME,
                COLUMN_NAME_DATA
        };
    }
    /**
     * Creates the schema inside one outer transaction. The user and photo tables are created only
     * when persistent is true; the base tables follow, and then each CreateV…Tables call adds its
     * tables. Android nests transactions, so each inner begin/end pair joins this one and nothing
     * is committed until the final endTransaction here. If any statement throws, every table
     * created in this call is rolled back and the exception reaches the caller.
     */
    public void CreateTables(SQLiteDatabase db, boolean persistent) {
        // beginTransaction opens an exclusive transaction, or adds a nested level if the caller
        // already holds one.
        db.beginTransaction();
        try {
            // When persistent is false only user and photo are skipped; message and messagefile
            // are still created below through CreateV11Tables.
            if(persistent) {
                // user
                db.execSQL(CREATE_TABLE + UserTable.TABLE_NAME +
                        " ("
                        + UserTable._ID + PRIMARY_KEY
                        + COMMA_SEP + UserTable.COLUMN_NAME_UUID + TEXT_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_EMAIL + TEXT_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_FIRSTNAME + TEXT_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_LASTNAME + TEXT_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                        + COMMA_SEP + UserTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_ROLE + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_PARENT_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                        + COMMA_SEP + UserTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                        + COMMA_SEP + UserTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                        + COMMA_SEP + UserTable.COLUMN_NAME_VERIFIED + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_SELFASSESSONLY + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_WEBUPDATE_DATE + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_LASTUPDATE + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_MESSAGES_DOWNLOAD_TIME + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_MESSAGES_UPLOAD_TIME + INTEGER_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_IMAGE_ID + TEXT_TYPE
                        + COMMA_SEP + UserTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                        + ")"
                );
                // photo
                db.execSQL(CREATE_TABLE + PhotoTable.TABLE_NAME +
                        " ("
                        + PhotoTable._ID + PRIMARY_KEY
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_UUID + TEXT_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_DATE + INTEGER_TYPE + DEFAULT_VALUE + 0
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_FIRSTNAME + TEXT_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_LASTNAME + TEXT_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_NAME + TEXT_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                        + COMMA_SEP + PhotoTable.COLUMN_NAME_BYTES + BLOB_TYPE
                        + ")"
                );
            }
            // usersettings
            db.execSQL(CREATE_TABLE + UserSettingsTable.TABLE_NAME +
                    " ("
                    + UserSettingsTable._ID + PRIMARY_KEY
                    + COMMA_SEP + UserSettingsTable.COLUMN_NAME_OWNER_ID + INTEGER_TYPE
                    + COMMA_SEP + UserSettingsTable.COLUMN_NAME_ROLE + INTEGER_TYPE
                    + COMMA_SEP + UserSettingsTable.COLUMN_NAME_FEATURES + INTEGER_TYPE
                    + COMMA_SEP + UserSettingsTable.COLUMN_NAME_FUTURE_BITCOUNT + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + UserSettingsTable.COLUMN_NAME_OPTIONS + INTEGER_TYPE
                    + ")"
            );
            // school
            db.execSQL(CREATE_TABLE + SchoolTable.TABLE_NAME +
                    " ("
                    + SchoolTable._ID + PRIMARY_KEY
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_NAME + TEXT_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_COUNTRY + TEXT_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_STATE + TEXT_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_CITY + TEXT_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_ADDRESS + TEXT_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_LONGITUDE + REAL_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_LATITUDE + REAL_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + SchoolTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // teacher
            db.execSQL(CREATE_TABLE + TeacherTable.TABLE_NAME +
                    " ("
                    + TeacherTable._ID + PRIMARY_KEY
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_FIRSTNAME + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_LASTNAME + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_NAME + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_USERID + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_USER_WEBID + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_EMAIL + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_ADMIN_EMAIL + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_SUBSCRIPTION + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_SUBSCRIPTION_TYPE + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_EXPIRATION + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_DEFAULT_PASSWORD + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_THIRD_GENDER + TEXT_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_SCORETYPE + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + TeacherTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // student
            db.execSQL(CREATE_TABLE + StudentTable.TABLE_NAME +
                    " ("
                    + StudentTable._ID + PRIMARY_KEY
                    + COMMA_SEP + StudentTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_FIRSTNAME + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_LASTNAME + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_GENDER + INTEGER_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_ETHNICITY + INTEGER_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_DATEOFBIRTH + INTEGER_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_GRADE + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_SSID + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_ZALDATRO_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentTable.COLUMN_NAME_PARENT_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentTable.COLUMN_NAME_SCHOOL_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_EMAIL + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_NONEMAIL + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_CONTACTEMAIL + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_PHONE + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_OLD_FIRSTNAME + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_OLD_LASTNAME + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_OLD_GRADE + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_OLD_NONEMAIL + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_OLD_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_QUALIFIEDNAME + TEXT_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_EMAIL_USER_WEBID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentTable.COLUMN_NAME_NONEMAIL_USER_WEBID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // class
            db.execSQL(CREATE_TABLE + ClassTable.TABLE_NAME +
                    " ("
                    + ClassTable._ID + PRIMARY_KEY
                    + COMMA_SEP + ClassTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_NAME + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_GRADE + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_TERMUUID + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_OLD_NAME + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_OLD_GRADE + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_OLD_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + ClassTable.COLUMN_NAME_PARENT_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + ClassTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + ClassTable.COLUMN_NAME_SCHOOL_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + ClassTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_ATTENDANCE_QR_CODE + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_CHECKIN_MSG + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_CHECKOUT_MSG + TEXT_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + ClassTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // studentclass
            db.execSQL(CREATE_TABLE + StudentClassTable.TABLE_NAME +
                    " ("
                    + StudentClassTable._ID + PRIMARY_KEY
                    + COMMA_SEP + StudentClassTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentClassTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + ")"
            );
            // invitation
            db.execSQL(CREATE_TABLE + InvitationTable.TABLE_NAME +
                    " ("
                    + InvitationTable._ID + PRIMARY_KEY
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_CONTACT_ID + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_STATUS + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_EMAIL + TEXT_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_FIRSTNAME + TEXT_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_LASTNAME + TEXT_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_PHONE1 + TEXT_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_PHONE2 + TEXT_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_LAST_VIEWED + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_USERID + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + InvitationTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // attendance
            db.execSQL(CREATE_TABLE + AttendanceTable.TABLE_NAME +
                    " ("
                    + AttendanceTable._ID + PRIMARY_KEY
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_VALUE + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_CREATED + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + AttendanceTable.COLUMN_NAME_ANSWERS + TEXT_TYPE
                    + ")"
            );
            // behavior
            db.execSQL(CREATE_TABLE + BehaviorTable.TABLE_NAME +
                    " ("
                    + BehaviorTable._ID + PRIMARY_KEY
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_VALUE + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_CREATED + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + BehaviorTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // grading
            db.execSQL(CREATE_TABLE + GradingTable.TABLE_NAME +
                    " ("
                    + GradingTable._ID + PRIMARY_KEY
                    + COMMA_SEP + GradingTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + GradingTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_VALUE + REAL_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_MAX_VALUE + REAL_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + GradingTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // periods
            db.execSQL(CREATE_TABLE + PeriodTable.TABLE_NAME +
                    " ("
                    + PeriodTable._ID + PRIMARY_KEY
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_NAME + TEXT_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_OLDNAME + TEXT_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_BEGIN + INTEGER_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_END + INTEGER_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + PeriodTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // attendancelegend
            db.execSQL(CREATE_TABLE + AttendanceLegendTable.TABLE_NAME +
                    " ("
                    + AttendanceLegendTable._ID + PRIMARY_KEY
                    + COMMA_SEP + AttendanceLegendTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + AttendanceLegendTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + AttendanceLegendTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + AttendanceLegendTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + AttendanceLegendTable.COLUMN_NAME_LABEL + TEXT_TYPE
                    + COMMA_SEP + AttendanceLegendTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + AttendanceLegendTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // behaviorlegend
            db.execSQL(CREATE_TABLE + BehaviorLegendTable.TABLE_NAME +
                    " ("
                    + BehaviorLegendTable._ID + PRIMARY_KEY
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_LABEL + TEXT_TYPE
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + BehaviorLegendTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // gradinglegend
            db.execSQL(CREATE_TABLE + GradingLegendTable.TABLE_NAME +
                    " ("
                    + GradingLegendTable._ID + PRIMARY_KEY
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_LABEL + TEXT_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_WEIGHT + REAL_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + GradingLegendTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // gradingsymbol
            db.execSQL(CREATE_TABLE + GradingSymbolTable.TABLE_NAME +
                    " ("
                    + GradingSymbolTable._ID + PRIMARY_KEY
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_OLD_TEXT + TEXT_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_MIN_VALUE + REAL_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_MAX_VALUE + REAL_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + GradingSymbolTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // classnote
            db.execSQL(CREATE_TABLE + ClassNoteTable.TABLE_NAME +
                    " ("
                    + ClassNoteTable._ID + PRIMARY_KEY
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + ClassNoteTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // studentnote
            db.execSQL(CREATE_TABLE + StudentNoteTable.TABLE_NAME +
                    " ("
                    + StudentNoteTable._ID + PRIMARY_KEY
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentNoteTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // parent
            db.execSQL(CREATE_TABLE + ParentTable.TABLE_NAME +
                    " ("
                    + ParentTable._ID + PRIMARY_KEY
                    + COMMA_SEP + ParentTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_FIRSTNAME + TEXT_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_LASTNAME + TEXT_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + ParentTable.COLUMN_NAME_USERID + INTEGER_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + ParentTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // parentstudent
            db.execSQL(CREATE_TABLE + ParentStudentTable.TABLE_NAME +
                    " ("
                    + ParentStudentTable._ID + PRIMARY_KEY
                    + COMMA_SEP + ParentStudentTable.COLUMN_NAME_PARENT_ID + INTEGER_TYPE
                    + COMMA_SEP + ParentStudentTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + ParentStudentTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + ParentStudentTable.COLUMN_NAME_ZALDATRO_ID + INTEGER_TYPE
                    + ")"
            );
            // studentwebid
            db.execSQL(CREATE_TABLE + StudentWebIdTable.TABLE_NAME +
                    " ("
                    + StudentWebIdTable._ID + PRIMARY_KEY
                    + COMMA_SEP + StudentWebIdTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + StudentWebIdTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + StudentWebIdTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + StudentWebIdTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + StudentWebIdTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentWebIdTable.COLUMN_NAME_TERM_ID + INTEGER_TYPE
                    + ")"
            );
            // No create statement here refers to another table, so these calls do not depend on
            // one another's tables. Each opens its own nested level, and a failure in any of them
            // spoils the whole outer transaction.
            CreateV3Tables(db);
            CreateV6Tables(db);
            CreateV7Tables(db);
            CreateV8Tables(db);
            CreateV9Tables(db);
            CreateV10Tables(db);
            CreateV11Tables(db);
            CreateV12Tables(db);
            CreateV13Tables(db);
            // Reached only if every statement above returned normally; each inner method has
            // already marked its own level, and this marks the outer one.
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on exception alike. Without the setTransactionSuccessful call
            // above, it rolls back every creation from this call.
            db.endTransaction();
        }
    }
    // V3
    public void CreateV3Tables(SQLiteDatabase db) {
        // Creates schoolterm, studentpropertylegend and studentproperty in one transaction. Called
        // on its own, it commits all three together; called from CreateTables, it joins the outer
        // transaction and commits only with it.
        db.beginTransaction();
        try {
            // schoolterm
            db.execSQL(CREATE_TABLE + SchoolTermTable.TABLE_NAME +
                    " ("
                    + SchoolTermTable._ID + PRIMARY_KEY
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_NAME + TEXT_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_OLDNAME + TEXT_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_RECENT_MS + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_BEGIN + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_END + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_ISSCHOOLVAL + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_STUDENT_COUNT + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + SchoolTermTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // studentpropertylegend
            db.execSQL(CREATE_TABLE + StudentPropertyLegendTable.TABLE_NAME +
                    " ("
                    + StudentPropertyLegendTable._ID + PRIMARY_KEY
                    + COMMA_SEP + StudentPropertyLegendTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + StudentPropertyLegendTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyLegendTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyLegendTable.COLUMN_NAME_INDEX + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyLegendTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + COMMA_SEP + StudentPropertyLegendTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyLegendTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // studentproperty
            db.execSQL(CREATE_TABLE + StudentPropertyTable.TABLE_NAME +
                    " ("
                    + StudentPropertyTable._ID + PRIMARY_KEY
                    + COMMA_SEP + StudentPropertyTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + StudentPropertyTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyTable.COLUMN_NAME_INDEX + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + COMMA_SEP + StudentPropertyTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + StudentPropertyTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // Marks this level successful. An exception above skips this line, so endTransaction
            // rolls back, and inside CreateTables that rollback reaches the whole outer
            // transaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    // V6
    public void CreateV6Tables(SQLiteDatabase db) {
        // Creates the event table under the same nested transaction rules as CreateV3Tables. Its
        // 23 columns match the projection in EventTable.
        db.beginTransaction();
        try {
            // event
            db.execSQL(CREATE_TABLE + EventTable.TABLE_NAME +
                    " ("
                    + EventTable._ID + PRIMARY_KEY
                    + COMMA_SEP + EventTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_FROM_UUID + TEXT_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + EventTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_END_DATE + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_END_TIME + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_EX_DATES + TEXT_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_FREQUENCY + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_INTERVAL + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_START_TIME + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_TITLE + TEXT_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_LOCATION + TEXT_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_URL + TEXT_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_WEEKDAYS + INTEGER_TYPE
                    + COMMA_SEP + EventTable.COLUMN_NAME_WEEK_NUMBER + INTEGER_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    // V7
    public void CreateV7Tables(SQLiteDatabase db)
    {
        // Creates deactivation, a table with only _id, date, studentid and classid, in its own
        // nested transaction.
        db.beginTransaction();
        try {
            // deactivation
            db.execSQL(CREATE_TABLE + DeactivationTable.TABLE_NAME +
                    " ("
                    + DeactivationTable._ID + PRIMARY_KEY
                    + COMMA_SEP + DeactivationTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + DeactivationTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + DeactivationTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    // V8
    public void CreateV8Tables(SQLiteDatabase db)
    {
        // Creates attendancequestion with webid DEFAULT 0. The index column is named _index, with
        // a leading underscore.
        db.beginTransaction();
        try {
            // attendance questions
            db.execSQL(CREATE_TABLE + AttendanceQuestionTable.TABLE_NAME +
                    " ("
                    + AttendanceQuestionTable._ID + PRIMARY_KEY
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_INDEX + INTEGER_TYPE
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_VALUE + INTEGER_TYPE
                    + COMMA_SEP + AttendanceQuestionTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Creates admin in its own transaction; its 24 columns match the AdminTable projection.
     */
    public void CreateV9Tables(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // admin table
            db.execSQL(CREATE_TABLE + AdminTable.TABLE_NAME +
                    " ("
                    + AdminTable._ID + PRIMARY_KEY
                    + COMMA_SEP + AdminTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_FIRSTNAME + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_LASTNAME + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + AdminTable.COLUMN_NAME_TERMNAME + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_USERID + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_SUBSCRIPTION + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_SUBSCRIPTION_TYPE + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_EXPIRATION + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_IMAGE_ID + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_IMAGE_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_NAME + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_SCHOOL_NAME + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_DEFAULT_TEACHER_PASSWORD + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_EMAIL + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_LICENSE_ID + TEXT_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_LICENSE_TYPE + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_TEACHER_LICENSE_COUNT + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_STUDENT_LICENSE_COUNT + INTEGER_TYPE
                    + COMMA_SEP + AdminTable.COLUMN_NAME_PURCHASE_DATE + INTEGER_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Creates eventregistration, whose webid defaults to 0 while eventuuid, studentwebid and date
     * have no default.
     */
    public void CreateV10Tables(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // eventregistration
            db.execSQL(CREATE_TABLE + EventRegistrationTable.TABLE_NAME +
                    " ("
                    + EventRegistrationTable._ID + PRIMARY_KEY
                    + COMMA_SEP + EventRegistrationTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + EventRegistrationTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + EventRegistrationTable.COLUMN_NAME_EVENT_UUID + TEXT_TYPE
                    + COMMA_SEP + EventRegistrationTable.COLUMN_NAME_STUDENT_WEBID + INTEGER_TYPE
                    + COMMA_SEP + EventRegistrationTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + EventRegistrationTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + EventRegistrationTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Creates gradelevel, message and messagefile in one transaction. CreateTables calls this on
     * every run, so message and messagefile exist even when persistent is false, although
     * DeleteTables clears them only with deleteForeverTables.
     */
    public void CreateV11Tables(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // gradelevel table
            db.execSQL(CREATE_TABLE + GradeLevelTable.TABLE_NAME + " ("
                    + GradeLevelTable._ID + PRIMARY_KEY
                    + COMMA_SEP + GradeLevelTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + GradeLevelTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + GradeLevelTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + GradeLevelTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + GradeLevelTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + GradeLevelTable.COLUMN_NAME_INDEX + INTEGER_TYPE
                    + COMMA_SEP + GradeLevelTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + ")");
            // message table
            db.execSQL(CREATE_TABLE + MessageTable.TABLE_NAME +
                    " ("
                    + MessageTable._ID + PRIMARY_KEY
                    + COMMA_SEP + MessageTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + MessageTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_KIND_INT + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_TEXT + TEXT_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_FILE_NAME + TEXT_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_FILE_UUID + TEXT_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_FILE_ID + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_RECIP_WEBID + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_RECIP_WEBID2 + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_RECIP_ROLE_INT + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_SENDER_WEBID + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_SENDER_ROLE_INT + INTEGER_TYPE
                    + COMMA_SEP + MessageTable.COLUMN_NAME_STUDENT_WEBID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + MessageTable.COLUMN_NAME_ADMIN_WEBID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + MessageTable.COLUMN_NAME_CREATED + INTEGER_TYPE
                    + ")"
            );
            // messagefile table
            db.execSQL(CREATE_TABLE + MessageFileTable.TABLE_NAME +
                    " ("
                    + MessageFileTable._ID + PRIMARY_KEY
                    + COMMA_SEP + MessageFileTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + MessageFileTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + COMMA_SEP + MessageFileTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE + DEFAULT_VALUE + 0
                    + COMMA_SEP + MessageFileTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + MessageFileTable.COLUMN_NAME_FILE_NAME + TEXT_TYPE
                    + COMMA_SEP + MessageFileTable.COLUMN_NAME_DATA + BLOB_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Creates aikalegend and then aika in one transaction. Their webid columns have no default.
     */
    public void CreateV12Tables(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // aikalegend table
            db.execSQL(CREATE_TABLE + AikaLegendTable.TABLE_NAME + " ("
                    + AikaLegendTable._ID + PRIMARY_KEY
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_LABEL + TEXT_TYPE
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + AikaLegendTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            // aika table
            db.execSQL(CREATE_TABLE + AikaTable.TABLE_NAME +
                    " ("
                    + AikaTable._ID + PRIMARY_KEY
                    + COMMA_SEP + AikaTable.COLUMN_NAME_UUID + TEXT_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_STUDENT_ID + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_WEB_ID + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_TYPE + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_START_TIME_INT + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_END_TIME_INT + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_DATE + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_FLAGS + INTEGER_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_NOTES + TEXT_TYPE
                    + COMMA_SEP + AikaTable.COLUMN_NAME_UPDATED + INTEGER_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Creates teacherclass, the join table with classid and teacherid and no flags.
     */
    public void CreateV13Tables(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // teacherclass
            db.execSQL(CREATE_TABLE + TeacherClassTable.TABLE_NAME +
                    " ("
                    + TeacherClassTable._ID + PRIMARY_KEY
                    + COMMA_SEP + TeacherClassTable.COLUMN_NAME_CLASS_ID + INTEGER_TYPE
                    + COMMA_SEP + TeacherClassTable.COLUMN_NAME_TEACHER_ID + INTEGER_TYPE
                    + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Adds seven indexes in one transaction: studentclass on classid alone, attendance, aika,
     * behavior and grading on (studentid, date), and classnote and studentnote on (classid, date).
     * A composite index serves lookups on its first column, or on both columns such as WHERE
     * studentid = ? AND date BETWEEN ? AND ?, but not on date alone. The tables must exist first,
     * because CREATE INDEX on a missing table throws and rolls back all seven.
     */
    public void CreateIndexes(SQLiteDatabase db, boolean persistent)
    {
        // Opened before the first index so that an exception on any later one undoes those already
        // created in this call.
        db.beginTransaction();
        try {
            // studentclass
            db.execSQL(CREATE_INDEX + StudentClassTable.TABLE_NAME + "_" + StudentClassTable.COLUMN_NAME_CLASS_ID + IDX +
                    " ON " + StudentClassTable.TABLE_NAME
                    + " ("
                    + StudentClassTable.COLUMN_NAME_CLASS_ID
                    + ")"
            );
            // attendance
            db.execSQL(CREATE_INDEX + AttendanceTable.TABLE_NAME + "_" + AttendanceTable.COLUMN_NAME_STUDENT_ID + IDX +
                    " ON " + AttendanceTable.TABLE_NAME
                    + " ("
                    + AttendanceTable.COLUMN_NAME_STUDENT_ID
                    + COMMA_SEP
                    + AttendanceTable.COLUMN_NAME_DATE
                    + ")"
            );
            // aika
            db.execSQL(CREATE_INDEX + AikaTable.TABLE_NAME + "_" + AikaTable.COLUMN_NAME_STUDENT_ID + IDX +
                    " ON " + AikaTable.TABLE_NAME
                    + " ("
                    + AikaTable.COLUMN_NAME_STUDENT_ID
                    + COMMA_SEP
                    + AikaTable.COLUMN_NAME_DATE
                    + ")"
            );
            // behavior
            db.execSQL(CREATE_INDEX + BehaviorTable.TABLE_NAME + "_" + BehaviorTable.COLUMN_NAME_STUDENT_ID + IDX +
                    " ON " + BehaviorTable.TABLE_NAME
                    + " ("
                    + BehaviorTable.COLUMN_NAME_STUDENT_ID
                    + COMMA_SEP
                    + BehaviorTable.COLUMN_NAME_DATE
                    + ")"
            );
            // grading
            db.execSQL(CREATE_INDEX + GradingTable.TABLE_NAME + "_" + GradingTable.COLUMN_NAME_STUDENT_ID + IDX +
                    " ON " + GradingTable.TABLE_NAME
                    + " ("
                    + GradingTable.COLUMN_NAME_STUDENT_ID
                    + COMMA_SEP
                    + GradingTable.COLUMN_NAME_DATE
                    + ")"
            );
            // classnote
            db.execSQL(CREATE_INDEX + ClassNoteTable.TABLE_NAME + "_" + ClassNoteTable.COLUMN_NAME_CLASS_ID + IDX +
                    " ON " + ClassNoteTable.TABLE_NAME
                    + " ("
                    + ClassNoteTable.COLUMN_NAME_CLASS_ID
                    + COMMA_SEP
                    + ClassNoteTable.COLUMN_NAME_DATE
                    + ")"
            );
            // studentnote
            db.execSQL(CREATE_INDEX + StudentNoteTable.TABLE_NAME + "_" + StudentNoteTable.COLUMN_NAME_CLASS_ID + IDX +
                    " ON " + StudentNoteTable.TABLE_NAME
                    + " ("
                    + StudentNoteTable.COLUMN_NAME_CLASS_ID
                    + COMMA_SEP
                    + StudentNoteTable.COLUMN_NAME_DATE
                    + ")"
            );
            // Reached only when all seven statements succeeded.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    // Drops the tables when dropTables is set; otherwise only deletes their rows and vacuums afterwards.
    public void DeleteTables(SQLiteDatabase db, boolean deleteForeverTables, boolean dropTables) {
        // Chooses the statement prefix once for every table. "DROP TABLE IF EXISTS " removes each
        // table with its indexes and its sqlite_sequence row, and passes over missing tables;
        // after that, CreateTables and CreateIndexes must run again before the tables are used.
        // DELETE FROM keeps the tables but throws on a table that does not exist, which rolls back
        // the whole call.
        String tableDelString = dropTables ? "DROP TABLE IF EXISTS " : DROP_TABLE;
        // One transaction covers both lists, so either every named table is emptied or dropped, or
        // none is.
        db.beginTransaction();
        try {
            // Goes through all 32 user-data tables whatever deleteForeverTables is.
            for (String tableName : USERDATA_TABLE_NAMES) {
                db.execSQL(tableDelString + tableName);
            }
            // Only when this is true are user, photo, message and messagefile cleared as well.
            if (deleteForeverTables) {
                for (String tableName : PERSISTENT_TABLE_NAMES) {
                    db.execSQL(tableDelString + tableName);
                }
            }
            // Marks both loops for commit; an exception in either loop skips this line, and
            // endTransaction then rolls the deletes back.
            db.setTransactionSuccessful();
        } finally {
            // Must come before the vacuum, because SQLite refuses to VACUUM while a transaction is
            // open on the connection.
            db.endTransaction();
            // Vacuums only after DELETE FROM. The deleted rows leave free pages in the database
            // file, and VACUUM rewrites the file to give that space back. This runs inside
            // finally, so it also runs after a rolled-back delete, before that exception reaches
            // the caller.
            if (!dropTables) {
                _vacuum(db);
            }
        }
    }
    /**
     * Runs VACUUM and catches any exception, passing to Utils.wtf() instead of rethrowing. A
     * delete that already committed is therefore not reported as failed when only the vacuum
     * fails, for example because the caller still holds an outer transaction.
     */
    private void _vacuum(SQLiteDatabase db) {
        try {
            // VACUUM rebuilds the whole database file, so its run time grows with the size of the
            // database.
            db.execSQL("VACUUM");
        } catch (Exception e1) {
            Utils.wtf();
        }
    }
    /**
     * Drops the seven indexes that CreateIndexes makes, building each name exactly as
     * CreateIndexes does. IF EXISTS lets this run on a database that lacks some or all of them.
     * Tables and rows are not touched; only indexed lookups lose their index until CreateIndexes
     * runs again.
     */
    public void DropIndexes(SQLiteDatabase db, boolean persistent) {
        db.beginTransaction();
        try {
            // attendance
            db.execSQL(DROP_INDEX + AttendanceTable.TABLE_NAME + "_" + AttendanceTable.COLUMN_NAME_STUDENT_ID + IDX);
            // aika
            db.execSQL(DROP_INDEX + AikaTable.TABLE_NAME + "_" + AikaTable.COLUMN_NAME_STUDENT_ID + IDX);
            // behavior
            db.execSQL(DROP_INDEX + BehaviorTable.TABLE_NAME + "_" + BehaviorTable.COLUMN_NAME_STUDENT_ID + IDX);
            // grading
            db.execSQL(DROP_INDEX + GradingTable.TABLE_NAME + "_" + GradingTable.COLUMN_NAME_STUDENT_ID + IDX);
            // classnote
            db.execSQL(DROP_INDEX + ClassNoteTable.TABLE_NAME + "_" + ClassNoteTable.COLUMN_NAME_CLASS_ID + IDX);
            // studentnote
            db.execSQL(DROP_INDEX + StudentNoteTable.TABLE_NAME + "_" + StudentNoteTable.COLUMN_NAME_CLASS_ID + IDX);
            // studentclass
            db.execSQL(DROP_INDEX + StudentClassTable.TABLE_NAME + "_" + StudentClassTable.COLUMN_NAME_CLASS_ID + IDX);
            // Marks all seven drops for commit when endTransaction runs below.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean verifyTables(SQLiteDatabase db) {
        return true;
    }
}
