/*
 * Fetches one deal's record from a game server, on a new thread or the calling one, and parses the
 * XML reply into the deal's id, deck, solution and three score tables. run calls sendRequest,
 * which builds a signed URL with buildRequest, streams the reply into parseResult and falls back
 * to probe on any failure. The SAX handler writes its results straight into this object's fields.
 * The volatile fetching flag makes every getter return null until the request has finished.
 */
package com.cyreno.freecell;

import android.util.Log;

import com.cyreno.sfl.common.Shared;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WinDeal extends Thread
{
	private final String TAG = "WinDeal";

	/**
	 * Whole reply text, kept so it can be logged when parsing fails.
	 */
	private String rawXML;

	private String gid;

	private String deck;

	private String solution;

	private WinDealScore parsedScore;

	private ArrayList<WinDealScore> firstPlays;

	private ArrayList<WinDealScore> bestScores;

	private ArrayList<WinDealScore> fewestMoves;

	/**
	 * True from construction until run ends. It is read across threads, hence volatile, and every
	 * getter checks it.
	 */
	public volatile boolean fetching;

	/**
	 * Selector values for currTable. TABLE_BEST_SCORES (0) is also stored into state as the idle
	 * value, since none of the field constants below is 0.
	 */
	private final static int TABLE_BEST_SCORES = 0;

	private final static int TABLE_FEWEST_MOVES = 1;

	private final static int TABLE_FIRST_PLAY = 2;

	private int currTable;
	
	public final static int NUM_TABLES_TO_REQUEST = 3;
	public final static int NUM_SCORES_TO_REQUEST = 100;

	/**
	 * Values for state, naming which element's text endElement should store. DEAL and RECORDS have
	 * no case there, so their text is dropped.
	 */
	private final static int GID = 1;

	private final static int DECK = 2;

	private final static int SOLUTION = 3;

	private final static int ALIAS = 4;

	private final static int SCORE = 5;

	private final static int MOVES = 6;

	private final static int PLAYTIME = 7;

	private final static int DEAL = 8;

	private final static int RECORDS = 9;
	
	private final static int MAX_NUM_SCORES = 10;
	
	/**
	 * Static, so a value parsed by any instance is seen by all of them; it is overwritten whenever
	 * a maxNumberOfScores element is parsed.
	 */
	public static int maxNumOfScores = 5;

	private int state;

	private int gidRequested;

	/**
	 * Signs everything after the first '?' and appends the result as a signature parameter.
	 * Example: for "...php?&v=0&g=42" the digest covers "&v=0&g=42". With no '?', indexOf gives -1
	 * and the whole string is signed. Any exception returns the URL unsigned.
	 */
	public static String addSignatureParameter(String urlString)
	{
		//get md5 of Query String
		try
		{
			int delimiter = urlString.indexOf('?');
			String queryString = urlString.substring(delimiter+1);
			String signature = Shared.MD5(queryString);
			urlString = String.format("%s&signature=%s", urlString,signature);
		}
		catch(Throwable a)
		{
			
		}
		return urlString;
	}
	
	private void parseResult(InputStream in)
	{
		// Cleared first so the catch block only logs text from this call.
		rawXML = null;
		try
		{
			// ( 1 ) get a SAX Parser factory
			SAXParserFactory spf = SAXParserFactory.newInstance();

			// convert InputStream to a string to debug
			// because it is read by the parser.
			rawXML = Shared.inputStreamToString(
							in, 64000);
			StringReader sr = new StringReader(rawXML);
			if(sr == null)
			{
			   Log.d("WinDeal", "parseResult StringReader is null");
			}
			else
			{
				// ( 2 ) set namespace, prefixes
				spf.setFeature("http://xml.org/sax/features/namespaces", false);
				// With namespaces off, qName holds the raw tag name that the handler matches
				// against; localName is only a fallback.
				spf.setFeature("http://xml.org/sax/features/namespace-prefixes",
								true);
	
				// ( 3 ) SAX Parser - XML Reader
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
	
				// ( 4 ) Create an event Handler to handle parse events
				DefaultHandler dh = new DefaultHandler()
				{
					// Text of the current element, reset at each start tag and appended to by
					// characters.
					private String data = "";
	
					@Override
					public void startDocument() throws SAXException
					{
						super.startDocument();
					}
	
					@Override
					public void startElement(String namespaceURI,
									String localName, String qName,
									Attributes atts) throws SAXException
					{
						super.startElement(namespaceURI, localName, qName, atts);
						data = "";
						// Resets to the idle value so an element not listed below stores nothing
						// on its end tag.
						state = TABLE_BEST_SCORES;
						String name = qName;
	
						if (name == null || name.length() == 0)
							name = localName;
	
						if (name.equals("id"))
						{
							state = GID;
						}
						else if (name.equals("deck"))
						{
							state = DECK;
						}
						else if (name.equals("solution"))
						{
							state = SOLUTION;
						}
						else if (name.equals("scores"))
						{
							// A scores element starts fresh lists and defaults to the best-scores
							// table until bestmoves or firstplayscores switches it.
							firstPlays = new ArrayList<WinDealScore>();
							bestScores = new ArrayList<WinDealScore>();
							fewestMoves = new ArrayList<WinDealScore>();
							currTable = TABLE_BEST_SCORES; // Default table
						}
						else if (name.equals("bestmoves"))
						{
							currTable = TABLE_FEWEST_MOVES;
						}
						else if (name.equals("firstplayscores"))
						{
							currTable = TABLE_FIRST_PLAY;
						}
						else if (name.equals("i"))
						{
							// Each i element is one score row; its child elements fill this object
							// until its end tag files it.
							parsedScore = new WinDealScore();
						}
						else if (name.equals("alias"))
						{
							state = ALIAS;
						}
						else if (name.equals("score"))
						{
							state = SCORE;
						}
						else if (name.equals("moves"))
						{
							state = MOVES;
						}
						else if (name.equals("time"))
						{
							state = PLAYTIME;
						}
						else if (name.equals("deal"))
						{
							state = DEAL;
						}
						else if (name.equals("records"))
						{
							state = RECORDS;
						}
						else if (name.equals("maxNumberOfScores"))
						{
							state = MAX_NUM_SCORES;
						}
						else
						{
							Log.d("PARSING", "DEBUG: " + name);
						}
					}
	
					@Override
					public void endElement(String namespaceURI, String localName,
									String qName) throws SAXException
					{
						super.endElement(namespaceURI, localName, qName);
						String name = qName;
	
						if (name == null || name.length() == 0)
							name = localName;
	
						// Non-numeric score, moves or time text leaves that field at its previous
						// value, which is 0 for a new row.
						switch (state)
						{
						case GID:
							gid = data;
							break;
						case DECK:
							deck = data;
							break;
						case SOLUTION:
							solution = data;
							break;
						case ALIAS:
							parsedScore.alias = data;
							break;
						case SCORE:
							try
							{
								parsedScore.score = Integer.parseInt(data);
							}
							catch (Throwable t)
							{
							}
							break;
						case MOVES:
							try
							{
								parsedScore.moves = Integer.parseInt(data);
							}
							catch (Throwable t)
							{
							}
							break;
						case PLAYTIME:
							try
							{
								parsedScore.playTime = Integer.parseInt(data);
							}
							catch (Throwable t)
							{
							}
							break;
						case MAX_NUM_SCORES:
							try
							{
								maxNumOfScores = Integer.parseInt(data);
							}
							catch (Throwable t)
							{
							}
							break;
						}
	
						// Back to idle so an enclosing end tag, such as i or scores, does not
						// overwrite a field with its own text.
						state = TABLE_BEST_SCORES;

						// Rows are filed under the table last selected, so an i that follows
						// bestmoves goes to fewestMoves.
						if (name.equals("i"))
						{
							if (currTable == TABLE_BEST_SCORES)
								bestScores.add(parsedScore);
							else if (currTable == TABLE_FEWEST_MOVES)
								fewestMoves.add(parsedScore);
							else if (currTable == TABLE_FIRST_PLAY)
								firstPlays.add(parsedScore);
	
							parsedScore = null;
						}
					}
	
					@Override
					public void characters(char[] ch, int start, int length)
									throws SAXException
					{
						super.characters(ch, start, length);
						// SAX may deliver one element's text in several chunks, so they are
						// concatenated.
						data += new String(ch, start, length);
					}
				};
	
				// ( 5 ) give Parser the Handler, then tell the Parser to read the
				// buffered XML
				xr.setContentHandler(dh);

				xr.parse(new InputSource(sr));
		  }
		}
		catch (Throwable t)
		{
			Log.e(TAG, "DEBUG:Exception", t);
			if (rawXML != null)
				Log.d(TAG, "*rawXML* = " + rawXML);
		}
	}

	/**
	 * Fallback after sendRequest fails: it retries through HttpURLConnection with caching off and
	 * parses only on HTTP 200. If url is null because buildRequest threw, the resulting exception
	 * is caught and only logged.
	 */
	private void probe(URL url)
	{
		HttpURLConnection httpcon;
		try
		{
			httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setUseCaches(false);

			int response = httpcon.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK)
			{
				InputStream in = httpcon.getInputStream();
				if (in != null)
				{
					parseResult(in);
					in.close();
				}
				fetching = false;
			}
			else
			{
				httpcon.getURL();
			}
		}
		catch (Throwable t)
		{
			Log.d(TAG, "DEBUG:Exception4");
		}
	}

	/**
	 * For gid 42 the URL ends "Verified2A.php?&v=0&g=42&statRows=100&statTabs=3&signature=...".
	 * The signature must be added last because it covers all the earlier parameters.
	 */
	private URL buildRequest() throws MalformedURLException
	{
		String build = "http://" + FreeCell.serverName
				+ ".cardgames.example/FreeCell/Verified2A.php?";
		build += "&v=0";
		build += "&g=" + gidRequested;
		build += "&statRows=" + NUM_SCORES_TO_REQUEST;
		build += "&statTabs=" + NUM_TABLES_TO_REQUEST;
		build = addSignatureParameter(build);
		return new URL(build);
	}

	private void sendRequest()
	{
		URL url = null;
		try
		{
			url = buildRequest();
			// Any exception here, including a malformed URL, is logged and handed to probe for a
			// second attempt.
			InputStream in = url.openStream();
			if(in != null)
			{
				parseResult(in);
				in.close();
			}	
		}
		catch (Throwable t)
		{
			Log.i(TAG, t.toString(), t);
			probe(url);
		}
	}

	/**
	 * With async true the fetch runs on this new thread. With false, run executes on the caller's
	 * thread, so the constructor returns only after the fetch, with fetching already false.
	 */
	public WinDeal(int gid, boolean async)
	{
		super();
		gidRequested = gid;
		fetching = true;
		if (async == true)
			this.start();
		else
			this.run();
	}

	public WinDeal()
	{
		// Requests gid 0 in the background.
		this(0, true);
	}

	@Override
	public void run()
	{
		fetching = true;
		sendRequest();
		fetching = false;
	}

	public String getGid()
	{
		// Null while fetching; afterwards it is still null if the reply had no id element.
		return (fetching == true) ? null : gid;
	}

	public String getDeck()
	{
		return (fetching == true) ? null : deck;
	}

	public String getSolution()
	{
		return (fetching == true) ? null : solution;
	}

	public ArrayList<WinDealScore> getFirstPlays()
	{
		// Null while fetching, but an empty list if no scores element was parsed, so callers can
		// tell a pending fetch from an empty table.
		return (fetching == true) ? null
						: (firstPlays == null) ? new ArrayList<WinDealScore>()
										: firstPlays;
	}

	public ArrayList<WinDealScore> getBestScores()
	{
		return (fetching == true) ? null
						: (bestScores == null) ? new ArrayList<WinDealScore>()
										: bestScores;
	}

	public ArrayList<WinDealScore> getFewestMoves()
	{
		return (fetching == true) ? null
						: (fewestMoves == null) ? new ArrayList<WinDealScore>()
										: fewestMoves;
	}

}
