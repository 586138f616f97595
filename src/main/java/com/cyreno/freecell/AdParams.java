/*
 * Loads string key/value settings from XML into a map on its own background thread and tells
 * registered ParamListener objects when they change. The constructor starts the thread, and run
 * performs one load. It then blocks until wakeup wakes it for another load. Each load tries three
 * sources in order: download the remote file to private storage and parse it, else parse the copy
 * saved earlier, else parse the bundled asset. The getters read the shared map from other threads
 * and fall back to the caller's default.
 */
package com.cyreno.freecell;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs as a thread, so run holds the load loop and the object's own monitor is used both for
 * waiting and for guarding the listener list.
 */
public class AdParams extends Thread {

	static final boolean debugging = false;

	public final int ERROR = 1;
	public final int KEY = 2;
	public final int VALUE = 3;

	/**
	 * Holds which element the SAX handler is inside (KEY, VALUE, ERROR or 0); startElement sets it
	 * and characters and endElement read it.
	 */
	private int state;
	/**
	 * Passes text between SAX callbacks: temp is the last non-blank text inside key or value, and
	 * key is kept until the next value element closes and stores the pair.
	 */
	private String key, value, temp;
	Context con;
	private HashMap<String, Object> hm; // HashMap to store the key, value
										// pairs...
	String rawXML;

	private final String FILE_NAME = "adParamsDL.xml"; // where the downloaded
														// file will be saved
	private final String DEFAULT_FILE_NAME = "adParams.xml";
	private final String WEB_ADDR = "http://ads.example/adparams/";
	public boolean fetching;

	private List<Object> listeners;

	/**
	 * The thread starts before the constructor returns, so the first load may finish before any
	 * listener is added; such listeners are not called for that load.
	 */
	public AdParams(Context context) {
		listeners = new ArrayList<Object>();
		con = context;
		hm = new HashMap<String, Object>();
		start();
	}

