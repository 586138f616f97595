package com.manage.voxel.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video caching mechanism.
 * Simple file caching mechanism for campaign previews.
 * Asynchronously downloads videos and saves them in app's private storage area.
 * Currently a maximum of 30 files are kept; the download code runs a maintenance routine
 * that removes the oldest files. Each download gets a new timestamped file name and its
 * entry is stored by campaignId, replacing any previous entry for that campaign.
 */
public class PrerollVideoCache {
    // Keep up to 30 files
    private static final int MAX_FILES_TO_KEEP = 30;
    private static final String PREF_NAME = "preview_videos";
    private static final String TAG = PrerollVideoCache.class.getSimpleName();

    /**
     * One shared instance, so all callers use the same executor and preference file.
     */
    public static synchronized PrerollVideoCache getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new PrerollVideoCache(context);
        }
        return sInstance;
    }

    public void cacheFile(final long campaignId, final String url) {
        if (url == null) {
            return;
        }

        final Context context = mContext;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The millisecond timestamp comes first so that an alphabetical sort of names puts
                // older files first, as long as all timestamps have the same number of digits;
                // e.g. "1700000000000_42.vxl" sorts before "1700000000500_42.vxl".
                String fileName = System.currentTimeMillis() + "_" + campaignId + ".vxl";
                String saveDirectory = context.getDir("preview", Context.MODE_PRIVATE).getAbsolutePath();
                String localPath = saveDirectory + "/" + fileName;

                // Cleanup runs before this download adds its file, so the directory can hold up to
                // one file more than the limit until the next download.
                cleanupOlderFiles(saveDirectory, MAX_FILES_TO_KEEP);

                long resultSize = IOUtils.downloadToFile(url, localPath);

                // -1 is the failure value from downloadToFile; only a successful download replaces
                // the campaign's entry, so a failed retry leaves the earlier file in use.
                if (resultSize != -1) {
                    saveEntry(Long.toString(campaignId), url, localPath);
                } else {
                    LogHelper.e(TAG, "Error downloading file.");
                }
            }
        };
        mExecutor.execute(runnable);
    }

    public String getFilePath(long campaignId, String url) {
        String entry = null;
        String filePath = null;
        String entryUrl = null;
        JSONObject jsonEntry;
        String key = Long.toString(campaignId);

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        entry = sharedPref.getString(key, null);

        if (entry == null) {
            LogHelper.d(TAG, "Cache file not found for campaign id " + key);
        } else {
            try {
                jsonEntry = new JSONObject(entry);
                entryUrl = jsonEntry.getString(JSON_URL_KEY);
                filePath = jsonEntry.getString(JSON_LOCAL_PATH_KEY);
            } catch (JSONException e) {
                LogHelper.e(TAG, "Error parsing Json entry.", e);
                // An entry that cannot be parsed is left in place and reported as not cached.
                return null;
            }

            // If URL doesn't match we should download a new file. Cleanup entry
            if ((url != null) && (!url.equals(entryUrl))) {
                LogHelper.w(TAG, "URL doesn't match, removing entry from cache.");
                deleteEntry(key);
                filePath = null;
            } else if ((filePath != null) && (!(new File(filePath)).exists())) {
                LogHelper.d(TAG, "Found in shared pref but file not found.");
                deleteEntry(key);
                filePath = null;
            }
        }

        return filePath;
    }

    private void saveEntry(String key, String fileUrl, String fileLocalPath) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, getEntryJsonString(fileUrl, fileLocalPath));
        // commit() writes synchronously; this runs on the executor thread, not the caller's.
        editor.commit();
    }

    private void deleteEntry(String key) {
        LogHelper.d(TAG, "Deleting shared pref entry - key: " + key);

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(key);
        editor.commit();
    }

    private String getEntryJsonString(String fileUrl, String fileLocalPath) {
        JSONObject entry = new JSONObject();
        try {
            entry.put(JSON_URL_KEY, fileUrl);
            entry.put(JSON_LOCAL_PATH_KEY, fileLocalPath);
        } catch (JSONException e) {
            LogHelper.e(TAG, "ERROR generating json entry. ", e);
            return null;
        }
        return entry.toString();
    }

    /**
     * Perform cleanup of files. Delete as many older files as needed to limit to maxFilesToKeep.
     * @param directory Directory to perform cleanup in.
     * @param maxFilesToKeep Maximum number of files to keep.
     */
    private void cleanupOlderFiles(String directory, int maxFilesToKeep) {
        if (directory == null) {
            return;
        }

        File dir = new File(directory);

        if (!dir.exists()) {
            LogHelper.d(TAG, "Directory not found: " + directory);
            return;
        }

        // Get an array with a list of files in the directory
        String[] files = dir.list();

        // NOTE: This means that a simple timestamp in the filename must be used
        if (files != null && files.length > maxFilesToKeep) {
            int filesToDelete = files.length - maxFilesToKeep;

            LogHelper.d(TAG, "Deleting " + filesToDelete + " old files");
            // Sort files alphabetically
            Arrays.sort(files);

            // Deletes the lowest-sorted names, which are the oldest timestamps; e.g. with 33 files
            // and a limit of 30, the first 3 go.
            for (int i = 0; i < filesToDelete; ++i) {
                String file = files[i];
                String filePath = directory + "/" + file;
                File f = new File(filePath);

                String campaignId = getCampaignIdFromFileName(file);

                if (f.delete()) {
                    LogHelper.d(TAG, "File deleted for campaign: " + campaignId);
                } else {
                    LogHelper.w(TAG, "Could not delete file for campaign: " + campaignId);
                }

                // Cleanup entry in shared pref
                if (campaignId != null) {
                    // The preference entry is removed even if the file delete failed, so a lookup
                    // never points at a file cleanup has passed over. The entry is removed by
                    // campaign, so it goes even if it points at a newer file for that campaign.
                    deleteEntry(campaignId);
                }
            }
        } else {
            LogHelper.d(TAG, "No files to cleanup.");
        }
    }

    private String getCampaignIdFromFileName(String fileName) {
        String campaignId = null;
        if (fileName == null) {
            return null;
        }

        // Takes the text between the first "_" and the first "."; e.g. "1700000000000_42.vxl"
        // gives "42". Names without both marks in that order give null, and their entries are left
        // alone.
        int idxLine = fileName.indexOf("_");
        int idxDot = fileName.indexOf(".");

        if (idxLine != -1 && idxDot != -1 && idxDot > idxLine) {
            campaignId = fileName.substring(idxLine + 1, idxDot);
        } else {
            LogHelper.w(TAG, "Invalid file name: " + fileName);
        }

        return campaignId;
    }

    private PrerollVideoCache(Context context) {
        mContext = context;
    }

    private static final String JSON_URL_KEY = "url";
    private static final String JSON_LOCAL_PATH_KEY = "localPath";

    private static PrerollVideoCache sInstance = null;

    private final Context mContext;
    /**
     * The queue is unbounded, so the pool never grows past its single core thread and downloads
     * run one at a time in submit order.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
}
