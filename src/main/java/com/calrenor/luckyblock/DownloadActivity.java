/*
 * Downloads the first object of an S3 bucket and passes it to an import intent. onCreate sizes the
 * window, builds the S3 client and TransferUtility, requests storage permission and runs
 * GetFileListTask, which lists the bucket in the background, then calls beginDownload on the first
 * key and then initData. initData shows the last recorded download transfer as the single list row
 * and attaches DownloadListener, whose callbacks refresh that row through updateList; on
 * completion the listener copies the file into a Download subfolder, fires the import intent and
 * finishes. onPause detaches the listener and onResume reattaches it once the static
 * downloadTrigger is set.
 */
package com.calrenor.luckyblock;

import android.Manifest;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadActivity extends ListActivity {

    private static final String TAG = "DownloadActivity";
    /**
     * fileName is the object key set by beginDownload and reused to name the copy on completion;
     * status is the intent extra "Result", and only "OK" in any letter case enables the
     * already-installed exit.
     */
    private String fileName, status;
    /**
     * Local path of the transfer row, refreshed on every updateList call; it is both the copy
     * source and the import target, and onStateChanged calls updateList first so it is current
     * before COMPLETED is handled.
     */
    private String mPath;
    /**
     * Sentinel for checkedIndex; any value below zero means no row is selected.
     */
    private static final int INDEX_NOT_CHECKED = -1;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 5;
    private Button btnPause;
    private Button btnResume;
    private Button btnCancel;
    private Button btnDelete;
    private Button btnDownload;
    private Button btnPauseAll;
    private Button btnCancelAll;
    /**
     * Static, so the flag is shared by every instance of this activity in the process; it is set
     * once a transfer reaches COMPLETED.
     */
    private static boolean isDownloaded = false;
    private int checkedIndex;
    /**
     * Static and shared across instances; a fresh onCreate clears it through onPreExecute before
     * its first onResume, and onPostExecute sets it only after a download has been started.
     */
    private static boolean downloadTrigger = false;
    private TransferUtility transferUtility;
    private SimpleAdapter simpleAdapter;
    private AmazonS3Client s3;
    /**
     * Backing list of the adapter, so it is cleared and refilled in place rather than replaced; it
     * first holds one "key" map per bucket object, then initData replaces those with the single
     * transfer row.
     */
    private ArrayList<HashMap<String, Object>> transferRecordMaps;
    private static final int DOWNLOAD_SELECTION_REQUEST_CODE = 1;
    private TransferObserver observer;
     /**
      * Screen size in pixels and a window height read from a dimension resource, used once in
      * onCreate.
      */
     private int width, height, windowHeight;
   /**
     * Observers of all download transfers.
     */
    private List<TransferObserver> observers;
    private GoogleApiClient client;
    /**
     * Order matters here: initUI builds simpleAdapter before GetFileListTask runs, because
     * onPostExecute and initData call notifyDataSetChanged on it; the permission request is
     * asynchronous, so the listing starts without waiting for the user's answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_download);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            width=dm.widthPixels;
            height=dm.heightPixels;

            windowHeight = (int) (getResources().getDimension(R.dimen.height));
            // The window is 90 percent of the screen width, cast down to an int, e.g. 1080 px
            // gives 972 px; the height is fixed by the resource.
            getWindow().setLayout((int) (width * .9), windowHeight);
                getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.rounded_corner));

        transferUtility = Util.getTransferUtility(this);
        checkedIndex = INDEX_NOT_CHECKED;

        transferRecordMaps = new ArrayList<HashMap<String, Object>>();
        s3 = Util.getS3Client(DownloadActivity.this);
        Bundle b = getIntent().getExtras();

        // Without extras status stays null, which beginDownload treats the same as any value other
        // than "OK".
        if(b!=null) {
            status = b.getString("Result");

        }
        initUI();
        initpermissions();
        new GetFileListTask().execute();
    }
    /**
     * Asks for read and write external storage in one dialog when read access is missing; nothing
     * is requested when the rationale check on the permission it names returns true.
     */
    public void initpermissions() {
        if (ContextCompat.checkSelfPermission(DownloadActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(DownloadActivity.this,
                    Manifest.permission.READ_CONTACTS)) {
                // One request for both, since a second request made while the first is pending
                // is dropped.
                ActivityCompat.requestPermissions(DownloadActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }
    }

    /**
     * onPreExecute runs inside execute() in onCreate, so the first onResume sees false; later
     * resumes rebuild the row and reattach the listener that onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (downloadTrigger) {
            initData();
        }
    }

    /**
     * Detaches the listener from every recorded download so no callback updates the list while the
     * activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (observers != null && !observers.isEmpty()) {
            for (TransferObserver observer : observers) {
                observer.cleanTransferListener();
            }
        }
    }

    /**
     * Rebuilds the list as one row for the last observer. With three transfers, i is 0 and then 1
     * for the first two, so only the third meets i + 1 == 3; since i grows only in the else
     * branch, the loop amounts to picking index size - 1, and an empty list leaves no rows.
     */
    private void initData() {
        transferRecordMaps.clear();
        int i = 0;

        // Use TransferUtility to get all download transfers.
        observers = transferUtility.getTransfersWithType(TransferType.DOWNLOAD);
        // One listener instance serves every observer it is attached to; it ignores the id and
        // always refreshes row 0.
        TransferListener listener = new DownloadListener();
        for (TransferObserver observer : observers) {
            if(i + 1 == observers.size()) {
                // Only the most recent transfer gets an entry in
                // transferRecordMaps, shown as a single row in the UI
                HashMap<String, Object> map = new HashMap<String, Object>();
                Util.fillMap(map, observer, false);
                transferRecordMaps.add(map);

                // Sets listeners to in progress transfers
                if (TransferState.WAITING.equals(observer.getState())
                        || TransferState.WAITING_FOR_NETWORK.equals(observer.getState())
                        || TransferState.IN_PROGRESS.equals(observer.getState())) {
                    observer.setTransferListener(listener);

                }
            }
            else {
                i++;
                continue;
            }
        }
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each row map to record_item views; the binder casts the value by view id, so
     * Util.fillMap must supply "checked" as Boolean, "progress" as Integer, "state" as
     * TransferState and the other keys as String.
     */
    private void initUI() {
        simpleAdapter = new SimpleAdapter(this, transferRecordMaps, R.layout.record_item,
                new String[] {
                        "checked", "fileName", "progress", "bytes", "state", "percentage"
                },
                new int[] {
                        R.id.radioButton1, R.id.textFileName, R.id.progressBar1,
                        R.id.textBytes, R.id.textState, R.id.textPercentage
                });
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                switch(view.getId()) {
                    case R.id.radioButton1:
                        RadioButton radio = (RadioButton) view;
                        // A missing "checked" key arrives as null and throws NullPointerException
                        // on unboxing rather than showing an unchecked button.
                        boolean checked = (Boolean) data;
                        radio.setChecked(checked);
                        return true;
                    case R.id.textFileName:
                        TextView fileName = (TextView) view;
                        String filePath = (String) data;
                        // Strips everything up to the last slash, so "dir/mod.js" shows as
                        // "Downloading mod.js".
                        String downloadingText = "Downloading "+filePath.substring(filePath.lastIndexOf("/")+1);

                        fileName.setText(downloadingText);
                        return true;
                    case R.id.progressBar1:
                        ProgressBar progress = (ProgressBar) view;
                        int progressInt = (Integer) data;
                        progress.setProgress(progressInt);
                        return true;
                    case R.id.textBytes:
                        TextView bytes = (TextView) view;
                        String bytesStr = (String) data;
                        bytes.setText(bytesStr);
                        return true;
                    case R.id.textState:
                        TextView state = (TextView) view;
                        TransferState transferState = (TransferState) data;
                        // Shows the enum constant's name, e.g. IN_PROGRESS or COMPLETED.
                        state.setText(transferState.toString());
                        return true;
                    case R.id.textPercentage:
                        TextView percentage = (TextView) view;
                        String percentageStr = (String) data;
                        percentage.setText(percentageStr);
                        return true;
                }
                // Returning false for any other view lets SimpleAdapter fall back to its default
                // binding.
                return false;
            }
        });
        setListAdapter(simpleAdapter);
        // Keeps at most one row checked: a click on a new row checks it and unchecks the old one,
        // while a click on the already checked row changes nothing.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int pos, long id) {
                if (checkedIndex != pos) {
                    HashMap<String, Object> map = transferRecordMaps.get(pos);
                    map.put("checked", true);

                    if (checkedIndex >= 0) {
                        transferRecordMaps.get(checkedIndex).put("checked", false);
                    }
                    checkedIndex = pos;
                    updateButtonAvailability();
                    simpleAdapter.notifyDataSetChanged();
                }
            }
        });
        updateButtonAvailability();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Downloads the key into the public Downloads folder. For key "mod.js" the target is
     * <external>/Download/mod.js, and the installed copy looked for is
     * <external>/Download/Download/mod.js.
     */
    private void beginDownload(String objectKey) {
        fileName = objectKey;
        // Location to download files from S3 to. You can choose any accessible
        // file.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + objectKey);

        // A copy in the Download subfolder means the mod was already installed
        File installedCopy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/Download/" + objectKey);
        // finish() only schedules the close, so the download below still starts even when the copy
        // exists and status is OK.
        if (installedCopy.exists()) {
            if (status != null) {
                if (status.equalsIgnoreCase("OK")) {
                    getListView().setVisibility(View.GONE);
                    showMsg("Already Installed");
                    finish();
                }
            }
        }


        // Initiate the download
        observer = transferUtility.download(Constant.BUCKET_NAME, objectKey, file);

    }

    /**
     * Refreshes row 0 in place from the last observer, using the same i + 1 == size test as
     * initData, and records its "fileName" in mPath; initData must have run first so that
     * observers is set and row 0 exists.
     */
    private void updateList() {
        int i = 0;
        for (int j = 0; j < observers.size(); j++) {
            if (i + 1 == observers.size()) {
                TransferObserver observer = observers.get(j);
                HashMap<String, Object> map = transferRecordMaps.get(0);
                Util.fillMap(map, observer, j == checkedIndex);
                mPath = (String) map.get("fileName");
            }else {
                i++;
                continue;
            }
        }
        simpleAdapter.notifyDataSetChanged();
    }

    private void updateButtonAvailability() {
        if (checkedIndex < 0) {

        } else {

        }
    }


    /*
     * A TransferListener class that can listen to a download task and be
     * notified when the status changes.
     */
    private class DownloadListener implements TransferListener {

        // Simply updates the UI list when notified.
        @Override
        public void onError(int id, Exception e) {
            // Logs the failure with the transfer id and refreshes the row.
            Log.e(TAG, "onError: " + id, e);
            updateList();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // Arguments are passed as id, total, current to match the order of the format string.
            Log.d(TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                    id, bytesTotal, bytesCurrent));
            updateList();
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(TAG, "onStateChanged: " + id + ", " + newState);
            // Runs before the COMPLETED branch so mPath already holds the finished transfer's path
            // when the copy starts.
            updateList();
            if(newState == TransferState.COMPLETED) {

                isDownloaded = true;
                // mPath holds the local path that fillMap stores under "fileName"; the copy goes
                // to a Download subfolder beside it, made here if missing, the same place
                // beginDownload checks.
                String basePath = mPath.substring(0, mPath.lastIndexOf("/"));
                String copyPath = basePath + "/Download/" + fileName;
                new File(copyPath).getParentFile().mkdirs();
                // Argument order is name, destination, source; a failed copy is only logged, and
                // the import below still runs.
                copyFileTo(null, copyPath, mPath);
                final File file = new File(mPath);

                // Sends the downloaded file, not the copy, to the import-script action as a path
                // URI typed text/plain, then closes this activity; if no app handles the action,
                // startActivity throws ActivityNotFoundException.
                if (file.exists()) {
                    Intent i = new Intent();
                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    i.setAction("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.setDataAndType(Uri.parse(file.getAbsolutePath()), "text/plain");
                    startActivity(i);
                    finish();
                }

            }
        }
    }

    /*
     * An AsyncTask class to get the list of files in a bucket from S3.
     */
    private class GetFileListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shown for the whole listing and dismissed in onPostExecute.
         */
        private ProgressDialog dialog;
        private List<S3ObjectSummary> s3ObjList;

        @Override
        protected void onPreExecute() {
            // Keeps onResume from reloading transfers until the list of
            // files is fetched
            downloadTrigger = false;
            dialog = ProgressDialog.show(DownloadActivity.this, "",
                    getString(R.string.please_wait));


        }

        @Override
        protected Void doInBackground(Void... inputs) {
            // Gets a list of keys(file path) from S3 for a given bucket.
            try {
                // One listObjects call returns a single page of at most 1000 summaries, ordered by
                // key.
                s3ObjList = s3.listObjects(Constant.BUCKET_NAME).getObjectSummaries();

            } catch (Exception e) {
                // When listing fails, it is logged; s3ObjList stays null and no rows are added, so
                // onPostExecute returns without starting a download.
                Log.e(TAG, "Listing the bucket failed", e);
                dialog.dismiss();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The map list is cleared and refilled here on the main thread, since the adapter
            // holds it.
            transferRecordMaps.clear();
            // A null list from a failed call adds no rows, so the empty check below returns early.
            if(s3ObjList!=null) {
                for (S3ObjectSummary summary : s3ObjList) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("key", summary.getKey());
                    transferRecordMaps.add(map);
                }
            }
            // Dismissed before the empty check, so an empty or failed listing closes the dialog
            // and leaves the activity open with no download.
            dialog.dismiss();
            if (transferRecordMaps.isEmpty()) {
                return;
            }
            // Downloads the first object in the bucket.
            String path = (String) transferRecordMaps.get(0).get("key");

            simpleAdapter.notifyDataSetChanged();

            // Lets onResume refresh the transfer list
            downloadTrigger = true;
            // beginDownload runs before initData so the new transfer is already on record when
            // initData reads the download list.
            beginDownload(path);
            initData();
        }
    }

    /**
     * Uses the application context; beginDownload calls this right before finish().
     */
    public void showMsg(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();


    }

    /**
     * Copies in 1024-byte chunks and writes only the count read, so a 2500-byte file goes out as
     * 1024, 1024 and 452 bytes; the streams stay open for the caller to close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies sourcePath to destinationPath; fName is not used. Any exception is only logged,
     * and both streams are closed either way.
     */
    public void copyFileTo(String fName, String destinationPath, String sourcePath) {
        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream out = new FileOutputStream(destinationPath)) {

            copyFile(in, out);
            // The try-with-resources block then closes out before in, the reverse of the order
            // they were opened.
            out.flush();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

}
