/*
 * Stores download records in the thread_info SQLite table. Every call opens the database through
 * comFunction.dbOpen and closes it in finally. All public methods are synchronized on this
 * instance, so calls through one object do not overlap. ThreadInfo's length is stored in the end
 * column and its start in start.
 */
package com.telbetro.yinongbao.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telbetro.yinongbao.download.entitis.ThreadInfo;
import com.telbetro.yinongbao.helper.comFunction;

import java.util.ArrayList;
import java.util.List;

public class ThreadDAOImple implements ThreadDAO {

    /** comFunction.dbOpen 建表用 */
    public static final String CREATE_TABLE = "create table if not exists thread_info (id integer primary key autoincrement, thread_id integer, url text, img text, title text, start integer, end integer, finished integer)";
    /**
     * The column order here fixes the indexes that query reads, from 0 for thread_id through 6 for
     * finished.
     */
    private static final String COLUMNS = "select thread_id, url, img, title, start, end, finished from thread_info";

    private Context context;

    public ThreadDAOImple(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void insertThread(ThreadInfo info) {
        SQLiteDatabase db = comFunction.dbOpen(context);
        try {
            db.execSQL("insert into thread_info (thread_id, url, img, title, start, end, finished) values (?,?,?,?,?,?,?)",
                    new Object[]{info.getId(), info.getUrl(), info.getImg(), info.getTitle(), info.getStart(), info.getLength(), info.getFinished()});
        } finally {
            // Runs even when execSQL throws, so the connection is always released.
            db.close();
        }
    }

    @Override
    public synchronized void deleteThread(String url) {
        SQLiteDatabase db = comFunction.dbOpen(context);
        try {
            // Removes every row with this url, not only the first.
            db.execSQL("delete from thread_info where url = ?", new Object[]{url});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized void updateThread(String url, double length) {
        SQLiteDatabase db = comFunction.dbOpen(context);
        try {
            // Writes the total length to the end column of every row with this url.
            db.execSQL("update thread_info set end = ? where url = ?", new Object[]{length, url});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized void updateThread(String url, double start, int finished) {
        SQLiteDatabase db = comFunction.dbOpen(context);
        try {
            // Writes downloaded length and finished flag; a url with no row changes nothing.
            db.execSQL("update thread_info set start = ?, finished = ? where url = ?", new Object[]{start, finished, url});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized List<ThreadInfo> queryThreads(String url) {
        // Returns an empty list when no row has this url.
        return query(COLUMNS + " where url = ?", new String[]{url});
    }

    @Override
    public synchronized List<ThreadInfo> getAllThreads() {
        // Ordered by the autoincrement id, which is insertion order.
        return query(COLUMNS + " order by id", null);
    }

    /**
     * Not synchronized itself; it is reached only through the two synchronized query methods.
     */
    private List<ThreadInfo> query(String sql, String[] args) {
        List<ThreadInfo> list = new ArrayList<ThreadInfo>();
        SQLiteDatabase db = comFunction.dbOpen(context);
        Cursor c = null;
        try {
            c = db.rawQuery(sql, args);
            while (c.moveToNext()) {
                // thread_id is read as a string, and start and end are read as doubles into
                // ThreadInfo's start and length.
                list.add(new ThreadInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getDouble(4), c.getDouble(5), c.getInt(6)));
            }
        } finally {
            // The cursor stays null if rawQuery throws, so it is checked before closing.
            if (c != null)
                c.close();
            db.close();
        }
        return list;
    }
}
