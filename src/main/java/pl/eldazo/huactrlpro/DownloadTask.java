/*
 * Sends the post string as a JSON body to the first URL argument over HTTPS and reads the whole
 * response into Bytes, also writing it to file when one is set. Progress percentages go to view
 * when the content length is known. The task returns null on success or cancellation, "Empty
 * file!" for a zero content length, or the exception text with Bytes set to a single zero byte;
 * HttpResult holds the status code.
 */
package pl.eldazo.huactrlpro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends AsyncTask<String, Integer,String> {

    private Context context;
    private String post;
    /**
     * Response body after a full read; after an exception it is a single zero byte, and on cancel
     * or an empty response it is not set.
     */
    public byte[] Bytes;
    /**
     * Optional target that receives a copy of the response body; set before execute.
     */
    public File file;
	public int progress=0;
    /**
     * Optional ProgressBar or TextView that shows the percentage; set before execute.
     */
    public View view;
    public int HttpResult;
    private PowerManager.WakeLock mWakeLock;

    public DownloadTask(Context context,String post) {
        this.context = context;
        this.post=post;
    }
    /**
     * Runs on the UI thread; a ProgressBar gets the value, a TextView shows it as a number.
     */
    protected void onProgressUpdate(Integer... i) {
		super.onProgressUpdate(i);
		if (view != null) {
			progress=i[0];
			if (view instanceof ProgressBar) {
				((ProgressBar) view).setProgress(progress);
			} else if (view instanceof TextView) {
				((TextView) view).setText(String.valueOf(progress));
			}
		}
	}

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    @Override
    protected String doInBackground(String... sUrl) {

        InputStream input = null;
        ByteArrayOutputStream bos = null;
        String output=null;
        try {

            URL url = new URL(sUrl[0]);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The length is counted in UTF-8 bytes to match the encoding the writer uses.
            connection.setRequestProperty("Content-Length", Integer.toString(this.post.getBytes(StandardCharsets.UTF_8).length));
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty("X-Android-Package","pl.eldazo.huactrlpro");
            connection.setRequestProperty("X-Android-Cert", context.getResources().getString(R.string.google_hash));

            connection.setConnectTimeout(5 * 1000);

            connection.setDoOutput(true);
            // An empty post sends no body.
            if (!this.post.equals("")) {
                try (OutputStream os = connection.getOutputStream();
                     OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    writer.write(this.post);
                }
            }

            HttpResult = connection.getResponseCode();
            Log.v("MapsActivity", "GEO Result: " + HttpResult);
            // A length of -1 means unknown and is still read; only 0 ends the task early.
            int fileLength = connection.getContentLength();
            if (fileLength == 0) {
                Log.v("MapsActivity", "GEO Result: Empty file!");
                return ("Empty file!");
            }
            input = connection.getInputStream();
            bos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Cancellation closes the stream and returns null without setting Bytes.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                bos.write(data, 0, count);
                if (fileLength > 0) { // only if total length is known
                    // total is a long, so total * 100 does not overflow; e.g. 512 of 2048 bytes
                    // reports 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
            }
            Bytes = bos.toByteArray();
            if ( file != null) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(Bytes);
                }
            }

        } catch (Exception e) {
            // Any failure, including a bad URL or an HTTP error stream, ends here, and the message
            // is returned.
            Bytes=new byte[] {0};
            output=e.toString();
        } finally {
            try {
                if (bos != null) 	bos.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) { }
        }
        return output;
    }
}
