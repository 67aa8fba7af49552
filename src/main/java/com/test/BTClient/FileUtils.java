/*
 * Copies a downloaded response body into a file on a new background thread. Progress is reported
 * as whole-number percentages through a listener, and the outcome is posted as a Handler message.
 * The caller supplies a Handler bound to the thread that should act on the result, while the
 * listener runs on the worker thread.
 */
package com.test.BTClient;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class FileUtils {

    //下载状态消息
    public static final int DOWNLOAD_FILE_PROGRESS = 2;
    /**
     * The worker posts SUCCESS with the file name as obj, or FAILED with error text as obj.
     */
    public static final int DOWNLOAD_FILE_SUCCESS = 3;
    public static final int DOWNLOAD_FILE_FAILED = 4;

    /**
     * Called on the download thread with values from 1 to 100, and only when the whole percentage
     * changes.
     */
    public interface OnDownloadListener {
        void onProgress(int progress);
    }

    public static void writeResponseBodyToDisk(final Handler mHandler, final ResponseBody body,
                                               final String fileName, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    File apkFile = new File(Constants.APP_PATH, fileName);
                    byte[] fileReader = new byte[4096];
                    // When the length is unknown, contentLength returns -1. Progress then stays at
                    // its last value, and the listener is never called.
                    long fileSize = body.contentLength();
                    long fileSizeDownloaded = 0;
                    InputStream inputStream = body.byteStream();
                    OutputStream outputStream = new FileOutputStream(apkFile);

                    int pold = 0;

                    while (true) {
                        int read = inputStream.read(fileReader);
                        if (read == -1) {
                            break;
                        }

                        outputStream.write(fileReader, 0, read);
                        fileSizeDownloaded += read;

                        // Example: 1,500 of 4,096 bytes gives floor(36.62) = 36. The listener
                        // fires only when this whole number changes, so a file gets at most 100
                        // calls however large it is.
                        int p = fileSize > 0 ? (int) Math.floor((double) fileSizeDownloaded / fileSize * 100) : pold;
                        if (p != pold) {
                            pold = p;
                            listener.onProgress(pold);
                        }
                    }

                    outputStream.flush();
                    inputStream.close();
                    outputStream.close();

                    // The result goes through the Handler, so the receiving thread handles it
                    // instead of this worker.
                    Message message = mHandler.obtainMessage();
                    message.what = DOWNLOAD_FILE_SUCCESS;
                    message.obj = fileName;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    Message message = mHandler.obtainMessage();
                    message.what = DOWNLOAD_FILE_FAILED;
                    // A NullPointerException gets a fixed message. For other exceptions the text
                    // is the exception message, which becomes "null" when the message is absent,
                    // because of the string joining.
                    message.obj = "" + (e instanceof NullPointerException ? "下载出错" : e.getMessage());
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

}
