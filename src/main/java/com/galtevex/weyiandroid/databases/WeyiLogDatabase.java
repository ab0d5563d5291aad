package com.galtevex.weyiandroid.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps one SQLite table of log rows. open() must be called before any query, insert or delete,
 * because DB stays null until then.
 */
public class WeyiLogDatabase {

    public static final String _ID      	                        = "_id";
    public static final String LOG_DATE 	                        = "log_date";
    public static final String LOG_LEVEL 	                        = "log_level";
    public static final String LOG_LEVEL_INT 	                    = "log_level_int";
    public static final String LOGGING_CLASS 	                    = "logging_class";
    public static final String LOG_MESSAGE                          = "log_message";

    private static final String DB_NAME     = "WeyiLogDatabase.db";
    private static final int DB_VERSION     = 1;
    private static final String DB_TABLE    = "logs";
    /**
     * _id is AUTOINCREMENT, so ids only grow and "_id DESC" means newest first. log_date is plain
     * text in the "yyyy-MM-dd HH:mm:ss" form that insertLog writes and removeOldLogsByDate parses
     * back.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE "+ DB_TABLE + " ("
                    +_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +LOG_DATE+" TEXT, "
                    +LOG_LEVEL+" TEXT, "
                    +LOG_LEVEL_INT+" INTEGER, "
                    +LOGGING_CLASS+" TEXT, "
                    +LOG_MESSAGE+" TEXT"
                    +");";

    /** Constants and databases for logging **/
    private SQLiteDatabase DB = null;
    private DBHelper DBHelper = null;
    private final Context mContext;

    public WeyiLogDatabase(Context c){
        this.mContext = c;
        this.DBHelper = new DBHelper(mContext);
    }

    /**  DATABASE FUNCTIONALITY **/

    public WeyiLogDatabase open() throws SQLException{
        // On first use getWritableDatabase creates the table through DBHelper.onCreate.
        this.DB = DBHelper.getWritableDatabase();
        return this;
    }

    public void close(){
        // This closes the database opened in open(), but DB keeps its reference, so open() must
        // run again before the next use.
        this.DBHelper.close();
    }

    // Utility function to clear/refresh whole table
    public void emptyTable(){
        // Dropping and re-running DATABASE_CREATE removes every row and leaves the same schema
        // onCreate builds.
        DB.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);

