// Part of the stand-in for the game's winning deal server (DealServer; not rebuilt): makes the
// numbered deals it holds and verifies each by finding a solution, written as the client replays it
// (com.cyreno.freecell.Deck.getNextMove): three hex digits a move, from, to, count; piles 0-7 are
// the tableau columns, 8-11 the foundations, 12-15 the free cells. Only single cards are moved.
// Cards are rank 1-13 and the game's suits 1-4 (1 and 3 black, 2 and 4 red), one int as
// suit * 16 + rank; 0 is no card.
package com.cyreno.freecell.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

final class DealSolver {

    private DealSolver() {
    }

    /**
     * The columns of numbered deal n, in the Microsoft-compatible shuffle the game uses: the i-th
     * card drawn goes to column i % 8, row i / 8.
     */
    static int[][] deal(long n) {
        int[] left = new int[52];
        for (int i = 0; i < 52; i++)
            left[i] = i;
        int[][] columns = new int[8][];
        int[] sizes = new int[8];
        for (int c = 0; c < 8; c++)
            columns[c] = new int[c < 4 ? 7 : 6];
        long seed = n;
        int count = 52;
        for (int i = 0; i < 52; i++) {
            seed = seed * 214013 + 2531011;
            int j = (int) ((seed >> 16) & 0x7fff) % count;
            int v = left[j];
            left[j] = left[--count];
            // value v is rank v / 4 and suit v % 4 (clubs, diamonds, hearts, spades), which the
            // game numbers 3, 2, 4, 1
            int suit = new int[] {3, 2, 4, 1}[v % 4];
            columns[i % 8][sizes[i % 8]++] = suit * 16 + v / 4 + 1;
        }
        return columns;
    }

    /** The deck as the client decodes it: per card its rank (1-9, T, J, Q, K) and suit digit, row by row. */
    static String encodeDeck(int[][] columns) {
        StringBuilder sb = new StringBuilder(104);
        for (int i = 0; i < 52; i++) {
            int card = columns[i % 8][i / 8];
            sb.append("123456789TJQK".charAt((card & 15) - 1)).append(card >> 4);
        }
        return sb.toString();
    }

    /** A search state: columns, free cells (by place) and the foundations (by place). */
    private static final class State {
        final int[][] cols;
        final int[] cells;
        final int[] found;      // top card of each foundation place, 0 when empty
        final State parent;
        final String moves;     // moves from the parent
        final int depth;
        int cost;

        State(int[][] cols, int[] cells, int[] found, State parent, String moves) {
            this.cols = cols;
            this.cells = cells;
            this.found = found;
            this.parent = parent;
            this.moves = moves;
            this.depth = parent == null ? 0 : parent.depth + 1;
        }

        State copy(String move) {
            int[][] c = new int[8][];
            for (int i = 0; i < 8; i++)
                c[i] = cols[i];
            return new State(c, cells.clone(), found.clone(), this, move);
        }

        int homed() {
            int n = 0;
            for (int f : found)
                n += f & 15;
            return n;
        }

        String key() {
            String[] c = new String[8];
            for (int i = 0; i < 8; i++)
                c[i] = Arrays.toString(cols[i]);
            Arrays.sort(c);
            int[] cs = cells.clone();
            Arrays.sort(cs);
            int[] fs = found.clone();
            Arrays.sort(fs);
            return Arrays.toString(c) + Arrays.toString(cs) + Arrays.toString(fs);
        }
    }

    private static boolean red(int card) {
        return (card >> 4) % 2 == 0;
    }

    private static boolean fitsOn(int card, int base) {
        return base != 0 && red(card) != red(base) && (base & 15) == (card & 15) + 1;
    }

    /** The foundation place the card may go to, or -1. */
    private static int foundationFor(State s, int card) {
        for (int i = 0; i < 4; i++) {
            int f = s.found[i];
            if (f == 0 ? false : (f >> 4) == (card >> 4))
                return (f & 15) + 1 == (card & 15) ? i : -1;
        }
        if ((card & 15) != 1)
            return -1;
        for (int i = 0; i < 4; i++)
            if (s.found[i] == 0)
                return i;
        return -1;
    }

    private static int homedOf(State s, int suit) {
        for (int f : s.found)
            if (f != 0 && (f >> 4) == suit)
                return f & 15;
        return 0;
    }

    /** A card no other card can need any more: both suits of the other colour are home up to rank - 1. */
    private static boolean safeHome(State s, int card) {
        int rank = card & 15;
        if (rank <= 2)
            return true;
        int a = red(card) ? 1 : 2, b = red(card) ? 3 : 4;
        return homedOf(s, a) >= rank - 1 && homedOf(s, b) >= rank - 1;
    }

    private static int top(int[] col) {
        return col.length == 0 ? 0 : col[col.length - 1];
    }

    private static String move(int from, int to) {
        return Integer.toHexString(from).toUpperCase() + Integer.toHexString(to).toUpperCase() + "1";
    }

