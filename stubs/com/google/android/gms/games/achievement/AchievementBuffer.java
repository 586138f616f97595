// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// the achievements a load returned; readable until closed.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> achievements;
    private boolean closed;

    /**
     * Built from a list, which is copied; the library's buffer wraps a DataHolder instead.
     */
    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount() {
        return closed ? 0 : achievements.size();
    }

    public Achievement get(int position) {
        if (closed)
            throw new IllegalStateException("AchievementBuffer is closed");
        return achievements.get(position);
    }

    public void close() {
        closed = true;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return new Iterator<Achievement>() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < getCount();
            }

            @Override
            public Achievement next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return get(next++);
            }
        };
    }
}
