/*
 * Uploads local image files to servers with hand-built multipart/form-data POST requests over
 * HttpURLConnection. Two instance methods send a file to the app's own API, whose base URL comes
 * from the manifest metadata "API_URL". They do the network I/O on the calling thread and return
 * true or false. The nested UploadTask runs an upload on an AsyncTask worker thread. It writes a
 * set of signed form fields ahead of the file and reports start, percent progress and the response
 * body to an UploadListener, tagged with a random upload id. uploadFileWithPolicy links these
 * pieces: it asks the server API for an upload form, copies that form's fields into a map whose
 * "url" entry is the target, and starts an UploadTask only when that URL is present.
 */
package com.ralrevan.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Although it extends Application, the helper is built directly with a caller's Context. It does
 * all its work through that context and the RalreVan application cast from it, not through its own
 * Application state.
 */
public class UploadHelper extends Application {
    /**
     * Source of manifest metadata, the device id, the session id and package info for the request
     * headers.
     */
    Context context;
    /**
     * The constructor's cast throws ClassCastException unless the context's application is a
     * RalreVan.
     */
    RalreVan app;

    public UploadHelper(Context context) {
        this.context = context;
        app = (RalreVan) this.context.getApplicationContext();
    }

    /**
     * fileName is a local file path. tempFileName, when it is neither null nor empty, replaces
     * that path as the filename in the part header. Returns true once the response body has been
     * read. Returns false on an empty name, a missing file or any exception, and an HTTP error
     * status counts as an exception because getInputStream throws on it.
     */
    public boolean uploadProfilePicture(String fileName, String tempFileName){
        if (fileName == null || fileName.equals("")) {
            return false;
        }
        String pathToOurFile = fileName;
        // Builds the API base URL with a query that selects the setProfilePicture call and
        // setPrimary=1.
        String urlServer = AppUtils.getMetaDataString(context, "API_URL") + "?call=setProfilePicture&setPrimary=1";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary must match the Content-Type header and both delimiter lines. The opening
        // delimiter is "--" plus the boundary, and the closing one also ends with "--".
        String boundary =  "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Caps a single read at 1,048,576 bytes.
        int maxBufferSize = 1*1024*1024;
        try
        {
            FileInputStream fileInputStream;

            File file = new File(pathToOurFile);
            // isFile is false for both directories and missing paths, so the method returns before
            // any connection is opened.
            if(!file.isFile()){
                Log.e("uploadFile", "File not found: " + pathToOurFile);
                return false;
            }
            fileInputStream = new FileInputStream( file );
            URL url = new URL( urlServer );

            // "UNKNOWN" stays as the VERSION header if the package lookup below fails.
            String versionName="UNKNOWN";
            String userType = "free";
            // The TYPE header becomes "paid" when the session reports it is available; otherwise
            // it stays "free".
            if(app.getUserSession().isAvailable(context)){
                userType = "paid";
            }
            // A failed package lookup is only logged, so the upload still goes ahead.
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            // openConnection does not connect yet. The connection opens at getOutputStream, so
            // every setRequestProperty call has to come before that point, or HttpURLConnection
            // rejects it.
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches( false );
            conn.setRequestMethod( "POST" );

            conn.setRequestProperty( "Connection", "Keep-Alive" );
            conn.setRequestProperty( "ENCTYPE", "multipart/form-data");
            conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary="+boundary );
            // Custom headers tell the server the device id, session id, app version and user tier
            // alongside the file.
            conn.setRequestProperty( "IMEI", AppUtils.getDeviceUniqueId(context));
            conn.setRequestProperty( "SESSION", AppUtils.getSessionId(context));
            conn.setRequestProperty("VERSION", versionName);
            conn.setRequestProperty("TYPE", userType);
            conn.setRequestProperty( "file", fileName );


            DataOutputStream dataOutputStream = new DataOutputStream( conn.getOutputStream() );
            dataOutputStream.writeBytes( twoHyphens + boundary + lineEnd);
            // Picks the reported filename. For example, with fileName "/sdcard/a.jpg" and
            // tempFileName "b.jpg" the header carries "filename=b.jpg"; with tempFileName empty it
            // carries the full path.
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename="
                    + (tempFileName == null || tempFileName.isEmpty() ? fileName : tempFileName) + lineEnd);

            // This blank line ends the part headers; the raw file bytes follow directly.
            dataOutputStream.writeBytes(lineEnd);

            // The buffer is sized once, from the first available() estimate capped at 1 MiB. For
            // example, 3,000,000 available bytes give a 1,048,576-byte buffer, and later reads ask
            // for min(remaining, cap), which never exceeds that size.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min( bytesAvailable, maxBufferSize );
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read( buffer, 0, bufferSize );

            // Once available() reaches 0, bufferSize becomes 0, and a read of length 0 returns 0,
            // which ends the loop.
            while ( bytesRead > 0 )
            {
                dataOutputStream.write( buffer, 0, bufferSize );
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min( bytesAvailable, maxBufferSize );
                bytesRead = fileInputStream.read( buffer, 0, bufferSize );
            }

            // CRLF terminates the file data, then the closing delimiter with its trailing "--"
            // ends the multipart body.
            dataOutputStream.writeBytes( lineEnd );
            dataOutputStream.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd );
            dataOutputStream.flush();
            // Closing the output stream completes the request body before getResponseCode sends it
            // and waits for the status line.
            dataOutputStream.close();