	public synchronized void addListener(ParamListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(ParamListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Runs on the loading thread while holding this object's lock, so addListener and
	 * removeListener wait until every callback has returned.
	 */
	private synchronized void notifyListeners() {
		Iterator<Object> listenersI = listeners.iterator();
		while (listenersI.hasNext()) {
			ParamListener listener = (ParamListener) listenersI.next();
			listener.paramsChanged();
		}
	}

	/**
	 * The cast holds because the parser only ever stores String values.
	 */
	public String getString(Object key, String defaultReturnValue) {
		if (hm == null) 
			return defaultReturnValue;
		
		String rt = (String) hm.get(key);
		if (rt == null) {
			rt = defaultReturnValue;
		}
		return rt;
	}

	/**
	 * Only "true" or "false" in any letter case change the result; a stored "yes" or "1" returns
	 * the default unchanged.
	 */
	public boolean getBool(Object key, boolean defaultReturnValue) {
		if (hm != null) {
			String rt = (String) hm.get(key);
			if (rt != null) {
				if (rt.equalsIgnoreCase("true"))
					defaultReturnValue = true;
				else if (rt.equalsIgnoreCase("false"))
					defaultReturnValue = false;
			}
		}
		return defaultReturnValue;
	}

	/**
	 * A stored "42" returns 42, while "12a" makes parseInt throw and the default is returned.
	 */
	public int getInt(Object key, int defaultReturnValue) {
		if (hm != null) {
			String rt = (String) hm.get(key);
			if (rt != null) {
				try {
					defaultReturnValue = Integer.parseInt(rt);
				} catch (Exception e) { };
			}
		}
		return defaultReturnValue;
	}

	/**
	 * One load cycle. Listeners are told on the first load, when the map starts empty, or when the
	 * web download succeeds; a later reload served from the cache or asset is silent.
	 */
	private void onResume() {

		boolean notify = false;

		// listeners are told when there were no params loaded yet
		if (hm.isEmpty()) {
			notify = true;
		}

		// Clearing first means getters return defaults while the reload is in progress.
		hm.clear();

		// Get the data....
		if (!readFromWeb()) {
			if (!readFromCachedFile()) {
				readFromLocalFile();
			}
		} else {
			notify = true;
		}

		if (notify) {
			notifyListeners();
		}

	}

	// //////////////////////////////////// readFromWeb
	// ///////////////////////////////////////
	private boolean readFromWeb() {
		String fileName = FILE_NAME;
		// The remote file name is the app name resource plus ".xml", so each app fetches its own
		// parameter file.
		String url = WEB_ADDR + getAppName() + ".xml";
		// The downloaded bytes are parsed back from the saved file, so web and cache share one
		// parsing path.
		if (downloadFromURL(url, fileName)) {
			return readFromCachedFile();
		}
		return false;
	}

	// //////////////////////////////////// readFromCachedFile
	// ///////////////////////////////////////
	private boolean readFromCachedFile() {
		try {
			// Throws when nothing has been downloaded yet, which makes this return false;
			// parseResult swallows its own errors, so a present but unparsable file still returns
			// true.
			InputStream instream = con.openFileInput(FILE_NAME);
			parseResult(instream);
			instream.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// //////////////////////////////////// readFromLocalFile
	// ///////////////////////////////////////
	private void readFromLocalFile() {
		try {
			// The bundled asset is the last resort; any failure is ignored and the map stays
			// empty, so getters return their defaults.
			InputStream instream = con.getAssets().open(DEFAULT_FILE_NAME);
			parseResult(instream);
			instream.close();
		} catch (Exception e) {
		}
	}

	// //////////////////////////////////// downloadFromURL
	// /////////////////////////////////////////

	/**
	 * Download a file and store it in the phones' local filesystem.
	 */
	private boolean downloadFromURL(String webUrl, String fileName) {
		// The whole response is read into memory before openFileOutput is called, so a failed
		// transfer returns false and leaves the earlier cached file intact.
		try {

			URL url = new URL(webUrl);

			// time in milliseconds since January 1, 1970
			long lastModified = System.currentTimeMillis();

			// Configure the connection and the input streams
			URLConnection ucon = url.openConnection();
			ucon.setUseCaches(false); // don't get cached response

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// 50 is only the starting capacity; the buffer grows as bytes are appended one at a
			// time.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			// Stream the bytes into the local file
			FileOutputStream fos = con.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			fos.write(baf.toByteArray());
			fos.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ///////////////////////////////////////// getAppName
	// /////////////////////////////////////////

	private String getAppName() {
		String s = con.getString(R.string.adparams_app_name);
		return s;
	}

	// /////////////////////////////////////////////// getStringReader
	// /////////////////////////////////////////////////
	private StringReader getStringReader(InputStream in) {
		// Reads the whole stream into a byte array that doubles when full: 5000 bytes grow it from
		// 2048 to 4096 to 8192, leaving cnt at 5000. Under 3 bytes returns null, so parseResult
		// skips parsing.
		StringReader reader = null;
		try {
			int cnt = 0, rslt = 0;
			byte[] buff = new byte[2048];
			while (rslt != -1) {
				// grow the buffer when full so longer files are read completely
				if (cnt == buff.length) {
					buff = Arrays.copyOf(buff, buff.length * 2);
				}
				rslt = in.read(buff, cnt, buff.length - cnt);
				if (rslt != -1) {
					cnt += rslt;
				}
			}

			if (cnt < 3) {
				return null;
			}

			// Decodes with the platform default charset and keeps a copy in rawXML.
			String s = new String(buff, 0, cnt);
			rawXML = s;
			reader = new StringReader(s);
		} catch (Exception e) {
			return null;
		}
		return reader;
	}

	// /////////////////////////////////////////////// parseResult
	// /////////////////////////////////////////////////
	private void parseResult(InputStream in) {

		// Reset so rawXML stays null when the stream cannot be read.
		rawXML = null;

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			StringReader sr = getStringReader(in);
			if (sr != null) {
				// With namespace processing off, qName carries the raw tag name that the handler
				// compares with "key" and "value".
				spf.setFeature("http://xml.org/sax/features/namespaces", false);
				spf.setFeature(
						"http://xml.org/sax/features/namespace-prefixes", true);

				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Create a new ContentHandler and apply it to the XML-Reader
				DefaultHandler myHandler = new DefaultHandler() {
					public void startDocument() throws SAXException {
					}

					public void startElement(String namespaceURI,
							String localName, String qName, Attributes atts)
							throws SAXException {
						// Any other element resets state to 0 so its text is ignored. For
						// <key>a</key><value>b</value>, key becomes "a" and then the pair ("a",
						// "b") is stored.
						state = 0;
						if (qName == null || qName.length() == 0) {
							state = ERROR;
						} else if (qName.equals("key")) {
							state = KEY;
						} else if (qName.equals("value")) {
							state = VALUE;
						}
					}

					public void characters(char ch[], int start, int length)
							throws SAXException {
						String d = new String(ch, start, length);
						// Blank text between tags is skipped, so indentation does not replace the
						// captured key or value.
						if (!(d.trim().equals("")) && (state == KEY || state == VALUE)) {
							temp = d;
						}
					}

					public void endElement(String namespaceURI,
							String localName, String qName) throws SAXException {
						if (qName == null || qName.length() == 0) {
							state = ERROR;
						} else if (qName.equals("key") && state == KEY) {
							key = temp;
						} else if (qName.equals("value") && state == VALUE) {
							value = temp;
							// A repeated key replaces the earlier value, because HashMap.put keeps
							// the latest.
							hm.put(key, value);
						}
					}

					public void endDocument() throws SAXException {
						// nothing to do
					}

					// external entities are never loaded
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				};

				xr.setContentHandler(myHandler);
				// The same handler serves as entity resolver, so resolveEntity is used for every
				// external entity.
				xr.setEntityResolver(myHandler);

				// Now parse the XML
				xr.parse(new InputSource(sr));
			}
		} catch (Exception e) {
		}
	}

	// ///////////////////////////////// Thread
	// ////////////////////////////////////////

	public void run() {
		// Loops forever: load, then block on this object's monitor until wakeup calls notify, then
		// load again.
		while (true) {
			onResume();
			try {
				synchronized (this) {
					wait();
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
			}
		}
	}

	public void wakeup() {
		// Notifies only when the thread is WAITING, so a wakeup that comes during a load is
		// dropped rather than queued.
		if (getState() == State.WAITING) {
			try {
				synchronized (this) {
					notify();
				}
			} catch (Exception e) {
			}
		}
	}

}
