package com.manage.voxel.sdk.utils;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides convenience methods for performing I/O operations.
 *
 */
public class IOUtils {

	private static final int MAX_RETRIES = 5;
	private static final long RETRY_INTERVAL = 500;  // 0.5 sec
	private static final String TAG = IOUtils.class.getSimpleName();

	/** 
	 * Fetches the response pointed to by the given URL as a StringBuilder. 
	 * 
	 * Note: this method is blocking and has a built-in retry policy in case the request 
	 * cannot be completed successfully. 
	 * @param urlStr the URL of the resource to fetch
	 * @param response a non-null instance to hold the fetched response
	 * @return the HTTP response code of the operation.
	 * @throws IllegalArgumentException if response is null
	 */
	public static int fetchURL(String urlStr, StringBuilder response) {
		if (response == null)
			throw new IllegalArgumentException("response argument must be instantiated");
		int numAttempts = 0;
		long retryDelay = RETRY_INTERVAL;
		// Stays 404 only if no response is ever read; the retry loop otherwise overwrites it.
		int httpStatus = 404;
		while (true) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlStr);
			try {
				HttpResponse httpResponse = httpClient.execute(request);
				httpStatus = httpResponse.getStatusLine().getStatusCode();
				// Cleared before each attempt so a retried request does not append to the body of
				// an earlier one.
				response.setLength(0);
				if (httpResponse.getEntity() != null) {
					String body = getStrFromInputStream(httpResponse.getEntity().getContent());
					if (body == null && httpStatus == HttpStatus.SC_OK)
						throw new IOException("Could not read response body");
					response.append(body);
				}
				if (httpStatus == HttpStatus.SC_OK) {
					LogHelper.d(TAG, "Request SUCCESS");
					return httpStatus;
				} else
					LogHelper.e(TAG, "ERROR. HTTP status: " + httpStatus);
				// Client and server errors are treated as final; only non-200 codes below 400 and
				// exceptions other than UnknownHostException are retried.
				if (httpStatus >= 400)
					return httpStatus;  // abort retry attempts
			} catch (UnknownHostException e) {
				LogHelper.e(TAG, "ERROR: UnknownHostException. " + e.toString());
				// An unresolvable host is reported as 404 and never retried.
				return 404;  // abort retry attempts
			} catch (Exception e) {
				LogHelper.w(TAG, "ERROR: Exception. " + e.toString());
			} finally {
				// A new client is built for every attempt, so each must release its connections
				// here.
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}

