/*
 * Downloads dictionary archives from an S3 bucket through the AWS TransferUtility, reports their
 * progress and unpacks them once they finish. startDownload rebuilds the shared client, starts a
 * transfer into a temp file and attaches a new instance as its listener. The listener moves a
 * progress bar, unzips the archive into the target file when the transfer completes, saves
 * preferences and informs whichever screen is ready. getProgress polls the existing transfers,
 * resuming paused ones and dropping ones in other inactive states. The static client objects are
 * read and replaced only under lock, and download progress is scaled to 0–90.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Region;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.auxiliaryActivities.DatabasesActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * One instance is created per transfer it listens to, holding that transfer's item and its file
 * pair.
 */
public final class DictionaryDownloader implements TransferListener {
    /**
     * Guards transferUtility, s3Client and credentialsProvider, which every static entry point
     * rebuilds or reads.
     */
    private static final Object lock = new Object();
    /**
     * Taken on completion around the read of the ready screen and the preference write, so other
     * holders of the lock do not interleave their writes with it.
     */
    public static final Object preferencesLock = new Object();
    private static TransferUtility transferUtility;
    private static AmazonS3 s3Client;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * The item this listener reports for; its database's progressTag locates the progress bar.
     */
    final DownloadItem download;
    private final File targetFile;
    private final File tempFile;
    /**
     * Static, so it covers all downloads together. It is set while an archive is extracted and
     * read by getProgress.
     */
    private static boolean unpacking;

    /**
     * The temp file receives the raw download; the target file is where the archive is unpacked.
     */
    private DictionaryDownloader(DownloadItem item, File temp, File target) {
        download = item;
        tempFile = temp;
        targetFile = target;
    }

    /**
     * @return Progress in percent or -1 if nothing is downloading.
     */
    public static int getProgress(Context ctx, File temp, File target, DownloadItem item) throws DownloadException {
        // The client is rebuilt first, so a changed endpoint preference takes effect on this call.
        initTransferUtility(ctx);
        // unpacking is one static flag, so any unpack in progress makes every item report 90.
        if (unpacking)
            return 90; // The file is done and is being unpacked.
        // Held for the whole scan, so no other entry point can swap transferUtility while
        // observers from it are used.
        synchronized (lock) {
            if (transferUtility == null)
                throw new DownloadException();
            List<TransferObserver> downloads = transferUtility.getTransfersWithType(TransferType.DOWNLOAD);
            // A transfer matches when its absolute file path equals the item's localPath;
            // non-matching transfers are left alone.
            if (downloads != null && !downloads.isEmpty()) for (TransferObserver observer : downloads) {
                observer.getAbsoluteFilePath();
                if (item.localPath.equals(observer.getAbsoluteFilePath())) {
                    if (observer.getState() == TransferState.IN_PROGRESS ||
                            observer.getState() == TransferState.WAITING ||
                            observer.getState() == TransferState.WAITING_FOR_NETWORK) {
                        // A total of 0 is replaced by 1 so the division cannot fail. The value is
                        // scaled to 90 so that 90 itself can mean "unpacking". For example,
                        // 5,000,000 of 10,000,000 bytes gives 45.
                        long total = observer.getBytesTotal();
                        if (total == 0) total = 1;
                        new StringBuilder("current progress: ").append(observer.getBytesTransferred() * 90 / total).append("%");
                        return (int) (observer.getBytesTransferred() * 90 / total);
                    }
                    if (observer.getState() == TransferState.PAUSED) {
                        // A resumed transfer gets a fresh listener, so its completion still
                        // triggers unzipping into the target.
                        observer = transferUtility.resume(observer.getId());
                        observer.setTransferListener(new DictionaryDownloader(item, temp, target));
                        long total = observer.getBytesTotal();
                        if (total == 0) total = 1;
                        new StringBuilder("restart paused: ").append(observer.getBytesTransferred() * 90 / total).append("%");
                        return (int) (observer.getBytesTransferred() * 90 / total);
                    } else {
                        // Any other state for this path, such as completed, failed or canceled, is
                        // cancelled and its record deleted. The scan then goes on, and may end in
                        // -1.
                        transferUtility.cancel(observer.getId());
                        transferUtility.deleteTransferRecord(observer.getId());
                    }
                }
            }
            // Reached when no matching transfer is active, waiting or paused.
            return -1;
        }
    }

