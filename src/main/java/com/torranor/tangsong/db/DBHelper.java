/*
 * Creates and opens the local SQLite database "tangsong.db" at schema version 1, with six tables
 * of the same shape. Three of them are favorites for videos, audio and texts, and the other three
 * are plain lists of the same kinds. Each row has an id, the item's own id, a name, init_pic and
 * time. onUpgrade adds an "other" column to all six, and deleteDB removes the database file.
 */
package com.torranor.tangsong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {    
    private static final String DATABASE_NAME = "tangsong.db"; 
    /**
     * Raising this above 1 makes SQLiteOpenHelper call onUpgrade the next time an existing
     * database is opened.
     */
    private static final int DATABASE_VERSION = 1; 
    public DBHelper(Context context) {  
        super(context, DATABASE_NAME, null, DATABASE_VERSION);  
    }  
    @Override   
    public void onCreate(SQLiteDatabase db) {  
        // "id INTEGER PRIMARY KEY" aliases the rowid, so SQLite fills it in when an insert leaves
        // it out, and DBManager's inserts always do. IF NOT EXISTS keeps a statement from failing
        // when its table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorvideo(id INTEGER PRIMARY KEY , video_id INTEGER,video_name VARCHAR, init_pic VARCHAR,time VARCHAR)"); 
        db.execSQL("CREATE TABLE IF NOT EXISTS favoraudio(id INTEGER PRIMARY KEY , audio_id INTEGER,audio_name VARCHAR, init_pic VARCHAR,time VARCHAR)"); 
        db.execSQL("CREATE TABLE IF NOT EXISTS favortext(id INTEGER PRIMARY KEY , text_id INTEGER,text_name VARCHAR, init_pic VARCHAR,time VARCHAR)");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS videos(id INTEGER PRIMARY KEY , video_id INTEGER,video_name VARCHAR,init_pic VARCHAR,time VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS audios(id INTEGER PRIMARY KEY , audio_id INTEGER,audio_name VARCHAR, init_pic VARCHAR,time VARCHAR)"); 
        db.execSQL("CREATE TABLE IF NOT EXISTS texts(id INTEGER PRIMARY KEY , text_id INTEGER,text_name VARCHAR, init_pic VARCHAR,time VARCHAR)");
        }  
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
        // oldVersion and newVersion are not consulted, so every upgrade runs the same six
        // statements.
        db.execSQL( "ALTER TABLE favorvideo ADD COLUMN other STRING"); 
        db.execSQL( "ALTER TABLE favoraudio ADD COLUMN other STRING"); 
        db.execSQL( "ALTER TABLE favortext ADD COLUMN other STRING");
        db.execSQL("ALTER TABLE videos ADD COLUMN other STRING");
        db.execSQL("ALTER TABLE audios ADD COLUMN other STRING");
        db.execSQL("ALTER TABLE texts ADD COLUMN other STRING");
        }  
        public boolean deleteDB(Context context){  
            // Returns true only if the context actually deleted the database file.
            return context.deleteDatabase(DATABASE_NAME);  
        }  
    }
