/*
 * Keeps the EPUB reader's data in one SQLite file behind a single shared helper: getInstance
 * builds it lazily on the application context, and recycle closes it so the next getInstance opens
 * a fresh one. onCreate builds four tables and seeds the one Setting row. Every other method opens
 * the readable or writable database on demand and runs one query or write. Bookmarks are matched
 * by book, chapter and page index, paging counts by chapter and view size, and highlights by book,
 * chapter and start and end index and offset, each rule kept in one WHERE string with its argument
 * builder.
 */
package com.melbeVik.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melbeVik.skyepub.SkySetting;
import com.syrevan.epub.Highlights;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.PagingInformation;

import java.util.ArrayList;

/**
 * SQLite store of the EPUB reader: settings, highlights and notes, bookmarks and the page counts
 * of paged chapters. One instance per process, on the application context.
 */
public class SkyDatabase extends SQLiteOpenHelper {

	/**
	 * Shared by every caller; the class lock on getInstance and recycle stops two threads from
	 * building two helpers.
	 */
	private static SkyDatabase mInstance;

	public static synchronized SkyDatabase getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept instead of the caller's, so a short-lived screen
			// passed in is not held by the static field.
			mInstance = new SkyDatabase(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Closes the database and drops the instance; the next getInstance call creates a new helper,
	 * so callers must not keep the old reference.
	 */
	public static synchronized void recycle() {
		if (mInstance != null) {
			mInstance.close();
			mInstance = null;
		}
	}

	private SkyDatabase(Context context) {
		// Opened at version 1 with no cursor factory; onUpgrade runs only when this number is
		// raised.
		super(context, "skyepub.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Setting (fontSize INTEGER, theme INTEGER, fontName TEXT)");
		// Seeds the single row that fetchSetting reads and updateSetting rewrites; no method here
		// inserts another one.
		db.execSQL("INSERT INTO Setting (fontSize, theme, fontName) VALUES (4, 0, 'DroidSansFallback')");
		db.execSQL("CREATE TABLE Highlight (code INTEGER, bookCode INTEGER, chapterIndex INTEGER, startIndex INTEGER,"
				+ " startOffset INTEGER, endIndex INTEGER, endOffset INTEGER, color INTEGER, text TEXT, note TEXT,"
				+ " isNote INTEGER, datetime TEXT, style INTEGER, pagePositionInBook REAL, pagePositionInChapter REAL, title TEXT)");
		// Only Bookmark gets an autoincrement key; Highlight codes are chosen in insertHighlight
		// instead.
		db.execSQL("CREATE TABLE Bookmark (code INTEGER PRIMARY KEY AUTOINCREMENT, bookCode INTEGER, chapterIndex INTEGER,"
				+ " pageIndex INTEGER, pageIndexInBook INTEGER, pagePositionInChapter REAL, pagePositionInBook REAL,"
				+ " pageDescription TEXT, chapterTitle TEXT, datetime TEXT, startIndex INTEGER, endIndex INTEGER,"
				+ " startOffset INTEGER, endOffset INTEGER)");
		// One page count per chapter and view size; insertPagingInformation keeps at most one row
		// for each such triple.
		db.execSQL("CREATE TABLE Paging (chapterIndex INTEGER, width INTEGER, height INTEGER, numberOfPagesInChapter INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---- settings ----

	public SkySetting fetchSetting() {
		SkySetting setting = new SkySetting();
		Cursor c = getReadableDatabase().rawQuery("SELECT fontSize, theme, fontName FROM Setting", null);
		// If the row is missing, the returned object keeps SkySetting's defaults, such as fontSize
		// -1.
		if (c.moveToFirst()) {
			setting.fontSize = c.getInt(0);
			setting.theme = c.getInt(1);
			setting.fontName = c.getString(2);
		}
		c.close();
		return setting;
	}

	public void updateSetting(SkySetting setting) {
		ContentValues values = new ContentValues();
		values.put("fontSize", setting.fontSize);
		values.put("theme", setting.theme);
		values.put("fontName", setting.fontName);
		// A null WHERE updates every row, which here is the one seeded row.
		getWritableDatabase().update("Setting", values, null, null);
	}

	// ---- bookmarks ----

	public ArrayList<PageInformation> fetchBookmarks(int bookCode) {
		ArrayList<PageInformation> list = new ArrayList<PageInformation>();
		// Ordered by pagePositionInBook so the list follows reading order.
		Cursor c = getReadableDatabase().rawQuery("SELECT code, bookCode, chapterIndex, pageIndex, pageIndexInBook,"
				+ " pagePositionInChapter, pagePositionInBook, pageDescription, chapterTitle, datetime, startIndex, endIndex,"
				+ " startOffset, endOffset FROM Bookmark WHERE bookCode = ? ORDER BY pagePositionInBook",
				new String[] { "" + bookCode });
		while (c.moveToNext()) {
			PageInformation pi = new PageInformation();
			pi.code = c.getInt(0);
			pi.bookCode = c.getInt(1);
			pi.chapterIndex = c.getInt(2);
			pi.pageIndex = c.getInt(3);
			pi.pageIndexInBook = c.getInt(4);
			pi.pagePositionInChapter = c.getDouble(5);
			pi.pagePositionInBook = c.getDouble(6);
			pi.pageDescription = c.getString(7);
			pi.chapterTitle = c.getString(8);
			pi.datetime = c.getString(9);
			pi.startIndex = c.getInt(10);
			pi.endIndex = c.getInt(11);
			pi.startOffset = c.getInt(12);
			pi.endOffset = c.getInt(13);
			list.add(pi);
		}
		c.close();
		return list;
	}

	/** A page is bookmarked when a bookmark of its book has its chapter and page index. */
	public boolean isBookmarked(PageInformation pi) {
		// Any number of matching rows counts as bookmarked.
		Cursor c = getReadableDatabase().rawQuery("SELECT code FROM Bookmark WHERE " + PAGE_WHERE, pageArgs(pi));
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	public void toggleBookmark(PageInformation pi) {
		if (isBookmarked(pi)) {
			// Deletes every bookmark at that book, chapter and page, not only one code, so
			// duplicated bookmarks all go in one toggle.
			getWritableDatabase().delete("Bookmark", PAGE_WHERE, pageArgs(pi));
		} else {
			insertBookmark(pi);
		}
	}

	public void insertBookmark(PageInformation pi) {
		ContentValues values = new ContentValues();
		values.put("bookCode", pi.bookCode);
		values.put("chapterIndex", pi.chapterIndex);
		values.put("pageIndex", pi.pageIndex);
		values.put("pageIndexInBook", pi.pageIndexInBook);
		values.put("pagePositionInChapter", pi.pagePositionInChapter);
		values.put("pagePositionInBook", pi.pagePositionInBook);
		values.put("pageDescription", pi.pageDescription);
		values.put("chapterTitle", pi.chapterTitle);
		values.put("datetime", pi.datetime);
		values.put("startIndex", pi.startIndex);
		values.put("endIndex", pi.endIndex);
		values.put("startOffset", pi.startOffset);
		values.put("endOffset", pi.endOffset);
		// The new row id becomes the caller's code; SQLiteDatabase.insert returns -1 when the
		// insert fails, and that value is stored as well.
		pi.code = (int) getWritableDatabase().insert("Bookmark", null, values);
	}

	/**
	 * Used by isBookmarked and toggleBookmark; its three placeholders line up in order with
	 * pageArgs.
	 */
	private static final String PAGE_WHERE = "bookCode = ? AND chapterIndex = ? AND pageIndex = ?";

	private String[] pageArgs(PageInformation pi) {
		return new String[] { "" + pi.bookCode, "" + pi.chapterIndex, "" + pi.pageIndex };
	}

	public void deleteBookmarkByCode(int code) {
		getWritableDatabase().delete("Bookmark", "code = ?", new String[] { "" + code });
	}

	/** Removes every bookmark of the book. */
	public void resetBookmarksByBookCode(int bookCode) {
		getWritableDatabase().delete("Bookmark", "bookCode = ?", new String[] { "" + bookCode });
	}

	// ---- paging ----

	private static final String PAGING_WHERE = "chapterIndex = ? AND width = ? AND height = ?";

	private String[] pagingArgs(PagingInformation pgi) {
		return new String[] { "" + pgi.chapterIndex, "" + pgi.width, "" + pgi.height };
	}

	public void insertPagingInformation(PagingInformation pgi) {
		// Removing any stored count first keeps one row per chapter and size, so
		// fetchPagingInformation reads the latest count.
		getWritableDatabase().delete("Paging", PAGING_WHERE, pagingArgs(pgi));
		ContentValues values = new ContentValues();
		values.put("chapterIndex", pgi.chapterIndex);
		values.put("width", pgi.width);
		values.put("height", pgi.height);
		values.put("numberOfPagesInChapter", pgi.numberOfPagesInChapter);
		getWritableDatabase().insert("Paging", null, values);
	}

	/** Returns null when no count is stored for this chapter at this size. */
	public PagingInformation fetchPagingInformation(PagingInformation pgi) {
		// Only the page count is read; the key fields are copied from the query object. Example:
		// chapter 3 at 1080x1920 with a stored 42 returns a new object holding 3, 1080, 1920 and
		// 42.
		PagingInformation result = null;
		Cursor c = getReadableDatabase().rawQuery("SELECT numberOfPagesInChapter FROM Paging WHERE " + PAGING_WHERE, pagingArgs(pgi));
		if (c.moveToFirst()) {
			result = new PagingInformation();
			result.chapterIndex = pgi.chapterIndex;
			result.width = pgi.width;
			result.height = pgi.height;
			result.numberOfPagesInChapter = c.getInt(0);
		}
		c.close();
		return result;
	}

	public boolean isExistTable(String tableName) {
		// sqlite_master lists the tables of the open database; a count above zero means the name
		// exists.
		Cursor c = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	// ---- highlights ----

	/** A code of 0 (restored notes) gets the next free code. */
	public void insertHighlight(com.syrevan.epub.Highlight h, String title) {
		SQLiteDatabase db = getWritableDatabase();
		// Only a zero code is replaced; any other code is written as given, and code has no key
		// constraint, so an existing code can be written again.
		if (h.code == 0) {
			Cursor c = db.rawQuery("SELECT MAX(code) FROM Highlight", null);
			// The largest stored code plus one: with codes 1, 2 and 7 stored, the new code is 8.
			h.code = c.moveToFirst() ? c.getInt(0) + 1 : 1;
			c.close();
			// Keeps a zero result out, such as when the largest stored code is -1.
			if (h.code == 0) {
				h.code = 1;
			}
		}
		// highlightValues supplies the six fields updateHighlight can change; key and position
		// columns and the title are written here only, so they stay as inserted.
		ContentValues values = highlightValues(h);
		values.put("code", h.code);
		values.put("bookCode", h.bookCode);
		values.put("chapterIndex", h.chapterIndex);
		values.put("startIndex", h.startIndex);
		values.put("startOffset", h.startOffset);
		values.put("endIndex", h.endIndex);
		values.put("endOffset", h.endOffset);
		values.put("pagePositionInBook", h.pagePositionInBook);
		values.put("pagePositionInChapter", h.pagePositionInChapter);
		values.put("title", title);
		db.insert("Highlight", null, values);
	}

	public void updateHighlight(com.syrevan.epub.Highlight h) {
		// Matches on the six location columns, not on code, so every highlight over the same range
		// of the same book and chapter gets the new color, text, note, style and time.
		getWritableDatabase().update("Highlight", highlightValues(h), HIGHLIGHT_WHERE, highlightArgs(h));
	}

	public void deleteHighlight(com.syrevan.epub.Highlight h) {
		getWritableDatabase().delete("Highlight", HIGHLIGHT_WHERE, highlightArgs(h));
	}

	public void deleteHighlightByCode(int bookCode, int code) {
		// This overload limits the code to one book; the one below deletes that code in every
		// book.
		getWritableDatabase().delete("Highlight", "bookCode = ? AND code = ?", new String[] { "" + bookCode, "" + code });
	}

	public void deleteHighlightByCode(int code) {
		getWritableDatabase().delete("Highlight", "code = ?", new String[] { "" + code });
	}

	/** Removes every highlight of the book. */
	public void resetHighlightsByBookCode(int bookCode) {
		getWritableDatabase().delete("Highlight", "bookCode = ?", new String[] { "" + bookCode });
	}

	public Highlights fetchHighlights(int bookCode, int chapterIndex) {
		return queryHighlights("bookCode = ? AND chapterIndex = ?", new String[] { "" + bookCode, "" + chapterIndex });
	}

	/** Every highlight and note of the book, with its chapter title. */
	public Highlights fetchAllTitleNotes(int bookCode) {
		// Same rows as fetchAllHighlights; queryHighlights reads the title column for every query.
		return fetchAllHighlights(bookCode);
	}

	public Highlights fetchAllHighlights(int bookCode) {
		return queryHighlights("bookCode = ?", new String[] { "" + bookCode });
	}

	/** Logs the column names of the Highlight table. */
	public void queryColumns() {
		// The column names come from the query itself, so they are logged even when the table has
		// no rows.
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Highlight LIMIT 1", null);
		android.util.Log.v("SkyDatabase", "Highlight columns: " + java.util.Arrays.toString(c.getColumnNames()));
		c.close();
	}

	/**
	 * The order of these placeholders must match highlightArgs.
	 */
	private static final String HIGHLIGHT_WHERE = "bookCode = ? AND chapterIndex = ? AND startIndex = ? AND startOffset = ? AND endIndex = ? AND endOffset = ?";

	private String[] highlightArgs(com.syrevan.epub.Highlight h) {
		return new String[] { "" + h.bookCode, "" + h.chapterIndex, "" + h.startIndex, "" + h.startOffset, "" + h.endIndex, "" + h.endOffset };
	}

	private ContentValues highlightValues(com.syrevan.epub.Highlight h) {
		ContentValues values = new ContentValues();
		values.put("color", h.color);
		values.put("text", h.text);
		values.put("note", h.note);
		// Stored as 1 or 0; queryHighlights reads any non-zero value back as true.
		values.put("isNote", h.isNote ? 1 : 0);
		values.put("datetime", h.datetime);
		values.put("style", h.style);
		return values;
	}

	private Highlights queryHighlights(String where, String[] args) {
		Highlights highlights = new Highlights();
		// The where fragment is pasted into the SQL, with values bound through args; rows come in
		// chapter, then start index, then start offset order, so a chapter's highlights are in
		// text order.
		Cursor c = getReadableDatabase().rawQuery("SELECT code, bookCode, chapterIndex, startIndex, startOffset, endIndex, endOffset,"
				+ " color, text, note, isNote, datetime, style, pagePositionInBook, pagePositionInChapter, title FROM Highlight WHERE "
				+ where + " ORDER BY chapterIndex, startIndex, startOffset", args);
		while (c.moveToNext()) {
			Highlight h = new Highlight();
			h.code = c.getInt(0);
			h.bookCode = c.getInt(1);
			h.chapterIndex = c.getInt(2);
			h.startIndex = c.getInt(3);
			h.startOffset = c.getInt(4);
			h.endIndex = c.getInt(5);
			h.endOffset = c.getInt(6);
			h.color = c.getInt(7);
			h.text = c.getString(8);
			h.note = c.getString(9);
			h.isNote = c.getInt(10) != 0;
			h.datetime = c.getString(11);
			h.style = c.getInt(12);
			h.pagePositionInBook = c.getDouble(13);
			h.pagePositionInChapter = c.getDouble(14);
			h.title = c.getString(15);
			highlights.addHighlight(h);
		}
		c.close();
		return highlights;
	}
}
