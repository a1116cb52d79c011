/*
 * Downloads one URL per request intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request intent's extras. onHandleIntent reads the
 * request extras, downloadFile resolves the target file, holds a wifi lock and hands an
 * HttpURLConnection to HttpDownloadHelper, and BroadcastProgressCallback turns byte counts into
 * PROGRESS broadcasts. A CANCEL intent is acted on in onStartCommand on the main thread, so it
 * does not wait behind a running download, and it sets the cancelled flags that the worker side
 * reads. onCreate must run first, because every broadcast goes through the manager it sets.
 */
package com.mivorio.dev513556.app519050;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
  /**
   * Assigned in onCreate and null before it, so no broadcast can be sent earlier.
   */
  android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand or onDestroy and read on the worker thread in
   * onHandleIntent, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * URI of the request being handled; a CANCEL carrying a non-empty FROM_URI must equal it to take
   * effect.
   */
  private volatile String downloadUri;
  /**
   * TIMESTAMP extra of the current request, 0 when absent, compared with a CANCEL's timestamp in
   * onStartCommand.
   */
  private volatile long timestamp;

  /**
   * Replaced each time downloadFile starts a transfer, so the cancel paths flag only the latest
   * download's callback.
   */
  BroadcastProgressCallback progressCallback;

  /**
   * Adapts HttpDownloadHelper progress calls into PROGRESS broadcasts tagged with the source URI
   * and a copy of the request intent.
   */
  final class BroadcastProgressCallback implements HttpDownloadHelper.ProgressCallback
  {
    /**
     * Set by the service's cancel paths and handed back to the helper as the return value of
     * onProgress.
     */
    boolean cancelled;
    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;

    BroadcastProgressCallback(String fromUri, Intent originIntent)
    {
      this.fromUri = fromUri;
      originalIntent = originIntent;
    }

    @Override
    public final int getChunkSize()
    {
      // Reports every 5% of the total or every 2 MiB, whichever is larger: 100 MiB gives 5 MiB
      // chunks, while 10 MiB gives 0.5 MiB and so 2 MiB; before setTotalBytes the total is 0,
      // giving 2 MiB.
      return Math.max((int)(0.05 * totalBytes), 2 * 1048576);
    }

    @Override
    public final boolean onProgress(long progressBytes)
    {
      // After cancellation no more PROGRESS broadcasts go out, and true is returned instead of
      // false.
      if (!cancelled)
        sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long bytes)
    {
      totalBytes = bytes;
    }
  }

  public FileDownloader()
  {
    // Names the IntentService worker thread.
    super("FileDownloader");
  }

  /**
   * Downloads fromUri to toPath and returns the destination file, or null if the download failed.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
  {
    // Stays null for null arguments, an unopened connection or an IOException.
    File result = null;

    if (fromUri != null && toPath != null)
    {
      // Determine target file (from destination path and source file name)
      File destFile = new File(toPath);
      // A directory target gets a file name guessed from the URL, so a URL ending in /report.pdf
      // sent to directory d becomes d/report.pdf.
      if (destFile.isDirectory())
      {
        String fileName = URLUtil.guessFileName(fromUri, null, null);
        // This is not an IOException, so it leaves downloadFile without passing the catch below
        // and without an ERROR broadcast.
        if (fileName == null)
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        destFile = new File(destFile, fileName);
      }

      // If destination file exists and it is okay not to download...
      if (!overwrite && destFile.exists())
        result = destFile;
      else
      {
        // Get wifi lock (if available on this platform)
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps wifi active for the length of the download.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null)
        {
          // Without reference counting, the single release in finally frees the lock regardless of
          // how often acquire ran.
          wifiLock.setReferenceCounted(false);
          try
          {
            // Failing to acquire the lock is not fatal, so the error is only printed
            wifiLock.acquire();
          }
          catch (UnsupportedOperationException uoex)
          {
            uoex.printStackTrace();
          }
        }
        try
        {
          // Let the application know what is happening
          String fullPathToFile = destFile.getAbsolutePath();
          // DOWNLOADING goes out before any connection is opened, with the resolved absolute path.
          sendDownloadingBroadcast(fromUri, fullPathToFile, originalIntent);

          // Set-up a progress callback and do the actual download
          progressCallback = new BroadcastProgressCallback(fromUri, new Intent(originalIntent));
          BroadcastProgressCallback callback = progressCallback;
          if (fromUri == null)
            throw new IllegalArgumentException("spec cannot be null");
          HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
          // A null connection leaves result null without an ERROR broadcast.
          if (connection != null)
          {
            if (unacceptableMimeTypes != null && HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
            {
              // Disconnecting before throwing closes the rejected connection; the
              // FileNotFoundException then reaches the catch below as an IOException and becomes
              // an ERROR broadcast.
              connection.disconnect();
              throw new FileNotFoundException("Unacceptable content-type.");
            }
            HttpDownloadHelper.download(connection, destFile, callback);
            // Reached only when download returns without throwing.
            result = destFile;
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
          // The exception message, possibly null, becomes ERROR_MESSAGE.
          sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        }
        finally
        {
          // Only a lock that is actually held is released, covering the case where acquire threw
          // above.
          if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        }
      }
    }
    return result;
  }

  private void sendCancelledBroadcast(String fromUri, Intent intent)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Copying the request's extras lets receivers match the broadcast to their own request.
    if (intent != null && intent.getExtras() != null)
      broadcastIntent.putExtras(intent.getExtras());

    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Announces the start of a transfer with the source URI and the absolute destination path.
   */
  private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.DOWNLOADING");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    if (intent != null)
      broadcastIntent.putExtras(intent.getExtras());

    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Announces completion with the absolute path of the resulting file.
   */
  private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    if (intent != null)
      broadcastIntent.putExtras(intent.getExtras());

    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Carries the failure text in ERROR_MESSAGE alongside the source URI.
   */
  private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    if (intent != null)
      broadcastIntent.putExtras(intent.getExtras());

    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Both counts are longs; totalBytes is whatever the helper last set, 0 if it never did.
   */
  private void sendProgressBroadcast(String fromUri, long downloadedBytes, long totalBytes, Intent intent)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.PROGRESS");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    if (intent != null)
      broadcastIntent.putExtras(intent.getExtras());

    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.PROGRESS_BYTES", downloadedBytes);
    broadcastIntent.putExtra("com.mivorio.dev513556.app519050.extra.TOTAL_BYTES", totalBytes);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // LocalBroadcastManager keeps these broadcasts inside the app's own process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // If a download is still running on the worker thread, onHandleIntent will then report
    // CANCELLED rather than DOWNLOADED.
    cancelled = true;
    if (progressCallback != null)
      progressCallback.cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Cancel actions are handled in onStartCommand.
    if ("com.mivorio.dev513556.app519050.FileDownloader.action.CANCEL".equals(intent.getAction()))
      return;
    // Kept in fields so onStartCommand can check incoming CANCEL intents against the running
    // request.
    downloadUri = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.mivorio.dev513556.app519050.extra.TIMESTAMP", 0L);
    String toUri = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev513556.app519050.extra.UNACCEPTABLE_MIME_TYPES");
    // Without the extra, an existing file is downloaded again.
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.OVERWRITE", true);

    if (downloadUri == null || toUri == null)
      sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
    else
    {
      File downloadedFile = downloadFile(downloadUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Checked before the file, so a cancelled request reports CANCELLED even when a file came
      // back; a null file otherwise sends nothing more here, as downloadFile has already sent
      // ERROR or had no connection.
      if (cancelled)
        sendCancelledBroadcast(downloadUri, intent);
      else if (downloadedFile != null)
        sendDownloadedBroadcast(downloadUri, downloadedFile.getAbsolutePath(), intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The system may pass a null intent when it restarts the service.
    if (intent != null)
    {
      // Manage actions that we are able to respond to
      String action = intent.getAction();
      if (action != null)
      {
        // Cancel action
        if (action.equals("com.mivorio.dev513556.app519050.FileDownloader.action.CANCEL"))
        {
          // The "allow" flag becomes true when the timestamp of this intent is not older than the timestamp of the started intent
          // - AND/OR - when either this or the other timestamp is not provided.)
          String fromUri = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.FROM_URI");
          long timestamp = intent.getLongExtra("com.mivorio.dev513556.app519050.extra.TIMESTAMP", 0L);
          // A cancel stamped 100 against a running request stamped 200 gives allow false; a
          // missing timestamp on either side, read as 0, gives true.
          boolean allow = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);

          // Cancel the request if no source URI is given or if the source URI matches...
          if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && allow))
          {
            // Reached for a CANCEL without FROM_URI, which stops whatever is running, or for a
            // non-empty URI equal to downloadUri with allow true; an empty URI never cancels.
            cancelled = true;
            if (progressCallback != null)
              progressCallback.cancelled = true;
            sendCancelledBroadcast(downloadUri, intent);
            // Stops the service, which leads to onDestroy and its cancel flags.
            stopSelf();
          }
        }
      }
    }
    // CANCEL intents are passed on too; super queues them for onHandleIntent, which skips them.
    return super.onStartCommand(intent, flags, startId);
  }
}
