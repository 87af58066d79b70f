/*
 * Keeps one writable connection to the database from DBHelper, opened in the constructor and used
 * by every call until closeDB. For each kind (video, audio, text) it inserts rows into the plain
 * and favorite tables, deletes them by item id, reads a whole table into model objects, and checks
 * whether an item is a favorite. No table is unique on the item id, so adding the same item twice
 * stores two rows, and a delete removes all of them. The cursor getters return open cursors that
 * their callers must close; the list and boolean methods close the cursors they use.
 */
package com.torranor.tangsong.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.model.Video;

import java.util.ArrayList;

public class DBManager {
	private DBHelper helper;   
	private SQLiteDatabase db;   
	public DBManager(Context context) {    
		helper = new DBHelper(context);     
		// getWritableDatabase runs DBHelper.onCreate or onUpgrade when needed and then stays open
		// for this manager's lifetime.
		db = helper.getWritableDatabase();   
		}   
		public void deleteDB(Context context){    
			helper.deleteDB(context);   
			}   
		//视频
		/**
		 * Video
		 * @param video
		 */ 
		public void addVideos(Video video) {  
			// No "id" is put, so SQLite assigns the next rowid; the row id or -1 that insert
			// returns is dropped, so a failed insert goes unnoticed.
			ContentValues cv = new ContentValues();     
			cv.put("video_id", video.getVideo_id());    
			cv.put("video_name", video.getVideo_name());
			cv.put("init_pic", video.getInit_pic());
			cv.put("time", video.getTime());
			db.insert("videos", null, cv); 
			}  
		//收藏的视频
		public void addfavorVideos(Video video) {  
			ContentValues cv = new ContentValues();     
			cv.put("video_id", video.getVideo_id());    
			cv.put("video_name", video.getVideo_name());
			cv.put("init_pic", video.getInit_pic());
			cv.put("time", video.getTime());
			db.insert("favorvideo", null, cv); 
			}  
		/* *delete videos  */  
		public void deletevideo(Video video) { 
			// The id is turned into a string selection argument, and every row with that video_id
			// is removed.
			db.delete("videos", "video_id=?", new String[] { video.getVideo_id()+"" });  
			}
		/* *delete favorvideos  */  
		public void deletefavorVideo(Video video) { 
			db.delete("favorvideo", "video_id=?", new String[] { video.getVideo_id()+"" });  
			}
		/**
		 * getVideos()  
		 */ 
		public ArrayList<Video> getVideos() {  
			// There is no ORDER BY, so the list follows whatever order SQLite returns, and an
			// empty table gives an empty list.
			ArrayList<Video> videos = new ArrayList<Video>();   
			Cursor c = getVideosCursor();  
			while (c.moveToNext()) {    
				Video video = new Video();    
				// Column indexes are looked up by name for every row; all four columns exist in
				// the schema from DBHelper.
				video.setVideo_id(c.getInt(c.getColumnIndex("video_id")));    
				video.setVideo_name(c.getString(c.getColumnIndex("video_name")));
				video.setInit_pic(c.getString(c.getColumnIndex("init_pic")));
				video.setTime(c.getString(c.getColumnIndex("time")));
				videos.add(video);   }   
			// Closed after the loop, since the cursor comes from getVideosCursor, which leaves it
			// open.
			c.close();   
			return videos; 
			}
		/**
		 * getfavorVideo()  
		 * @return 
		 */
		public ArrayList<Video> getfavorVideo() {  
			ArrayList<Video> videos = new ArrayList<Video>();   
			Cursor c = getfavorVideoCursor();  
			while (c.moveToNext()) {    
				Video video = new Video();    
				video.setVideo_id(c.getInt(c.getColumnIndex("video_id")));    
				video.setVideo_name(c.getString(c.getColumnIndex("video_name")));
				video.setInit_pic(c.getString(c.getColumnIndex("init_pic")));
				video.setTime(c.getString(c.getColumnIndex("time")));
				videos.add(video);   }   
			c.close();   
			return videos; 
			}
		/**
		 * isfavorVideo
		 * @param video_id
		 * @return
		 */
		public boolean isfavorVideo(int video_id) {  
			Cursor c = getfavorStatusVideo(video_id);  
			// moveToNext is true when at least one favorite row has this id; the cursor is closed
			// on both return paths.
			if(c.moveToNext()) {   
				c.close();   
				return true;
				}
			c.close();   
			return false; 
			}
		/**
		 * getVideosCursor
		 * @return
		 */
		public Cursor getVideosCursor() {  
			// Returns an open cursor over every column, including the "id" that getVideos never
			// reads.
			Cursor c = db.rawQuery("SELECT * FROM videos",null);  
			return c; 
			}
		/**
		 * getfavorVideoCursor()
		 * @return
		 */
		public Cursor getfavorVideoCursor() {  
			Cursor c = db.rawQuery("SELECT * FROM favorvideo",null);  
			return c; 
			}
		/**
		 * getfavorStatusVideo
		 * @param video_id
		 * @return
		 */
		public Cursor getfavorStatusVideo(int video_id) {  
			// The int id is appended straight into the WHERE clause, and every matching favorite
			// row is returned.
			Cursor c = db.rawQuery("SELECT * FROM favorvideo WHERE video_id=" + video_id,null);  
			return c; 
			}
		
