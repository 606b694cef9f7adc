/*
 * Keeps the app's local SQLite data: search history with hit counts per search type, cached
 * chapter lists and chapter text per book, and reading progress per book. The constructor opens a
 * writable database through the nested open helper, which creates the four tables on first open.
 * Every public method then runs its queries on that one handle until closeDb closes it. The search
 * and progress methods read first and then insert or update, while the two chapter insert methods
 * add rows without any duplicate check.
 */
package com.jr.bookstore.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jr.bookstore.model.BookContent;

import java.util.ArrayList;

public class DBHelper {

    private static final String DATABASE_NAME = "database_book_store";
    /**
     * Passed to the open helper; raising it makes onUpgrade drop and recreate all four tables,
     * discarding history, caches and progress.
     */
    private static final int DATABASE_VERSION = 1;

    // 数据表名
    private static final String TABLE_SEARCH_CONTENT = "search_history";
    private static final String TABLE_BOOK_CONTENTS_CACHE = "book_contents_cache";
    private static final String TABLE_BOOK_CHAPTER_CACHE = "book_chapter_cache";
    /**
     * Every shelf query uses this exact name, and the table created on first open carries it, so
     * changing the constant points the code at a table that installed databases lack until an
     * upgrade recreates the schema.
     */
    private static final String TABLE_BOOK_INFO = "bool_info";

    /**
     * Opened once in the constructor and shared by all methods; closeDb closes it and nothing in
     * this class reopens it.
     */
    private final SQLiteDatabase db;

    public DBHelper(Context context) {
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        // The first open of the database file runs onCreate, so the tables exist before any method
        // here is called.
        this.db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * 插入或更新搜索内容
     *
     * @param searchType 搜索类型
     * @param content    搜索内容
     */
    public DBHelper insertSearchContent(int searchType, String content) {
        // The search type is an int concatenated into the SQL, while the content is bound as an
        // argument; the query reads the stored count for this exact content and type pair.
        String sqlStr = "select count from " + TABLE_SEARCH_CONTENT + " where content=? and search_type=" + searchType;
        Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(content)});
        int count = 0;
        // With no row, count stays 0; rows written here start at 1, so 0 means the pair has not
        // been stored yet.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();

