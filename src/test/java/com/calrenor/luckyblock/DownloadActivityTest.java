/*
 * Robolectric tests drive DownloadActivity against two local servers started once for the class:
 * the s3proxy jar, which serves a bucket kept as a directory under target/s3, and the CognitoStub
 * script. Each server's printed port is set into the system properties that Util reads when it
 * first builds its S3 client, so they must be set before any activity runs. Each test empties the
 * bucket, writes objects as plain files, and starts the activity. It then polls the main looper
 * until the activity finishes or its dialog closes, and checks the files in the public Downloads
 * directory, the intent sent to the launcher and the list rows.
 */
package com.calrenor.luckyblock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the download job against the stand-ins in stubs/: s3proxy for S3 and CognitoStub for
 * Cognito Identity, both started here on 127.0.0.1 and ended with this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * s3proxy gets the parent of this directory as its filesystem base, so the directory named
     * Constant.BUCKET_NAME is the bucket and each file in it is an object keyed by its file name.
     */
    private static final File BUCKET = new File("target/s3/" + Constant.BUCKET_NAME);
    private static final Pattern PORT = Pattern.compile("127\\.0\\.0\\.1:([1-9][0-9]*)");

    @BeforeClass
    public static void startStandIns() throws IOException {
        // The base directory must exist before s3proxy starts.
        BUCKET.mkdirs();
        // Child processes run on the same Java installation as the test JVM.
        String java = System.getProperty("java.home") + "/bin/java";
        System.setProperty("luckyblock.s3.endpoint", "http://127.0.0.1:" + start(java,
                "-Djclouds.filesystem.basedir=" + BUCKET.getAbsoluteFile().getParent(), "-jar",
                "target/aar/s3proxy-jar-with-dependencies.jar", "--properties", "stubs/s3proxy.properties"));
        // Java runs a single .java file directly from source, so the script needs no separate
        // compile step.
        System.setProperty("luckyblock.cognito.endpoint", "http://127.0.0.1:" + start(java, "stubs/CognitoStub.java"));
    }

    /** Starts a stand-in, ended with this JVM, and returns the port that it prints. */
    private static String start(String... command) throws IOException {
        // Merging stderr into stdout lets one reader find the port line whichever stream prints
        // it, and drains both streams.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Each server is killed when the test JVM exits, because nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = output.readLine()) != null; ) {
            Matcher matcher = PORT.matcher(line);
            if (matcher.find()) {
                // Once the port is found, a background thread keeps reading the rest of the output
                // so the child never blocks on a full pipe.
                new Thread(() -> output.lines().count()).start();
                return matcher.group(1);
            }
        }
        // Reached when the output ends without a port line, usually because the process exited;
        // the message names the last argument, such as the properties file or the script.
        throw new IOException(command[command.length - 1] + " did not start");
    }

    @Before
    public void emptyBucket() {
        // Recreated here because a test deletes the bucket directory itself; only plain files are
        // removed.
        BUCKET.mkdirs();
        for (File object : BUCKET.listFiles()) {
            object.delete();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 600 rounds of 50 ms, about 30 seconds. On timeout it returns quietly and
        // leaves the caller's assertions to report the failure.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            // Runs tasks posted to the paused main looper, such as callbacks that reach the UI
            // thread, which Robolectric does not run on its own.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The intent that the screen started, other than its permission requests. */
    private static Intent startedIntent(DownloadActivity activity) {
        // Robolectric records permission requests as started activities, so these are skipped; the
        // result is null when no other intent was started.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    private static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void downloadsFirstKeyKeepsACopyAndSendsItToTheLauncher() throws Exception {
        // The fixed seed 7 makes the 300,000 random bytes the same on every run.
        byte[] mod = new byte[300_000];
        new Random(7).nextBytes(mod);
        Files.write(new File(BUCKET, "lucky.js").toPath(), mod);
        // S3 lists keys in lexicographic order, so "lucky.js" comes first and "second.js" must not
        // be downloaded.
        Files.write(new File(BUCKET, "second.js").toPath(), new byte[] {1});

        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        waitFor(activity::isFinishing);
        assertArrayEquals(mod, Files.readAllBytes(downloads("lucky.js").toPath()));
        // A second copy is also expected in a Download subfolder of Downloads.
        assertArrayEquals(mod, Files.readAllBytes(downloads("Download/lucky.js").toPath()));
        Intent intent = startedIntent(activity);
        assertEquals("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT", intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(downloads("lucky.js").getAbsolutePath(), intent.getData().toString());

        ListView list = activity.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Downloading lucky.js", ((TextView) row.findViewById(R.id.textFileName)).getText().toString());
        // Clicking the row and building it again checks that the selection reaches the row's radio
        // button.
        list.performItemClick(row, 0, 0);
        row = list.getAdapter().getView(0, null, list);
        assertTrue(((RadioButton) row.findViewById(R.id.radioButton1)).isChecked());
    }

    @Test
    public void resultOkWithAnInstalledCopyClosesAsAlreadyInstalled() throws Exception {
        Files.write(new File(BUCKET, "installed.js").toPath(), new byte[300_000]);
        downloads("Download").mkdirs();
        // The local copy is 1 byte and the object is 300,000, so the expected toast does not
        // depend on the two having the same content.
        Files.write(downloads("Download/installed.js").toPath(), new byte[1]);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent().putExtra("Result", "OK")).setup().get();
        waitFor(activity::isFinishing);
        assertEquals("Already Installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrMissingBucketDownloadsNothing() throws Exception {
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        // Both storage permissions are requested as soon as the screen starts.
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals(0, activity.getListAdapter().getCount());
        // With no objects, the dialog closes, the list stays empty and no intent is started.
        assertNull(startedIntent(activity));

        // The bucket is empty after emptyBucket, so delete removes the directory and the second
        // run lists a missing bucket.
        BUCKET.delete();
        activity = Robolectric.setupActivity(DownloadActivity.class);
        Dialog failedDialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !failedDialog.isShowing());
        assertFalse(failedDialog.isShowing());
        assertNull(startedIntent(activity));
    }
}