        // Create new empty table
        DB.execSQL(DATABASE_CREATE);
    }

    /**  LOGGING FUNCTIONALITY **/

    public long insertLog(String level, int level_int, String loggingClass, String message){
        // Get current date and time! Then format it to desired pattern!
        Date date = new Date();
        // The table is trimmed to 10000 rows before the insert, so it can hold 10001 rows right
        // after. The returned id is -1 if the insert fails. The date uses the default locale and
        // time zone.
        String logDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date).toString();

        // Create a new row of values to insert into the database
        ContentValues newLogValues = new ContentValues();
        // This pattern must stay identical to the one parsed in removeOldLogsByDate, or those rows
        // never parse and never age out.
        newLogValues.put(LOG_DATE, logDate);
        newLogValues.put(LOG_LEVEL, level);
        newLogValues.put(LOG_LEVEL_INT, level_int);
        newLogValues.put(LOGGING_CLASS, loggingClass);
        newLogValues.put(LOG_MESSAGE, message);

        // Check the size of the database before inserting
        removeLogsByDatabaseSize(10000);

        //return the row ID of the newly created log row entry
        return DB.insert(DB_TABLE, null, newLogValues);
    }

    // Query by log levels

    // Logs ALL logs present in the database
    public Cursor getAllLogs(){
        // Because _id only grows, "_id DESC" returns rows in insertion order, newest first.
        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                null, 			// WHERE clause -- do not filter rows
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    // Logs all levels except DEBUG logs (level 3)
    public Cursor getAllLogsExcludingDebug(){

        // Filters on the integer column, so rows stored with level_int 3 are dropped whatever
        // their level text says.
        return  DB.query(DB_TABLE,
            new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                    LOG_LEVEL_INT+"!=3", 	// WHERE clause -- filter rows by log level
            null, 			// Arguments from the WHERE clause we want to filter (none)
            null, 			// Group by (do not group)
            null, 			// Filter groups by (do not filter)
            "_id DESC", 	// Order by (_id desc - newest logs first)
            null			// Number of rows to return
        );
    }

    /**
     * Levels 1 to 4, which is everything but 5 (verbose). On this scale info (4) ranks above debug
     * (3).
     */
    public Cursor getAllInfoOrLessLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"<5", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    /**
     * Levels 1 to 3: error, warning and debug.
     */
    public Cursor getAllDebugOrLessLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"<4", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    /**
     * Levels 1 and 2: error and warning.
     */
    public Cursor getAllWarningOrLessLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"<3", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    /**
     * The exact-level queries use 1 error, 2 warning, 3 debug, 4 info, 5 verbose. SQLite accepts
     * "==" as equality.
     */
    public Cursor getAllVerboseLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"==5", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    public Cursor getAllInfoLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"==4", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    public Cursor getAllDebugLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"==3", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    public Cursor getAllWarningLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"==2", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }
    public Cursor getAllErrorLogs(){

        return  DB.query(DB_TABLE,
                new String[]{_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns we want to get values from
                LOG_LEVEL_INT+"==1", 	// WHERE clause -- filter rows by log level
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                "_id DESC", 	// Order by (_id desc - newest logs first)
                null			// Number of rows to return
        );
    }

    // Get the oldest log present in the database
    public Cursor getOldestLog(){
        // SQLite fills the bare columns of a MIN() query from the row holding the minimum. The id
        // column is named "MIN(_id)", so a lookup by "_id" finds nothing. An empty table still
        // yields one row of NULLs.
        return  DB.query(DB_TABLE,
                new String[]{
                        "MIN(" + _ID + ")",
                        LOG_DATE,
                        LOG_LEVEL,
                        LOG_LEVEL_INT,
                        LOGGING_CLASS,
                        LOG_MESSAGE
                }, 				// Column we want to get value from (minimum _id)
                null, 			// WHERE clause -- filter rows (none)
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                null, 			// Order by
                null			// Number of rows to return
        );
    }

    // Get the newest log in the database
    public Cursor getNewestLog(){
        // Same as getOldestLog with MAX(). On an empty table it also returns one row of NULLs, not
        // zero rows.
        return  DB.query(DB_TABLE,
                new String[]{
                        "MAX(" + _ID + ")",
                        LOG_DATE,
                        LOG_LEVEL,
                        LOG_LEVEL_INT,
                        LOGGING_CLASS,
                        LOG_MESSAGE
                }, 				// Column we want to get value from (maximum _id)
                null, 			// WHERE clause -- filter rows (none)
                null, 			// Arguments from the WHERE clause we want to filter (none)
                null, 			// Group by (do not group)
                null, 			// Filter groups by (do not filter)
                null, 			// Order by
                null			// Number of rows to return
        );
    }

    // Check size -- remove oldest logs if database exceeds specified row count
    private void removeLogsByDatabaseSize(int numberOfRowsAllowed){
        // Get the logs from the database, oldest first => then delete the ones over the limit
        Cursor dbSizeCheckCursor =  DB.query(DB_TABLE,
                new String[] {_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns that we want to get value from
                null, 						// WHERE clause -- none
                null, 						// Arguments from the WHERE clause we want to filter (none)
                null, 						// Group by (do not group)
                null, 						// Filter groups by (do not filter)
                _ID + " ASC", 				// Order by (_id ASC = get the oldest logs first)
                null						// Number of rows to return
        );

        // Every row is loaded just to count them. Example: 10005 rows with a limit of 10000 gives
        // rowOffset 5, deleting the five lowest ids.
        int rowOffset;
        // Check if number of rows has exceeded specified limit
        if(dbSizeCheckCursor.getCount() > numberOfRowsAllowed){
            rowOffset = dbSizeCheckCursor.getCount() - numberOfRowsAllowed;
        }else{
            // IF DATABASE IS SMALLER THAN SPECIFIED ROW LIMIT => RETURN
            dbSizeCheckCursor.close();
            return;
        }

        // Here count exceeds the limit, so the cursor holds at least rowOffset rows and the loop
        // never reads past its end.
        dbSizeCheckCursor.moveToFirst();

        int logId;

        // Delete amount of rows specified by rowOffset
        while(rowOffset > 0){

            logId      = dbSizeCheckCursor.getInt(0);		// 0 because 1st column in Cursor is _id

            // WHERE log id is = log id of cursors current position
            DB.delete(DB_TABLE, "_id=" + logId, null);
            dbSizeCheckCursor.moveToNext();
            // Since this runs before each insert, it usually deletes a single row once the table
            // is full.
            rowOffset--;
        }

        dbSizeCheckCursor.close();
    }

    // Easy to use function to substract days since logs are automatically added with local time :)
    private Date subtractDays(Date date, long days){
        // long = milliseconds, 86400000L = 1 day in mili
        date.setTime(date.getTime() - days * 86400000L);

        // The passed Date is changed in place. Days are fixed 24 h blocks, so 3 days is 3 ×
        // 86400000 = 259200000 ms, an hour off from calendar days across a DST change.
        return date;
    }

    // Method to delete logs older than X amount of days
    // Can be set to anything but set at 3 days for now,
    // however due to the database no more than 10.000 rows will be available anyway...
    public void removeOldLogsByDate(){

        // Calculate time three days ago
        Date initThreeDaysAgo = new Date();
        // The cutoff is now minus 259200000 ms.
        Date threeDaysAgo = this.subtractDays(initThreeDaysAgo, 3);


        // Retrieve oldest logs first
        Cursor c =  DB.query(DB_TABLE,
                new String[] {_ID, LOG_DATE, LOG_LEVEL, LOG_LEVEL_INT, LOGGING_CLASS, LOG_MESSAGE}, // Columns that we want to get value from
                null, 						// WHERE clause -- none
                null, 						// Arguments from the WHERE clause we want to filter (none)
                null, 						// Group by (do not group)
                null, 						// Filter groups by (do not filter)
                _ID+" ASC", 				// Order by (_id ASC = get the oldest logs first)
                null						// Number of rows to return
        );

        // On an empty table the position ends equal to the count (0), so the loop body never runs.
        c.moveToFirst();

        // Initialize variables for cursor data
        int id;
        // Every row is checked, not only until the first recent one.
        String dateString;
        String format = "yyyy-MM-dd HH:mm:ss";

        // Instantiate Date() to use date comparison
        Date logDate;

        // As long as the cursors position is not equal to the total count of rows, do:
        while(c.getPosition() < c.getCount()){

            // Get cursor position data
            id 			= c.getInt(0);
            // The date column is looked up by name, while the id is read by index 0 from the
            // projection order.
            dateString 	= c.getString(c.getColumnIndex(LOG_DATE));


            // Formatter to use in our parser to transform DB String into formatted Date
            DateFormat formatter = new SimpleDateFormat(format);

            // A row whose date fails to parse is kept and reported, and the scan goes on to the
            // next row.
            try {
                // Parse the date within the cursor from a string into date, saved in logDate
                logDate = formatter.parse(dateString);

                // logDate is EARLIER in time than threeDaysAgo => delete it
                if( logDate.getTime() < threeDaysAgo.getTime() ){

                    DB.delete(DB_TABLE, "_id=" + id , null);

                }

            } catch (ParseException e) {
                // This goes to the file log, not this table, so reporting here adds no rows to the
                // scan.
                WeyiLoggingHandler.getInstance().sendLogToHandler("removeOldLogs: ParseException parsing logging date and times: " + e, 'e', "Weyi-LogDatabase....", true);

                e.printStackTrace();
            }

            // Set position of cursor to next row
            c.moveToNext();
        }

        // Close cursor
        c.close();
    }


    /** INTERNAL DB HELPER CLASS, FOR DATABASE FUNCTIONS **/

    private class DBHelper extends SQLiteOpenHelper{

        /**
         * Raising DB_VERSION triggers onUpgrade, which discards every stored log.
         */
        public DBHelper(Context c){
            super(c, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades keep no data: the table is dropped and rebuilt empty.
            WeyiLoggingHandler.getInstance().sendLogToHandler("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.", 'w', "Weyi-LogDatabase....", true);
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }

    }
}
