/*
 * A serializable record of one winning deal's alias, score, move count and play time, together
 * with a comparator that orders records by ascending move count.
 */
package com.cyreno.freecellnativeandroidutils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;

class WinDealScore implements Serializable {

    /**
     * This must equal the UID in the stored class descriptor, or deserialization fails with
     * InvalidClassException.
     */
    static final long serialVersionUID = 1L;

    public String alias;
    public int    score;
    public int    moves;
    public int    playTime;

    /**
     * Reads the four values directly, without defaultReadObject, so the stream must hold a UTF
     * string followed by three ints in exactly this order.
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
        // read the object's state from the stream
        this.alias  = aInputStream.readUTF();
        this.score = aInputStream.readInt();
        this.moves = aInputStream.readInt();
        this.playTime = aInputStream.readInt();
    }

    public static Comparator<WinDealScore> getMovesComparator() {
        Comparator<WinDealScore> comparator =
                new Comparator<WinDealScore>() {
                    @Override
                    public int compare(WinDealScore deal1, WinDealScore deal2) {
                        if(deal1.moves == deal2.moves)
                            return 0;
                        // Ascending by moves: 80 against 95 gives -1, so the deal with fewer moves
                        // sorts first.
                        return deal1.moves > deal2.moves ? 1 : -1;
                    }
                };

        return comparator;
    }

    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    }
}