        Log.i("DB--insertSearchContent", "搜索内容（" + content + "）存在数量:" + count);
        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("content", content);
            values.put("count", 1);
            values.put("search_type", searchType);
            db.insert(TABLE_SEARCH_CONTENT, null, values);
            Log.i("DB--insertSearchContent", "插入搜索内容（" + content + "）结束");
        } else {
            // The new value is computed in Java from the count read above. Example: a content
            // already stored with count 2 is written back with count=3.
            sqlStr = "UPDATE " + TABLE_SEARCH_CONTENT + " SET count=" + (count + 1) +
                    " WHERE content=? and search_type=" + searchType;
            db.execSQL(sqlStr, new Object[]{String.valueOf(content)});
            Log.i("DB--insertSearchContent", "更新搜索内容（" + content + "）数量：" + (count + 1));
        }
        return this;
    }

    /**
     * 获取搜索内容结果
     *
     * @param searchType 搜索类型
     * @return 搜索内容
     */
    public ArrayList<String> getSearchContentList(int searchType) {
        // Returns at most the 15 most searched entries of one type, highest count first.
        String sqlStr = "select content from " + TABLE_SEARCH_CONTENT + " where search_type=" + searchType + " order by count desc LIMIT 15";
        ArrayList<String> resultList = new ArrayList<>();
        Cursor cursor = db.rawQuery(sqlStr, null);
        Log.i("DB--getSearchContents", "记录数量:" + cursor.getCount());
        // The size check matters because isLast is false on an empty cursor, so without it the
        // loop below would move and read with no row present.
        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so each pass moves and then reads, and the
            // loop stops once the last row has been read; with 3 rows it reads positions 0, 1 and
            // 2.
            while (!cursor.isLast()) {
                cursor.moveToNext();
                resultList.add(cursor.getString(0));
            }
        }

        cursor.close();
        return resultList;
    }

    /**
     * 插入图书章节列表
     *
     * @param contents 章节列表
     */
    public void insertChapterContents(String bookId, ArrayList<BookContent> contents) {
        // Null or empty input writes nothing.
        if (contents == null || contents.isEmpty()) {
            return;
        }

        // Each entry becomes its own row with no duplicate check, so saving the same book's list
        // twice doubles its rows unless clearChapterContents runs in between.
        for (BookContent bookContent : contents) {
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("chapter_id", bookContent.getId());
            values.put("parent_chapter_id", bookContent.getPid());
            values.put("chapter_title", bookContent.getTitle());
            db.insert(TABLE_BOOK_CONTENTS_CACHE, null, values);
            Log.i("DB--insertCptContents", "插入目录缓存结束--" + values.toString());
        }
    }

    /**
     * 获取已缓存的目录列表
     *
     * @param bookId 图书编号
     */
    public ArrayList<BookContent> getChapterContents(String bookId) {
        ArrayList<BookContent> list = new ArrayList<>();
        String sqlStr = "select chapter_id,parent_chapter_id,chapter_title from " + TABLE_BOOK_CONTENTS_CACHE + " where book_id=?";
        // Any exception is printed and swallowed, so the caller gets whatever rows were read
        // before it, possibly an empty list.
        try {
            Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(bookId)});
            // Rows are taken in the table's stored order; each BookContent is built from chapter
            // id, parent id and title in that order.
            while (cursor.moveToNext()) {
                list.add(new BookContent(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2)
                ));
            }
            Log.i("DB--getChapterContents", bookId + "章节列表查询结果数量:" + cursor.getCount());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 清除章节目录缓存
     */
    public void clearChapterContents() {
        // Removes the cached chapter lists of every book, not just one.
        String sqlStr = "DELETE FROM " + TABLE_BOOK_CONTENTS_CACHE;
        db.execSQL(sqlStr);
        // Resets the sequence counter row kept under this table's name; when sqlite_sequence holds
        // no such row the update changes nothing.
        sqlStr = "UPDATE sqlite_sequence set seq=0 where name='" + TABLE_BOOK_CONTENTS_CACHE + "'";
        db.execSQL(sqlStr);
        Log.i("DB--clearCptContents", "清除目录缓存结束");
    }

    /**
     * 插入图书章节缓存
     *
     * @param bookId         图书编号
     * @param chapterId      章节编号
     * @param chapterContent 章节内容
     */
    public void insertChapterCache(String bookId, String chapterId, String chapterContent) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("chapter_id", chapterId);
        values.put("chapter_content", chapterContent);
        // No uniqueness is enforced, so caching the same chapter again adds another row, and
        // getChapterCache reads only the first match.
        db.insert(TABLE_BOOK_CHAPTER_CACHE, null, values);
        Log.i("DB--insertChapterCache", "插入章节缓存结束--" +
                "bookId:" + values.getAsString("book_id") +
                ",chapterId:" + values.getAsString("chapter_id"));
    }

    /**
     * 查询章节内容
     *
     * @param bookId    图书编号
     * @param chapterId 章节编号
     * @return 章节内容（没有缓存内容则为空字符串）
     */
    public String getChapterCache(String bookId, String chapterId) {
        String sqlStr = "select chapter_content from " + TABLE_BOOK_CHAPTER_CACHE +
                " where book_id=? and chapter_id=?";
        // Stays empty when no row matches or when the query throws.
        String content = "";
        try {
            Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
            // moveToFirst returns false on an empty result, which covers the uncached case without
            // a size check.
            if (cursor.moveToFirst()) {
                content = cursor.getString(0);
            }
            Log.i("DB--getChapterCache", "章节内容查询结果数量:" + cursor.getCount());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * 清除章节缓存
     */
    public void clearChapterCache() {
        String sqlStr = "DELETE FROM " + TABLE_BOOK_CHAPTER_CACHE;
        db.execSQL(sqlStr);
        // Same counter reset as in clearChapterContents, applied to the chapter text table.
        sqlStr = "UPDATE sqlite_sequence set seq=0 where name='" + TABLE_BOOK_CHAPTER_CACHE + "'";
        db.execSQL(sqlStr);
        Log.i("DB--clearChapterCache", "清除章节缓存结束");
    }

    /**
     * 更新图书架已阅读进度
     *
     * @param bookId   图书编号
     * @param progress 已阅读进度
     */
    public void updateOrInsertBookProgress(String bookId, float progress) {
        String sqlStr = "select * from " + TABLE_BOOK_INFO + " where book_id=?";
        Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(bookId)});
        // An existing row for the book means update, otherwise insert, so a book written only
        // through this method keeps one progress row.
        if (cursor.getCount() > 0) {
            // The float is written into the SQL text, so 0.25F becomes SET progress=0.25, while
            // the book id stays a bound argument; every row with this id is updated.
            sqlStr = "UPDATE " + TABLE_BOOK_INFO + " SET progress=" + progress +
                    " WHERE book_id=?";
            db.execSQL(sqlStr, new Object[]{String.valueOf(bookId)});
            Log.i("DB--updateProgress", "更新书架阅读进度（" + bookId + "," + progress + "）");
        } else {
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("progress", progress);
            // Only book_id and progress are set here; the name and cover columns are left NULL.
            db.insert(TABLE_BOOK_INFO, null, values);
            Log.i("DB--updateProgress", "插入书架数据结束" + values.toString());
        }
        cursor.close();
    }

    /**
     * 获取图书架已阅读进度
     *
     * @param bookId 图书编号
     * @return 已阅读进度
     */
    public float getBookProgress(String bookId) {
        String sqlStr = "select progress from " + TABLE_BOOK_INFO + " where book_id=?";
        // Returns 0 when the book has no row.
        float result = 0.0F;
        Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(bookId)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getFloat(0);
        }
        cursor.close();
        return result;
    }

    /**
     * 关闭数据库
     */
    public void closeDb() {
        // Does nothing if the handle is already closed, so calling it twice has no effect.
        if (this.db != null && this.db.isOpen()) {
            this.db.close();
        }
    }

    /**
     * Creates the schema on first open and rebuilds it on a version change; only the outer
     * constructor uses it.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        DBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Only the search history table has an AUTOINCREMENT key; the other three have no key, so
         * their rows can repeat. The if not exists clauses let onUpgrade call this again after
         * dropping the tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // 创建搜索内容缓存表
            String createTable = "CREATE TABLE if not exists " + TABLE_SEARCH_CONTENT
                    + "(id INTEGER PRIMARY KEY AUTOINCREMENT, userId VARCHAR, search_type INTEGER, content TEXT, count INTEGER)";
            db.execSQL(createTable);
            // 创建图书目录缓存表
            createTable = "CREATE TABLE if not exists " + TABLE_BOOK_CONTENTS_CACHE
                    + "(book_id VARCHAR, chapter_id VARCHAR, parent_chapter_id VARCHAR, chapter_title VARCHAR)";
            db.execSQL(createTable);
            // 创建图书章节缓存表
            createTable = "CREATE TABLE if not exists " + TABLE_BOOK_CHAPTER_CACHE
                    + "(book_id VARCHAR, chapter_id VARCHAR, chapter_content VARCHAR)";
            db.execSQL(createTable);
            // 创建书架表
            createTable = "CREATE TABLE if not exists " + TABLE_BOOK_INFO
                    + "(book_id VARCHAR, book_name VARCHAR, book_cover_url VARCHAR, progress FLOAT)";
            db.execSQL(createTable);
        }

        /**
         * For any old and new version it drops all four tables and recreates them through
         * onCreate, so all cached and stored data is lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists " + TABLE_SEARCH_CONTENT);
            db.execSQL("drop table if exists " + TABLE_BOOK_CONTENTS_CACHE);
            db.execSQL("drop table if exists " + TABLE_BOOK_CHAPTER_CACHE);
            db.execSQL("drop table if exists " + TABLE_BOOK_INFO);
            onCreate(db);
        }
    }

}
