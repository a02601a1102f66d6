/*
 * Streams the body of an HTTP GET into a file under external storage through one shared OkHttp
 * client; enqueue runs the request off the caller's thread. Outcomes reach the listener on
 * OkHttp's callback thread: progress percentages while bytes arrive, then success with the file or
 * failure with the exception. A listener that touches views must therefore hand its work to the
 * main thread itself.
 */
package com.pelrolio.kdkapp;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file with OkHttp into external storage, reporting progress to a listener on
 * OkHttp's thread.
 */
public class DownloadHelper
{
    /**
     * Eagerly built instance returned by get(), so every download shares the one client and its
     * connection pool.
     */
    private static final DownloadHelper downloadHelper = new DownloadHelper();
    private final OkHttpClient client = new OkHttpClient();

    public static DownloadHelper get()
    {
        return downloadHelper;
    }

    public void download(Context context, String url, final String saveDir, final String fileName, final OnDownloadListener listener)
    {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful())
                {
                    // Closed before the early return because the body is never read on this path.
                    response.close();
                    listener.onDownloadFailed(new IOException("HTTP " + response.code()));
                    return;
                }
                // saveDir is relative to the external storage root; the result of mkdirs is
                // ignored, so a directory that cannot be made shows up as the FileOutputStream's
                // IOException below.
                File dir = new File(Environment.getExternalStorageDirectory(), saveDir);
                dir.mkdirs();
                File file = new File(dir, fileName);
                byte[] buf = new byte[8192];
                // contentLength is -1 when the server sends no length, and then no progress is
                // reported at all.
                long total = response.body().contentLength();
                long sum = 0;
                int len;
                try (InputStream is = response.body().byteStream(); OutputStream fos = new FileOutputStream(file))
                {
                    while ((len = is.read(buf)) != -1)
                    {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0)
                        {
                            // Percent of bytes so far, e.g. 4096 of 8192 gives 409600 / 8192 = 50;
                            // sum is a long, so sum * 100 stays exact for large files, and an
                            // exact length ends at 100.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                }
                catch (IOException e)
                {
                    // A read or write error ends the download with this failure call and no
                    // success call.
                    listener.onDownloadFailed(e);
                    return;
                }
                // Reached only after both streams have closed, so the file is complete when the
                // listener receives it.
                listener.onDownloadSuccess(file);
            }
        });
    }

    public interface OnDownloadListener
    {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