    /**
     * Only the credentials provider is cached; the client and transfer utility are rebuilt on
     * every call. When US_Standard has no region id, the region comes from the s3.amazonaws.com
     * endpoint. A download endpoint in the settings (a replacement server) is used without sign-in,
     * with path-style addressing.
     */
    private static void initTransferUtility(Context context) {
        synchronized (lock) {
            // An empty string, the default, means no replacement endpoint is set.
            String endpoint = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.download_endpoint_preference), "");
            if (!endpoint.isEmpty()) {
                s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
                s3Client.setEndpoint(endpoint);
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                transferUtility = new TransferUtility(s3Client, context);
                return;
            }
            // Created only once and reused across calls; the client built on it is not.
            if (credentialsProvider == null)
                credentialsProvider = new CognitoCachingCredentialsProvider(context, "us-east-1:YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1);
            s3Client = new AmazonS3Client(credentialsProvider);
            // Set the region of your S3 bucket
            String regionId = Region.US_Standard.getFirstRegionId();
            s3Client.setRegion(regionId == null ? RegionUtils.getRegionByEndpoint("s3.amazonaws.com") : RegionUtils.getRegion(regionId));
            transferUtility = new TransferUtility(s3Client, context);
        }
    }

    /**
     * Removes the partial temp file and the target files, then cancels every download, not only
     * this one. It then shows the error on the ready screen, which is cast to Activity and
     * BrivorioActivity, so it must be both.
     */
    private void showError(final int titleResId, final int messageResId) {
        if (tempFile.exists())
            tempFile.delete();
        DatabasesActivity.deleteFiles(targetFile, download);
        ReadinessListener ready = CallbackRegistry.findReady();
        if (ready != null) {
            try {
                // If the cancel fails, the dialog is skipped but the posted message below is still
                // shown.
                cancelDownloads(((Activity) ready).getApplicationContext());
                if (ready instanceof DatabasesActivity) {
                    DatabasesActivity databasesActivity = (DatabasesActivity) ready;
                    // DatabasesActivity also gets a DownloadError dialog for this item, queued
                    // with enqueueDialog.
                    databasesActivity.enqueueDialog(databasesActivity.new DownloadError(download));
                }
            } catch (DownloadException e) {
            }
            ready.post(new Runnable() {
                @Override
                public void run() {
                    ((BrivorioActivity)ready).showMessage(titleResId, messageResId);
                }
            });
        }
    }

    /**
     * Cancels all download transfers known to the utility, regardless of item.
     */
    public static void cancelDownloads(Context context) throws DownloadException {
        initTransferUtility(context);
        synchronized (lock) {
            if (transferUtility == null)
                throw new DownloadException();
            transferUtility.cancelAllWithType(TransferType.DOWNLOAD);
        }
    }

    /**
     * Thrown when no transfer utility exists after initialisation.
     */
    public static final class DownloadException extends Exception {
    }

    /**
     * The item's remoteKey in the "dictionary-databases" bucket is written to the temp file.
     * Unpacking into the target file happens only later, in onStateChanged.
     */
    public static void startDownload(Context context, DownloadItem item, File temp, File target) throws DownloadException {
        initTransferUtility(context);
        TransferObserver observer;
        synchronized (lock) {
            if (transferUtility == null)
                throw new DownloadException();
            observer = transferUtility.download("dictionary-databases", item.remoteKey, temp);
        }
        // Attached outside the lock. The listener keeps the item and both files for the completion
        // and error handlers.
        observer.setTransferListener(new DictionaryDownloader(item, temp, target));
    }

    @Override
    public void onError(int id, Exception ex) {
        new StringBuilder("Download error ").append(ex.getMessage());
        // Any transfer error deletes the partial files and cancels all downloads.
        showError(R.string.download_error_title, R.string.download_error_message);
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // An unknown or zero total is skipped to avoid dividing by it.
        if (bytesTotal <= 0) return;
        // Same 0–90 scale as getProgress, computed in long before the cast; 3 of 4 bytes gives 270
        // / 4 = 67.
        final int percent = (int) (90 * bytesCurrent / bytesTotal);
        final ReadinessListener ready = CallbackRegistry.findReady();
        // Only DatabasesActivity shows per-database bars; other ready screens get no progress
        // updates.
        if (ready instanceof DatabasesActivity) {
            DatabasesActivity databases = (DatabasesActivity) ready;
            View databaseFrame = databases.findViewById(R.id.databases_frame);
            // The progress bar is found by the database's progressTag; nothing happens when no bar
            // carries it.
            ProgressBar bar = (ProgressBar) databaseFrame.findViewWithTag(download.database.progressTag);
            if (bar != null)
                bar.setProgress(percent);
        }
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        new StringBuilder("onStateChanged ").append(state == TransferState.WAITING ? "waiting" :
                (state == TransferState.IN_PROGRESS ? "in progress" :
                        (state == TransferState.PAUSED ? "paused" :
                                (state == TransferState.RESUMED_WAITING ? "resumed waiting" :
                                        (state == TransferState.COMPLETED ? "completed" :
                                                (state == TransferState.CANCELED ? "canceled" :
                                                        (state == TransferState.FAILED ? "failed" :
                                                                (state == TransferState.WAITING_FOR_NETWORK ? "waiting for network" :
                                                                        (state == TransferState.PART_COMPLETED ? "part completed" :
                                                                                (state == TransferState.PENDING_CANCEL ? "pending cancel" :
                                                                                        (state == TransferState.PENDING_PAUSE ? "pending pause" :
                                                                                                (state == TransferState.PENDING_NETWORK_DISCONNECT ? "pending network disconnect" :
                                                                                                        "unknown"))))))))))));
        // unpacking stays true during extraction so getProgress reports 90. The temp file is
        // deleted only after a successful unzip.
        if (state == TransferState.COMPLETED) {
            unpacking = true;
            // If the temp file is missing, nothing is extracted and no message is shown.
            if (tempFile.exists()) {
                try {
                    // A bad archive or a checksum mismatch falls through to the catch below.
                    // Because of that, the temp file is kept until extraction has succeeded.
                    FileUtils.extractZip(tempFile, targetFile);
                    tempFile.delete();
                    synchronized (DictionaryDownloader.preferencesLock) {
                        final ReadinessListener ready = CallbackRegistry.findReady();
                        if (ready != null) {
                            // The download's preferences are written to the default shared
                            // preferences through the application context, then applied
                            // asynchronously.
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(((Context) ready).getApplicationContext()).edit();
                            download.savePreferences((Context) ready, edit);
                            edit.apply();
                            // DatabasesActivity refreshes the item's row in place. Any other ready
                            // screen cancels the remaining downloads and offers a dialog that
                            // opens DatabasesActivity with request code 11.
                            if (ready instanceof DatabasesActivity) {
                                ((DatabasesActivity) ready).configureDatabaseItem(download);
                            } else {
                                try {
                                    cancelDownloads(((Activity) ready).getApplicationContext());
                                } catch (DownloadException e) {
                                }
                                ready.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)ready);
                                        builder.setMessage(download.message)
                                                .setTitle(R.string.downloaded_title);
                                        builder.setPositiveButton(R.string.downloaded_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent((Activity)ready, DatabasesActivity.class);
                                                ((Activity) ready).startActivityForResult(intent, 11);
                                            }
                                        });
                                        builder.setNegativeButton(R.string.downloaded_cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                });
                            }
                        }
                    }
                } catch (IOException | ChecksumMismatchException e) {
                    // After an unzip failure, showError deletes both the temp file and the target
                    // files.
                    showError(R.string.download_error_title, R.string.download_error_unzip_message);
                }
            }
            // Cleared after both success and a caught unzip failure, so getProgress stops
            // reporting 90.
            unpacking = false;
        } else if (state == TransferState.WAITING_FOR_NETWORK) {
            // Losing the network is treated like an error: the files are removed and all downloads
            // are cancelled.
            showError(R.string.no_network_title, R.string.no_network_message);
        }
    }
}
