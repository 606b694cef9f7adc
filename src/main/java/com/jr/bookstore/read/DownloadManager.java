/*
 * Downloads a file over HTTP as up to five parallel byte ranges into a temporary file, then
 * renames it to the target path. DownloadManager keeps one DownloadRequest and one list of
 * watchers per URL in static maps, guarded by the class lock. A request first reads the content
 * length on its own thread, splits the file into parts and starts one DownThread per part. A Timer
 * reports the combined rate each second and saves each part's byte count to SharedPreferences, so
 * a later download or resume can continue from those counts. When a request finishes or fails, its
 * URL entries are removed and every watcher is told.
 */
package com.jr.bookstore.read;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {

    /**
     * Preferences file that holds, for each URL, a comma-separated list of the bytes each part has
     * already written.
     */
    private static final String SP_NAME = "download_length_record";

    /**
     * Holds at most one request per URL. Entries leave only when a request reports finish or
     * error, so a paused request stays here and can be resumed.
     */
    private static Map<String, DownloadRequest> downloadRequestMap = new HashMap<>();
    /**
     * Watchers registered through download for each URL. The forwarding watcher reads this list on
     * every callback, so watchers added later still receive events.
     */
    private static Map<String, ArrayList<DownloadRateWatcher>> listenerMap = new HashMap<>();

    public static synchronized DownloadRequest getDownloadRequest(String url) {
        return downloadRequestMap.get(url);
    }

    /**
     * Removes the saved part lengths of every URL at once. Any later download then restarts each
     * part of an existing temp file from its own first byte.
     */
    public static void clearDownloadLengthRecord(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public static synchronized boolean contains(String url) {
        return downloadRequestMap.containsKey(url);
    }

    /**
     * 判断是否正在下载
     */
    public static synchronized boolean isDownloading(String url) {
        // Returns false both when no request exists for the URL and when the request is in any
        // state other than downloading.
        boolean isDownloading = false;
        DownloadRequest downloadRequest = downloadRequestMap.get(url);
        if (null == downloadRequest) {
            Log.e("判断是否下载中", "下载进程不存在");
        } else {
            isDownloading = downloadRequest.state == DownloadRequest.STATE_DOWNLOADING;
        }
        return isDownloading;
    }

    /**
     * 暂停下载
     */
    public static synchronized void pause(String url) {
        // A request that is already paused is left alone, so repeated pauses do not cancel or save
        // again.
        DownloadRequest downloadRequest = downloadRequestMap.get(url);
        if (null == downloadRequest) {
            Log.e("暂停下载", "下载进程不存在");
        } else if (downloadRequest.state != DownloadRequest.STATE_PAUSE) {
            downloadRequest.pause();
        }
    }

    /**
     * 开始下载
     */
    public static synchronized void resume(final String url) {
        DownloadRequest downloadRequest = downloadRequestMap.get(url);
        if (null == downloadRequest) {
            Log.e("开始下载", "下载进程不存在");
        } else {
            // This reads the content length again and rebuilds the parts. The saved lengths still
            // fit the new parts because the part count and part size depend only on the file size.
            downloadRequest.download();
        }
    }

    /**
     * 开始下载
     *
     * @param context            上下文
     * @param fileUrl            文件地址
     * @param targetFilePath     本地保存路径
     * @param downloadRateWatcher 回调
     */
    public static synchronized void download(Context context, final String fileUrl, final String targetFilePath, final DownloadRateWatcher downloadRateWatcher) {
        DownloadRequest downloadRequest = downloadRequestMap.get(fileUrl);
        //创建下载任务
        if (null == downloadRequest) {
            // A fresh request starts at once. Its state is default, not pause, so the check below
            // does not start it a second time.
            downloadRequest = new DownloadRequest(context, fileUrl, targetFilePath);
            downloadRequest.download();
            downloadRequestMap.put(fileUrl, downloadRequest);
        }
        // An existing paused request restarts here. A request that is already downloading only
        // gains the new watcher.
        if (downloadRequest.state == DownloadRequest.STATE_PAUSE) {
            downloadRequest.download();
        }
        //添加监听
        ArrayList<DownloadRateWatcher> list = listenerMap.get(fileUrl);
        if (null == list) {
            list = new ArrayList<>();
            listenerMap.put(fileUrl, list);
        }
        // Duplicates are not filtered, so passing the same watcher twice makes it receive every
        // event twice.
        list.add(downloadRateWatcher);
        //转发给该地址的所有监听
        downloadRequest.setDownloadRateWatcher(new DownloadRateWatcher() {
            @Override
            public void onRateChange(float rate) {
                super.onRateChange(rate);
                synchronized (DownloadManager.class) {
                    ArrayList<DownloadRateWatcher> list = listenerMap.get(fileUrl);
                    if (null != list && !list.isEmpty()) {
                        for (DownloadRateWatcher rateWatcher : list) {
                            rateWatcher.onRateChange(rate);
                        }
                    }
                }
            }

            @Override
            public void onError() {
                ArrayList<DownloadRateWatcher> list;
                synchronized (DownloadManager.class) {
                    // Dropping the request means the next download call builds a new one, which
                    // reads whatever lengths were last saved for this URL.
                    downloadRequestMap.remove(fileUrl);
                    list = listenerMap.remove(fileUrl);
                }
                // Watchers are notified outside the lock, from a list already removed from the
                // map. A callback that calls download again therefore registers into a new list.
                if (null != list && !list.isEmpty()) {
                    for (DownloadRateWatcher rateWatcher : list) {
                        rateWatcher.onError();
                    }
                }
            }

            @Override
            public void onFinish(String filePath) {
                ArrayList<DownloadRateWatcher> list;
                synchronized (DownloadManager.class) {
                    downloadRequestMap.remove(fileUrl);
                    list = listenerMap.remove(fileUrl);
                }
                if (null != list && !list.isEmpty()) {
                    for (DownloadRateWatcher rateWatcher : list) {
                        rateWatcher.onFinish(filePath);
                    }
                }
            }
        });
    }


    /**
     * 下载进度回调
     */
    public static abstract class DownloadRateWatcher {
        /**
         * Only the request's Timer reads and writes this, to skip ticks where the rate did not
         * change. Only the forwarding watcher's copy is ever used.
         */
        private float lastRate = 0.00f;

        public abstract void onError();

        /**
         * Does nothing by default, so a watcher need only implement error and finish.
         */
        public void onRateChange(float rate) {

        }

        public abstract void onFinish(String finishFile);
    }

    /**
     * Holds one URL's download. The state moves from default to downloading when parts start, to
     * pause on pause or on a part error, and to finished after the rename. Calling download again
     * returns it to downloading.
     */
    private static class DownloadRequest {
        static final int STATE_DEFAULT = 0;
        static final int STATE_DOWNLOADING = 1;
        static final int STATE_PAUSE = 2;
        static final int STATE_FINISHED = 3;
        private final String fileUrl;
        private final String targetFilePath;
        /**
         * Appended to targetFilePath to name the file written during the download; the rename on
         * completion removes it.
         */
        private final String tmpFileTail;
        private int threadNum;
        private int fileSize;
        private int state = STATE_DEFAULT;
        private DownloadRateWatcher downloadRateWatcher;
        private Context applicationContext;
        private Timer timer;
        private DownThread[] threads;
        /**
         * Counts the parts that ended while the request was still downloading. It is reset each
         * time the parts start.
         */
        private final AtomicInteger finishedThreadNum = new AtomicInteger();

        DownloadRequest(Context context, String fileUrl, String targetFilePath) {
            if (null != context) {
                applicationContext = context.getApplicationContext();
            }
            this.fileUrl = fileUrl;
            this.targetFilePath = targetFilePath;
            this.tmpFileTail = ".downloadTmp";
            // Creates the parent folders and an empty temp file up front. An existing temp file is
            // kept, so bytes written earlier survive for a resume.
            File file = new File(targetFilePath + tmpFileTail);
            //创建下载文件夹
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                boolean mkResult = parentFile.mkdirs();
                Log.d("====DownloadRequest", "创建下载文件夹:"+ mkResult);
            }
            //创建下载文件
            if (!file.exists()) {
                try {
                    boolean result = file.createNewFile();
                    Log.d("====DownloadRequest", "创建下载文件:"+ result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 获取每个线程已下载量
         */
        private int[] getDownloadedLengths() {
            // A missing or short saved list leaves zeros, and extra entries are ignored. For
            // example, saved "1024,512" with three parts gives [1024, 512, 0].
            int[] lens = new int[this.threadNum];
            if (null != applicationContext) {
                SharedPreferences sp = applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                String lengthStr = sp.getString(getLengthParamName(), "");
                if (!TextUtils.isEmpty(lengthStr)) {
                    String[] savedLengths = lengthStr.split(",");
                    for (int i = 0; i < lens.length && i < savedLengths.length; i++) {
                        lens[i] = Integer.parseInt(savedLengths[i]);
                    }
                }
                Log.d("======获取下载进度", getLengthParamName() + "------------lengths:" + Arrays.toString(lens));
            }
            return lens;
        }

        /**
         * 保存每个线程已下载量
         */
        private void saveDownloadedLengths() {
            if (null != applicationContext) {
                StringBuilder lengths = new StringBuilder();
                for (int i = 0; i < threadNum; i++) {
                    // Parts not created yet count as zero. For example, two parts at 300 and 0
                    // bytes are saved as "300,0", with no trailing comma.
                    lengths.append(threads[i] == null ? 0 : threads[i].length).append(i == threadNum - 1 ? "" : ",");
                }
                SharedPreferences.Editor editor = applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(getLengthParamName(), lengths.toString());
                editor.apply();
                Log.d("======保存下载进度", getLengthParamName() + "------------lengths:" + lengths);
            }
        }

        private String getLengthParamName() {
            return "lengths-" + fileUrl.replace("\\", "").replace("/", "");
        }

        /**
         * 下载文件
         */
        void download() {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        URL url = new URL(fileUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestProperty("Accept-Language", "zh-CN");
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        // Accept-Encoding identity makes this the raw byte count. It is -1 when
                        // the server sends no length or cannot be reached, which is an error.
                        fileSize = conn.getContentLength();
                        // Only the headers were needed, so the connection is closed right after
                        // the length is read and no body is consumed.
                        conn.disconnect();
                        if (fileSize <= 0) {
                            throw new IOException("文件大小未知");
                        }

                        Log.d("下载文件信息", "大小：" + fileSize + "--地址信息：" + url.toString());

                        // startDownload runs on this background thread and starts the parts on yet
                        // another thread.
                        startDownload();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // DownloadManager.download sets the watcher under this lock after this
                        // thread starts, so a quick failure waits for it.
                        synchronized (DownloadManager.class) {
                            if (downloadRateWatcher != null) {
                                downloadRateWatcher.onError();
                            }
                        }
                    }
                }
            }.start();
        }

        /**
         * 开始下载
         */
        private void startDownload() {
            // download has already rejected sizes of zero or less before calling this.
            if (fileSize > 0) {
                //设置线程数
                threadNum = fileSize < 100 * 1024 ? 1 : (fileSize < 1024 * 1024 ? 2 : 5);
                threads = new DownThread[threadNum];
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        RandomAccessFile tmpFile = null;
                        try {
                            //每个线程下载量
                            int partSize = fileSize / threadNum + 1;
                            Log.d("开始下载", "======>>>fileSize:"+fileSize+"--partSize:"+partSize+"--fileUrl:"+fileUrl);
                            //设置文件大小
                            tmpFile = new RandomAccessFile(targetFilePath + tmpFileTail, "rwd");
                            // Pre-sizes the temp file so each part can seek to its own offset and
                            // write on its own. In "rwd" mode, content is written to storage
                            // synchronously.
                            tmpFile.setLength(fileSize);
                            tmpFile.close();
                            // The state must be downloading before any part starts, because parts
                            // leave their loop and skip the completion count in any other state.
                            state = STATE_DOWNLOADING;
                            finishedThreadNum.set(0);
                            //开启线程下载
                            int[] lenArray = getDownloadedLengths();
                            if (null == lenArray || lenArray.length != threadNum) {
                                lenArray = new int[threadNum];
                            }
                            for (int i = 0; i < threadNum; i++) {
                                int startPos = i * partSize;
                                threads[i] = new DownThread(startPos, Math.min(partSize, fileSize - startPos), targetFilePath + tmpFileTail, lenArray[i]);
                                threads[i].start();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (tmpFile != null) {
                                try {
                                    tmpFile.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }.start();
                //通知下载进度界面
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                // This first runs after one second, then every second, until a start, pause, error
                // or finish cancels it. It notifies only when the rate changes, and it saves lengths
                // on each tick, so saved progress lags by about a second at most.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        float rate = getCompleteRate();
                        // Once finished at the full rate, a tick neither notifies nor saves, so
                        // the saved lengths stay as they were.
                        if (rate == 1.0f && state == STATE_FINISHED) {
                            return;
                        } else if (downloadRateWatcher != null && rate != downloadRateWatcher.lastRate) {
                            downloadRateWatcher.lastRate = rate;
                            downloadRateWatcher.onRateChange(rate);
                        }
                        saveDownloadedLengths();
                    }
                }, 1000, 1000);
            }
        }

        private void pause() {
            // Setting the state makes each part leave its read loop after its current buffer and
            // skip the completion count.
            state = STATE_PAUSE;
            if (timer != null) {
                timer.cancel();
            }
            saveDownloadedLengths();
        }

        private void setDownloadRateWatcher(DownloadRateWatcher downloadRateWatcher) {
            this.downloadRateWatcher = downloadRateWatcher;
        }

        private float getCompleteRate() {
            int sumSize = 0;
            for (int i = 0; i < threadNum; i++) {
                sumSize += threads[i] == null ? 0 : threads[i].length;
            }
            // Only the timer calls this, and the timer exists only after fileSize was found to be
            // above zero. For example, 1,000,000 of 2,000,000 bytes gives 0.5.
            return sumSize * 1.0f / fileSize;
        }

        private void finishDownload() {
            this.state = STATE_FINISHED;
            this.timer.cancel();
            this.timer.purge();
            if (downloadRateWatcher != null) {
                // Passes the final path, not the temp path. The forwarding watcher then clears
                // this URL from both maps.
                downloadRateWatcher.onFinish(targetFilePath);
            }
        }

        private class DownThread extends Thread {
            private final int startPos;
            private final int partSize;
            /**
             * Holds the temp file path and hides the outer field of the same name, so inside this
             * class targetFilePath means the .downloadTmp file.
             */
            private final String targetFilePath;
            /**
             * Bytes of this part already on disk. It starts from saved progress and is read by the
             * timer on another thread.
             */
            public int length;

            DownThread(int startPos, int partSize, String targetFilePath, int length) {
                this.startPos = startPos;
                this.partSize = partSize;
                this.targetFilePath = targetFilePath;
                this.length = length;
            }

            @Override
            public void run() {
                // This is the same as length < partSize. A part whose saved length already
                // reaches that makes no request and goes straight to the completion count.
                if (startPos + length < startPos + partSize) {
                    InputStream inStream = null;
                    RandomAccessFile partFile = null;
                    try {
                        // 下载文件的url
                        URL url = new URL(fileUrl);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        // 设置连接超时为5秒
                        conn.setConnectTimeout(5000);
                        // 设置请求的类型
                        conn.setRequestMethod("GET");
                        // 设置请求的头
                        conn.setRequestProperty(
                                "Accept",
                                "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                        // 设置客户端语言
                        conn.setRequestProperty("Accept-Language", "zh-CN");
                        // 设置获取服务端数据编码
                        conn.setRequestProperty("Charset", "UTF-8");
                        // 设置下载的开始位置和结束位置
                        conn.setRequestProperty("Range", "bytes=" + (startPos + length) + "-" + (startPos + partSize - 1));
                        // The range is inclusive at both ends. A part starting at 400,001 with
                        // 1,000 bytes saved and a partSize of 400,001 asks for
                        // bytes=401001-800001.
                        Log.d("更新下载", "======>>>(startPos + length):"+(startPos + length)+"--(startPos + partSize - 1):"+(startPos + partSize - 1));
                        inStream = conn.getInputStream();
                        // A server that ignores Range sends the whole file from byte 0.
                        if (startPos + length > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            throw new IOException("服务器不支持断点下载");
                        }

                        partFile = new RandomAccessFile(targetFilePath, "rwd");
                        // Seeks past the bytes this part wrote earlier, so a resumed part
                        // continues after them instead of writing over them.
                        partFile.seek(startPos + length);
                        byte[] buffer = new byte[1024];
                        int readCount;
                        while ((readCount = inStream.read(buffer)) > 0) {
                            partFile.write(buffer, 0, readCount);
                            length += readCount;
                            // Checked after the write and the count, so the last buffer read is
                            // recorded before the loop stops on a pause.
                            if (state != STATE_DOWNLOADING) {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // This stops the other parts too, so no part counts and the temp file stays.
                        pause();
                        if (downloadRateWatcher != null) {
                            downloadRateWatcher.onError();
                        }
                    } finally {
                        if (partFile != null) {
                            try {
                                partFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (inStream != null) {
                            try {
                                inStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.d("更新下载", "======>>>线程下载量:"+length);
                // The last thread to reach this count renames the temp file. A paused or failed
                // part does not count, so the temp file stays for resume.
                if (state == STATE_DOWNLOADING && finishedThreadNum.incrementAndGet() >= threads.length) {
                    //改为原名
                    final String newFileName = targetFilePath.substring(0, targetFilePath.indexOf(tmpFileTail));
                    Log.d("下载完成，修改文件名", "======>>>原文件名:"+targetFilePath+"--新文件名:"+newFileName);
                    boolean renamed = new File(targetFilePath).renameTo(new File(newFileName));
                    Log.d("下载完成，修改文件名", "======>>>修改结果:"+renamed);
                    if (renamed) {
                        finishDownload();
                    } else {
                        // If the rename fails, one more attempt runs after one second. That
                        // attempt only logs its result and sends no finish callback.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.d("重试修改文件名", "======>>>原文件名:"+targetFilePath+"--新文件名:"+newFileName);
                                boolean result = new File(targetFilePath).renameTo(new File(newFileName));
                                Log.d("重试修改文件名", "======>>>修改结果:"+result);
                            }
                        }, 1000L);
                    }
                }
            }

        }

    }

}
