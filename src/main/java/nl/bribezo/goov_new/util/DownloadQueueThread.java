/*
 * Downloads button images into BaseActivity.BASE_IMAGE one at a time on a background thread fed by
 * a shared static queue. downloadButtonImage enqueues an id, and it starts a thread only when the
 * queue is empty. The thread repeatedly takes the head of the queue and writes the image to a file
 * named after the id. On success it broadcasts the id, then removes the id and stops once the
 * queue is empty. All access to the queue is synchronized on the list itself.
 */
package nl.bribezo.goov_new.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nl.bribezo.goov.TravelerService.Messages;
import nl.bribezo.goov.TravelerService.TravelerService;
import nl.bribezo.goov_new.BaseActivity;

public class DownloadQueueThread extends Thread{
    // list of files to download
    final static List<String> downloadingImages = new LinkedList<>();
    final BaseActivity activity;

    public static void downloadButtonImage(final String id, BaseActivity b) {
        synchronized (DownloadQueueThread.downloadingImages) {

            // Download image in queue first
            if(DownloadQueueThread.downloadingImages.isEmpty()) {
                DownloadQueueThread dqt = new DownloadQueueThread(b, id);
                dqt.start();
                Log.i("BaseActivity", "Image file " + id + " doesn't exist, downloading...");
            } else {
                // The first element is already downloading, so a request for it changes nothing.
                Iterator<String> iter = DownloadQueueThread.downloadingImages.iterator();
                // If the id is already next in queue, do nothing
                if(!iter.next().equals(id)) {
                    // Else, check if the image is in the queue
                    boolean queued = false;

                    while(iter.hasNext()) {
                        String existingImage = iter.next();
                        if(existingImage.equals(id)) {
                            queued = true;
                            break;
                        }

                    }
                    if(queued) { // Download image ASAP
                        iter.remove();
                        // Moving the id to index 0, ahead of the one in progress, works because
                        // run removes its finished id by value. For example, with [a,b,c], a
                        // request for c gives [c,a,b]; when a finishes, the list is [c,b] and c is
                        // next.
                        DownloadQueueThread.downloadingImages.add(0, id);
                    } else {
                        DownloadQueueThread.downloadingImages.add(id);
                        Log.i("BaseActivity", "Image file " + id + " doesn't exist, added to queue...");
                    }
                }
            }
        }
    }

    /**
     * Fetches one image synchronously and writes its blob to a file named after the requested id,
     * even when the server's identifier differs. It returns false only when the directory is
     * missing after mkdirs. Request and write exceptions propagate to the caller.
     */
    public static boolean downloadButtonImageBlocking(TravelerService.ButtonImage buttonImage_s, String id) throws Exception {
        boolean success = false;

        // Request the button image by its identifier from the server
        Messages.ButtonImage image = buttonImage_s.findById(id);
        String identifier = image.getBimIdentifier();
        if(!id.equals(identifier))
            Log.w("ImageFetchedHandler", "Server returned an image with a different id");

        if(!BaseActivity.BASE_IMAGE.exists())
            BaseActivity.BASE_IMAGE.mkdirs();

        if(!BaseActivity.BASE_IMAGE.isDirectory()) {
            Log.w("DownloadQueue", "Cannot make directory " + BaseActivity.BASE_IMAGE.toString());
            success = false;
        } else {
            // Open a file output stream with the file name
            FileOutputStream fOut = new FileOutputStream(new File(BaseActivity.BASE_IMAGE, id));
            try {
                image.getBimBlob().writeTo(fOut);
            } finally {
                fOut.close();
            }
            success = true;
        }
        return success;
    }
    /**
     * Runs while downloadButtonImage holds the queue lock, so the new thread finds this id at
     * index 0.
     */
    private DownloadQueueThread(BaseActivity activity, String buttonImageId) {
        super("DownloadImagesThread");
        this.activity = activity;
        DownloadQueueThread.downloadingImages.add(buttonImageId);
    }

    @Override
    public void run() {
        TravelerService.ButtonImage buttonImage_s = new TravelerService(activity.httpConnector).new ButtonImage();
        String id;
        synchronized (DownloadQueueThread.downloadingImages) {
            id = DownloadQueueThread.downloadingImages.get(0); // Start downloading this ASAP.
        }

        while(true) {
            try {
                if(downloadButtonImageBlocking(buttonImage_s, id)){
                    // Broadcast that the file is downloaded
                    Intent intent = new Intent("actionImageDownloaded");
                    intent.putExtra("bim_identifier", id);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                } else {
                    Log.w("DownloadImagesThread", "Failed download " + id);
                }
            } catch(Exception e) {
                // A failed image is logged and dropped, not retried, and the loop continues with
                // the next id.
                Log.w("DownloadImagesThread", e);
            }
            synchronized (DownloadQueueThread.downloadingImages) {
                // Removal and the empty check happen under one lock. An id added after this point
                // finds an empty list and starts a new thread, while one added before it is picked
                // up here.
                DownloadQueueThread.downloadingImages.remove(id);
                if(DownloadQueueThread.downloadingImages.isEmpty())
                    return; // No more files queued for download, finish task...
                id = DownloadQueueThread.downloadingImages.get(0);
            }
        }
    }
}
