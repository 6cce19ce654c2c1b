/*
 * Runs video downloads as a foreground Android service, with one background thread per URL that
 * resumes from the bytes already on disk. A static map from URL to state is shared with callers:
 * stopDownLoad and cancelDownLoad change a URL's entry, and the download loop reads it after every
 * buffer to decide whether to keep writing. Each thread saves its position through the thread DAO,
 * broadcasts ACTION_UPDATE intents and posts messages to a main-thread Handler. The Handler
 * redraws one notification per URL and, when a download completes, inserts a row into the video
 * table. After a final message, the service stops itself once no URL is left in the state map.
 */
package com.telbetro.yinongbao.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.CommonUtil;
import com.telbetro.yinongbao.download.db.ThreadDAO;
import com.telbetro.yinongbao.download.db.ThreadDAOImple;
import com.telbetro.yinongbao.download.entitis.ThreadInfo;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.VideoDownUnit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class DownloadService extends Service {
    public static boolean down = true;
    /**
     * Per-URL states kept in messageMap. TYPE_STOP and TYPE_DELETE also serve as Handler message
     * codes, next to 1 (progress), 2 (finished) and -1 (failure), so these values must stay
     * distinct from those.
     */
    public static final int TYPE_START = -3;
    public static final int TYPE_STOP = -4;
    public static final int TYPE_DELETE = -5;
    private Notification notification;
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_FINISHED = "ACTION_FINISHED";
    public static final String ACTION_DELETE = "ACTION_DELETE";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    /**
     * Maps each URL to the notification object it was first drawn with; only the Handler on the
     * main thread reads or writes it.
     */
    private Map<String, Notification> notificationCache = new HashMap<>();
    private DownloadReceiver downloadReceiver;
    DecimalFormat df = new DecimalFormat("#.00");
    /**
     * One Intent is reused for every broadcast, so extras from earlier broadcasts stay on it; for
     * example, an ACTION_STOP sent after progress updates still carries "start", "length" and
     * "speed".
     */
    private Intent intent = new Intent();
    /**
     * Shared by all download threads and callers. A URL is present from the moment its download is
     * accepted until its thread removes it on finish, stop, delete or failure. The map is created
     * lazily in setUrls and set to null in onDestroy.
     */
    public static Map<String, Integer> messageMap;

    /**
     * Counter for notification ids, raised once for each accepted download.
     */
    private int lastFlag = 0;
    private String channelId = "DownloadServiceId";
    private String channelName = "DownloadService";
    private NotificationManager notificationMrg;
    private VideoDownUnit unit;

    private OkHttpClient mClient;
    /**
     * URL to the OkHttp call in flight; download threads touch it only under the service lock.
     */
    private HashMap<String, Call> downCalls;
    /**
     * URL to the notification id it was first given, so a URL restarted within the same service
     * keeps drawing into its old notification.
     */
    private Map<String, Integer> flagMap;

    private ThreadDAO mDao = null;
    public List<ThreadInfo> list;

    /**
     * True whenever the URL has any entry, including a STOP or DELETE that its loop has not
     * consumed yet.
     */
    public static boolean isIsDowning(String url) {
        if (messageMap == null || messageMap.get(url) == null)
            return false;
        return true;
    }

    public static synchronized void setUrls(String key, int value) {
        if (messageMap == null)
            messageMap = new ConcurrentHashMap<String, Integer>();
        messageMap.put(key, value);
    }

    private static synchronized void removeUrls(String key) {
        if (messageMap == null)
            return;
        messageMap.remove(key);
    }

    /**
     * An absent map or entry reads as TYPE_START, so the loop treats an unknown URL as still
     * running.
     */
    private int getDownLoadType(String url) {
        int type = TYPE_START;
        if (messageMap == null)
            return type;
        if (messageMap.get(url) == null)
            return type;
        return messageMap.get(url);
    }

    /**
     * Only marks URLs that are already present, so cancelling an unknown URL creates no entry. The
     * running loop sees the mark on its next buffer and breaks.
     */
    public static synchronized void cancelDownLoad(String url) {
        if (messageMap == null)
            return;
        if (messageMap.get(url) == null)
            return;
        messageMap.put(url, TYPE_DELETE);
    }

    /**
     * Same rule as cancelDownLoad, but the loop ends in the paused path instead of the deleted
     * one.
     */
    public static synchronized void stopDownLoad(String url) {
        if (messageMap == null)
            return;
        if (messageMap.get(url) == null)
            return;
        messageMap.put(url, TYPE_STOP);

    }

    public void onCreate() {
        super.onCreate();
        // On API 26 and up, the channel must exist before startForeground, because the
        // notification names it. It is created as high importance, then lowered to low with no
        // sound before it is registered.
        notificationMrg = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationMrg.createNotificationChannel(channel);
        }
        startForeground(1, getNotification());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The default onStartCommand calls onStart, so every start request builds a fresh
        // placeholder notification into the shared field before a new download thread reads it.
        startForeground(1, getNotification());
    }

    /**
     * Builds a placeholder notification with the custom layout at 0 of 100 and stores it in the
     * notification field. Only-alert-once keeps later progress reposts silent.
     */
    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.mipmap.icon_app);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(channelId);
        }
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        notification = builder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        RemoteViews contentView1 = new RemoteViews(getPackageName(), R.layout.view_notification);
        contentView1.setTextViewText(R.id.n_title, "准备下载");
        contentView1.setTextViewText(R.id.n_text, "当前进度：" + 0 + "% ");
        contentView1.setProgressBar(R.id.n_progress, 100, 0, false);
        notification.contentView = contentView1;
        return notification;
    }

    @Override
    public int onStartCommand(Intent intent, int startFlage, int startId) {
        super.onStartCommand(intent, startFlage, startId);
        unit = (VideoDownUnit) intent.getSerializableExtra("video");
        // The connectivity receiver is registered only once per service instance and unregistered
        // in onDestroy.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            downloadReceiver.setView(getApplication());
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(downloadReceiver, filter);
        }
        final String id = unit.getId();
        final String url = unit.getUrl();
        // A request for a URL that is already in the state map is ignored. setUrls runs before the
        // thread starts, so a second request arriving right away is rejected as well.
        if (!isIsDowning(url)) {
            // A new call map and OkHttp client are assigned for every accepted request.
            downCalls = new HashMap<>();
            mClient = new OkHttpClient.Builder().build();
            if (mDao == null)
                mDao = new ThreadDAOImple(this);
            // The thread list is loaded from the DAO only once, or again after onDestroy has
            // cleared it.
            if (list == null)
                list = mDao.getAllThreads();
            final String title = unit.getTitle();
            final String imagePath = unit.getImageUrl();
            setUrls(url, TYPE_START);
            final int flag = ++lastFlag;
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    // lastFlag starts at 0, so the first download gets notification id 1, which is
                    // the same id startForeground uses. Its progress therefore replaces the
                    // foreground notification.
                    loadFile(id, imagePath, title, url, flag);
                }
            };
            Thread t = new Thread(mRunnable);
            t.start();
        }
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancels every notification and detaches the foreground one on API 24 and up; any
        // exception from these calls is ignored.
        if (Build.VERSION.SDK_INT >= 24) {
            Log.i("sss", "===ssss");
            try {
                notificationMrg.cancelAll();
                stopForeground(Service.STOP_FOREGROUND_DETACH);
            } catch (Exception ex) {

            }
        }
        list = null;
        // Clearing the static map drops the state of every URL, so isIsDowning then returns false
        // for all of them.
        messageMap = null;
        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Rewrites the notification's RemoteViews and reposts it under id flag. The repost replaces
     * the earlier notification with that id instead of adding a new one.
     */
    private Notification displayNotificationMessage(Notification notification, String message, int progress, int flag, String url) {
        RemoteViews contentView = notification.contentView;
        Log.i("TAG", "updata   flag==" + flag);
        Log.i("TAG", "updata   count==" + progress);
        contentView.setTextViewText(R.id.n_title, message);
        contentView.setTextViewText(R.id.n_text, "当前进度：" + progress + "% ");
        contentView.setProgressBar(R.id.n_progress, 100, progress, false);
        notification.contentView = contentView;
        notificationMrg.notify(flag, notification);
        return notification;
    }

    private Notification displayFinishMessage(Notification notification, String message, int progress, int flag, int result) {
        RemoteViews contentView = notification.contentView;
        contentView.setTextViewText(R.id.n_title, message);
        String mResult = "";
        // TYPE_DELETE shows the deleted text; TYPE_STOP and -1 (failure) show the paused text; any
        // other code, which here is 2, shows the completed text.
        switch (result) {
            case TYPE_DELETE:
                mResult = "已删除";
                break;
            case TYPE_STOP:
            case -1:
                mResult = "已暂停";
                break;
            default:
                mResult = "下载完成";
        }
        contentView.setTextViewText(R.id.n_text, mResult);
        contentView.setProgressBar(R.id.n_progress, 100, progress, false);
        notification.contentView = contentView;
        notificationMrg.notify(flag, notification);
        return notification;
    }

    /**
     * Takes the text after the last slash; for example, "a/b/c.mp4" gives "c.mp4". A URL with no
     * slash is returned whole, and any query string is kept.
     */
    private String getfileName(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return fileName;
    }

    /**
     * The first id recorded for a URL wins; for example, a URL first started with id 1 and later
     * restarted with id 3 still gets 1.
     */
    private synchronized int getFlag(String url, int flag) {
        if (flagMap == null)
            flagMap = new HashMap<>();
        if (flagMap.get(url) == null) {
            flagMap.put(url, flag);
            return flag;
        }
        return flagMap.get(url);
    }

    public void loadFile(final String id, final String imageUrl, final String title, final String url, int flag) {
        down = true;
        long startPosition = 0;
        double mCount = 0;
        double doubleCount = 0.00;
        final int flag2 = getFlag(url, flag);
        // Shows 0% right away, using whatever notification the shared field holds at this point.
        sendMsg(1, 0, id, imageUrl, title, url, notification, flag2, 0.00, "");
        Log.i("flag", "===" + title + ":" + flag2);
        FileOutputStream file = null;
        Response mResponse = null;
        File mFile = null;
        boolean newThread = true;
        // Download threads share list, so the scan and append run under the service lock. A URL
        // not yet known gets a zeroed DAO row before any updateThread call needs it.
        synchronized (this) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getUrl().equals(url)) {
                    newThread = false;
                    break;
                }
            }
            if (newThread) {
                ThreadInfo mThreaInfo_temp = null;
                mThreaInfo_temp = new ThreadInfo(id, url, imageUrl, title, 0, 0, 0);
                mDao.insertThread(mThreaInfo_temp);
                list.add(mThreaInfo_temp);
            }
        }
        try {
            // This first GET is used only to learn the content length and to check that a content
            // stream exists; its connections are shut down at once. getContentLength returns a
            // negative value when the server sends no length.
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            long length = entity.getContentLength();
            InputStream is = entity.getContent();
            client.getConnectionManager().shutdown();
            String filePath = CommonUtil.getRootFilePath() + getString(R.string.app_path_video);
            File fileDir = new File(filePath);
            if (!fileDir.exists())
                fileDir.mkdirs();
            mFile = new File(filePath, getfileName(url));
            if (is != null) {
                // Stores the total length in the URL's DAO row.
                mDao.updateThread(url, (double) length);
                // The resume offset is the size of the file already on disk; for example,
                // 2,000,000 bytes of 5,000,000 gives startPosition 2,000,000 and mCount 40.
                if (mFile.exists()) {
                    startPosition += mFile.length();
                }
                doubleCount = (double) startPosition / (double) length;
                mCount = doubleCount * 100;
                // With those numbers the header becomes "bytes=2000000-5000000".
                Request request = new Request.Builder().addHeader("RANGE", "bytes=" + startPosition + "-" + length).url(url).build();
                Call call = mClient.newCall(request);
                // Recorded under the lock because other threads use the same map.
                synchronized (this) {
                    downCalls.put(url, call);
                }
                mResponse = call.execute();
                // A 416 reply to a range starting at the end means the file on disk is already
                // whole: nothing is read and the download finishes as it is.
                boolean whole = mResponse.code() == 416 && length > 0 && startPosition >= length;
                if (!mResponse.isSuccessful() && !whole)
                    throw new IOException("HTTP " + mResponse.code());
                // A 200 reply carries the whole file, so it replaces the partial file.
                boolean resumed = mResponse.code() == 206 || whole;
                // Resetting the offset keeps the progress math correct while the file is rewritten
                // from the start.
                if (!resumed)
                    startPosition = 0;
                // The empty stream makes the loop end at once, so the code falls through to the
                // finish branch.
                InputStream inputStream = whole ? new ByteArrayInputStream(new byte[0]) : mResponse.body().byteStream();
                // Appends when the server resumed and truncates the file otherwise.
                file = new FileOutputStream(mFile, resumed);
                byte[] b = new byte[1024];
                int charb = 0;
                long time = System.currentTimeMillis();
                long currentLen = 0;
                double currentCount = 0.00;
                String speed = "0KB/s";
                while ((charb = inputStream.read(b)) != -1) {
                    // Only the START state writes the buffer. Any other state saves the position
                    // with status 0 and leaves the loop, keeping the partial file for a later
                    // resume.
                    if ((getDownLoadType(url)) == TYPE_START) {
                        file.write(b, 0, charb);
                        startPosition += charb;
                        currentLen += charb;
                        doubleCount = (double) startPosition / (double) length;
                        // The threshold begins at 0 and rises by 0.01 each time it is passed. A
                        // download resumed at 0.40 therefore reports on each of its next 41
                        // buffers, and after that about once per percent gained.
                        if (doubleCount >= currentCount) {
                            if (System.currentTimeMillis() - time > 1000) {
                                // More than 1000 ms have passed, so the elapsed time is never
                                // zero. For example, 300,000 bytes in 1500 ms gives
                                // 300000 * 1000 / 1500 / 1024 = 195.31, shown as "195.31KB/s".
                                speed = df.format(currentLen * 1000.0 / (System.currentTimeMillis() - time) / 1024) + "KB/s";
                                time = System.currentTimeMillis();
                                currentLen = 0;
                            } else {
                                // An update less than a second after the last sample reports
                                // "0KB/s".
                                speed = "0KB/s";
                            }
                            Log.i("TAG", "读取字节循环中的count" + doubleCount);
                            currentCount += 0.01;
                            mCount = doubleCount * 100;
                            int count_temp = (int) mCount;
                            // The final 100% is drawn by the finish message, not here.
                            if (startPosition < length) {
                                sendMsg(1, count_temp, id, imageUrl, title, url, this.notification, flag2, (double) length, mFile.toString());
                            }
                            mDao.updateThread(url, (double) startPosition, 0);
                            // start and length are broadcast as doubles, together with the speed
                            // text and the URL.
                            intent.setAction(ACTION_UPDATE);
                            intent.putExtra("start", (double) startPosition);
                            intent.putExtra("length", (double) length);
                            intent.putExtra("speed", speed);
                            intent.putExtra("url", url);
                            sendBroadcast(intent);
                            Log.i("ss", "==>down" + startPosition + ":" + length);
                        }
                    } else {
                        mDao.updateThread(url, startPosition, 0);
                        break;
                    }
                }
                // The state is read once after the loop, while the entry is still present. If the
                // stream ran out, the state is still START, which removes the entry, sends message
                // 2 at 100 and deletes the DAO row.
                int type = getDownLoadType(url);
                // The delete and stop paths only notify and broadcast; the partial file and its
                // DAO row are left as they are.
                if (type == TYPE_DELETE) {
                    removeUrls(url);
                    sendMsg(TYPE_DELETE, (int) mCount, id, imageUrl, title, url, this.notification, flag2, (double) length, mFile.toString());
                    intent.setAction(ACTION_DELETE);
                    intent.putExtra("url", url);
                    sendBroadcast(intent);
                } else if (type == TYPE_STOP) {
                    removeUrls(url);
                    sendMsg(TYPE_STOP, (int) mCount, id, imageUrl, title, url, this.notification, flag2, (double) length, mFile.toString());
                    intent.setAction(ACTION_STOP);
                    intent.putExtra("url", url);
                    sendBroadcast(intent);
                } else if (type == TYPE_START) {
                    removeUrls(url);
                    sendMsg(2, 100, id, imageUrl, title, url, this.notification, flag2, (double) length, mFile.toString());
                    mDao.deleteThread(url);
                }
                file.flush();
                synchronized (this) {
                    downCalls.remove(url);
                }
            }
            file.flush();
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
            removeUrls(url);
            sendMsg(-1, (int) mCount, id, imageUrl, title, url, this.notification, flag2, 0.00, "");
            intent.setAction(ACTION_STOP);
            intent.putExtra("url", url);
            if (downloadReceiver != null) {
                VideoDownUnit mDownUnit = new VideoDownUnit(id, title, imageUrl, url);
                downloadReceiver.setUrls(url, mDownUnit);
            }
            sendBroadcast(intent);
            if (startPosition != 0)
                mDao.updateThread(url, startPosition, 1);
        } finally {
            // Runs on every path: the file stream and the OkHttp body are closed even after a
            // break or an exception.
            try {
                if (file != null)
                    file.close();
            } catch (Exception ignored) {
            }
            if (mResponse != null)
                mResponse.body().close();
        }
    }

    /**
     * Packs the data into a new Holder and posts it to the main-thread Handler. The holder field
     * is overwritten on every call, but each message keeps its own reference.
     */
    private void sendMsg(int type, int count, String id, String imageUrl, String title, String url, Notification notification, int flag, double total, String path) {
        Message msg = new Message();
        msg.what = type;
        msg.arg1 = 0;
        holder = new Holder();
        holder.count = count;
        holder.url = url;
        holder.flag = flag;
        holder.id = id;
        holder.max = total;
        holder.imagePath = imageUrl;
        holder.title = title;
        holder.notify = notification;
        holder.path = path;
        msg.obj = holder;
        handler.sendMessage(msg);
    }

    /**
     * Data passed from a download thread to the Handler; max and path are used only by the
     * finished message.
     */
    public class Holder {
        int count;
        double max;
        String url;
        String imagePath;
        String title;
        String id;
        Notification notify;
        int flag;
        String path;
    }

    private Holder holder;
    /**
     * Created with the no-argument constructor while the framework builds the service on the main
     * thread, so it runs on the main looper. The notification cache is therefore touched from one
     * thread only.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            try {
                Holder holder = (Holder) msg.obj;
                if (Thread.currentThread().isInterrupted()) {
                    /*
                     * 线程已中断，不再刷新通知
                     */
                } else {
                    Notification notify;
                    switch (msg.what) {
                        case 1:
                            Log.i("TAG", "handlemessage中的 case 1: data.count     " + holder.count);
                            Log.i("TAG", "handlemessage中的 case 1: flag          " + holder.flag);
                            // The first message for a URL adopts the notification it carries;
                            // later messages reuse the cached one, even if the shared field has
                            // been replaced since.
                            if (notificationCache.containsKey(holder.url)) {
                                notify = notificationCache.get(holder.url);
                                notify = displayNotificationMessage(notify, holder.title, holder.count, holder.flag, holder.url);
                                notificationCache.put(holder.url, notify);
                            } else {
                                notify = holder.notify;
                                notify = displayNotificationMessage(notify, holder.title, holder.count, holder.flag, holder.url);
                                notificationCache.put(holder.url, notify);
                            }
                            break;
                        // Download threads remove their entry before sending these codes, so the
                        // last download to end finds the map empty and stops the service.
                        case TYPE_DELETE:
                        case TYPE_STOP:
                        case -1:
                            Log.i("flag", "===" + holder.title + ":" + holder.flag);
                            if (notificationCache.containsKey(holder.url)) {
                                notify = notificationCache.get(holder.url);
                                notify = displayFinishMessage(notify, holder.title, holder.count, holder.flag, msg.what);
                                notificationCache.put(holder.url, notify);
                            } else {
                                notify = holder.notify;
                                notify = displayFinishMessage(notify, holder.title, holder.count, holder.flag, msg.what);
                                notificationCache.put(holder.url, notify);
                            }
                            Log.i("flag", "===dd" + messageMap.size());
                            if (messageMap.size() == 0) {
                                stopSelf();
                            }
                            break;
                        case 2:
                            DecimalFormat df = new DecimalFormat("#.00");
                            // Bytes become megabytes with the "#.00" pattern; for example,
                            // 5,242,880 gives "5.00MB" and 524,288 gives ".50MB".
                            String size = df.format(holder.max / 1024 / 1024) + "MB";
                            System.out.println("size: " + size + " path: " + holder.path);
                            // The database row is written before the toast and the notification,
                            // and it triggers the ACTION_FINISHED broadcast.
                            InsertDB(holder.id, holder.imagePath, holder.title, size, holder.url, holder.path);
                            comFunction.toastMsg(holder.title + getString(R.string.label_notification_finish), getApplication());
                            if (notificationCache.containsKey(holder.url)) {
                                notify = notificationCache.get(holder.url);
                                notify = displayFinishMessage(notify, holder.title, holder.count, holder.flag, msg.what);
                                notificationCache.put(holder.url, notify);
                            } else {
                                notify = holder.notify;
                                notify = displayFinishMessage(notify, holder.title, holder.count, holder.flag, msg.what);
                                notificationCache.put(holder.url, notify);
                            }
                            if (messageMap.size() == 0) {
                                stopSelf();
                            }
                            break;
                    }
                }
            } catch (Exception ex) {

            }

            super.handleMessage(msg);
        }
    };

    /**
     * Counts sqlite_master rows whose name matches, so an index or view with that name also
     * returns true. The name is placed straight into the SQL text.
     */
    public boolean exits(SQLiteDatabase db, String table) {
        String sql = "select * from sqlite_master where name='" + table + "'";
        Cursor cursor = db.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        if (count != 0)
            return true;
        else
            return false;
    }

    /**
     * Stores the file path in the url column and the formatted size text, such as "5.00MB", in the
     * size column.
     */
    private void InsertDB(String id, String imageUrl, String title, String size, String url, String path) {
        System.out.println("id: " + id + " title: " + title + " url: " + path + " imageUrl: " + imageUrl + " size: " + size);
        try {
            SQLiteDatabase db = comFunction.dbOpen(this);
            boolean b = exits(db, "video");
            if (b == false)
                db.execSQL("CREATE TABLE video (id integer primary key autoincrement, title varchar(100), url varchar(1000),imageUrl varchar(400), size long)");
            // An id that already exists, or one that cannot be stored as the integer primary key,
            // makes execSQL throw. The exception is printed and the ACTION_FINISHED broadcast is
            // skipped.
            db.execSQL("insert into video (id, title, url, imageUrl, size) values (?,?,?,?,?)", new Object[]{id, title, path, imageUrl, size});
            intent.setAction(ACTION_FINISHED);
            intent.putExtra("url", url);
            sendBroadcast(intent);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