			// Retry policy
			if (numAttempts < MAX_RETRIES) {
				// will retry after a bit
				LogHelper.d(TAG, "Will retry in " + retryDelay + " ms");
				// Delays double: 500, 1000, 2000, 4000, 8000 ms, about 15.5 s of sleeping across
				// six attempts in total before -1.
				SystemClock.sleep(retryDelay);
				numAttempts++;
				retryDelay *= 2;
			} else {
				LogHelper.e(TAG, "ERROR. All retry attempts failed.");
				return -1;  // all failed
			}
		}
	}

	/**
	 * Downloads the media file from the given Url to the specified location.
	 * @param fileUrl the Url of the file to be downloaded
	 * @param filePath the desired file path to save (include the file name and extension)
	 * @return the size of the saved file, or -1 if an error occurred
	 */
	public static long downloadToFile(String fileUrl, String filePath) {
		HttpURLConnection conn = null;
		InputStream is = null;
		long nBytesSaved = 0;
		FileOutputStream outputStrm = null;
		LogHelper.d(TAG, "Downloading file...");

		// Create the destination directory if it does not exists
		String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
		File dstDir = new File(dirPath);
		if (!dstDir.exists()) {
			if (dstDir.mkdirs() == false) {
				LogHelper.e(TAG, "Could not create directory to save the image: " + dirPath);
				return -1;  // error
			}
		}

		// Download file
		try {
			int bsz = 4096;  // block size
			byte buf[] = new byte[bsz];
			URL url = new URL(fileUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30 * 1000);  // 30 sec
			conn.setReadTimeout(30 * 1000);     // 30 sec
			conn.setDoInput(true);
			conn.connect();
			// create output stream and get bytes from url
			int n;
			// Opened after connecting, so a connection failure leaves any existing file at
			// filePath untouched; a failure mid-read leaves a partial file behind.
			outputStrm = new FileOutputStream(filePath);
			is = conn.getInputStream();
			while ((n = is.read(buf)) != -1) {
				outputStrm.write(buf, 0, n);
				nBytesSaved += n;
			}
			outputStrm.flush();
			LogHelper.d(TAG, "Download DONE.");
		} catch (Exception e) {
			LogHelper.e(TAG, "Could not download file.", e);
			return -1;  // error
		} finally {
			if (conn != null)
				conn.disconnect();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (outputStrm != null) {
				try {
					outputStrm.close();
				} catch (IOException e) {
				}
			}
		}

		return nBytesSaved;
	}

	/**
	 * Sends the supplied body via POST to the given URL.
	 * Note: this method is blocking and has a built-in retry policy in case the request
	 * cannot be completed successfully.
	 * @param urlStr the URL to send the body to
	 * @param body the body to be sent via POST (can be null)
	 * @return true if succeeded, false otherwise
	 */
	public static boolean sendPostRequest(String urlStr, String body) {
		int numAttempts = 0;
		long retryDelay = RETRY_INTERVAL;
		int httpStatus;
		while (true) {
			OutputStreamWriter wr = null;
			try {
				URI uri = new URI(urlStr);
				URL url = uri.toURL();
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				if (body != null) {
					// The body is written only when non-null, so a null body sends a POST with an
					// empty request.
					wr = new OutputStreamWriter(conn.getOutputStream(), Charset.forName("UTF-8"));
					wr.write(body);
					wr.flush();
				}
				httpStatus = conn.getResponseCode();
				if (httpStatus == HttpStatus.SC_OK) {
					LogHelper.d(TAG, "Request SUCCESS");
					return true;
				} else
					LogHelper.e(TAG, "ERROR. HTTP status: " + httpStatus);
				// Same policy as fetchURL: 4xx and 5xx end the loop, and so do malformed URLs,
				// while IO errors are retried with doubling delays.
				if (httpStatus >= 400)
					return false;  // abort retry attempts
			} catch (MalformedURLException e) {
				LogHelper.e(TAG, "ERROR: MalformedURLException.", e);
				return false;  // abort retry attempts
			} catch (URISyntaxException e) {
				LogHelper.e(TAG, "ERROR: URISyntaxException.", e);
				return false;  // abort retry attempts
			} catch (IOException e) {
				LogHelper.w(TAG, "ERROR: Exception. " + e.toString());
			} finally {
				if (wr != null) {
					try {
						wr.close();
					} catch (IOException e) {
					}
				}
			}
			// If we reached this point, then the request has failed
			// Retry policy
			if (numAttempts < MAX_RETRIES) {
				// will retry after a bit
				LogHelper.d(TAG, "Will retry in " + retryDelay + " ms");
				SystemClock.sleep(retryDelay);
				numAttempts++;
				retryDelay *= 2;
			} else {
				LogHelper.e(TAG, "ERROR. All retry attempts failed.");
				return false;  // all failed
			}
		}
	}


	/**
	 * Performs a simple HTTP bandwidth test using a standard media (video) file.
	 * This method returns the measured bandwidth (Kbps) or -1 in case of an error.
	 */
	public static long getCurrentBandwidth(Context context) {
		LogHelper.d(TAG, "Running bandwidth test...");
		long bandwidth;
		String fileUrl = "http://cdn.example/app_media/60/42/preview.mp4";  // media test file to download
		File tempDir = context.getDir("temp", Context.MODE_PRIVATE);  // tmp directory
		String targetFilePath = tempDir.getAbsolutePath() + "/" + "bandwidth_test";
		// Download the file once
		long startTime = System.currentTimeMillis();
		long fileSize1 = downloadToFile(fileUrl, targetFilePath);
		LogHelper.d(TAG, "Downloaded file size: " + fileSize1);
		long elapsed1 = System.currentTimeMillis() - startTime;
		// Download again
		startTime = System.currentTimeMillis();
		long fileSize2 = downloadToFile(fileUrl, targetFilePath);
		LogHelper.d(TAG, "Downloaded file size: " + fileSize2);
		long elapsed2 = System.currentTimeMillis() - startTime;
		// Download again
		startTime = System.currentTimeMillis();
		long fileSize3 = downloadToFile(fileUrl, targetFilePath);
		LogHelper.d(TAG, "Downloaded file size: " + fileSize3);
		long elapsed3 = System.currentTimeMillis() - startTime;
		// Check for errors
		if (fileSize1 == -1 || fileSize2 == -1 || fileSize3 == -1) {
			LogHelper.e(TAG, "Test failed - could not download file.");
			bandwidth = -1;
		} else {
			LogHelper.d(TAG, "Download times: [" + elapsed1 + ", " + elapsed2 + ", " + elapsed3 + "]");
			double nTotalBits = (fileSize1 + fileSize2 + fileSize3) * 8.0;
			double nTotalMillis = elapsed1 + elapsed2 + elapsed3;
			// Approximate Kbps (kilobits/sec)
			double kbps = (nTotalBits / nTotalMillis) * 1000.0 / 1024.0;
			LogHelper.d(TAG, "Measured bandwidth (Kbps): " + (long) kbps);
			bandwidth = (long) kbps;
		}
		return bandwidth;
	}

	private static String getStrFromInputStream(InputStream is) {
		String result = null;
		StringBuilder responseStr;
		BufferedReader rd = null;
		try {
			rd = new BufferedReader(new InputStreamReader(is));
			responseStr = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null)
				responseStr.append(line + "\n");
			result = responseStr.toString();
		} catch (Exception e) {
			LogHelper.e(TAG, "Could not extract str from input stream: " + e.toString());
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
				}
			}
		}
		// Null on any read error; fetchURL retries a 200 response whose body could not be read.
		return result;
	}

}
