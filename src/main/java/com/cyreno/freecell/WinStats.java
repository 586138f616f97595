/*
 * Reports a won deal on a background thread that the constructor starts at once. If the network is
 * available, run builds a GET query from the game id, the score's moves, time and score, the undo
 * and hint counts, the URL-encoded uuid and a first-play flag. It signs the query through
 * WinDeal.addSignatureParameter and reads the reply. Any failure is only logged.
 */
package com.cyreno.freecell;

import android.util.Log;

import com.cyreno.sfl.common.Shared;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class WinStats extends Thread {

	private WinDealScore score;
	private int draw,gid,undos,hints;
	private String uuid;
	private boolean wasFirstPlay;
	
	public WinStats(int draw_, int gid_, int undos_, int hints_, String uuid_, WinDealScore score_, boolean hasBeenDealt_) {
		score = score_;
		draw = draw_;
		gid = gid_;
		undos = undos_;
		hints = hints_;
		uuid = uuid_;
		// A deal not dealt before counts as a first play and is sent as f=1.
		wasFirstPlay = !hasBeenDealt_;
		
		start();
	}
	
	public void run() {
		if (!Shared.isNetworkAvailable()) return;
		
		try {
			InputStream in;
			StringBuffer b;
			
			b = new StringBuffer();
			  
			b.append("http://"+FreeCell.serverName+".gamestats.example/FreeCell/ReportStatsA.php?");
			b.append("&g="+gid);
			b.append("&m="+score.moves);
			b.append("&t="+score.playTime);
			if (uuid == null)
				b.append("&a=.");
			else
				b.append("&a="+URLEncoder.encode(uuid, "utf-8"));
			
			// Country Code
			b.append("&c=US");
			
			b.append("&u="+undos);
			b.append("&h="+hints);

			b.append("&s="+score.score);
			
			b.append("&v=0");

			b.append("&f=" +(wasFirstPlay ? "1":"0"));
			
			URL url = new URL(WinDeal.addSignatureParameter(b.toString()));
			in = url.openStream();
			Shared.inputStreamToString(in, 1024);
			in.close();
		} catch (Throwable t) {
			Log.i("WinStats",t.toString(),t);
		}
	}

}
