/*
 * Keeps a cache of remote video files in a folder on external storage. Each file is named by the
 * MD5 hex of its URL, so the same URL always maps to the same file. handleFile checks that storage
 * is mounted and creates the folder. On a cache hit the path goes to the listener; on a miss the
 * listener is told, the folder is trimmed to 32 MB oldest-first and the file is downloaded. The
 * download runs in an AsyncTask, but the caller waits on it with a timeout (30 s by default); on
 * timeout the task is cancelled and the file deleted. Some callbacks are posted to the main thread
 * and others run on the calling or worker thread.
 */
package com.manage.managesdk.video;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.manage.managesdk.BuildConstant;
import com.manage.managesdk.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressLint("NewApi")
public class VideoCacheHelper {
	private static final String TAG = "MANAGE." + VideoCacheHelper.class.getSimpleName();
	private VideoCacheHelperListener listener;
	private static final String EXTERNAL_CACHE_FOLDER = "/appsponsors/";
	/**
	 * 33554432 is 32 * 1024 * 1024 bytes; trimming starts only when the folder's total size is
	 * above this.
	 */
	private static final long CACHE_FOLDER_SIZE_LIMITATION = 33554432; // total
																		// size
																		// limitation:
																		// 32mb
	private long timeout;
	public int ERROR_CODE_NO_EXTERNAL_STORAGE = 1;
	public int ERROR_CODE_CONNECTION_FAILED = 2;
	/**
	 * Bound to the main looper, so callbacks posted here run on the UI thread whatever thread
	 * handleFile was called on.
	 */
	private Handler videoCacheHandler = new Handler(Looper.getMainLooper());
	

	public VideoCacheHelper(VideoCacheHelperListener listener) {
		this.listener = listener;
	}