            Log.i( "uploadFile", "HTTP Response is: "
                    + conn.getResponseCode() + ": " + conn.getResponseMessage());

            InputStream responseStream = conn.getInputStream();

            BufferedReader responseStreamReader =
                    new BufferedReader(new InputStreamReader(responseStream));

            String line = "";
            StringBuilder stringBuilder = new StringBuilder();

            // readLine strips line terminators, so the body is joined without newlines; it is only
            // logged.
            while((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            responseStreamReader.close();

            String response = stringBuilder.toString();
            Log.d("response", response);
            fileInputStream.close();

            // Success does not depend on what the body says, only on reaching this point without
            // an exception.
            return true;

        } catch( Exception ex ) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Posts a file to the setMeetupPicture call for one meetup. Both the id and the path must be
     * non-empty. It sends only the IMEI and file headers, always uses fileName as the part's
     * filename and never reads the body. It returns true once a status has been received, whatever
     * that status is.
     */
    public boolean uploadMeetupPicture(String meetupId, String fileName){
        if(meetupId == null || meetupId.isEmpty() || fileName == null || fileName.equals("")){
            return false;
        }
        String pathToOurFile = fileName;
        // The meetup id is appended to the query as given.
        String urlServer = AppUtils.getMetaDataString(context, "API_URL") + "?call=setMeetupPicture&id=" + meetupId;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1*1024*1024;
        try
        {
            FileInputStream fileInputStream;
            File file = new File(pathToOurFile);
            if(!file.isFile()){
                Log.e("uploadFile", "File not found: " + pathToOurFile);
                return false;
            }
            fileInputStream = new FileInputStream( file );
            URL url = new URL( urlServer );


            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches( false );
            conn.setRequestMethod( "POST" );

            conn.setRequestProperty( "Connection", "Keep-Alive" );
            conn.setRequestProperty( "ENCTYPE", "multipart/form-data");
            conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary="+boundary );
            conn.setRequestProperty( "IMEI", AppUtils.getDeviceUniqueId(context));
            conn.setRequestProperty( "file", fileName );


            DataOutputStream dataOutputStream = new DataOutputStream( conn.getOutputStream() );
            dataOutputStream.writeBytes( twoHyphens + boundary + lineEnd);
            // The filename here is the whole path passed in, not just its last segment.
            dataOutputStream.writeBytes( "Content-Disposition: form-data; name=\"file\";filename=" + fileName + lineEnd);

            dataOutputStream.writeBytes(lineEnd);

            // Uses the same capped chunking as uploadProfilePicture.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min( bytesAvailable, maxBufferSize );
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read( buffer, 0, bufferSize );

            while ( bytesRead > 0 )
            {
                dataOutputStream.write( buffer, 0, bufferSize );
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min( bytesAvailable, maxBufferSize );
                bytesRead = fileInputStream.read( buffer, 0, bufferSize );
            }

            // The closing delimiter must be written before the status is requested, because
            // requesting it sends the buffered body and waits for the server.
            dataOutputStream.writeBytes( lineEnd );
            dataOutputStream.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd );


            Log.i( "uploadFile", "HTTP Response is: "
                    + conn.getResponseCode() + ": " + conn.getResponseMessage());
            fileInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();
            // A 4xx or 5xx status still returns true here, since only the code and message are
            // read.
            return true;

        } catch( Exception ex ) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Raw AsyncTask whose doInBackground returns the response body as a String, or null. The URL
     * arguments passed to execute are ignored; the target URL comes from the formFields "url"
     * entry.
     */
    public static class UploadTask extends AsyncTask {
        /**
         * May be null. Every callback checks it first.
         */
        UploadListener listener;
        Resources resources;
        Context context;
        RalreVan app;
        /**
         * filePath is the local source, fileName is its last path segment, and uploadId tags every
         * callback for this task.
         */
        String filePath = "", fileName = "", uploadId = "";
        /**
         * Checked before each chunk is written. Once it is true, the upload stops and the task's
         * result is null.
         */
        boolean cancelled = false;
        /**
         * The constructor replaces this empty map with the caller's map, which holds the target
         * URL and the form fields.
         */
        HashMap<String, String> formFields = new HashMap<>();

        /**
         * onStart fires before the upload, onProgress carries a 0 to 100 percent, and onComplete
         * carries the response body or null; all three are called on the UI thread.
         */
        public interface UploadListener{
            void onStart(String filePath, String fileName, String uploadId);
            void onProgress(int progressPercent, String uploadId);
            void onComplete(String filePath, String result, String uploadId);
        }

        /**
         * fileName is the text after the last "/". For example, "/sdcard/DCIM/p.jpg" gives
         * "p.jpg", and a path with no slash gives the whole path because lastIndexOf returns -1
         * and -1 + 1 is 0. A null filePath throws at substring.
         */
        public UploadTask(Context context, String filePath, HashMap<String, String> formFields, UploadListener listener){
            this.context = context;
            this.app = (RalreVan) this.context.getApplicationContext();
            this.resources = this.context.getResources();

            this.filePath = filePath;
            this.fileName = this.filePath.substring(this.filePath.lastIndexOf("/") + 1);
            // The random hash lets a listener tell apart callbacks from uploads that run at the
            // same time.
            this.uploadId = AppUtils.generateRandomHash();
            this.formFields = formFields;
            if(listener != null){
                setListener(listener);
            }
        }

        /**
         * Runs on the UI thread before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            if(listener != null){
                listener.onStart(filePath, fileName, uploadId);
            }
        }

        /**
         * Returns null when the path or URL is empty, the file is missing, the task is cancelled
         * or any exception occurs. Otherwise it returns the response body joined without newlines.
         */
        protected String uploadFile(URL... urls) {
            String response = null;
            InputStream inputStream = null;
            BufferedReader reader = null;
            HttpURLConnection connection = null;
            try {
                if(!AppUtils.isNotEmpty(this.filePath)){
                    return response;
                }
                String urlServer = formFields.get("url");
                if(!AppUtils.isNotEmpty(urlServer)){
                    return response;
                }
                File file = new File(this.filePath);
                if(!file.isFile()){
                    Log.e("uploadFile", "File not found: " + this.filePath);
                    return null;
                }

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Must match the Content-Type header below and every delimiter line written in
                // this method.
                String boundary =  "9431149156168";
                int bytesRead, bytesAvailable, bufferSize;
                byte[] buffer;
                try
                {
                    FileInputStream fileInputStream;
                    fileInputStream = new FileInputStream( file );
                    URL url = new URL( urlServer );

                    connection = (HttpURLConnection)url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    // Connecting is limited to 60 seconds, and no read timeout is set.
                    connection.setConnectTimeout(60000);
                    connection.setRequestMethod( "POST" );

                    connection.setRequestProperty( "Connection", "Keep-Alive" );
                    connection.setRequestProperty( "ENCTYPE", "multipart/form-data");
                    connection.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary );
                    connection.setRequestProperty( "IMEI", AppUtils.getDeviceUniqueId(context));
                    // Unlike the part header, this header carries the full local path.
                    connection.setRequestProperty( "file", this.filePath );



                    DataOutputStream dataOutputStream = new DataOutputStream( connection.getOutputStream() );
                    // Each recognized key becomes one text part. Some names are rewritten:
                    // "algorithm" becomes "x-amz-algorithm", "policy" becomes "Policy" and
                    // "content-type" becomes "Content-Type". Unlisted keys, "url" among them, are
                    // not sent. Order follows HashMap iteration, and every text part comes before
                    // the file part.
                    if(formFields != null && !formFields.isEmpty()){

                        for (Map.Entry<String, String> pair : formFields.entrySet()) {
                            String key = pair.getKey();
                            String value = pair.getValue();
                            String lineBuilder = "";
                            if(key.equalsIgnoreCase("key")){
                                // A text part is the delimiter line, the disposition header, a
                                // blank line, then the value and CRLF. For example, key "key" with
                                // value "u/p.jpg" writes "--<boundary>", "Content-Disposition:
                                // form-data; name=\"key\"", an empty line and "u/p.jpg".
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"key\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("acl")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"acl\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("success_action_status")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"success_action_status\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("content-type")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"Content-Type\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("policy")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"Policy\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("algorithm")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-algorithm\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("credential")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-credential\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("date")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-date\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("expires")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-expires\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("signature")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-signature\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("user")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-meta-user\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("hash")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-meta-hash\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                            else if(key.equalsIgnoreCase("rand")){
                                lineBuilder = twoHyphens + boundary + lineEnd +
                                        "Content-Disposition: form-data; name=\"x-amz-meta-rand\"" + lineEnd +
                                        lineEnd +
                                        value + lineEnd;
                                dataOutputStream.writeBytes( lineBuilder);
                            }
                        }
                    }
                    String writeLine = twoHyphens + boundary + lineEnd;
                    // The file part quotes the bare fileName and ends its headers with a blank
                    // line.
                    writeLine = writeLine + "Content-Disposition: form-data; name=\"file\"; filename=\"" + this.fileName + "\"" + lineEnd + lineEnd;
                    dataOutputStream.writeBytes( writeLine );
                    // Captured once and used as the denominator for every progress percentage.
                    bytesAvailable = fileInputStream.available();
                    // Chunk size is a 200th of the file length, so the loop below runs about 200
                    // times and progress rises in roughly half-percent steps (a 1,000,000-byte
                    // file gives 5,000-byte chunks). A file shorter than 200 bytes goes a byte at
                    // a time.
                    bufferSize = Math.max((int)file.length()/200, 1);
                    buffer = new byte[bufferSize];
                    bytesRead = fileInputStream.read( buffer, 0, bufferSize );
                    // Running count of file bytes written, used as the numerator for progress.
                    int totalUpload = 0;

                    while ( bytesRead > 0 )
                    {
                        // The flag is polled once per chunk, so a cancellation takes effect before
                        // the next write.
                        if(cancelled){
                            return null;
                        }
                        else{
                            // Writes only bytesRead bytes, so a short final read does not resend
                            // stale buffer contents.
                            dataOutputStream.write( buffer, 0, bytesRead );
                            totalUpload = totalUpload + bytesRead;
                            // The multiplication is done in long because int would overflow for
                            // large files: 25,000,000 × 100 = 2,500,000,000 exceeds 2,147,483,647.
                            // An empty file never reaches this line, since its first read returns
                            // -1, so there is no division by zero.
                            int curProgress = (int) (totalUpload * 100L / bytesAvailable);
                            Log.d("Progress", curProgress + "");
                            // publishProgress hands the value to onProgressUpdate on the UI
                            // thread.
                            publishProgress(new Integer[]{curProgress});
                            bytesRead = fileInputStream.read( buffer, 0, bufferSize );
                        }
                    }


                    // The leading CRLF ends the file data before the closing delimiter.
                    writeLine = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
                    dataOutputStream.writeBytes( writeLine );
                    Log.d("dataOutputStream", dataOutputStream.toString());
                    // Asking for the code sends the request and blocks until the server's status
                    // line arrives.
                    Log.d( "HTTP Response", connection.getResponseCode() + ": " + connection.getResponseMessage());

                    // An HTTP error status makes getInputStream throw, so the inner catch returns
                    // null.
                    inputStream = connection.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    reader.close();

                    // Only reached when the whole body has been read, and it becomes the task's
                    // result.
                    response = stringBuilder.toString();
                    Log.d("response", response);
                    fileInputStream.close();
                    dataOutputStream.flush();
                    dataOutputStream.close();

                } catch( Exception ex ) {
                    ex.printStackTrace();
                    return null;
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return response;
        }

        /**
         * Runs on a worker thread. uploadFileWithPolicy calls execute with a URL[], so the cast
         * holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return uploadFile((URL[]) params);
        }

        /**
         * Runs on the UI thread with the Integer[] given to publishProgress.
         */
        @Override
        protected void onProgressUpdate(Object[] values){
            reportProgress((Integer[]) values);
        }

        /**
         * progress[0] is the single percent value published per chunk.
         */
        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            if(listener != null){
                listener.onProgress(progress[0], uploadId);
            }
        }

        /**
         * Runs on the UI thread with doInBackground's String or null.
         */
        @Override
        protected void onPostExecute(Object result){
            reportResult((String) result);
        }

        /**
         * A null result reaches onComplete unchanged, so listeners have to treat null as a failed
         * or cancelled upload.
         */
        protected void reportResult(String result) {
            super.onPostExecute(result);
            if(listener != null){
                listener.onComplete(filePath, result, uploadId);
            }
        }

        /**
         * Callbacks read the field each time, so a listener set later receives every event that
         * fires after it is set.
         */
        public void setListener(UploadListener listener){
            this.listener = listener;
        }
    }

    /**
     * Returns at once. The form request and the upload both finish asynchronously, and the
     * listener hears about the upload only if a task is actually started.
     */
    public static void uploadFileWithPolicy(final Activity activity, final String filePath, final UploadTask.UploadListener listener){
        // The task and the toasts get the application context; the Activity is passed only to
        // generateMediaUploadForm.
        final Context context = activity.getApplicationContext();
        RalreVan app = (RalreVan) context.getApplicationContext();
        app.getUserSession().setUploadCallback(null);
        if(AppUtils.isNotEmpty(filePath)){
            app.getServerApi().generateMediaUploadForm(activity, new ApiCallback(){
                @Override
                public void onResponse(String endpoint, JSONObject response, String error){
                    super.onResponse(endpoint, response, error);
                    // Success means an empty error string and a non-null response. The fields may
                    // sit under "data" as a JSON string, or at the top level.
                    if(!AppUtils.isNotEmpty(error) && response != null){
                        try{
                            JSONObject data = response;
                            if(response.has("data")){
                                // When present, "data" is read as a string and parsed again as
                                // JSON; otherwise the fields are read from the top-level object.
                                data = new JSONObject(response.getString("data"));
                            }
                            // Each field is copied only when hasValue reports it present, so
                            // missing fields are simply left out of the multipart body.
                            HashMap<String, String> formFields = new HashMap<>();
                            if(AppUtils.hasValue(data, "url")){
                                formFields.put("url", data.getString("url"));
                            }
                            if(AppUtils.hasValue(data, "key")){
                                formFields.put("key", data.getString("key"));
                            }
                            if(AppUtils.hasValue(data, "content-type")){
                                formFields.put("content-type", data.getString("content-type"));
                            }
                            if(AppUtils.hasValue(data, "acl")){
                                formFields.put("acl", data.getString("acl"));
                            }
                            if(AppUtils.hasValue(data, "success_action_status")){
                                formFields.put("success_action_status", data.getString("success_action_status"));
                            }
                            if(AppUtils.hasValue(data, "policy")){
                                formFields.put("policy", data.getString("policy"));
                            }
                            if(AppUtils.hasValue(data, "algorithm")){
                                formFields.put("algorithm", data.getString("algorithm"));
                            }
                            if(AppUtils.hasValue(data, "credential")){
                                formFields.put("credential", data.getString("credential"));
                            }
                            if(AppUtils.hasValue(data, "date")){
                                formFields.put("date", data.getString("date"));
                            }
                            if(AppUtils.hasValue(data, "expires")){
                                formFields.put("expires", data.getString("expires"));
                            }
                            if(AppUtils.hasValue(data, "signature")){
                                formFields.put("signature", data.getString("signature"));
                            }
                            // "user" always comes from the signed-in account's user id, not from
                            // the response, and it is sent as x-amz-meta-user.
                            formFields.put("user", app.getUserSession().getAccount(context).getUserId());
                            if(AppUtils.hasValue(data, "hash")){
                                formFields.put("hash", data.getString("hash"));
                            }
                            if(AppUtils.hasValue(data, "rand")){
                                formFields.put("rand", data.getString("rand"));
                            }
                            // Without a URL no task is created, so neither a toast nor any
                            // listener callback follows.
                            if(AppUtils.isNotEmpty(formFields.get("url"))){
                                UploadTask uploadTask = new UploadTask(context, filePath, formFields, listener);
                                // The empty URL array only satisfies execute's signature; the task
                                // reads its target from formFields.
                                uploadTask.execute(new URL[0]);
                            }
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    else{
                        // Shown when the API returned an error string or no response body.
                        AppUtils.showToast(context, "There was a problem uploading the file, please try again", Toast.LENGTH_LONG);
                    }
                }
            });
        }
        else{
            // An empty path stops here, before any request to the server.
            AppUtils.showToast(context, "No valid file found, please try again", Toast.LENGTH_LONG);
        }
    }
}
