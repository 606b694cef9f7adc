/*
 * Downloads a whole book for offline reading as a started service and reports progress by
 * broadcast. downloadBook fetches the table of contents. downloadBookChapter then walks the
 * chapters one at a time, caching each in the local database while checkImages collects image URLs
 * from its HTML. downloadImages fetches those images on a worker thread before finishBook sends
 * completion. The downloadingBooks map is the shared state: a key exists while that book is in
 * flight, and its list holds the collected image URLs. Chapters move progress from 0 to 0.5,
 * images from 0.5 to 1, and a failed request sends -1.
 */
package com.jr.bookstore.pub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jr.bookstore.model.BookContent;
import com.jr.bookstore.model.Chapter;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.DBHelper;
import com.jr.bookstore.util.RetrofitHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class DownloadBookService extends Service {
    /**
     * Intent extras read by onStartCommand; both must be non-empty or the download is refused with
     * a toast.
     */
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_PRO_ID = "proId";
    public static final String DATA_BOOK_ID = "bookId";
    /**
     * Broadcasts under ACTION_DOWNLOAD_BOOK carry the bookId and a float progress in [0, 1], or
     * DOWNLOAD_PROGRESS_TIME_OUT (-1) when a request fails.
     */
    public static final String DATA_DOWNLOAD_PROGRESS = "progress";
    public static final String ACTION_DOWNLOAD_BOOK = "action.download_book";
    public static final int DOWNLOAD_PROGRESS_TIME_OUT = -1;

    private DBHelper dbHelper;
    private MsgHandler handler;
    /**
     * Maps a book id to the image URLs found in its chapters so far; a key marks the book as in
     * flight, so a second start for it is refused. Created lazily in downloadBook.
     */
    private Map<String, ArrayList<String>> downloadingBooks;

    public DownloadBookService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.dbHelper = new DBHelper(this.getApplicationContext());
        // onCreate runs on the main thread, so the handler is bound to the main looper and lets
        // the image thread show toasts.
        this.handler = new MsgHandler(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            handler.showToast("图书信息错误，无法下载");
        } else {
            String bookId = intent.getStringExtra(EXTRA_BOOK_ID);
            String proId = intent.getStringExtra(EXTRA_PRO_ID);
            if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(proId)) {
                handler.showToast("图书信息错误，无法下载");
            } else {
                downloadBook(bookId, proId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbHelper.closeDb();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts a download unless the book is already in flight. The map entry is put before the
     * request, so a repeat start during the network call is also rejected. Page index 0 with size
     * 9999 asks for the whole table of contents in one response.
     */
    public void downloadBook(final String bookId, String proId) {
        if (downloadingBooks == null) {
            downloadingBooks = new HashMap<>();
        }

        if (downloadingBooks.containsKey(bookId)) {
            Log.d("======图书下载", "图书正在下载中");
            handler.showToast("图书正在下载中");
        } else {
            Log.d("======图书下载", "下载开始");
            handler.showToast("下载开始");

            //添加到正在下载图书列表中
            downloadingBooks.put(bookId, new ArrayList<String>());

            RetrofitHelper.create(BookRequest.class)
                    .getBookContentsAfterSignedIn(new RequestEntity.Builder()
                            .setBookId(bookId)
                            .setProId(proId)
                            .setType(Constants.ResourceTypeSpec.DOWNLOAD.getValue())
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setPageIndex(0).setPageSize(9999)
                            .build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<BookContent>() {
                        @Override
                        public void onResponseWrongOrError(String msg) {
                            Log.d("======图书下载", "图书下载错误：" + msg);
                            downloadingBooks.remove(bookId);
                            sendProgressBroadcast(bookId, DOWNLOAD_PROGRESS_TIME_OUT);
                            handler.showToast("图书下载错误，请稍后再试：" + msg);
                        }

                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<BookContent> responseEntity) {
                            ArrayList<BookContent> list = responseEntity.getDatas(BookContent.class);
                            // An empty contents list ends the download here: the entry is removed
                            // so the book can be started again, and no chapter or image step runs.
                            if (list == null || list.isEmpty()) {
                                Log.d("======图书下载", "图书下载错误：没有目录");
                                downloadingBooks.remove(bookId);
                                handler.showToast("图书下载错误：没有目录");
                            } else {
                                // A one-element array serves as a mutable counter shared across
                                // the chained callbacks; cnt[0] is the index of the chapter being
                                // handled.
                                int[] cnt = {0};
                                downloadBookChapter(bookId, list, cnt);
                            }
                        }
                    });
        }
    }

    /**
     * Handles chapter cnt[0] and then, by calling itself from the callback, the next one, so
     * chapters are fetched strictly in order. A chapter already in the chapter cache skips the
     * network, so a repeated download resumes; images of such cached chapters are not scanned
     * again. After the last chapter the contents list is stored and image download starts.
     */
    private void downloadBookChapter(final String bookId, final ArrayList<BookContent> list, final int[] cnt) {
        final String chapterId = list.get(cnt[0]).getId();

        //检测该章节是否已经下载过
        String content = dbHelper.getChapterCache(bookId, chapterId);
        if (!TextUtils.isEmpty(content)) {
            Log.d("章节内容缓存已存在", "第" + (cnt[0] + 1) + "章");
            // Chapters fill the first half of the bar: with 4 chapters, finishing index 0 sends
            // (0+1)/4/2 = 0.125 and index 3 sends 0.5.
            sendProgressBroadcast(bookId, (cnt[0] + 1) * 1.0f / list.size() / 2);
            if (++cnt[0] < list.size()) {
                downloadBookChapter(bookId, list, cnt);
            } else {
                dbHelper.insertChapterContents(bookId, list);
                downloadImages(bookId);
            }
        } else {
            RetrofitHelper.create(BookRequest.class)
                    .getChapter(new RequestEntity.Builder()
                            .setChapterId(chapterId)
                            .setPageIndex(1)
                            .setPageSize(9999)
                            .build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Chapter>() {
                        @Override
                        public void onResponseWrongOrError(String msg) {
                            Log.d("======图书下载", "图书下载错误：" + msg);
                            // Any chapter failure abandons the whole book: the entry is removed
                            // and -1 is broadcast, while chapters already cached stay for the next
                            // attempt.
                            downloadingBooks.remove(bookId);
                            sendProgressBroadcast(bookId, DOWNLOAD_PROGRESS_TIME_OUT);
                            handler.showToast("图书下载错误，请稍后再试：" + msg);
                        }

                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Chapter> responseEntity) {
                            Chapter chapter = responseEntity.getData(Chapter.class);
                            String content;
                            // A missing chapter body is stored as an empty string, so that index
                            // counts as done and the walk continues; the toast appears only for
                            // the first chapter.
                            if (chapter == null) {
                                if (cnt[0] == 0) {
                                    Toast.makeText(DownloadBookService.this, "没有章节内容", Toast.LENGTH_SHORT).show();
                                }
                                content = "";
                            } else {
                                content = chapter.getContent();
                            }
                            checkImages(bookId, content);
                            //添加章节内容到缓存数据库中
                            dbHelper.insertChapterCache(bookId, chapterId, content);

                            Log.d("章节内容下载", "第" + (cnt[0] + 1) + "章");
                            sendProgressBroadcast(bookId, (cnt[0] + 1) * 1.0f / list.size() / 2);
                            if (++cnt[0] < list.size()) {
                                downloadBookChapter(bookId, list, cnt);
                            } else {
                                dbHelper.insertChapterContents(bookId, list);
                                downloadImages(bookId);
                            }
                        }
                    });
        }
    }

    /**
     * Adds each src value of <img .../> tags in the chapter HTML to the book's URL list. The first
     * pattern matches from <img to the nearest />, and the second takes the text between src=" and
     * the next quote; for <img class="a" src="p/1.png"/> it adds p/1.png. Null or empty content
     * adds nothing.
     */
    private void checkImages(final String bookId, String chapterContent) {
        if (chapterContent != null && !chapterContent.isEmpty()) {
            ArrayList<String> list = downloadingBooks.get(bookId);
            //检测其中的图片
            Pattern imgTagPattern = Pattern.compile("<img.*?/>");
            Pattern srcPattern = Pattern.compile("(?<=src=\").*?(?=\")");
            Matcher imgTagMatcher = imgTagPattern.matcher(chapterContent);
            Matcher srcMatcher;
            while (imgTagMatcher.find()) {
                srcMatcher = srcPattern.matcher(imgTagMatcher.group());
                while (srcMatcher.find()) {
                    Log.d("图片地址", srcMatcher.group());
                    list.add(srcMatcher.group());
                }
            }

            Log.d("章节图片数量", "" + list.size());
        }
    }

    /**
     * Runs after all chapters. With no images the book finishes at once; otherwise downloads run
     * on a new thread because downloadImage uses blocking execute() calls.
     */
    private void downloadImages(final String bookId) {
        final ArrayList<String> list = downloadingBooks.get(bookId);
        if (list.isEmpty()) {
            finishBook(bookId);
        } else {
            final int[] cnt = {0};

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    downloadImage(bookId, list, cnt);
                }
            }.start();
        }
    }

    /**
     * Downloads image cnt[0] synchronously into the book's folder under the cache path, named from
     * the URL's last segment, then recurses for the next one. A failed request or unsuccessful
     * response is skipped, with an IOException only printed, so the walk carries on to the next
     * image.
     */
    private void downloadImage(final String bookId, final ArrayList<String> list, final int[] cnt) {
        final String url = list.get(cnt[0]);
        String filePath = Tools.getCachePath(getApplicationContext())
                + File.separator
                + "book" + bookId + File.separator
                + url.substring(url.lastIndexOf("/"));
        try {
            Response<ResponseBody> response = RetrofitHelper.create(RetrofitHelper.DownloadRequest.class)
                    .download(url).execute();
            if (response != null && response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    //将图片写入本地
                    Tools.writeStreamToDisk(filePath, body.byteStream());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (++cnt[0] < list.size()) {
            // Images fill the second half: with 3 images, after the first it sends 0.5 + 1/3/2 ≈
            // 0.67 and after the second ≈ 0.83; the last image sends nothing here, because
            // finishBook sends 1.
            sendProgressBroadcast(bookId, 0.5f + cnt[0] * 1.0f / list.size() / 2);
            downloadImage(bookId, list, cnt);
        } else {
            Log.d("图书下载", "图书下载完成");
            handler.showToast("图书下载完成");
            finishBook(bookId);
        }
    }

    /**
     * 图书下载结束：移出下载列表，没有其他图书在下载时停止服务，并通知进度 1
     */
    private void finishBook(String bookId) {
        downloadingBooks.remove(bookId);
        //停止服务
        if (downloadingBooks.isEmpty()) {
            stopSelf();
        }
        sendProgressBroadcast(bookId, 1f);
    }

    /**
     * Sent as a global broadcast; receivers tell books apart by the bookId extra.
     */
    private void sendProgressBroadcast(String bookId, float progress) {
        Intent intent = new Intent(ACTION_DOWNLOAD_BOOK);
        intent.putExtra(DATA_BOOK_ID, bookId);
        intent.putExtra(DATA_DOWNLOAD_PROGRESS, progress);
        sendBroadcast(intent);
    }

    /**
     * Posts toast text to the looper it was created on, so showToast can be called from the image
     * download thread.
     */
    private static class MsgHandler extends Handler {

        private Context applicationContext;

        MsgHandler(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        void showToast(String msg) {
            Message message = Message.obtain();
            message.obj = msg;
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(applicationContext,
                    (String) msg.obj, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