    /** Sends every safe card home, adding those moves. */
    private static State autoHome(State s) {
        StringBuilder extra = new StringBuilder();
        boolean again = true;
        int[][] cols = s.cols;
        while (again) {
            again = false;
            for (int i = 0; i < 8; i++) {
                int card = top(cols[i]);
                int f = card == 0 ? -1 : foundationFor(s, card);
                if (f >= 0 && safeHome(s, card)) {
                    cols[i] = Arrays.copyOf(cols[i], cols[i].length - 1);
                    s.found[f] = card;
                    extra.append(move(i, 8 + f));
                    again = true;
                }
            }
            for (int i = 0; i < 4; i++) {
                int card = s.cells[i];
                int f = card == 0 ? -1 : foundationFor(s, card);
                if (f >= 0 && safeHome(s, card)) {
                    s.cells[i] = 0;
                    s.found[f] = card;
                    extra.append(move(12 + i, 8 + f));
                    again = true;
                }
            }
        }
        if (extra.length() == 0)
            return s;
        State t = new State(cols, s.cells, s.found, s.parent, s.moves + extra);
        return t;
    }

    private static int cost(State s) {
        int h = (52 - s.homed()) * 4;
        for (int[] col : s.cols) {
            // cards lying above a lower card of the column must move first
            int low = 99;
            for (int card : col) {
                if ((card & 15) > low)
                    h += 3;
                low = Math.min(low, card & 15);
            }
        }
        for (int c : s.cells)
            if (c != 0)
                h += 2;
        return h * 4 + s.depth / 4;
    }

    private static List<State> successors(State s) {
        List<State> next = new ArrayList<State>();
        int freeCell = -1;
        for (int i = 0; i < 4; i++)
            if (s.cells[i] == 0) {
                freeCell = i;
                break;
            }
        int emptyCol = -1;
        for (int i = 0; i < 8; i++)
            if (s.cols[i].length == 0) {
                emptyCol = i;
                break;
            }
        // from a column
        for (int i = 0; i < 8; i++) {
            int card = top(s.cols[i]);
            if (card == 0)
                continue;
            int f = foundationFor(s, card);
            if (f >= 0) {
                State t = s.copy(move(i, 8 + f));
                t.cols[i] = Arrays.copyOf(s.cols[i], s.cols[i].length - 1);
                t.found[f] = card;
                next.add(t);
            }
            for (int j = 0; j < 8; j++) {
                if (j == i || !(fitsOn(card, top(s.cols[j])) || (j == emptyCol && s.cols[i].length > 1)))
                    continue;
                State t = s.copy(move(i, j));
                t.cols[i] = Arrays.copyOf(s.cols[i], s.cols[i].length - 1);
                t.cols[j] = Arrays.copyOf(s.cols[j], s.cols[j].length + 1);
                t.cols[j][s.cols[j].length] = card;
                next.add(t);
            }
            if (freeCell >= 0) {
                State t = s.copy(move(i, 12 + freeCell));
                t.cols[i] = Arrays.copyOf(s.cols[i], s.cols[i].length - 1);
                t.cells[freeCell] = card;
                next.add(t);
            }
        }
        // from a free cell
        for (int i = 0; i < 4; i++) {
            int card = s.cells[i];
            if (card == 0)
                continue;
            int f = foundationFor(s, card);
            if (f >= 0) {
                State t = s.copy(move(12 + i, 8 + f));
                t.cells[i] = 0;
                t.found[f] = card;
                next.add(t);
            }
            for (int j = 0; j < 8; j++) {
                if (!(fitsOn(card, top(s.cols[j])) || j == emptyCol))
                    continue;
                State t = s.copy(move(12 + i, j));
                t.cells[i] = 0;
                t.cols[j] = Arrays.copyOf(s.cols[j], s.cols[j].length + 1);
                t.cols[j][s.cols[j].length] = card;
                next.add(t);
            }
        }
        return next;
    }

    /** A solution of the deal, or null when none was found within the time. */
    static String solve(int[][] columns, long millis) {
        long end = System.currentTimeMillis() + millis;
        int[][] cols = new int[8][];
        for (int i = 0; i < 8; i++)
            cols[i] = columns[i].clone();
        State start = autoHome(new State(cols, new int[4], new int[4], null, ""));
        PriorityQueue<State> open = new PriorityQueue<State>(1024, (a, b) -> Integer.compare(a.cost, b.cost));
        Set<String> seen = new HashSet<String>();
        start.cost = cost(start);
        open.add(start);
        seen.add(start.key());
        while (!open.isEmpty() && System.currentTimeMillis() < end) {
            State s = open.poll();
            if (s.homed() == 52) {
                StringBuilder sb = new StringBuilder();
                List<String> parts = new ArrayList<String>();
                for (State p = s; p != null; p = p.parent)
                    parts.add(p.moves);
                for (int i = parts.size() - 1; i >= 0; i--)
                    sb.append(parts.get(i));
                return sb.toString();
            }
            for (State t : successors(s)) {
                t = autoHome(t);
                if (seen.add(t.key())) {
                    t.cost = cost(t);
                    open.add(t);
                }
            }
        }
        return null;
    }
}