		//音频
		/**
		 * Audio
		 * @param audio
		 */
		public void addAudios(MyAudio audio) {  
			ContentValues cv = new ContentValues();     
			cv.put("audio_id", audio.getAudio_id());    
			cv.put("audio_name", audio.getAudio_name());
			cv.put("init_pic", audio.getInit_pic());
			cv.put("time", audio.getTime());
			// Same layout as addVideos, in the audios table; SQLite supplies "id".
			db.insert("audios", null, cv); 
			}
		/**
		 * getAudios()  
		 */
		public ArrayList<MyAudio> getAudios() {   
			// Reads every audios row into MyAudio objects through getAudioCursor and closes the
			// cursor.
			ArrayList<MyAudio> audios = new ArrayList<MyAudio>();   
			Cursor c = getAudioCursor();  
			while (c.moveToNext()) {    
				MyAudio audio = new MyAudio();    
				audio.setAudio_id(c.getInt(c.getColumnIndex("audio_id")));    
				audio.setAudio_name(c.getString(c.getColumnIndex("audio_name")));
				audio.setInit_pic(c.getString(c.getColumnIndex("init_pic")));
				audio.setTime(c.getString(c.getColumnIndex("time")));
				audios.add(audio);   }   
			c.close();   
			return audios; 
			}
		/**
		 * deleteAudio()
		 * @param audio
		 */
		public void deleteAudio(MyAudio audio) { 
			// Removes every audios row with this audio_id, not only one.
			db.delete("audios", "audio_id=?", new String[] { audio.getAudio_id()+"" });  
			}
		/**
		 * deletefavorAudio
		 * @param audio
		 */
		public void deletefavorAudio(MyAudio audio) { 
			db.delete("favoraudio", "audio_id=?", new String[] { audio.getAudio_id()+"" });  
			}
		/**
		 * 收藏的音频
		 * @param audio
		 */
		public void addfavorAudios(MyAudio audio) {  
			ContentValues cv = new ContentValues();     
			cv.put("audio_id", audio.getAudio_id());    
			cv.put("audio_name", audio.getAudio_name());
			cv.put("init_pic", audio.getInit_pic());
			cv.put("time", audio.getTime());
			// Duplicate favorites are possible; isfavorAudio only checks for at least one row.
			db.insert("favoraudio", null, cv); 
			}
		/**
		 * getfavorAudios
		 * @return
		 */
		public ArrayList<MyAudio> getfavorAudios() {   
			ArrayList<MyAudio> audios = new ArrayList<MyAudio>();   
			Cursor c = getfavorAudioCursor();  
			while (c.moveToNext()) {    
				MyAudio audio = new MyAudio();    
				audio.setAudio_id(c.getInt(c.getColumnIndex("audio_id")));    
				audio.setAudio_name(c.getString(c.getColumnIndex("audio_name")));
				audio.setInit_pic(c.getString(c.getColumnIndex("init_pic")));
				audio.setTime(c.getString(c.getColumnIndex("time")));
				audios.add(audio);   }   
			c.close();   
			return audios; 
			}
		/**
		 * isfavorAudio()
		 * @param audio_id
		 * @return
		 */
		public boolean isfavorAudio(int audio_id) {  
			// true when getfavorStatusAudio finds at least one row; the cursor is closed on both
			// paths.
			Cursor c = getfavorStatusAudio(audio_id);  
			if(c.moveToNext()) {   
				c.close();   
				return true;
				}
			c.close();   
			return false; 
			}
		/**
		 * getfavorStatusAudio
		 * @param audio_id
		 * @return
		 */
		public Cursor getfavorStatusAudio(int audio_id) {  
			Cursor c = db.rawQuery("SELECT * FROM favoraudio WHERE audio_id=" + audio_id,null);  
			return c; 
			}
		/**
		 * getfavorAudioCursor
		 * @return
		 */
		public Cursor getfavorAudioCursor() {  
			// The caller owns this cursor and must close it; getfavorAudios does so after reading.
			Cursor c = db.rawQuery("SELECT * FROM favoraudio",null);  
			return c; 
			}
		/**
			 * getAudioCursor()  
			 * @return
			 */
		public Cursor getAudioCursor() {  
			Cursor c = db.rawQuery("SELECT * FROM audios",null);  
			return c; 
			}
		