	/**
	 * Milliseconds that downloadFile waits for the download; 0, the default, means 30000.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public void handleFile(String fileUrl, boolean isVideoPreloadingEnabled, boolean isInternetConnectionFast) {
		String externalStorageState = Environment.getExternalStorageState();
		// When storage isn't mounted, the only result is the posted error code, and only if a
		// listener is set.
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (listener != null) {
				setCacheErrorNoExternalStorage();
			}
		} else {
			String fileFolderPath = Environment.getExternalStorageDirectory()
					+ EXTERNAL_CACHE_FOLDER;
			File fileFolder = new File(fileFolderPath);
			// create a folder for cache files
			if (!fileFolder.exists()) {
				fileFolder.mkdir();
			}	
			
			// encodeMd5 returns null for a null or empty URL or when MD5 is unavailable; then
			// nothing more happens and the listener hears nothing.
			String encryptFileName = encodeMd5(fileUrl);
			if (encryptFileName != null) {
				this.handleEncryptedFile(encryptFileName, fileUrl, isVideoPreloadingEnabled, isInternetConnectionFast);			
			}
		}
	}

	private void handleEncryptedFile(final String encryptFileName,
			String fileUrl, boolean isVideoPreloadingEnabled, boolean isInternetConnectionFast) {
		String filePath = Environment.getExternalStorageDirectory()
				+ EXTERNAL_CACHE_FOLDER + encryptFileName;
		File file = new File(filePath);
		
		if (file.exists()) {
			this.handleExistingFile(filePath);
		} else {			
			
			if (listener != null) {
				// On a slow connection the listener learns there is no cached file, and the method
				// returns before cleaning or downloading.
				if (!isInternetConnectionFast) {
					listener.onNoCacheFileFound();
					return;
				}
			
				// With preloading the listener gets ERROR_CODE_NO_EXTERNAL_STORAGE through the
				// handler, otherwise onNoCacheFileFound; either way cleaning and the download
				// still follow. With no listener set, both run whatever the connection speed.
				if (isVideoPreloadingEnabled) {
					setCacheErrorNoExternalStorage();
				} else {
					listener.onNoCacheFileFound();
				}
				
			}

			// try to clean cache files
			try {
				// Trimming comes before the download, and its failures are only logged, so the
				// download still runs.
				this.clearCacheFolder();
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error occured during cache folder cleaning: ", e);
			}

			// Blocks this thread until the download ends or the timeout passes.
			this.downloadFile(file, fileUrl);
		}
	}

	private void setCacheErrorNoExternalStorage() {
		videoCacheHandler.post(new Runnable() {

			@Override
			public void run() {
				listener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
			}
			
		});
		
	}

	/**
	 * One posted runnable calls onFileReady and then onFileReadyToPlay with the file's URI, always
	 * in that order.
	 */
	private void handleExistingFile(final String filePath) {
		if (this.listener != null) {
			videoCacheHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onFileReady();

					listener.onFileReadyToPlay(Uri.parse(filePath));	
				}
				
			});
			
			
		}
	}

	// check size of cache folder
	private void clearCacheFolder() {
		// initialize folder
		String fileFolderPath = Environment.getExternalStorageDirectory()
				+ EXTERNAL_CACHE_FOLDER;
		File fileFolder = new File(fileFolderPath);
		long currentCacheFolderSize = this.fileSize(fileFolder);
		// fileSize returns 0 for a folder that doesn't exist, so nothing is deleted in that case.
		if (fileFolder.isDirectory()
				&& currentCacheFolderSize > CACHE_FOLDER_SIZE_LIMITATION) {
			// collect sub-files
			File[] fileList = fileFolder.listFiles();
			ArrayList<File> fileArrayList = new ArrayList<File>(
					Arrays.asList(fileList));
			this.sortFileList(fileArrayList);
			this.deleteFileList(currentCacheFolderSize, fileArrayList);
		}
	}

	// if the cache folder exceeds size limitation, then delete some old files
	// based on modification time
	private void deleteFileList(long currentCacheFolderSize,
			ArrayList<File> fileArrayList) {
		// Example: a 40 MB folder gives 8 MB to clear. If the oldest files are 5 MB and 4 MB, both
		// are deleted and the folder drops to 31 MB.
		long quantityToClear = currentCacheFolderSize
				- CACHE_FOLDER_SIZE_LIMITATION;
		int fileListSize = fileArrayList.size();
		for (int i = 0; i < fileListSize; i++) {
			File tmpFile = fileArrayList.get(i);
			quantityToClear -= this.fileSize(tmpFile);
			tmpFile.delete();
			// The check runs after each delete, so at least one file goes and the total can end up
			// below the limit.
			if (quantityToClear <= 0) {
				break;
			}
		}
	}

	private void sortFileList(ArrayList<File> fileArrayList) {
		// Sorts by lastModified in ascending order, oldest first, so deleteFileList removes the
		// oldest files first. The explicit comparisons avoid the overflow that casting a long
		// difference to int could cause.
		Collections.sort(fileArrayList, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				long lhsModified = lhs.lastModified();
				long rhsModified = rhs.lastModified();
				return lhsModified < rhsModified ? -1 : (lhsModified > rhsModified ? 1 : 0);
			}
		});
	}

	/**
	 * Adds up file lengths recursively through subfolders; a path that doesn't exist counts as 0.
	 */
	private long fileSize(File file) {
		long size = 0;
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File child : file.listFiles()) {
					size += this.fileSize(child);
				}
			} else {
				size += file.length();
			}
		}
		return size;
	}

	private void downloadFile(final File file, final String fileUrl) {
		if (BuildConstant.isDebugBuild) {
			Log.d(TAG, "try to download " + fileUrl + " to " + file.toString());
		}

		AsyncTask<String, Integer, Long> downloadCacheTask = new AsyncTask<String, Integer, Long>() {
			@Override
			protected Long doInBackground(String... params) {
				long temp = 0;
				// fileStarted is set just before the file is created, and fileComplete after the
				// full copy. The finally block deletes a partly written or cancelled file, so
				// handleEncryptedFile's exists check never treats it as a cache hit.
				boolean fileStarted = false;
				boolean fileComplete = false;
				if (params.length >= 1) {
					long startTime = System.currentTimeMillis();
					HttpURLConnection connection = null;
					try {
						URL url = new URL(params[0]);
						// set connection
						connection = (HttpURLConnection) url.openConnection();
						// 600000 ms is ten minutes, but the caller's get timeout normally ends the
						// wait sooner.
						connection.setConnectTimeout(600000);
						connection.connect();
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							// get video content length
							int contentLength = connection.getContentLength();
							if (BuildConstant.isDebugBuild) {
								Log.d(TAG, "video file size "
										+ contentLength / 1024 + "k");
							}

							// set output
							fileStarted = true;
							file.createNewFile();
							long downloadBytes = resolveFileSize(file, connection);
							fileComplete = true;

							if (BuildConstant.isDebugBuild) {
								Log.d(TAG, "total download "
										+ downloadBytes / 1024 + "k");
								Log.d(TAG,
										"total download time : "
												+ (System.currentTimeMillis() - startTime)
												/ 1000 + "s");
							}
							// A task cancelled by the timeout path skips onFileReady.
							if (!isCancelled()) {
								videoCacheHandler.post(new Runnable() {

									@Override
									public void run() {
										if (listener != null) {
											listener.onFileReady();
										}
									}
									
								});
							}
						} else { //if the connection failed
							if (listener != null) {
								// Unlike the other callbacks, this one runs directly on the
								// background thread.
								listener.onCacheError(ERROR_CODE_CONNECTION_FAILED);
							}
						}
					} catch (MalformedURLException e) {
						Log.e(TAG, "MalformedURLException occured during file download: ", e);
					} catch (IOException e) {
						Log.e(TAG, "IOException occured during file download: ", e);
					} catch (Exception e) {
						Log.e(TAG, "Unexpected error occured during file download: ", e);
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
						if (fileStarted && (!fileComplete || isCancelled())) {
							file.delete();
						}
					}
				}
				return temp;
			}
		};

		try {
			long timeoutValue;
			
			// Example: with setTimeout never called, the caller waits up to 30000 ms.
			if (this.timeout == 0) {
				timeoutValue = 30000L;
			} else {
				timeoutValue = this.timeout;
			}
			
			// From Honeycomb on, the thread-pool executor lets this download run in parallel with
			// other AsyncTasks instead of queueing on the serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
				downloadCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl).get(timeoutValue, TimeUnit.MILLISECONDS);
			} else{
				downloadCacheTask.execute(fileUrl).get(timeoutValue, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted exception was occured during ad loading", e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Excution exception was occured during ad loading", e);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker; isCancelled then stops the onFileReady post, and
			// the partial file is removed from disk.
			downloadCacheTask.cancel(true);
			file.delete();
		}
			
	}

	/**
	 * Streams the response body into the file and returns the number of bytes copied; both streams
	 * are closed even when the copy throws.
	 */
	private long resolveFileSize(File file, HttpURLConnection connection) throws IOException {
		long downloadBytes;
		InputStream inputFileStream = connection.getInputStream();
		OutputStream outFileStream = new FileOutputStream(file);
		try {
			downloadBytes = IOUtils.copyLarge(inputFileStream, outFileStream);
		} finally {
			IOUtils.closeQuietly(inputFileStream);
			IOUtils.closeQuietly(outFileStream);
		}
		return downloadBytes;
	}

	/**
	 * Each digest byte is masked with 0xFF to give 0 to 255 and padded to two hex digits, so 0x0a
	 * becomes "0a". The 16-byte digest yields a 32-character name. getBytes uses the platform
	 * default charset.
	 */
	private static String encodeMd5(String path) {
		String encodePath = null;
		if (path != null && !path.isEmpty()) {
			try {
				MessageDigest digest;

				digest = java.security.MessageDigest.getInstance("MD5");
				digest.update(path.getBytes());
				byte messageDigest[] = digest.digest();

				// Create Hex String
				StringBuffer hexString = new StringBuffer();
				for (int i = 0, l = messageDigest.length; i < l; i++) {
					String s = Integer.toHexString(0xFF & messageDigest[i]);
					while (s.length() < 2) {
						s = "0" + s;
					}
					hexString.append(s);
				}
				encodePath = hexString.toString();
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return encodePath;
	}
}
