/*
 * Keeps the app's local SQLite copy of cabinets, drawer rows (each with a name, email, role and
 * photo, counted as a cabinet's members), files, file tags and mail rows, and gives the rest of
 * the app typed read and write methods over them. onCreate builds the schema and onUpgrade raises
 * it step by step to version 5. No table declares a key, so uniqueness comes only from the
 * select-then-update-or-insert methods, and rows refer to each other by plain text ids such as
 * cabinet and drawer ids. Every method opens the database through the overridden getters, which
 * add a reference, then runs its statements and closes that reference, so one method may call
 * another while its own cursor is open. Methods with a try block print any failure and return an
 * empty list, an empty object, null, 0 or false; the tag value UNTAG marks files without tags.
 */
package com.quavavan.mobi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.FJMail;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.objects.TagsList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DB";

    /**
     * Bumping this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * each raise needs a matching oldVersion step there and the same change in onCreate for fresh
     * installs.
     */
    private static final int DB_VERSION = 5;
    /**
     * Name of the database file in the app's database directory; a different name opens a
     * separate, empty database rather than migrating this one.
     */
    private static final String DB_NAME = "quavavan_db.sqlite";

    private static final String TBL_CABINET = "tbl_cabinet";
    private static final String TBL_FILES = "tbl_files";
    private static final String TBL_DRAWER = "tbl_drawer";
    private static final String TBL_TAGS ="tbl_tags";

    /**
     * Created both by onCreate and by the version 5 step of onUpgrade, with the same column list
     * in both places.
     */
    private static final String TBL_MAIL = "tbl_fj_mail";

    //Table `tbl_cabinet` KEYS
    private static final String KEY_CABINET_ID = "cabinet_id";
    /**
     * Kept apart from KEY_CABINET_OWNER_ID: both are stored and read back, filled from
     * getCabinetUserId and getUserId respectively.
     */
    private static final String KEY_CABINET_USER_ID = "cabinet_user_id";
    private static final String KEY_CABINET_TITLE = "cabinet_title";
    private static final String KEY_CABINET_DESC = "cabinet_description";
    private static final String KEY_CABINET_STATUS = "cabinet_status";
    private static final String KEY_CABINET_CREATED_DATE = "cabinet_createddate";
    private static final String KEY_CABINET_UPDATED_DATE = "cabinet_updateddate";
    private static final String KEY_CABINET_USER_EMAIL = "user_email";
    private static final String KEY_CABINET_OWNER_ID = "userId";

    //Table `tbl_drawer` KEYS
    private static final String KEY_DRAWER_ID = "id";
    private static final String KEY_DRAWER_NAME = "name";
    private static final String KEY_DRAWER_EMAIL = "email";
    private static final String KEY_DRAWER_PHOTO = "photo";
    private static final String KEY_DRAWER_ROLE = "role";
    /**
     * Same column name as KEY_CABINET_ID, which the member count subquery in getCabinetList
     * depends on when it leaves the name unqualified.
     */
    private static final String KEY_DRAWER_CABINET_ID = "cabinet_id";
    private static final String KEY_DRAWER_CREATED_DATE = "drawer_createddate";
    private static final String KEY_DRAWER_UPDATED_DATE = "drawer_updateddate";
    private static final String KEY_DRAWER_OWNER_ID = "userId";

    //Table `tbl_files` KEYS
    private static final String KEY_FILES_ID = "id";
    private static final String KEY_FILES_TITLE = "title";
    private static final String KEY_FILES_DESC = "description";
    private static final String KEY_FILES_THUMB = "thumbnail";
    private static final String KEY_FILES_DOWNLOADLINK = "downloadlink";
    private static final String KEY_FILES_CREATED_DATE = "createddate";
    private static final String KEY_FILES_CABINET_ID = "cabinetId";
    private static final String KEY_FILES_DRAWER_ID = "drawerId";
    /**
     * Added by the version 2 upgrade step; written only by addFilesImage and read back by the
     * queries that select it.
     */
    private static final String KEY_FILES_IMAGE_FILE = "imageFile";
    private static final String KEY_FILES_TYPE = "mime_type";
    private static final String KEY_FILES_OWNER_ID = "userId";
    private static final String KEY_FILES_STATUS = "status";
    /**
     * INTEGER defaulting to 0; getDownloadFilesList selects rows still at 0, addFiles sets
     * Files.DOWNLOAD_ALLOW and updateFileDownloadStatus sets whatever value it is given.
     */
    private static final String KEY_FILES_ALLOW_DOWNLOAD = "allowDownload";
    /**
     * BLOB column read back by getFilesData.
     */
    private static final String KEY_FILES_IMAGE_DATA = "imageData";

    //Table `tbl_tags` KEYS
    private static final String KEY_TAGS_KEY = "key";
    private static final String KEY_TAGS_VALUE = "value";
    private static final String KEY_TAGS_FILE_ID = "fileId";
    private static final String KEY_TAGS_CABINET_ID = "cabinetId";
    private static final String KEY_TAGS_DRAWER_ID = "drawerId";
    private static final String KEY_TAGS_USER_ID = "userId";


    //Table `tbl_fj_mail` KEYS
    private static final String KEY_MAIL_PART = "partId";
    private static final String KEY_MAIL_ID = "messageId";
    private static final String KEY_MAIL_THREAD = "threadId";
    private static final String KEY_MAIL_SUBJECT = "mail_subject";
    private static final String KEY_MAIL_TO = "mail_to";
    private static final String KEY_MAIL_FROM = "mail_from";
    private static final String KEY_MAIL_DATE = "mail_date";
    private static final String KEY_MAIL_FILENAME = "fileName";
    /**
     * Integer status, 0 by default; rows at 0 are the ones getMailList returns and removeMails
     * deletes.
     */
    private static final String KEY_MAIL_STATUS = "status";
    private static final String KEY_MAIL_USER = "userId";
    private static final String KEY_MAIL_ATTACH_ID = "attachmentId";


    /**
     * Only records the file name and version; SQLiteOpenHelper defers opening, creating or
     * upgrading the file until the first getWritableDatabase or getReadableDatabase call, and the
     * null factory gives default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Each method closes the database it got once it is done, while a screen and its background
     * tasks share one helper. Every caller takes a reference of its own, so a close ends only that
     * caller's use and not the connection another thread is still reading or writing through.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Takes a reference the same way as the writable override, so readers may close what they
        // get as well.
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Runs once, when the database file does not yet exist, and builds all five tables at the
     * current version in one go, so onUpgrade is not called for that install. Every column is TEXT
     * except the INTEGER flags and the image BLOB, and no table declares a key or an index.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The cabinet table is built by string concatenation and the files and mail tables with
        // StringBuilder; each yields one plain CREATE TABLE statement with comma-separated column
        // definitions.
        String CREATE_Cabinet = "CREATE TABLE " + TBL_CABINET +"("
                + KEY_CABINET_ID + " TEXT, "
                + KEY_CABINET_USER_ID + " TEXT, "
                + KEY_CABINET_TITLE + " TEXT, "
                + KEY_CABINET_DESC + " TEXT, "
                + KEY_CABINET_STATUS + " TEXT, "
                + KEY_CABINET_CREATED_DATE + " TEXT, "
                + KEY_CABINET_UPDATED_DATE + " TEXT, "
                + KEY_CABINET_USER_EMAIL + " TEXT, "
                + KEY_CABINET_OWNER_ID+ " TEXT)";
        db.execSQL(CREATE_Cabinet);

        // Rows are the members of a cabinet: addDrawer matches on id and cabinet_id, and
        // getCabinetList counts these rows per cabinet as memberCount.
        String CREATE_Drawer = "CREATE TABLE " + TBL_DRAWER +"("
                + KEY_DRAWER_ID + " TEXT, "
                + KEY_DRAWER_NAME + " TEXT, "
                + KEY_DRAWER_EMAIL + " TEXT, "
                + KEY_DRAWER_PHOTO + " TEXT, "
                + KEY_DRAWER_ROLE + " TEXT, "
                + KEY_DRAWER_CABINET_ID + " TEXT, "
                + KEY_DRAWER_CREATED_DATE + " TEXT, "
                + KEY_DRAWER_UPDATED_DATE + " TEXT, "
                + KEY_DRAWER_OWNER_ID + " TEXT)";
        db.execSQL(CREATE_Drawer);

        // Tag rows carry no id of their own; they link to a file by fileId and repeat its
        // cabinetId and drawerId so queries can filter tags without joining the files table.
        String CREATE_Tags = "CREATE TABLE " + TBL_TAGS +"("
                + KEY_TAGS_KEY + " TEXT, "
                + KEY_TAGS_VALUE + " TEXT, "
                + KEY_TAGS_FILE_ID + " TEXT, "
                + KEY_TAGS_CABINET_ID + " TEXT, "
                + KEY_TAGS_DRAWER_ID + " TEXT, "
                + KEY_TAGS_USER_ID + " TEXT)";
        db.execSQL(CREATE_Tags);


        // Column order here is not relied on: onUpgrade appends columns at the end on older
        // installs, and the readers either list their columns by name or look them up with
        // getColumnIndex.
        StringBuilder CREATE_Files = new StringBuilder();
        CREATE_Files.append("CREATE TABLE ");
        CREATE_Files.append(TBL_FILES);
        CREATE_Files.append("(");
        CREATE_Files.append(KEY_FILES_ID);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_TITLE);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_DESC);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_THUMB);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_DOWNLOADLINK);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_CREATED_DATE);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_CABINET_ID);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_DRAWER_ID);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_OWNER_ID);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_TYPE);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_STATUS);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_ALLOW_DOWNLOAD);
        // Produces allowDownload INTEGER DEFAULT 0, so a row inserted without this value reads 0.
        CREATE_Files.append(" INTEGER DEFAULT ");
        CREATE_Files.append(0);
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_IMAGE_FILE);
        CREATE_Files.append(" TEXT");
        CREATE_Files.append(", ");
        CREATE_Files.append(KEY_FILES_IMAGE_DATA);
        CREATE_Files.append(" BLOB");
        CREATE_Files.append(")");
        db.execSQL(CREATE_Files.toString());


        // Must stay identical to the version 5 step in onUpgrade, so fresh and upgraded installs
        // end with the same mail table.
        StringBuilder CREATE_MAIL = new StringBuilder();
        CREATE_MAIL.append("CREATE TABLE ");
        CREATE_MAIL.append(TBL_MAIL);
        CREATE_MAIL.append("(");
        CREATE_MAIL.append(KEY_MAIL_PART);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_ID);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_THREAD);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_SUBJECT);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_TO);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_FROM);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_DATE);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_FILENAME);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_STATUS);
        // Status defaults to 0, the value getMailList and removeMails select on.
        CREATE_MAIL.append(" INTEGER DEFAULT ");
        CREATE_MAIL.append(0);
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_USER);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(", ");
        CREATE_MAIL.append(KEY_MAIL_ATTACH_ID);
        CREATE_MAIL.append(" TEXT");
        CREATE_MAIL.append(")");
        db.execSQL(CREATE_MAIL.toString());

    }

    /**
     * Steps are separate if blocks, not else-if, so an install runs every step above its stored
     * version in order: oldVersion 2 runs the steps for versions 3, 4 and 5, and oldVersion 1 runs
     * all four. Each step only adds a column or a table, so existing rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Adds imageFile; SQLite's ALTER TABLE ADD appends the column at the end, with NULL in
        // existing rows.
        if (oldVersion < 2) {
            StringBuilder ALTER_Files = new StringBuilder();
            ALTER_Files.append("ALTER TABLE ");
            ALTER_Files.append(TBL_FILES);
            ALTER_Files.append(" ADD ");
            ALTER_Files.append(KEY_FILES_IMAGE_FILE);
            ALTER_Files.append(" TEXT");
            db.execSQL(ALTER_Files.toString());
        }

        // Existing rows read allowDownload as 0 from the DEFAULT clause, the same as fresh
        // inserts.
        if (oldVersion < 3) {
            StringBuilder ALTER_Files = new StringBuilder();
            ALTER_Files.append("ALTER TABLE ");
            ALTER_Files.append(TBL_FILES);
            ALTER_Files.append(" ADD ");
            ALTER_Files.append(KEY_FILES_ALLOW_DOWNLOAD);
            ALTER_Files.append(" INTEGER DEFAULT ");
            ALTER_Files.append(0);
            db.execSQL(ALTER_Files.toString());
        }

        // Rows present before this step read image/png as their mime type through the DEFAULT
        // clause.
        if (oldVersion < 4) {
            StringBuilder ALTER_Files = new StringBuilder();
            ALTER_Files.append("ALTER TABLE ");
            ALTER_Files.append(TBL_FILES);
            ALTER_Files.append(" ADD ");
            ALTER_Files.append(KEY_FILES_TYPE);
            ALTER_Files.append(" TEXT DEFAULT '");
            ALTER_Files.append("image/png");
            ALTER_Files.append("'");
            db.execSQL(ALTER_Files.toString());
        }

        // Creates the mail table for installs from before version 5; its definition duplicates the
        // one in onCreate.
        if (oldVersion < 5) {
            StringBuilder CREATE_MAIL = new StringBuilder();
            CREATE_MAIL.append("CREATE TABLE ");
            CREATE_MAIL.append(TBL_MAIL);
            CREATE_MAIL.append("(");
            CREATE_MAIL.append(KEY_MAIL_PART);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_ID);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_THREAD);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_SUBJECT);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_TO);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_FROM);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_DATE);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_FILENAME);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_STATUS);
            CREATE_MAIL.append(" INTEGER DEFAULT ");
            CREATE_MAIL.append(0);
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_USER);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(", ");
            CREATE_MAIL.append(KEY_MAIL_ATTACH_ID);
            CREATE_MAIL.append(" TEXT");
            CREATE_MAIL.append(")");
            db.execSQL(CREATE_MAIL.toString());
        }
    }

    //Deletes all cabinet, drawer, tag and file rows (mails are kept)
    public void removeAll() {
        // delete with a null where clause empties each table but keeps its schema; the tables are
        // independent, so the order of the four deletes does not matter.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TBL_CABINET, null, null);
        db.delete(TBL_DRAWER, null, null);
        db.delete(TBL_TAGS, null, null);
        db.delete(TBL_FILES, null, null);
        db.close();
    }

    //---------TABLE OPERATIONS FOR TBL_CABINET----------

    public void addCabinet(Cabinet cabinetDetails) {
    	
    	// Upsert by cabinet id: the SELECT checks whether any row carries this id, then either
    	// every such row is updated with the new values or one row is inserted. The check and the
    	// write are separate statements on the same connection.
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	
	        String tableName = TBL_CABINET;
	        ContentValues values = new ContentValues();
	        values.put(KEY_CABINET_ID, cabinetDetails.getId());
	        values.put(KEY_CABINET_USER_ID, cabinetDetails.getCabinetUserId());
	        
	        // Stores the title with its nine-character prefix cut off, so the prefix followed by
	        // Taxes is stored as Taxes; once contains finds the prefix, the cut always takes the
	        // first nine characters. A null title throws here and the catch prints it, so nothing
	        // is stored.
	        if(cabinetDetails.getTitle().contains("Quavavan_")){
	        	values.put(KEY_CABINET_TITLE, cabinetDetails.getTitle().substring("Quavavan_".length()));
	        }else{
	        	values.put(KEY_CABINET_TITLE, cabinetDetails.getTitle());
	        }
	        
	        values.put(KEY_CABINET_DESC, cabinetDetails.getDescription());
	        values.put(KEY_CABINET_STATUS, cabinetDetails.getStatus());
	        values.put(KEY_CABINET_CREATED_DATE, cabinetDetails.getCreatedDate());
	        values.put(KEY_CABINET_UPDATED_DATE, cabinetDetails.getModifiedDate());
	        values.put(KEY_CABINET_USER_EMAIL, cabinetDetails.getEmail());
	        values.put(KEY_CABINET_OWNER_ID, cabinetDetails.getUserId());
	
	        String selectQuery = "SELECT * FROM "+ tableName +" WHERE cabinet_id='"+ cabinetDetails.getId() +"'";
	        Cursor cursor = db.rawQuery(selectQuery, null);
	
	        if(cursor.getCount() > 0) {
	            db.update(tableName, values, KEY_CABINET_ID+" LIKE '" + cabinetDetails.getId() +"'", null);
	        }else{
	            db.insert(tableName, null, values);
	        }
	
	        // The cursor is closed before the database, and db.close releases the reference taken
	        // by the overridden getter.
	        cursor.close();
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the cabinet row. With no foreign keys nothing cascades, so its drawers, files
     * and tags stay until removeAllDrawer, removeAllFiles and removeTags are called for the same
     * id.
     */
    public void removeCabinet(String cabinet_id) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        db.delete(TBL_CABINET, KEY_CABINET_ID + " LIKE '" + cabinet_id + "'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Updates only id and title on rows matching the id, writing the id back unchanged; unlike
     * addCabinet it stores the title as given, and getCabinetList or getCabinetById strip the
     * prefix when they read it.
     */
    public void renameCabinet(String cabinet_id, String title) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_CABINET;
	        ContentValues values = new ContentValues();
	        
	        values.put(KEY_CABINET_ID, cabinet_id);
	        values.put(KEY_CABINET_TITLE, title);
	        
	        db.update(tableName, values, KEY_CABINET_ID+" LIKE '" + cabinet_id +"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every cabinet sorted by stored title, each with the number of drawer rows filed
     * under it. The list is empty when there are no cabinets or the query fails, and it holds the
     * cabinets built so far if a later row throws.
     */
    public List<Cabinet> getCabinetList() {
    	
        List<Cabinet> cabinetList = new ArrayList<>();
        
        try {
	        SQLiteDatabase db = this.getReadableDatabase();
	
	        String table = TBL_CABINET;
	        // The order here sets cursor positions 0 to 8 read below, and the member count is
	        // appended as position 9.
	        List<String>  listColumns = Arrays.asList(KEY_CABINET_ID, KEY_CABINET_USER_ID, KEY_CABINET_TITLE, KEY_CABINET_DESC, KEY_CABINET_STATUS, KEY_CABINET_CREATED_DATE, KEY_CABINET_UPDATED_DATE, KEY_CABINET_USER_EMAIL, KEY_CABINET_OWNER_ID);
	        // The correlated subquery counts drawer rows per cabinet: its bare cabinet_id resolves
	        // to tbl_drawer, the innermost table with that column, and is compared with the outer
	        // tbl_cabinet.cabinet_id. A cabinet with three drawer rows gets 3, one with none gets
	        // 0. ORDER BY title uses SQLite's default binary collation, so uppercase titles sort
	        // before lowercase ones.
	        String selectQuery = "SELECT " + TextUtils.join(",", listColumns) +", (SELECT count("+  TBL_DRAWER + "." + KEY_DRAWER_ID +") AS memberCount FROM "+ TBL_DRAWER +" WHERE "+KEY_DRAWER_CABINET_ID+ " LIKE " + TBL_CABINET + "." + KEY_CABINET_ID + ") FROM " + table + " ORDER BY " + KEY_CABINET_TITLE;
	        
	        Cursor c = db.rawQuery(selectQuery, null);
	        if (c.moveToFirst()) {
	           do {
	        	   
	        	    Cabinet cabinet = new Cabinet();
	 	        	cabinet.setId(c.getString(0));
	 	        	cabinet.setCabinetUserId(c.getString(1));
	 	        	
	 	        	// Strips the prefix again on read, which covers titles that renameCabinet
	 	        	// wrote without stripping.
	 	        	if(c.getString(2).contains("Quavavan_")){
	 	        		cabinet.setTitle(c.getString(2).substring("Quavavan_".length()));
		 	        }else{
		 	        	cabinet.setTitle(c.getString(2));
		 	        }
	 	        	
	 	        	cabinet.setDescription(c.getString(3));
	 	        	cabinet.setStatus(c.getString(4));
	 	        	cabinet.setCreatedDate(c.getString(5));
	 	        	cabinet.setModifiedDate(c.getString(6));
	 	        	cabinet.setEmail(c.getString(7));
	 	        	cabinet.setUserId(c.getString(8));
	 	        	cabinet.setMemberCount(c.getInt(9));

	        	    cabinetList.add(cabinet);
	           } while (c.moveToNext());
	        }
	        
	        c.close();
	        db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cabinetList;
    }
    
    /**
     * Returns null both when no row matches and when the query fails. If several rows share the
     * id, each pass of the loop builds a new Cabinet, so the last row returned wins; memberCount
     * is not selected here and is not set.
     */
    public Cabinet getCabinetById(String cabinet_id) {
    	
    	Cabinet  cabinet = null;
        try {
	        SQLiteDatabase db = this.getReadableDatabase();
	
	        String table = TBL_CABINET;
	        List<String>  listColumns = Arrays.asList(KEY_CABINET_ID, KEY_CABINET_USER_ID, KEY_CABINET_TITLE, KEY_CABINET_DESC, KEY_CABINET_STATUS, KEY_CABINET_CREATED_DATE, KEY_CABINET_UPDATED_DATE, KEY_CABINET_USER_EMAIL, KEY_CABINET_OWNER_ID);
	        String selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE "+ KEY_CABINET_ID+" LIKE '" + cabinet_id +"'";
	        
	        Cursor c = db.rawQuery(selectQuery, null);
	        if (c.moveToFirst()) {
	           do {
	        	    cabinet = new Cabinet();
	 	        	cabinet.setId(c.getString(0));
	 	        	cabinet.setCabinetUserId(c.getString(1));
	 	        	
	 	        	if(c.getString(2).contains("Quavavan_")){
	 	        		cabinet.setTitle(c.getString(2).substring("Quavavan_".length()));
		 	        }else{
		 	        	cabinet.setTitle(c.getString(2));
		 	        }
	 	        	
	 	        	cabinet.setDescription(c.getString(3));
	 	        	cabinet.setStatus(c.getString(4));
	 	        	cabinet.setCreatedDate(c.getString(5));
	 	        	cabinet.setModifiedDate(c.getString(6));
	 	        	cabinet.setEmail(c.getString(7));
	 	        	cabinet.setUserId(c.getString(8));

	           } while (c.moveToNext());
	        }
	        
	        c.close();
	        db.close();
        } catch (Exception e) {
            // Drops a partly filled Cabinet so callers see null rather than a half-read object
            // after a failure.
            cabinet = null;
            e.printStackTrace();
        }
        
        return cabinet;
    }

    //---------TABLE OPERATIONS FOR TBL_DRAWER----------

    public void addDrawer(Drawer drawerDetails) {
    	
    	// Upsert keyed on the pair of drawer id and cabinet id, so the same id in another cabinet
    	// is a separate row and is left untouched. An existing match has all nine columns
    	// overwritten; otherwise one row is inserted.
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	
	        String tableName = TBL_DRAWER;
	        ContentValues values = new ContentValues();
	
	        values.put(KEY_DRAWER_ID, drawerDetails.getId());
	        values.put(KEY_DRAWER_NAME, drawerDetails.getName());
	        values.put(KEY_DRAWER_EMAIL, drawerDetails.getEmail());
	        values.put(KEY_DRAWER_PHOTO, drawerDetails.getPhoto());
	        values.put(KEY_DRAWER_ROLE, drawerDetails.getRole());
	        values.put(KEY_DRAWER_CABINET_ID, drawerDetails.getCabinetId());
	        values.put(KEY_DRAWER_CREATED_DATE, drawerDetails.getCreatedDate());
	        values.put(KEY_DRAWER_UPDATED_DATE, drawerDetails.getUpdatedDate());
	        values.put(KEY_DRAWER_OWNER_ID, drawerDetails.getUserId());
	
	        String selectQuery = "SELECT * FROM "+ tableName +" WHERE " + KEY_DRAWER_ID +"='"+ drawerDetails.getId() +"' AND "
	                + KEY_DRAWER_CABINET_ID +"='"+ drawerDetails.getCabinetId() +"'";
	        Cursor cursor = db.rawQuery(selectQuery, null);
	
	        if(cursor.getCount() > 0) {
	            db.update(tableName, values, KEY_DRAWER_ID +"='" + drawerDetails.getId() +"' AND "
	                    + KEY_DRAWER_CABINET_ID +"='" + drawerDetails.getCabinetId() +"'", null);
	        }else{
	            db.insert(tableName, null, values);
	        }
	
	        cursor.close();
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * With a cabinet id accepted by Utility.isNotNull, deletes that cabinet's drawer rows;
     * otherwise it empties the whole drawer table, so passing null clears the members of every
     * cabinet.
     */
    public void removeAllDrawer(String cabinetId) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        if(Utility.isNotNull(cabinetId)){
	        	db.delete(TBL_DRAWER, KEY_DRAWER_CABINET_ID +"='"+ cabinetId +"'", null);
	        }else{
	        	db.delete(TBL_DRAWER, null, null);
	        }
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the member with this email in one cabinet; LIKE matches ASCII letters
     * case-insensitively and treats % and _ in either value as wildcards.
     */
    public void removeDrawerEmailId(String cabinet_id, String email_id) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        db.delete(TBL_DRAWER, KEY_DRAWER_EMAIL + " LIKE '" + email_id + "' AND " + KEY_DRAWER_CABINET_ID + " LIKE '" + cabinet_id + "'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes one drawer row by id within one cabinet; rows with the same id in other cabinets
     * remain, as do the files and tags that point at it.
     */
    public void removeDrawer(String cabinet_id, String drawer_id) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        db.delete(TBL_DRAWER, KEY_DRAWER_ID + " LIKE '" + drawer_id + "' AND " + KEY_DRAWER_CABINET_ID + " LIKE '" + cabinet_id + "'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Never returns null: with no matching row, or on failure, the Drawer comes back as freshly
     * constructed, so callers must check a field such as the id. Only the first row is read, and
     * with no ORDER BY, SQLite decides which cabinet's row comes first.
     */
    public Drawer getDrawerById(String drawerId){
        Drawer drawerDetails = new Drawer();
       
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
             
            String table = TBL_DRAWER;
            // Cabinet id comes before role in this list, so positions 4 and 5 below map to
            // setCabinetId and setRole; every drawer query here uses the same order.
            List<String> listColumns = Arrays.asList(KEY_DRAWER_ID, KEY_DRAWER_NAME, KEY_DRAWER_EMAIL, KEY_DRAWER_PHOTO, KEY_DRAWER_CABINET_ID, KEY_DRAWER_ROLE, KEY_DRAWER_CREATED_DATE,  KEY_DRAWER_UPDATED_DATE, KEY_DRAWER_OWNER_ID);
            String selectQuery = "SELECT " + TextUtils.join(",", listColumns) +" FROM " + table + " WHERE "+ KEY_DRAWER_ID+"='"+ drawerId +"'";

            Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
            	   drawerDetails.setId(c.getString(0));
            	   drawerDetails.setName(c.getString(1));
            	   drawerDetails.setEmail(c.getString(2));
                   drawerDetails.setPhoto(c.getString(3));
                   drawerDetails.setCabinetId(c.getString(4));
                   drawerDetails.setRole(c.getString(5));
                   drawerDetails.setCreatedDate(c.getString(6));
                   drawerDetails.setUpdatedDate(c.getString(7));
                   drawerDetails.setUserId(c.getString(8));
            }
                 
            c.close();
            db.close();
       } catch (Exception e) {
             e.printStackTrace();
       }
        
        return drawerDetails;
    }


    /**
     * Collects every drawer row with this email in this cabinet into a list that is empty when
     * none match; the three-argument overload returns just the first.
     */
    public List<Drawer> getDrawerByEmailId(String cabinetId, String email_id){
    	
        List<Drawer> drawerList = new ArrayList<>();
        
        try {
	        SQLiteDatabase db = this.getReadableDatabase();
	         
	        String table = TBL_DRAWER;
            List<String> listColumns = Arrays.asList(KEY_DRAWER_ID, KEY_DRAWER_NAME, KEY_DRAWER_EMAIL, KEY_DRAWER_PHOTO, KEY_DRAWER_CABINET_ID, KEY_DRAWER_ROLE, KEY_DRAWER_CREATED_DATE,  KEY_DRAWER_UPDATED_DATE, KEY_DRAWER_OWNER_ID);
            String selectQuery = "SELECT " + TextUtils.join(",", listColumns) +" FROM " + table + " WHERE "+ KEY_DRAWER_EMAIL+"='"+ email_id +"' AND "+ KEY_DRAWER_CABINET_ID+"='"+ cabinetId +"'";
	        
	        Cursor c = db.rawQuery(selectQuery, null);
	        if (c.moveToFirst()) {
	           do {
	        	    Drawer drawerDetails = new Drawer();
                    drawerDetails.setId(c.getString(0));
                    drawerDetails.setName(c.getString(1));
                    drawerDetails.setEmail(c.getString(2));
                    drawerDetails.setPhoto(c.getString(3));
                    drawerDetails.setCabinetId(c.getString(4));
                    drawerDetails.setRole(c.getString(5));
                    drawerDetails.setCreatedDate(c.getString(6));
                    drawerDetails.setUpdatedDate(c.getString(7));
                    drawerDetails.setUserId(c.getString(8));
                    
                    drawerList.add(drawerDetails);
	           } while (c.moveToNext());
	        }
	        
	        c.close();
	        db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawerList;
    }

    /**
     * Single-row form of getDrawerByEmailId: returns the first match as one Drawer, or an empty
     * Drawer when there is none, never null.
     */
    public Drawer getDrawerByEmailId(String cabinetId, String email_id, int flag){
         
        Drawer drawerDetails = new Drawer();
        
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
             
            String table = TBL_DRAWER;
            List<String> listColumns = Arrays.asList(KEY_DRAWER_ID, KEY_DRAWER_NAME, KEY_DRAWER_EMAIL, KEY_DRAWER_PHOTO, KEY_DRAWER_CABINET_ID, KEY_DRAWER_ROLE, KEY_DRAWER_CREATED_DATE,  KEY_DRAWER_UPDATED_DATE, KEY_DRAWER_OWNER_ID);
            String selectQuery = "SELECT " + TextUtils.join(",", listColumns) +" FROM " + table + " WHERE "+ KEY_DRAWER_EMAIL+"='"+ email_id +"' AND "+ KEY_DRAWER_CABINET_ID+"='"+ cabinetId +"'";
            
            Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                  drawerDetails.setId(c.getString(0));
                  drawerDetails.setName(c.getString(1));
                  drawerDetails.setEmail(c.getString(2));
                  drawerDetails.setPhoto(c.getString(3));
                  drawerDetails.setCabinetId(c.getString(4));
                  drawerDetails.setRole(c.getString(5));
                  drawerDetails.setCreatedDate(c.getString(6));
                  drawerDetails.setUpdatedDate(c.getString(7));
                  drawerDetails.setUserId(c.getString(8));
            }
                 
            c.close();
            db.close();
       } catch (Exception e) {
             e.printStackTrace();
       }
        
        return drawerDetails;
    }

    /**
     * With a usable cabinet id, lists that cabinet's drawers ordered by role and then name;
     * otherwise lists every drawer row of every cabinet, ordered by name alone.
     */
    public List<Drawer> getDrawerList(String cabinetId) {
         
        List<Drawer> drawerList = new ArrayList<>();
        
        try {
	        SQLiteDatabase db = this.getReadableDatabase();
	         
	        String table = TBL_DRAWER;
            List<String> listColumns = Arrays.asList(KEY_DRAWER_ID, KEY_DRAWER_NAME, KEY_DRAWER_EMAIL, KEY_DRAWER_PHOTO, KEY_DRAWER_CABINET_ID, KEY_DRAWER_ROLE, KEY_DRAWER_CREATED_DATE,  KEY_DRAWER_UPDATED_DATE, KEY_DRAWER_OWNER_ID);

            String selectQuery;
            if (Utility.isNotNull(cabinetId)) {
                selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE "+ KEY_DRAWER_CABINET_ID+" LIKE '" + cabinetId + "' ORDER BY "+ KEY_DRAWER_ROLE + ","  +KEY_DRAWER_NAME;
            }else{
            	selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " ORDER BY "+ KEY_DRAWER_NAME;
            }
	         
	        Cursor c = db.rawQuery(selectQuery, null);
	        if (c.moveToFirst()) {
	           do {
	        	    Drawer drawerDetails = new Drawer();
                    drawerDetails.setId(c.getString(0));
                    drawerDetails.setName(c.getString(1));
                    drawerDetails.setEmail(c.getString(2));
                    drawerDetails.setPhoto(c.getString(3));
                    drawerDetails.setCabinetId(c.getString(4));
                    drawerDetails.setRole(c.getString(5));
                    drawerDetails.setCreatedDate(c.getString(6));
                    drawerDetails.setUpdatedDate(c.getString(7));
                    drawerDetails.setUserId(c.getString(8));
                    drawerList.add(drawerDetails);
	           } while (c.moveToNext());
	        }
	        
	        c.close();
	        db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawerList;
    }
    /**
     * Builds a list with the logged-in user's own rows first and everyone else after, each part
     * ordered by role and then name. For members A, B and C where B's email is logginEmail, the
     * result is B followed by A and C in role-then-name order.
     */
    public List<Drawer> getDrawerDisplayList(String cabinetId, String logginEmail) {

        List<Drawer> drawerList = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String table = TBL_DRAWER;
            List<String> listColumns = Arrays.asList(KEY_DRAWER_ID, KEY_DRAWER_NAME, KEY_DRAWER_EMAIL, KEY_DRAWER_PHOTO, KEY_DRAWER_CABINET_ID, KEY_DRAWER_ROLE, KEY_DRAWER_CREATED_DATE, KEY_DRAWER_UPDATED_DATE, KEY_DRAWER_OWNER_ID);

            String selectQuery = null;

            // The own-rows query runs only when logginEmail passes Utility.isNotNull; otherwise
            // selectQuery stays null and the list begins with the other members.
            if (Utility.isNotNull(logginEmail)) {
                selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE cabinet_id = '" + cabinetId + "' AND " + KEY_DRAWER_EMAIL + " = '" + logginEmail + "' ORDER BY " + KEY_DRAWER_ROLE + "," + KEY_DRAWER_NAME;
            }
            if (selectQuery != null) {
                Cursor c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                    do {
                        Drawer drawerDetails = new Drawer();
                        drawerDetails.setId(c.getString(0));
                        drawerDetails.setName(c.getString(1));
                        drawerDetails.setEmail(c.getString(2));
                        drawerDetails.setPhoto(c.getString(3));
                        drawerDetails.setCabinetId(c.getString(4));
                        drawerDetails.setRole(c.getString(5));
                        drawerDetails.setCreatedDate(c.getString(6));
                        drawerDetails.setUpdatedDate(c.getString(7));
                        drawerDetails.setUserId(c.getString(8));
                        drawerList.add(drawerDetails);
                    } while (c.moveToNext());
                }
                // This cursor is closed before the second query so only one is open at a time,
                // while the database stays open for the second query.
                c.close();
            }

            // Excludes the logged-in email with <> so no row appears twice. Without a usable
            // cabinet id this query spans every cabinet and orders by name only, while the first
            // query still filtered on cabinetId as passed.
            if (Utility.isNotNull(cabinetId)) {
                selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE cabinet_id = '" + cabinetId + "' AND " + KEY_DRAWER_EMAIL + " <> '" + logginEmail + "' ORDER BY " + KEY_DRAWER_ROLE + "," + KEY_DRAWER_NAME;
            } else {
                selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE " + KEY_DRAWER_EMAIL + " <> '" + logginEmail + "' ORDER BY " + KEY_DRAWER_NAME;
            }

            Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    Drawer drawerDetails = new Drawer();
                    drawerDetails.setId(c.getString(0));
                    drawerDetails.setName(c.getString(1));
                    drawerDetails.setEmail(c.getString(2));
                    drawerDetails.setPhoto(c.getString(3));
                    drawerDetails.setCabinetId(c.getString(4));
                    drawerDetails.setRole(c.getString(5));
                    drawerDetails.setCreatedDate(c.getString(6));
                    drawerDetails.setUpdatedDate(c.getString(7));
                    drawerDetails.setUserId(c.getString(8));

                    drawerList.add(drawerDetails);
                } while (c.moveToNext());
            }

            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawerList;
    }


    //---------TABLE OPERATIONS FOR TBL_FILES----------

    public void addFiles(Files filedDetails){
    	
    	// Upsert keyed on file id, cabinet id and drawer id together, so the same file id may live
    	// as separate rows in several drawers. Only the columns put into values are written: an
    	// update keeps the row's imageFile and imageData, and an insert leaves them NULL.
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	
	        String tableName = TBL_FILES;
	        ContentValues values = new ContentValues();
	
	        values.put(KEY_FILES_ID, filedDetails.getId());
	        values.put(KEY_FILES_TITLE, filedDetails.getTitle());
	        values.put(KEY_FILES_DESC, filedDetails.getDescription());
	        values.put(KEY_FILES_THUMB, filedDetails.getThumbnail());
	        values.put(KEY_FILES_DOWNLOADLINK, filedDetails.getDownloadLink());
	        values.put(KEY_FILES_CREATED_DATE, filedDetails.getCreatedDate());
	        values.put(KEY_FILES_CABINET_ID, filedDetails.getCabinetId());
	        values.put(KEY_FILES_DRAWER_ID, filedDetails.getDrawerId());
			values.put(KEY_FILES_TYPE, filedDetails.getMimeType());
	        values.put(KEY_FILES_OWNER_ID, filedDetails.getUserId());
	        values.put(KEY_FILES_STATUS, filedDetails.getStatus());
	        // Sets allowDownload to Files.DOWNLOAD_ALLOW on every insert and update, replacing any
	        // value stored earlier by updateFileDownloadStatus.
	        values.put(KEY_FILES_ALLOW_DOWNLOAD, Files.DOWNLOAD_ALLOW);
	
	        String selectQuery = "SELECT * FROM "+ tableName +" WHERE "+ KEY_FILES_ID +"='"+ filedDetails.getId() +"' AND "
	                + KEY_FILES_CABINET_ID +"='"+ filedDetails.getCabinetId() +"' AND "+ KEY_FILES_DRAWER_ID +"='"+ filedDetails.getDrawerId() +"'";
	        Cursor cursor = db.rawQuery(selectQuery, null);
	
	        if(cursor.getCount() > 0) {
	            db.update(tableName, values, KEY_FILES_ID +"='" + filedDetails.getId() +"' AND "
	                    + KEY_FILES_CABINET_ID +"='" + filedDetails.getCabinetId() +"' AND "+ KEY_FILES_DRAWER_ID +"='"+ filedDetails.getDrawerId() +"'", null);
	        }else{
	            db.insert(tableName, null, values);
	        }
	
	        cursor.close();
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Changes only the description, on every row whose id matches, including copies of the file in
     * other drawers or cabinets.
     */
    public void editFileDescription(Files filedDetails){
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_FILES;
	        ContentValues values = new ContentValues();
	        values.put(KEY_FILES_DESC, filedDetails.getDescription());
	        db.update(tableName, values, KEY_FILES_ID+" LIKE '" + filedDetails.getId() +"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same upsert and key as addFiles but without allowDownload: an insert takes the column
     * default of 0 and an update keeps the stored value. It does not write imageFile or imageData
     * either.
     */
    public void addFileWithImage(Files filedDetails) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			String tableName = TBL_FILES;
			ContentValues values = new ContentValues();

			values.put(KEY_FILES_ID, filedDetails.getId());
			values.put(KEY_FILES_TITLE, filedDetails.getTitle());
			values.put(KEY_FILES_DESC, filedDetails.getDescription());
			values.put(KEY_FILES_THUMB, filedDetails.getThumbnail());
			values.put(KEY_FILES_DOWNLOADLINK, filedDetails.getDownloadLink());
			values.put(KEY_FILES_CREATED_DATE, filedDetails.getCreatedDate());
			values.put(KEY_FILES_CABINET_ID, filedDetails.getCabinetId());
			values.put(KEY_FILES_DRAWER_ID, filedDetails.getDrawerId());
			values.put(KEY_FILES_TYPE, filedDetails.getMimeType());
			values.put(KEY_FILES_OWNER_ID, filedDetails.getUserId());
			values.put(KEY_FILES_STATUS, filedDetails.getStatus());

			String selectQuery = "SELECT * FROM " + tableName + " WHERE " + KEY_FILES_ID + "='"
					+ filedDetails.getId() + "' AND "
					+ KEY_FILES_CABINET_ID + "='" + filedDetails.getCabinetId() + "' AND "
					+ KEY_FILES_DRAWER_ID + "='" + filedDetails.getDrawerId() + "'";
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.getCount() > 0) {
				db.update(tableName, values, KEY_FILES_ID + "='" + filedDetails.getId() + "' AND "
						+ KEY_FILES_CABINET_ID + "='" + filedDetails.getCabinetId() + "' AND "
						+ KEY_FILES_DRAWER_ID + "='" + filedDetails.getDrawerId() + "'", null);
			} else {
				db.insert(tableName, null, values);
			}

			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Stores the image file path on every row with this id, writing the id back unchanged. It only
     * updates, so a file not yet added through addFiles or addFileWithImage gets nothing.
     */
    public void addFilesImage(String id, String imageFile){
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	
	        String tableName = TBL_FILES;
	        ContentValues values = new ContentValues();
	
	        values.put(KEY_FILES_ID, id);
	        values.put(KEY_FILES_IMAGE_FILE, imageFile);
	
	        db.update(tableName, values, KEY_FILES_ID+"='" + id +"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Deletes every row with this id, whatever its cabinet or drawer; the three-argument overload
	 * narrows this to one placement. The file's tags are left in the tag table.
	 */
	public void removeFile(String files_id) {
		
		try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_FILES;
	        db.delete(tableName, KEY_FILES_ID+" LIKE '" + files_id +"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Deletes the file only from the given cabinet and drawer; rows for the same id elsewhere
	 * stay.
	 */
	public void removeFile(String files_id, String cabinetId, String drawerId) {
		
		try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_FILES;
	        db.delete(tableName, KEY_FILES_ID+" LIKE '" + files_id +"' AND " + KEY_FILES_CABINET_ID+" LIKE '" + cabinetId +"' AND " + KEY_FILES_DRAWER_ID+" LIKE '" + drawerId +"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Chooses the narrowest delete the arguments allow: cabinet and drawer together, drawer alone
     * when cabinetId is exactly null, cabinet alone, or the whole table when neither passes
     * Utility.isNotNull. A cabinetId that is not null yet fails Utility.isNotNull skips the
     * drawer-only branch, so whatever drawerId is, it reaches the last branch and empties the
     * table.
     */
    public void removeAllFiles(String cabinetId, String drawerId) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_FILES;
	        
	        if(Utility.isNotNull(cabinetId) && Utility.isNotNull(drawerId)){
	        	db.delete(tableName, KEY_FILES_CABINET_ID +"='"+ cabinetId +"' AND "+ KEY_FILES_DRAWER_ID +"='"+ drawerId +"'", null);
	        }else if(cabinetId == null && Utility.isNotNull(drawerId)){
	        	db.delete(tableName, KEY_FILES_DRAWER_ID +"='"+  drawerId +"'", null);
	        }else if(Utility.isNotNull(cabinetId)){
	        	// The cabinet id is bound as an argument here, the only branch of this method that
	        	// does so.
	        	db.delete(tableName, KEY_FILES_CABINET_ID +"=?", new String[]{cabinetId});
	        }else{
	        	db.delete(tableName, null, null);
	        }
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads by column name through getColumnIndex, so the list order does not matter here. Returns
     * an empty Files when nothing matches or the query fails, and reads only the first row when
     * the id exists in several drawers.
     */
    public Files getFilesById(String filesId) {
    	
        Files filesDetails = new Files();
        
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
             
            String table = TBL_FILES;
            List<String> listColumns = Arrays.asList(KEY_FILES_ID, KEY_FILES_TITLE, KEY_FILES_DESC, KEY_FILES_THUMB, KEY_FILES_DOWNLOADLINK, KEY_FILES_CREATED_DATE, KEY_FILES_CABINET_ID, KEY_FILES_DRAWER_ID, KEY_FILES_IMAGE_FILE, KEY_FILES_TYPE, KEY_FILES_OWNER_ID, KEY_FILES_STATUS, KEY_FILES_ALLOW_DOWNLOAD);
            String selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE "+ KEY_FILES_ID+"='"+ filesId +"'";
            
            Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
            		   filesDetails.setId(c.getString(c.getColumnIndex(KEY_FILES_ID)));
            		   filesDetails.setTitle(c.getString(c.getColumnIndex(KEY_FILES_TITLE)));
            		   filesDetails.setDescription(c.getString(c.getColumnIndex(KEY_FILES_DESC)));
            		   filesDetails.setThumbnail(c.getString(c.getColumnIndex(KEY_FILES_THUMB)));
            		   filesDetails.setDownloadLink(c.getString(c.getColumnIndex(KEY_FILES_DOWNLOADLINK)));
            		   filesDetails.setCreatedDate(c.getString(c.getColumnIndex(KEY_FILES_CREATED_DATE)));
            		   filesDetails.setCabinetId(c.getString(c.getColumnIndex(KEY_FILES_CABINET_ID)));
            		   filesDetails.setDrawerId(c.getString(c.getColumnIndex(KEY_FILES_DRAWER_ID)));
            		   filesDetails.setImageFile(c.getString(c.getColumnIndex(KEY_FILES_IMAGE_FILE)));
					   filesDetails.setMimeType(c.getString(c.getColumnIndex(KEY_FILES_TYPE)));
            		   filesDetails.setUserId(c.getString(c.getColumnIndex(KEY_FILES_OWNER_ID)));
            		   filesDetails.setStatus(c.getString(c.getColumnIndex(KEY_FILES_STATUS)));
            		   filesDetails.setAllowDownload(c.getInt(c.getColumnIndex(KEY_FILES_ALLOW_DOWNLOAD)));
            }
            
            c.close();
            db.close();
       } catch (Exception e) {
             e.printStackTrace();
       }
       
       return filesDetails;
    }
    
    /**
     * Sets the title on every row whose id matches, writing the id back unchanged, so copies in
     * other drawers are renamed too.
     */
    public void renameFile(String fileId, String title) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_FILES;
	        ContentValues values = new ContentValues();
	        
	        values.put(KEY_FILES_ID, fileId);
	        values.put(KEY_FILES_TITLE, title);
	        
	        db.update(tableName, values, KEY_FILES_ID+" LIKE '" + fileId +"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Joins each file to the drawer rows whose id equals its drawerId to fetch the drawer name at
     * position 12. The join matches on drawer id alone, so a file appears once for each drawer row
     * with that id, and a file with no such drawer row is left out. The first two branches filter
     * and sort newest first; the last returns every joined row unsorted.
     */
    public List<Files> getFilesList(String cabinetId, String drawerId) {
        
        List<Files> filesList = new ArrayList<Files>();
        
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
             
            List<String> listColumns = Arrays.asList(TBL_FILES +"."+KEY_FILES_ID, TBL_FILES +"."+KEY_FILES_TITLE, TBL_FILES +"."+KEY_FILES_DESC, TBL_FILES +"."+KEY_FILES_THUMB, TBL_FILES +"."+KEY_FILES_DOWNLOADLINK, TBL_FILES +"."+KEY_FILES_CREATED_DATE, TBL_FILES +"."+KEY_FILES_CABINET_ID,  TBL_FILES +"."+KEY_FILES_DRAWER_ID, TBL_FILES +"."+ KEY_FILES_IMAGE_FILE, TBL_FILES +"."+KEY_FILES_TYPE, TBL_FILES +"."+KEY_FILES_OWNER_ID, TBL_FILES +"."+KEY_FILES_STATUS, TBL_DRAWER +"."+KEY_DRAWER_NAME);         
			String selectQuery;
            if(Utility.isNotNull(cabinetId) && Utility.isNotNull(drawerId)){
            	 // ORDER BY on a TEXT date sorts by string comparison, which is chronological only
            	 // when the stored format sorts that way.
            	 selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + TBL_FILES+", "+TBL_DRAWER+" WHERE "+ TBL_FILES +"."+KEY_FILES_CABINET_ID+" LIKE '" + cabinetId +"' AND "+ TBL_FILES +"."+KEY_FILES_DRAWER_ID+" LIKE '" + drawerId +"' AND "+ TBL_FILES +"."+KEY_FILES_DRAWER_ID+" = "+ TBL_DRAWER +"."+KEY_DRAWER_ID +" ORDER BY "+ TBL_FILES +"."+KEY_FILES_CREATED_DATE+" DESC";
            }else if(cabinetId == null && Utility.isNotNull(drawerId)){
            	// Reached only when cabinetId is exactly null; a non-null cabinetId that fails
            	// Utility.isNotNull goes to the unfiltered branch.
            	selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + TBL_FILES+", "+TBL_DRAWER+" WHERE "+  TBL_FILES +"."+KEY_FILES_DRAWER_ID+" LIKE '" + drawerId +"' AND "+ TBL_FILES +"."+KEY_FILES_DRAWER_ID+" = "+ TBL_DRAWER +"."+KEY_DRAWER_ID +" ORDER BY "+ TBL_FILES +"."+KEY_FILES_CREATED_DATE+" DESC";
            }else {
            	selectQuery = "SELECT "+ TextUtils.join(",", listColumns) + " FROM " +TBL_FILES+", "+TBL_DRAWER+" WHERE "+ TBL_FILES +"."+KEY_FILES_DRAWER_ID+" = "+ TBL_DRAWER +"."+KEY_DRAWER_ID;
            }
            
            Cursor c = db.rawQuery(selectQuery, null);
            
            if(c.getCount() > 0 && c.moveToFirst()) {
                do{
                	Files filesDetails = new Files();
                    filesDetails.setId(c.getString(0));
                    filesDetails.setTitle(c.getString(1));
                    filesDetails.setDescription(c.getString(2));
                    filesDetails.setThumbnail(c.getString(3));
                    filesDetails.setDownloadLink(c.getString(4));
                    filesDetails.setCreatedDate(c.getString(5));
                    filesDetails.setCabinetId(c.getString(6));
                    filesDetails.setDrawerId(c.getString(7));
                    filesDetails.setImageFile(c.getString(8));
					filesDetails.setMimeType(c.getString(9));
					filesDetails.setUserId(c.getString(10));
                    filesDetails.setStatus(c.getString(11));
                    filesDetails.setDrawerName(c.getString(12));
                    filesList.add(filesDetails);
                 
                } while(c.moveToNext());
            }
            
            c.close();
            db.close();
         } catch (Exception e){
            e.printStackTrace();
        }

        return filesList;
    }
    
    /**
     * Looks up one file by id with LIKE and reads columns by position in list order; unlike
     * getFilesById, it matches ASCII letters case-insensitively and lets % and _ act as wildcards.
     * Returns an empty Files when nothing matches.
     */
    public Files getFilesByKey(String file_id) {
    	
        Files filesDetails = new Files();
        
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
             
            List<String> listColumns = Arrays.asList(TBL_FILES +"."+KEY_FILES_ID, TBL_FILES +"."+KEY_FILES_TITLE, TBL_FILES +"."+KEY_FILES_DESC, TBL_FILES +"."+KEY_FILES_THUMB, TBL_FILES +"."+KEY_FILES_DOWNLOADLINK, TBL_FILES +"."+KEY_FILES_CREATED_DATE, TBL_FILES +"."+KEY_FILES_CABINET_ID,  TBL_FILES +"."+KEY_FILES_DRAWER_ID, TBL_FILES +"."+ KEY_FILES_IMAGE_FILE, TBL_FILES +"."+KEY_FILES_TYPE, TBL_FILES +"."+KEY_FILES_OWNER_ID, TBL_FILES +"."+KEY_FILES_STATUS, TBL_FILES +"."+KEY_FILES_ALLOW_DOWNLOAD);         
			String selectQuery  = "SELECT "+ TextUtils.join(",", listColumns) + " FROM "+TBL_FILES + " WHERE " + TBL_FILES +"."+KEY_FILES_ID+" LIKE '" + file_id +"'";
            
            Cursor c = db.rawQuery(selectQuery, null);
            
            if(c.getCount() > 0 && c.moveToFirst()) {
                    filesDetails.setId(c.getString(0));
                    filesDetails.setTitle(c.getString(1));
                    filesDetails.setDescription(c.getString(2));
                    filesDetails.setThumbnail(c.getString(3));
                    filesDetails.setDownloadLink(c.getString(4));
                    filesDetails.setCreatedDate(c.getString(5));
                    filesDetails.setCabinetId(c.getString(6));
                    filesDetails.setDrawerId(c.getString(7));
                    filesDetails.setImageFile(c.getString(8));
					filesDetails.setMimeType(c.getString(9));
					filesDetails.setUserId(c.getString(10));
                    filesDetails.setStatus(c.getString(11));
                    filesDetails.setAllowDownload(c.getInt(12));
            }
            
            c.close();
            db.close();
         } catch (Exception e){
            e.printStackTrace();
        }
       
       return filesDetails;
    }
    
    /**
     * Lists the files for one drawer view in one of three modes chosen by tag: a real tag value,
     * the marker UNTAG (checked case-insensitively), or no usable tag. Each query also lists
     * tbl_drawer in FROM, matched by drawerName through LIKE rather than joined on the file, so
     * position 11 carries the matched drawer's name and DISTINCT collapses the repeats the comma
     * join produces. Results sort newest first by created date text.
     */
    public List<Files> getFilesList(String cabinetId, String drawerId, String tag, String drawerName) {
        
        List<Files> filesList = new ArrayList<>();
        
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
        		
        	   // Mime type sits at position 8 here because imageFile is not selected; the reads
        	   // below follow this order, so imageFile stays unset on the returned objects.
        	   List<String> listColumns = Arrays.asList(TBL_FILES +"."+KEY_FILES_ID, TBL_FILES +"."+KEY_FILES_TITLE, TBL_FILES +"."+KEY_FILES_DESC, TBL_FILES +"."+KEY_FILES_THUMB, TBL_FILES +"."+KEY_FILES_DOWNLOADLINK, TBL_FILES +"."+KEY_FILES_CREATED_DATE, TBL_FILES +"."+KEY_FILES_CABINET_ID,  TBL_FILES +"."+KEY_FILES_DRAWER_ID, TBL_FILES +"."+KEY_FILES_TYPE, TBL_FILES +"."+KEY_FILES_OWNER_ID, TBL_FILES +"."+KEY_FILES_STATUS, TBL_DRAWER +"."+KEY_DRAWER_NAME, TBL_FILES +"."+KEY_FILES_ALLOW_DOWNLOAD);
        	   
        	   String selectQuery;
        	   String[] selectionArgs = null;
            
            if(Utility.isNotNull(tag) && !tag.equalsIgnoreCase("UNTAG")){
            	
            	// Tag mode selects files whose id appears in the tag rows for this cabinet, drawer
            	// and value; the outer query does not filter on cabinet or drawer itself, and it
            	// lists tbl_tags in FROM without a condition.
            	selectQuery = "SELECT DISTINCT "+ TextUtils.join(",", listColumns) +
            			" FROM "+TBL_FILES+", "+TBL_TAGS+", "+TBL_DRAWER+" WHERE "+TBL_FILES +"."+KEY_FILES_ID+" IN" +
            			"(SELECT "+KEY_TAGS_FILE_ID+" FROM "+TBL_TAGS+" WHERE "+KEY_TAGS_CABINET_ID +" LIKE ? AND "+KEY_TAGS_DRAWER_ID+" LIKE ? AND "+KEY_TAGS_VALUE+" LIKE ?) AND " +
            		    TBL_DRAWER +"."+KEY_DRAWER_NAME + " LIKE ? ORDER BY "+KEY_FILES_CREATED_DATE+" DESC";
            	// Only this branch binds its values; all four fill the LIKE placeholders in order,
            	// so % or _ in a tag or drawer name still act as pattern characters.
            	selectionArgs = new String[]{cabinetId, drawerId, tag, drawerName};
            	
            }else if(Utility.isNotNull(tag) && tag.equalsIgnoreCase("UNTAG")){
            	
            	// UNTAG mode keeps files with no row anywhere in the tag table, then narrows to
            	// this cabinet and drawer.
            	selectQuery = "SELECT DISTINCT "+ TextUtils.join(",", listColumns) +
            			" FROM "+TBL_FILES+", "+TBL_DRAWER+" WHERE "+TBL_FILES +"."+KEY_FILES_ID+" NOT IN" +
            			"(SELECT "+KEY_TAGS_FILE_ID+" FROM "+TBL_TAGS+") AND "+TBL_FILES +"."+KEY_FILES_CABINET_ID +" LIKE '"+cabinetId+"' AND "+TBL_FILES +"."+KEY_FILES_DRAWER_ID+" LIKE '"+drawerId+"' AND "+TBL_DRAWER +"."+KEY_DRAWER_NAME + " LIKE '"+drawerName+"' ORDER BY "+
            		    KEY_FILES_CREATED_DATE+" DESC";
            	
            }else{

                // Default mode returns every file in this cabinet and drawer, tagged or not.
                selectQuery = "SELECT DISTINCT "+ TextUtils.join(",", listColumns) +
                        " FROM "+TBL_FILES+", "+TBL_DRAWER+" WHERE "+TBL_FILES +"."+KEY_FILES_CABINET_ID +" LIKE '"+cabinetId+"' AND "+TBL_FILES +"."+KEY_FILES_DRAWER_ID+" LIKE '"+drawerId+"' AND "+TBL_DRAWER +"."+KEY_DRAWER_NAME + " LIKE '"+drawerName+"' ORDER BY "+
                        KEY_FILES_CREATED_DATE+" DESC";

            }
            
            // selectionArgs stays null for the last two branches, which write their values into
            // the SQL text.
            Cursor c = db.rawQuery(selectQuery, selectionArgs);
            
            if(c.getCount() > 0 && c.moveToFirst()) {
                do{
                	Files filesDetails = new Files();
                    filesDetails.setId(c.getString(0));
                    filesDetails.setTitle(c.getString(1));
                    filesDetails.setDescription(c.getString(2));
                    filesDetails.setThumbnail(c.getString(3));
                    filesDetails.setDownloadLink(c.getString(4));
                    filesDetails.setCreatedDate(c.getString(5));
                    filesDetails.setCabinetId(c.getString(6));
                    filesDetails.setDrawerId(c.getString(7));
					filesDetails.setMimeType(c.getString(8));
					filesDetails.setUserId(c.getString(9));
                    filesDetails.setStatus(c.getString(10));
                    filesDetails.setDrawerName(c.getString(11));
                    filesDetails.setAllowDownload(c.getInt(12));

                    filesList.add(filesDetails);
                 
                } while(c.moveToNext());
            }
            c.close();
            db.close();
        } catch (Exception e){
            e.printStackTrace();
        }
 
        return filesList;
    }
    
    /**
     * Counts file rows in one cabinet and drawer through the cursor's row count, so copies of the
     * same id in that drawer are each counted. Returns 0 when none match or the query fails.
     */
    public int getFilesCount(String cabinetId, String drawerId) {
    	
    	int count = 0;
    	 try {
	        SQLiteDatabase db = this.getReadableDatabase();
	        
	        String selectQuery = "SELECT "+ KEY_FILES_ID +" FROM "+TBL_FILES+" WHERE "+KEY_FILES_CABINET_ID +" LIKE '"+cabinetId+"' AND "+KEY_FILES_DRAWER_ID+" LIKE '"+drawerId+"'";

	        Cursor c = db.rawQuery(selectQuery, null);
	        
	        count = c.getCount();
	        
	        c.close();
	        
            db.close();
            
    	 } catch (Exception e){
    		 e.printStackTrace();
         }
        
        return count;
    }
    
    /**
     * Counts distinct file ids for the same three tag modes, and getTagListWithCount calls it once
     * for each tag. The drawer name is compared with = here, so the match is exact and
     * case-sensitive, and the ORDER BY has no effect on the count.
     */
    public int getFilesCount(String cabinetId, String drawerId, String tag, String drawerName) {
    	
    	int count = 0;
    	 try {
    		 
	        SQLiteDatabase db = this.getReadableDatabase();
	        String selectQuery;
	        String[] selectionArgs = null;
	        
	        if(Utility.isNotNull(tag) && !tag.equalsIgnoreCase("UNTAG")){
	            	
            	// Tag mode binds cabinet, drawer, tag and drawerName in that order; the file ids
            	// come from the tag rows, so a file tagged twice with matching values counts once.
            	selectQuery = "SELECT DISTINCT f."+KEY_FILES_ID +" FROM "+TBL_FILES+" f, "+TBL_TAGS+" t, "+TBL_DRAWER+" d "+
            			" WHERE f."+KEY_FILES_ID+" in" +
            			"(SELECT "+KEY_TAGS_FILE_ID+" FROM "+TBL_TAGS+" WHERE "+KEY_TAGS_CABINET_ID +" LIKE ? AND "+KEY_TAGS_DRAWER_ID+" LIKE ? AND "+KEY_TAGS_VALUE+" LIKE ?)" +
            		   " AND d."+KEY_DRAWER_NAME+" = ?"+ " ORDER BY "+KEY_FILES_CREATED_DATE+" DESC";
            	selectionArgs = new String[]{cabinetId, drawerId, tag, drawerName};
            	
            }else if(Utility.isNotNull(tag) && tag.equalsIgnoreCase("UNTAG")){
            	
            	// UNTAG mode counts files in this cabinet and drawer that have no tag row at all;
            	// getTagListWithCount adds the UNTAG entry only when this is above 0.
            	selectQuery = "SELECT DISTINCT f."+KEY_FILES_ID +" FROM "+TBL_FILES+" f, "+TBL_DRAWER+" d "+
            			" WHERE f."+KEY_FILES_ID+" NOT IN" +
            			"(SELECT "+KEY_TAGS_FILE_ID+" FROM "+TBL_TAGS+") AND f."+KEY_FILES_CABINET_ID +" LIKE '"+cabinetId+"' AND f."+KEY_FILES_DRAWER_ID+" LIKE '"+drawerId+"'" +
            		    " AND d."+KEY_DRAWER_NAME+" = '"+drawerName+"'"+ " ORDER BY "+KEY_FILES_CREATED_DATE+" DESC";
            	
            }else{

					// With no usable tag, counts the files that have at least one tag row in this
					// cabinet and drawer.
					selectQuery = "SELECT DISTINCT f." + KEY_FILES_ID + " FROM " + TBL_FILES + " f, " + TBL_TAGS + " t, " + TBL_DRAWER + " d " +
							" WHERE f." + KEY_FILES_ID + " in" +
							"(SELECT " + KEY_TAGS_FILE_ID + " FROM " + TBL_TAGS + " WHERE " + KEY_TAGS_CABINET_ID + " LIKE '" + cabinetId + "' AND " + KEY_TAGS_DRAWER_ID + " LIKE '" + drawerId + "')" +
							" AND d." + KEY_DRAWER_NAME + " = '" + drawerName + "'" + " ORDER BY " + KEY_FILES_CREATED_DATE + " DESC";

            }

	        Cursor c = db.rawQuery(selectQuery, selectionArgs);
	        
	        count = c.getCount();
	        
	        c.close();
	        
            db.close();
            
    	 } catch (Exception e){
    		 e.printStackTrace();
         }
        
        return count;
    }
    
    /**
     * Returns files whose id starts with Offline (LIKE, so case-insensitive for ASCII), one row
     * per id: GROUP BY folds copies of the same id in several drawers, and SQLite takes the other
     * columns from one of them. Reads use column names, so the list order is free.
     */
    public List<Files> getOfflineFilesList(){
    	
    	 List<Files> filesList = new ArrayList<Files>();
         
         try {
         	SQLiteDatabase db = this.getReadableDatabase();
         	
            String table = TBL_FILES;
            List<String> listColumns = Arrays.asList(KEY_FILES_ID, KEY_FILES_TITLE, KEY_FILES_DESC, KEY_FILES_THUMB, KEY_FILES_DOWNLOADLINK, KEY_FILES_CREATED_DATE, KEY_FILES_CABINET_ID,  KEY_FILES_DRAWER_ID, KEY_FILES_IMAGE_FILE, KEY_FILES_TYPE, KEY_FILES_OWNER_ID, KEY_FILES_STATUS);
            String selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE "+ KEY_FILES_ID +" LIKE 'Offline%' GROUP BY "+KEY_FILES_ID ;
            
             Cursor c = db.rawQuery(selectQuery, null);
             if (c.moveToFirst()) {
                do{
                	Files filesDetails = new Files();
                    filesDetails.setId(c.getString(c.getColumnIndex(KEY_FILES_ID)));
                    filesDetails.setTitle(c.getString(c.getColumnIndex(KEY_FILES_TITLE)));
                    filesDetails.setDescription(c.getString(c.getColumnIndex(KEY_FILES_DESC)));
                    filesDetails.setThumbnail(c.getString(c.getColumnIndex(KEY_FILES_THUMB)));
                    filesDetails.setDownloadLink(c.getString(c.getColumnIndex(KEY_FILES_DOWNLOADLINK)));
                    filesDetails.setCreatedDate(c.getString(c.getColumnIndex(KEY_FILES_CREATED_DATE)));
                    filesDetails.setCabinetId(c.getString(c.getColumnIndex(KEY_FILES_CABINET_ID)));
                    filesDetails.setDrawerId(c.getString(c.getColumnIndex(KEY_FILES_DRAWER_ID)));
                    filesDetails.setImageFile(c.getString(c.getColumnIndex(KEY_FILES_IMAGE_FILE)));
					filesDetails.setMimeType(c.getString(c.getColumnIndex(KEY_FILES_TYPE)));
					filesDetails.setUserId(c.getString(c.getColumnIndex(KEY_FILES_OWNER_ID)));
                    filesDetails.setStatus(c.getString(c.getColumnIndex(KEY_FILES_STATUS)));

                    filesList.add(filesDetails);
                 
                } while (c.moveToNext());
             }
             c.close();
             db.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        return filesList;
    }
    
    /**
     * Sets allowDownload on every row with this id; a later addFiles call for the file resets it
     * to Files.DOWNLOAD_ALLOW.
     */
    public void updateFileDownloadStatus(String file_id, int allowDownload) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_FILES;
	        ContentValues values = new ContentValues();
	        values.put(KEY_FILES_ALLOW_DOWNLOAD, allowDownload);
	        db.update(tableName, values, KEY_FILES_ID+"='" + file_id + "'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
	}
    
/**
 * Lists the file rows whose allowDownload is still 0, the column default. Rows inserted by
 * addFileWithImage or present before the version 3 upgrade start there, as do rows set to 0
 * through updateFileDownloadStatus; an id in several drawers appears once per row.
 */
public List<Files> getDownloadFilesList(){
    	
    	 List<Files> filesList = new ArrayList<Files>();
         
         try {
         	SQLiteDatabase db = this.getReadableDatabase();
         	
            String table = TBL_FILES;
            List<String> listColumns = Arrays.asList(KEY_FILES_ID, KEY_FILES_TITLE, KEY_FILES_DESC, KEY_FILES_THUMB, KEY_FILES_DOWNLOADLINK, KEY_FILES_CREATED_DATE, KEY_FILES_CABINET_ID,  KEY_FILES_DRAWER_ID, KEY_FILES_IMAGE_FILE, KEY_FILES_TYPE, KEY_FILES_OWNER_ID, KEY_FILES_STATUS);
            String selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + table + " WHERE "+ KEY_FILES_ALLOW_DOWNLOAD +"=0";
            
             Cursor c = db.rawQuery(selectQuery, null);
             if (c.moveToFirst()) {
                do{
                	Files filesDetails = new Files();
                    filesDetails.setId(c.getString(0));
                    filesDetails.setTitle(c.getString(1));
                    filesDetails.setDescription(c.getString(2));
                    filesDetails.setThumbnail(c.getString(3));
                    filesDetails.setDownloadLink(c.getString(4));
                    filesDetails.setCreatedDate(c.getString(5));
                    filesDetails.setCabinetId(c.getString(6));
                    filesDetails.setDrawerId(c.getString(7));
                    filesDetails.setImageFile(c.getString(8));
					filesDetails.setMimeType(c.getString(9));
                    filesDetails.setUserId(c.getString(10));
                    filesDetails.setStatus(c.getString(11));

                    filesList.add(filesDetails);
                 
                } while (c.moveToNext());
             }
             c.close();
             db.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        return filesList;
    }

    //-------TABLE OPERATIONS FOR TBL_TAGS------------
    public void addTags(Tags tagsObj) {
    	
    	// A tag whose value fails Utility.isNotNull is ignored without opening the database.
    	// Existence is checked on key, value and file with bound LIKE arguments; if a match
    	// exists, every row with the same key, cabinet, drawer and file is rewritten with all six
    	// values, otherwise one row is inserted.
    	try {
    		
    		if(Utility.isNotNull(tagsObj.getValue())){
		        SQLiteDatabase db = this.getWritableDatabase();
		
		        String tableName = TBL_TAGS;
		        ContentValues values = new ContentValues();
		        
		        values.put(KEY_TAGS_KEY, tagsObj.getKey());
		        values.put(KEY_TAGS_VALUE, tagsObj.getValue());
		        values.put(KEY_TAGS_FILE_ID, tagsObj.getFileId());
		        values.put(KEY_TAGS_CABINET_ID, tagsObj.getCabinetId());
		        values.put(KEY_TAGS_DRAWER_ID, tagsObj.getDrawerId());
		        values.put(KEY_TAGS_USER_ID, tagsObj.getUserId());
		
		        String selectQuery = "SELECT * FROM "+ tableName +" WHERE "+ KEY_TAGS_KEY +" LIKE ? AND "
		                + KEY_TAGS_VALUE +" LIKE ? AND "+ KEY_TAGS_FILE_ID +"=?";
		        Cursor cursor = db.rawQuery(selectQuery, new String[]{tagsObj.getKey(), tagsObj.getValue(), tagsObj.getFileId()});
		        
		        if(cursor.getCount() > 0) {
		            db.update(tableName, values, KEY_TAGS_KEY +"=? AND "
		                    + KEY_TAGS_CABINET_ID +"=? AND "
		                    + KEY_TAGS_DRAWER_ID +"=? AND "
		                    + KEY_TAGS_FILE_ID +"=?", new String[]{tagsObj.getKey(), tagsObj.getCabinetId(), tagsObj.getDrawerId(), tagsObj.getFileId()});
		        }else{
		            db.insert(tableName, null, values);
		        }
		
		        cursor.close();
		        db.close();
    		}
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Changes the value of one tag key on one file, matching the key and file id with LIKE.
     */
    public void renameTag(String file_id, String key, String value) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_TAGS;
	        ContentValues values = new ContentValues();
	        values.put(KEY_TAGS_VALUE, value);
	        db.update(tableName, values, KEY_TAGS_FILE_ID+" LIKE '"+ file_id+"' AND "+ KEY_TAGS_KEY+" LIKE '"+key+"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Changes the value of this key on every file in the cabinet and drawer; renaming key k to
     * Urgent updates each file that carries k there.
     */
    public void renameTagByKey(String cabinet_id, String drawer_id, String key, String value) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_TAGS;
	        ContentValues values = new ContentValues();
	        values.put(KEY_TAGS_VALUE, value);
	        db.update(tableName, values, KEY_TAGS_CABINET_ID+"='"+cabinet_id+"' AND "+ KEY_TAGS_DRAWER_ID+"='"+drawer_id+"' AND "+ KEY_TAGS_KEY+"='"+key+"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes every tag row whose value matches, across all cabinets, drawers and files. It has no
     * try block, so an SQLite error reaches the caller; the value is bound to LIKE, so % and _ in
     * it act as wildcards.
     */
    public void removeTagByValue(String tag) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        String tableName = TBL_TAGS;
        db.delete(tableName, KEY_TAGS_VALUE+" LIKE ?", new String[]{tag});
        db.close();
    }
    
    /**
     * With a usable file id, removes that file's tag with this key; otherwise removes the key from
     * every file.
     */
    public void removeTag(String file_id, String key) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_TAGS;
	        if(Utility.isNotNull(file_id)){
	        	db.delete(tableName, KEY_TAGS_FILE_ID+" LIKE '" + file_id +"' AND "+ KEY_TAGS_KEY+" LIKE '"+ key +"'", null);
	        }else{
	        	db.delete(tableName, KEY_TAGS_KEY+" LIKE '"+ key +"'", null);
	        }
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes this key from every file in the cabinet and drawer.
     */
    public void removeTagByKey(String cabinetId, String drawerId, String tagKey) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_TAGS;
	        db.delete(tableName, KEY_TAGS_KEY+" LIKE '"+ tagKey +"' AND "+ KEY_TAGS_CABINET_ID+" LIKE '"+ cabinetId +"' AND "+ KEY_TAGS_DRAWER_ID+" LIKE '"+ drawerId +"'", null);
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Passes a null key, which selects the cabinet, drawer and file branch below when all three
	 * are usable.
	 */
	public void removeTags(String cabinet_id, String drawer_id, String file_id) {
        removeTags(cabinet_id,drawer_id,file_id,null);
    }

    /**
     * The checks run from most to least specific: delete by cabinet, drawer, file and key; by
     * cabinet, drawer and file; by cabinet and drawer when file_id is null; by cabinet alone when
     * drawer_id and file_id are both null; otherwise the whole table. Trace: (C, D, null, K) hits
     * the third branch and deletes all of D's tags, K included; (C, null, F, null) matches none of
     * the first four and empties the table.
     */
    public void removeTags(String cabinet_id, String drawer_id, String file_id, String tag_key) {
    	
    	try {
	        SQLiteDatabase db = this.getWritableDatabase();
	        String tableName = TBL_TAGS;
	        
	        if(Utility.isNotNull(cabinet_id) && Utility.isNotNull(drawer_id) && Utility.isNotNull(file_id) && Utility.isNotNull(tag_key)){
	        	
	        	db.delete(tableName, KEY_TAGS_CABINET_ID+" LIKE '" + cabinet_id +"' AND "+ KEY_TAGS_DRAWER_ID+" LIKE '"+ drawer_id +"' AND "+KEY_TAGS_FILE_ID+" LIKE '"+file_id+"' AND "+KEY_TAGS_KEY+" LIKE '"+tag_key+"'", null);
	        	
	        }else if(Utility.isNotNull(cabinet_id) && Utility.isNotNull(drawer_id) && Utility.isNotNull(file_id)){
	        	
	        	db.delete(tableName, KEY_TAGS_CABINET_ID+" LIKE '" + cabinet_id +"' AND "+ KEY_TAGS_DRAWER_ID+" LIKE '"+ drawer_id +"' AND "+KEY_TAGS_FILE_ID+" LIKE '"+file_id+"'", null);
	        	
	        }else if(Utility.isNotNull(cabinet_id) && Utility.isNotNull(drawer_id) && file_id == null){
	        	
	        	db.delete(tableName, KEY_TAGS_CABINET_ID+" LIKE '" + cabinet_id +"' AND "+ KEY_TAGS_DRAWER_ID+" LIKE '"+ drawer_id +"'", null);
	        	
	        }else if(Utility.isNotNull(cabinet_id) && drawer_id == null && file_id == null){
	        	
	        	db.delete(tableName, KEY_TAGS_CABINET_ID+" LIKE '" + cabinet_id +"'", null);
	        	
	        }else{
	        	
	        	db.delete(tableName, null, null);
	        }
	        db.close();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the distinct tag values of one cabinet and drawer in sorted order, followed by the
	 * marker UNTAG. NOT LIKE '' drops empty values, and because it yields NULL for NULL values it
	 * drops those rows too. The values Red, Blue and Red give Blue, Red, UNTAG.
	 */
	public List<String> getTagList(String cabinetId, String drawerId) {
        
        List<String> tagsList = new ArrayList<String>();
        
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
             String table = TBL_TAGS;
             String selectQuery = "SELECT "+ KEY_TAGS_VALUE +" FROM "+ table +" WHERE "+ KEY_TAGS_CABINET_ID+" LIKE '"+ cabinetId +"' AND "+ KEY_TAGS_DRAWER_ID+" LIKE '"+ drawerId +"' AND "+ KEY_TAGS_VALUE +" NOT LIKE '' GROUP BY "+KEY_TAGS_VALUE+" ORDER BY "+ KEY_TAGS_VALUE;
             
             Cursor c = db.rawQuery(selectQuery, null);
             if (c.moveToFirst()) {
                do {
                    tagsList.add(c.getString(0));
                } while(c.moveToNext());
             }
            
             c.close();
             db.close();
             // Added only after the query succeeds, so UNTAG is always last, and a failed query
             // returns an empty list without it.
             tagsList.add("UNTAG");
         } catch (Exception e) {
            e.printStackTrace();
          }

         return tagsList;
    }
    /**
     * Gives the same distinct, sorted values as getTagList, each paired with getFilesCount's count
     * for that tag and drawerName and stored as a string. getFilesCount takes and releases its own
     * database reference while this cursor is still open, which the reference-taking getters
     * allow.
     */
    public List<TagsList> getTagListWithCount(String cabinetId, String drawerId, String drawerName) {

        List<TagsList> tagsList = new ArrayList<TagsList>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String table = TBL_TAGS;
            String selectQuery = "SELECT " + KEY_TAGS_VALUE + " FROM " + table + " WHERE " + KEY_TAGS_CABINET_ID + " LIKE '" + cabinetId + "' AND " + KEY_TAGS_DRAWER_ID + " LIKE '" + drawerId + "' AND " + KEY_TAGS_VALUE + " NOT LIKE '' GROUP BY " + KEY_TAGS_VALUE + " ORDER BY " + KEY_TAGS_VALUE;
            Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    TagsList tag = new TagsList();
                    tag.setTag(c.getString(0));
                    int count = getFilesCount(cabinetId, drawerId, tag.getTag(), drawerName);
                    tag.setCount(count + "");
                    tagsList.add(tag);
                } while (c.moveToNext());
            }

            c.close();
            db.close();

            // UNTAG is appended only when at least one untagged file exists, so a count of 0
            // leaves it out, unlike getTagList.
            TagsList tag = new TagsList();
            tag.setTag("UNTAG");
            int count = getFilesCount(cabinetId, drawerId, tag.getTag(), drawerName);
            tag.setCount(count + "");
            if (count > 0) {
                tagsList.add(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tagsList;
    }

    /**
     * True when any non-empty tag value in this cabinet and drawer matches tag by LIKE, so the tag
     * red finds a stored Red; the tag is logged at error level on each call.
     */
    public boolean isTagAvailable(String cabinetId, String drawerId, String drawerName, String tag) {

        boolean isAvailable = false;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String table = TBL_TAGS;
            Log.e(TAG, "tag = " + tag);
            String selectQuery = "SELECT " + KEY_TAGS_VALUE + " FROM " + table + " WHERE " + KEY_TAGS_CABINET_ID + " LIKE ? AND " + KEY_TAGS_DRAWER_ID + " LIKE ? AND " + KEY_TAGS_VALUE + " NOT LIKE '' AND " + KEY_TAGS_VALUE + " LIKE ? GROUP BY " + KEY_TAGS_VALUE + " ORDER BY " + KEY_TAGS_VALUE;
            Cursor c = db.rawQuery(selectQuery, new String[]{cabinetId, drawerId, tag});
            if (c != null) {
                if (c.getCount() > 0) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
                c.close();
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvailable;
    }

	/**
	 * Joins all tag values of the file with commas and no spaces, so Red and Blue give Red,Blue;
	 * no tags or a failure give the empty string. The query does not fix the row order.
	 */
	public String getTagsCommaSeparated(String fileId) {
        
        List<String> tagsList = new ArrayList<String>();
        
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
        	String table = TBL_TAGS;
        	String selectQuery = "SELECT "+ KEY_TAGS_VALUE +" FROM "+ table +" WHERE "+ KEY_TAGS_FILE_ID+"='"+ fileId +"'";
        	 
        	Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
               do {
                  tagsList.add(c.getString(0));
                } while(c.moveToNext());
            }
           
            c.close();
            db.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        return TextUtils.join(",", tagsList);
    }
    
    /**
     * True when the file has a tag whose value LIKE-matches tag; both are bound arguments, so % or
     * _ in them act as wildcards.
     */
    public boolean isTagAdded(String fileId, String tag) {
        
        boolean isAdded = false;

        try {
        	SQLiteDatabase db = this.getReadableDatabase();
        	String table = TBL_TAGS;
        	String selectQuery = "SELECT "+ KEY_TAGS_VALUE +" FROM "+ table +" WHERE "+ KEY_TAGS_FILE_ID+" LIKE ? AND "+KEY_TAGS_VALUE+" LIKE ?";
        	 
        	Cursor c = db.rawQuery(selectQuery, new String[]{fileId, tag});
        	if(c.getCount() > 0){
        		isAdded = true;
        	}else{
        		isAdded = false;
        	}
        	
            c.close();
            db.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        return isAdded;
    }

    /**
     * Like getTagsCommaSeparated, but narrowed to one cabinet and drawer and joined with a comma
     * and space, giving Red, Blue.
     */
    public String getTagsSpaceCommaSeparated(String cabinetId, String drawerId, String fileId){

        List<String> tagsList = new ArrayList<String>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String table = TBL_TAGS;
            String selectQuery = "SELECT "+ KEY_TAGS_VALUE +" FROM "+ table +" WHERE "+ KEY_TAGS_CABINET_ID+"='"+ cabinetId +"' AND "+ KEY_TAGS_DRAWER_ID+"='"+ drawerId +"' AND "+ KEY_TAGS_FILE_ID+"='"+ fileId +"'";

            Cursor c = db.rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    tagsList.add(c.getString(0));
                } while(c.moveToNext());
            }

            c.close();
            db.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        return TextUtils.join(", ", tagsList);
    }
    
    /**
     * Finds the key of a tag whose key starts with tmp and whose value matches tag in this cabinet
     * and drawer. Each GROUP BY value group adds one key to the result, so one match returns its
     * key and none returns the empty string.
     */
    public String getTemporaryTagKey(String tag, String cabinetId, String drawerId) {
        
    	String tagKey = "";
    	try {
    		SQLiteDatabase db = this.getReadableDatabase();
            String table = TBL_TAGS;
            String selectQuery = "SELECT "+ KEY_TAGS_KEY +" FROM "+ table +" WHERE "+ KEY_TAGS_CABINET_ID+" LIKE ? AND "+ KEY_TAGS_DRAWER_ID+" LIKE ? AND "+ KEY_TAGS_VALUE +" LIKE ? AND "+ KEY_TAGS_KEY+" LIKE 'tmp%' GROUP BY "+KEY_TAGS_VALUE;
            
            Cursor c = db.rawQuery(selectQuery, new String[]{cabinetId, drawerId, tag});
            if (c.moveToFirst()) {
               do {
            	  tagKey += c.getString(0);
               } while(c.moveToNext());
            }
            
            c.close();
            db.close();
         } catch (Exception e){
            e.printStackTrace();
        }
       
        return tagKey;
    }
    
    /**
     * Exact lookup with = on cabinet, drawer, file id and value; returns the first key found, or
     * null when there is none or the query fails.
     */
    public String getTagKey(Files file, String tagValue) {
        
    	String tagKey = null;
    	try {
    		SQLiteDatabase db = this.getReadableDatabase();
            String table = TBL_TAGS;
            String selectQuery = "SELECT "+ KEY_TAGS_KEY +" FROM "+ table +" WHERE "+ KEY_TAGS_CABINET_ID+"=?" +
            						 " AND "+ KEY_TAGS_DRAWER_ID+"=?" +
            						 " AND "+ KEY_TAGS_FILE_ID+"=?" +
            						 " AND "+ KEY_TAGS_VALUE+"=? GROUP BY "+KEY_TAGS_KEY;
            
            Cursor c = db.rawQuery(selectQuery, new String[]{file.getCabinetId(), file.getDrawerId(), file.getId(), tagValue});
            if (c.moveToFirst()) {
               tagKey  = c.getString(0);
            }
            
            c.close();
            db.close();
         } catch (Exception e){
            e.printStackTrace();
        }
        
        return tagKey;
    }

    /**
     * Finds the files whose title or any tag value contains query, across all cabinets or only
     * within one when cabinetId is usable. The LEFT JOIN keeps untagged files so their titles
     * still match, and GROUP BY file id folds the repeats from several tags, and from tbl_drawer
     * listed in FROM with no condition, into one row per id. The query tax becomes the pattern
     * %tax%, matching a title Tax report or a tag taxes.
     */
    public List<Files> searchFilesList(String query, @Nullable String cabinetId) {

		List<Files> filesList = new ArrayList<Files>();

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			// Owner id sits before mime type at positions 9 and 10 in this list, the reverse of
			// the other file queries, and the reads below follow this order.
			List<String> listColumns = Arrays.asList(TBL_FILES + "." + KEY_FILES_ID,
					TBL_FILES + "." + KEY_FILES_TITLE,
					TBL_FILES + "." + KEY_FILES_DESC,
					TBL_FILES + "." + KEY_FILES_THUMB,
					TBL_FILES + "." + KEY_FILES_DOWNLOADLINK,
					TBL_FILES + "." + KEY_FILES_CREATED_DATE,
					TBL_FILES + "." + KEY_FILES_CABINET_ID,
					TBL_FILES + "." + KEY_FILES_DRAWER_ID,
					TBL_FILES + "." + KEY_FILES_IMAGE_FILE,

					TBL_FILES + "." + KEY_FILES_OWNER_ID,
					TBL_FILES + "." + KEY_FILES_TYPE,
					TBL_FILES + "." + KEY_FILES_STATUS);
			String selectQuery;
			// The search text and cabinet id are bound as arguments so quotes in them can't break the query
			String[] selectionArgs;
			if(Utility.isNotNull(cabinetId)) {
				selectQuery = "SELECT " + TextUtils.join(",", listColumns)
						+ " FROM " + TBL_FILES + " LEFT JOIN " + TBL_TAGS + " ON " + TBL_FILES + "." + KEY_FILES_ID + " LIKE " + TBL_TAGS + "." + KEY_TAGS_FILE_ID + ", " + TBL_DRAWER
						+ " WHERE (" + TBL_FILES + "." + KEY_FILES_CABINET_ID + " LIKE ?) AND (" + TBL_FILES + "." + KEY_FILES_TITLE + " LIKE ? OR " + KEY_TAGS_VALUE + " LIKE ?) GROUP BY " + TBL_FILES + "." + KEY_FILES_ID;
				selectionArgs = new String[]{cabinetId, "%" + query + "%", "%" + query + "%"};
			}
			else{
				selectQuery = "SELECT " + TextUtils.join(",", listColumns)
						+ " FROM " + TBL_FILES + " LEFT JOIN " + TBL_TAGS + " ON " + TBL_FILES + "." + KEY_FILES_ID + " LIKE " + TBL_TAGS + "." + KEY_TAGS_FILE_ID + ", " + TBL_DRAWER
						+ " WHERE (" + TBL_FILES + "." + KEY_FILES_TITLE + " LIKE ?" +
										" OR " + KEY_TAGS_VALUE + " LIKE ?)" +
										" GROUP BY " + TBL_FILES + "." + KEY_FILES_ID;
				selectionArgs = new String[]{"%" + query + "%", "%" + query + "%"};
			}
			// Logs the SQL text with its placeholders, not the bound search terms.
			Log.e(TAG, "search selectQuery="+selectQuery);

			Cursor c = db.rawQuery(selectQuery, selectionArgs);

			if (c.moveToFirst()) {
				do {
					Files filesDetails = new Files();
					filesDetails.setId(c.getString(0));
					filesDetails.setTitle(c.getString(1));
					filesDetails.setDescription(c.getString(2));
					filesDetails.setThumbnail(c.getString(3));
					filesDetails.setDownloadLink(c.getString(4));
					filesDetails.setCreatedDate(c.getString(5));
					filesDetails.setCabinetId(c.getString(6));
					filesDetails.setDrawerId(c.getString(7));
					filesDetails.setImageFile(c.getString(8));
					filesDetails.setUserId(c.getString(9));
					filesDetails.setMimeType(c.getString(10));
					filesDetails.setStatus(c.getString(11));

					filesList.add(filesDetails);

				} while (c.moveToNext());
			}

			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filesList;
	}

    /**
     * Returns the stored image bytes of the first row with this id, or an empty array when no row
     * matches or the query fails.
     */
    public byte[] getFilesData(String filesId){

        byte[] files = new byte[0];

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String table = TBL_FILES;
            String selectQuery = "SELECT "+ KEY_FILES_IMAGE_DATA +" FROM "+ table +" WHERE "+ KEY_FILES_ID+"='"+filesId+"'";

            Cursor c = db.rawQuery(selectQuery, null);
            if (c.getCount() > 0 && c.moveToFirst()) {
                files = c.getBlob(0);
            }

            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return files;
    }

    //---------TABLE OPERATIONS FOR TBL_MAIL----------

    public void addMail(FJMail mail) {

        // Skips mails without a usable message id. Upsert keyed on message, thread and part ids:
        // an existing row has all ten values rewritten, status included, so adding a mail again
        // can change its status.
        try {
            if(Utility.isNotNull(mail.getMessageId())) {

                SQLiteDatabase db = this.getWritableDatabase();
                String tableName = TBL_MAIL;
                ContentValues values = new ContentValues();
                values.put(KEY_MAIL_PART, mail.getPartId());
                values.put(KEY_MAIL_ID, mail.getMessageId());
                values.put(KEY_MAIL_THREAD, mail.getThreadId());
                values.put(KEY_MAIL_SUBJECT, mail.getSubject());
                values.put(KEY_MAIL_TO, mail.getTo());
                values.put(KEY_MAIL_FROM, mail.getFrom());
                values.put(KEY_MAIL_DATE, mail.getDate());
                values.put(KEY_MAIL_FILENAME, mail.getFileName());
                values.put(KEY_MAIL_STATUS, mail.getStatus());
                values.put(KEY_MAIL_USER, mail.getUserId());

                String selectQuery = "SELECT * FROM " + tableName + " WHERE " + KEY_MAIL_ID + " LIKE '" + mail.getMessageId() + "' AND " + KEY_MAIL_THREAD + " LIKE '" + mail.getThreadId() + "' AND " + KEY_MAIL_PART + " LIKE '" + mail.getPartId() + "'";
                Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.getCount() > 0) {
                    db.update(tableName, values, KEY_MAIL_ID + " LIKE '" + mail.getMessageId() + "' AND " + KEY_MAIL_THREAD + " LIKE '" + mail.getThreadId() + "' AND " + KEY_MAIL_PART + " LIKE '" + mail.getPartId() + "'", null);
                } else {
                    db.insert(tableName, null, values);
                }

                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only rows at status 0, so mails set to another status through setMailStatus survive
     * both this and removeAll.
     */
    public void removeMails() {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TBL_MAIL, KEY_MAIL_STATUS+"=0", null);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every mail row at status 0, reading by column name; the list is empty when there are
     * none.
     */
    public List<FJMail> getMailList() {

        List<FJMail> mailList = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            List<String>  listColumns = Arrays.asList(KEY_MAIL_PART, KEY_MAIL_ID, KEY_MAIL_THREAD, KEY_MAIL_SUBJECT, KEY_MAIL_TO, KEY_MAIL_FROM, KEY_MAIL_DATE, KEY_MAIL_FILENAME, KEY_MAIL_STATUS, KEY_MAIL_USER);
            String selectQuery = "SELECT " + TextUtils.join(",", listColumns) + " FROM " + TBL_MAIL + " WHERE "+KEY_MAIL_STATUS+"=0";

            Cursor c = db.rawQuery(selectQuery, null);
            if (c.getCount() > 0 && c.moveToFirst()) {
                do{
                    FJMail mail = new FJMail();
                    mail.setPartId(c.getString(c.getColumnIndex(KEY_MAIL_PART)));
                    mail.setMessageId(c.getString(c.getColumnIndex(KEY_MAIL_ID)));
                    mail.setThreadId(c.getString(c.getColumnIndex(KEY_MAIL_THREAD)));
                    mail.setSubject(c.getString(c.getColumnIndex(KEY_MAIL_SUBJECT)));
                    mail.setTo(c.getString(c.getColumnIndex(KEY_MAIL_TO)));
                    mail.setFrom(c.getString(c.getColumnIndex(KEY_MAIL_FROM)));
                    mail.setDate(c.getString(c.getColumnIndex(KEY_MAIL_DATE)));
                    mail.setFileName(c.getString(c.getColumnIndex(KEY_MAIL_FILENAME)));
                    mail.setStatus(c.getInt(c.getColumnIndex(KEY_MAIL_STATUS)));
                    mail.setUserId(c.getString(c.getColumnIndex(KEY_MAIL_USER)));

                    mailList.add(mail);
                } while (c.moveToNext());
            }

            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mailList;
    }

    /**
     * Returns the status of the matching row, the last one read if several match, and 0 when none
     * does, the same value as the column default. It has no try block, so a database error reaches
     * the caller.
     */
    public int getMailStatus(FJMail mail) {

        SQLiteDatabase db = this.getReadableDatabase();
        int status = 0;

        String selectQuery = "SELECT * FROM "+ TBL_MAIL + " WHERE "+ KEY_MAIL_ID+" LIKE '"+mail.getMessageId()+"' AND "+KEY_MAIL_THREAD+" LIKE '"+mail.getThreadId()+"' AND "+KEY_MAIL_PART+" LIKE '"+mail.getPartId()+"'";
        Cursor c = db.rawQuery(selectQuery, null);

        if(c.getCount() > 0){

            if (c.moveToFirst()) {
                do {
                    status = c.getInt(c.getColumnIndex(KEY_MAIL_STATUS));
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return status;
    }

    /**
     * Updates status on the matching rows and never inserts, so a mail not stored through addMail
     * stays unrecorded; mails without a usable message id are skipped.
     */
    public void setMailStatus(FJMail mail) {

        try {
            if (Utility.isNotNull(mail.getMessageId())) {

                SQLiteDatabase db = this.getWritableDatabase();

                String tableName = TBL_MAIL;
                ContentValues values = new ContentValues();
                values.put(KEY_MAIL_STATUS, mail.getStatus());
                db.update(tableName, values, KEY_MAIL_ID + " LIKE '" + mail.getMessageId() + "' AND " + KEY_MAIL_THREAD + " LIKE '" + mail.getThreadId() + "' AND " + KEY_MAIL_PART + " LIKE '" + mail.getPartId() + "'", null);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