		//文章
		/**
		 *Text 
		 * @param text
		 */
		public void addTexts(Text text) {   
			ContentValues cv = new ContentValues();     
			cv.put("text_id", text.getText_id());    
			cv.put("text_name", text.getText_name());
			cv.put("init_pic", text.getInit_pic());
			cv.put("time", text.getTime());
			// Same layout as the other inserts, in the texts table with text_id and text_name.
			db.insert("texts", null, cv); 
			}
		/**
		 * getTexts()
		 */
		public ArrayList<Text> getTexts() {  
			// Reads every texts row into Text objects and closes the cursor; an empty table gives
			// an empty list.
			ArrayList<Text> texts = new ArrayList<Text>();   
			Cursor c = getTextCursor();  
			while (c.moveToNext()) {    
				Text text = new Text();    
				text.setText_id(c.getInt(c.getColumnIndex("text_id")));    
				text.setText_name(c.getString(c.getColumnIndex("text_name")));
				text.setInit_pic(c.getString(c.getColumnIndex("init_pic")));
				text.setTime(c.getString(c.getColumnIndex("time")));
				texts.add(text);   }   
			c.close();   
			return texts; 
			}
		/**
		 * deleteText(
		 * @param text
		 */
		public void deleteText(Text text) { 
			db.delete("texts", "text_id=?", new String[] { text.getText_id()+"" });  
			}
		/**
		 * deletefavorText(
		 * @param text
		 */
		public void deletefavorText(Text text) { 
			// Removes every favortext row with this text_id.
			db.delete("favortext", "text_id=?", new String[] { text.getText_id()+"" });  
			}
		/**
		 * 收藏的文章
		 * @param text
		 */
		public void addfavorTexts(Text text) {  
			ContentValues cv = new ContentValues();     
			cv.put("text_id", text.getText_id());    
			cv.put("text_name", text.getText_name());
			cv.put("init_pic", text.getInit_pic());
			cv.put("time", text.getTime());
			db.insert("favortext", null, cv); 
			}
		/**
		 * getfavorTexts(
		 * @return
		 */
		public ArrayList<Text> getfavorTexts() {   
			// Same loop as getTexts, reading from favortext instead.
			ArrayList<Text> texts = new ArrayList<Text>();   
			Cursor c = getfavorTextCursor();  
			while (c.moveToNext()) {    
				Text text = new Text();    
				text.setText_id(c.getInt(c.getColumnIndex("text_id")));    
				text.setText_name(c.getString(c.getColumnIndex("text_name")));
				text.setInit_pic(c.getString(c.getColumnIndex("init_pic")));
				text.setTime(c.getString(c.getColumnIndex("time")));
				texts.add(text);   }   
			c.close();   
			return texts; 
			}
		/**
		 * isfavorText(
		 * @param text_id
		 * @return
		 */
		public boolean isfavorText(int text_id) {  
			// Returns true as soon as one matching favorite row exists, closing the cursor on both
			// paths.
			Cursor c = getfavorStatusText(text_id);  
			if(c.moveToNext()) {   
				c.close();   
				return true;
				}
			c.close();   
			return false; 
			}
		/**
		 * getfavorStatusText
		 * @param text_id
		 * @return
		 */
		public Cursor getfavorStatusText(int text_id) {  
			// The int text_id is appended straight into the SQL; the caller must close the
			// returned cursor.
			Cursor c = db.rawQuery("SELECT * FROM favortext WHERE text_id=" + text_id,null);  
			return c; 
			}
		/**
		 * getfavorTextCursor(
		 * @return
		 */
		public Cursor getfavorTextCursor() {  
			Cursor c = db.rawQuery("SELECT * FROM favortext",null);  
			return c; 
			}
		/**
		 * getTextCursor
		 * @return
		 */
		public Cursor getTextCursor() {  
			Cursor c = db.rawQuery("SELECT * FROM texts",null);  
			return c; 
			}
		/**
		 * closeDB()
		 */
		public void closeDB() {   
			// Closes the connection opened in the constructor; no method here reopens it, so this
			// manager must not be used afterwards.
			db.close(); 
			}
}
