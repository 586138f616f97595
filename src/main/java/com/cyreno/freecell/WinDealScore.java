/*
 * Holds one leaderboard row: alias, score, move count and play time. Its natural order puts higher
 * scores first, and getMovesComparator orders rows by fewest moves.
 */
package com.cyreno.freecell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;

public class WinDealScore implements Serializable, Comparable<WinDealScore>{

   static final long serialVersionUID = 1L;

   public String alias;
   public int score;
   public int moves;
   public int playTime;
   
   public WinDealScore(){}
   
   public WinDealScore(String _alias, int _score, int _moves, int _playTime)
   {
      alias = _alias;
      score = _score;
      moves = _moves;
      playTime = _playTime;
   }
   
   /**
    * Writes the four fields in a fixed order that readObject must read back identically, so
    * changing one means changing both.
    */
   private void writeObject(ObjectOutputStream out) throws IOException
   {
      out.writeUTF(alias);
      out.writeInt(score);
      out.writeInt(moves);
      out.writeInt(playTime);
   }
   
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      alias = in.readUTF();
      score = in.readInt();
      moves = in.readInt();
      playTime = in.readInt();
   }
   
   @Override
	public int compareTo(WinDealScore other)
   {	
	   // Descending by score: 120 against 80 returns -1, so 120 sorts first.
	   return score == other.score ? 0 : score > other.score ? -1 : 1;
   }
   
   public static Comparator<WinDealScore> getMovesComparator()
   {
      return new Comparator<WinDealScore>() 
      {
		   public int compare(WinDealScore lhs, WinDealScore rhs)
		   {
		      // Ascending by moves, so fewer moves sort first.
		      return lhs.moves == rhs.moves ? 0 : lhs.moves > rhs.moves ? 1 : -1;
		   }
	   };
   }
}
