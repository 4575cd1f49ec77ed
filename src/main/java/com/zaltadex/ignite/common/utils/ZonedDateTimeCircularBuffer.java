/*
 * Keeps a fixed ring of time slots one temporalDistance apart, reaching back keepDataLength from
 * the newest key, the head; each slot holds a value or is empty. Keys must lie a whole number of
 * steps from the head. put moves the head forward over newer keys, clearing the slots it passes,
 * overwrites keys inside the window and rejects older ones. getMissingPoints lists the steps of an
 * interval that have no value. headIndex is a logical position wrapped onto the two parallel
 * arrays by getIndex, with -1 read as no data.
 */
package com.zaltadex.ignite.common.utils;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Keeps a time-bounded number of chart data points so that it does not grow indefinitely.
 * Access is guarded by a read-write lock.
 */
public class ZonedDateTimeCircularBuffer<T> {

    /**
     * Every access goes through getIndex, so this value may run past either end of the arrays.
     */
    private int headIndex = -1;

    private final ZonedDateTime[] keys;
    private final Optional<T>[] values;

    private final Duration temporalDistance;
    private final Duration keepDataLength;

    private final int size;

    /**
     * Fair mode grants the lock roughly in arrival order.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    public ZonedDateTimeCircularBuffer(Duration keepDataLength, Duration temporalDistance) {
        lock.writeLock().lock();
        try {
            this.temporalDistance = temporalDistance;
            this.keepDataLength = keepDataLength;
            // The division truncates. For example, 1 hour at 5-minute steps gives 12 slots, and 10
            // minutes at 3-minute steps gives 3.
            this.size = (int) keepDataLength.dividedBy(temporalDistance);
            keys = new ZonedDateTime[size];
            values = new Optional[size];
        }finally {
            lock.writeLock().unlock();
        }
    }

    public Map<ZonedDateTime, Optional<T>> getContent() {
        lock.readLock().lock();
        try {
            if( headIndex == -1 ) {
                return Collections.emptyMap();
            }
            final HashMap<ZonedDateTime, Optional<T>> result = new HashMap<>(size);
            // Positions head through head+size-1 wrap onto every slot once, so empty slots are
            // included. The HashMap keeps no time order.
            for (int i = headIndex; i < headIndex + size; i++) {
                result.put(keys[getIndex(i)], values[getIndex(i)]);
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    public ZonedDateTime getHead() {
        lock.readLock().lock();
        try {
            if (headIndex == -1) {
                return null;
            } else {
                return getKey(headIndex);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Moves the head to the given key, clearing the points it passes over.
     */
    public void adjustHead(ZonedDateTime headKey) {
        lock.writeLock().lock();
        try {
            // initBuffer leaves headIndex at -1, whose slot holds headKey minus one step. The diff
            // below is therefore 1, and moving forward puts headKey at position 0.
            if (headIndex == -1) {
                this.initBuffer(headKey);
            }

            int indexDiff = this.getIndexDiff(headKey);

            if (indexDiff == 0) return;

            if (indexDiff > 0) {
                this.moveHeadForward(indexDiff);
            } else {
                this.moveHeadBackward(-indexDiff);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public List<ZonedDateTime> getMissingPoints(ZonedInterval interval) {
        final List<ZonedDateTime> missingPoints;
        if( headIndex == -1 ) {
            return interval.timeseries(this.temporalDistance).collect(Collectors.toList());
        }else {
            // validates the alignment of the interval start
            this.getIndexDiff(interval.getStartTime());
            missingPoints = this.getMissingPointsForInterval(interval);
            return missingPoints;
        }
    }

    public void putAll(Map<ZonedDateTime, T> newValues) {
        // Each entry takes the write lock separately. Entries older than the window make put
        // return false and are dropped without notice.
        newValues.forEach(this::put);
    }

    public boolean put(ZonedDateTime key, T value) {
        lock.writeLock().lock();
        try {
            if (headIndex == -1) {
                this.initBuffer(key);
                headIndex = 0;
                this.setValue(0, value);
                return true;
            }

            int indexDiff = this.getIndexDiff(key);

            // Take size 10, one-minute steps and head 12:00. Then 11:50 gives -10 and is rejected,
            // 11:51 gives -9 and overwrites the oldest slot, and 12:03 gives 3 and moves the head.
            if (indexDiff <= -size) {
                return false;
            }
            if (indexDiff <= 0) {
                this.updatePast(indexDiff, key, value);
            } else {
                this.insertFuture(indexDiff, key, value);
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private List<ZonedDateTime> getMissingPointsForInterval(ZonedInterval interval) {
        lock.readLock().lock();
        try {
            // Position head+1 wraps to the oldest slot, so the span runs from the oldest key to
            // one step past the head. With head 12:00 at position 0, size 10 and one-minute steps,
            // that is 11:51 to 12:01.
            final ZonedDateTime headKey = this.getKey(headIndex);
            final ZonedInterval currentInterval = new ZonedInterval(this.getKey(headIndex +1), headKey.plus(temporalDistance));
            final Optional<ZonedInterval> intersection = currentInterval.intersection(interval);

            List<ZonedDateTime> missingPoints = new ArrayList<>();

            if (intersection.isPresent()) {
                ZonedInterval usableInterval = intersection.get();
                // Step offsets from the head, plus headIndex and wrapped by floorMod, become array
                // slots. For the interval 11:55 to 12:01, end is 1 and first is floorMod(-5, 10) =
                // 5.
                int endIndex = (int) Duration.between(headKey, usableInterval.getEndTime()).dividedBy(temporalDistance) + headIndex;
                endIndex = Math.floorMod(endIndex, size);

                int firstMissingPointIndex = (int) Duration.between(headKey, usableInterval.getStartTime()).dividedBy(temporalDistance) + headIndex;
                firstMissingPointIndex = Math.floorMod(firstMissingPointIndex, size);

                // Equal slots mean the whole ring; for example, 11:51 to 12:01 gives 1 and 1,
                // hence 10. Otherwise it is the wrapped distance, here floorMod(1 - 5, 10) = 6
                // slots, 11:55 through 12:00.
                int numberOfPossiblePointsIntoBuffer = firstMissingPointIndex == endIndex ? size : Math.floorMod(endIndex - firstMissingPointIndex, size);

                for ( int i = 0 ; i < numberOfPossiblePointsIntoBuffer ; i++ ) {
                    if( !getValue(firstMissingPointIndex + i).isPresent() ) {
                        missingPoints.add(getKey(firstMissingPointIndex + i));
                    }
                }
            }

            // Steps of the requested interval outside the buffer's span have no slot, so they are
            // all appended as missing before sorting.
            interval.minusIntersection(currentInterval).stream().flatMap( zonedInterval -> zonedInterval.timeseries(temporalDistance) )
                    .collect(Collectors.toCollection(() -> missingPoints));

            Collections.sort(missingPoints);
            return missingPoints;
        } finally {
            lock.readLock().unlock();
        }

    }

    private int getIndexDiff(ZonedDateTime key) {
        long diff = Duration.between(getKey(headIndex), key).toNanos();
        long chartStepInNanos = temporalDistance.toNanos();
        // Working in nanoseconds checks alignment exactly. For example, with a 60 s step, a key 90
        // s after the head leaves 30 s and throws.
        if (diff % chartStepInNanos != 0) {
            throw new IllegalArgumentException ("Key is not well-aligned. It is not multiple of temporal distance. Head: " + this.getHead() + " Value: " + key);
        }

        int index = (int) (diff / chartStepInNanos);

        return index;
    }

    private Map<ZonedDateTime, T> getValuesForInterval(ZonedInterval interval) {
        int startIndexDifference = (int) Duration.between(this.getKey(headIndex), interval.getStartTime()).dividedBy(temporalDistance);
        int endIndexDifference = (int) Duration.between(this.getKey(headIndex), interval.getEndTime()).dividedBy(temporalDistance);
        return getExistingValues(startIndexDifference, endIndexDifference);
    }

    private Map<ZonedDateTime, T> getExistingValues(int start, int end) {
        Map<ZonedDateTime, T> currentValues = new HashMap<>(size);
        for (int i = start; i < end; i++) {
            if( values[i].isPresent() ) {
                currentValues.put(keys[i], values[i].get());
            }
        }
        return currentValues;
    }

    // Use that every time you put a time on arguments that is meant to be in the future
    private void insertFuture(int indexDiff, ZonedDateTime key, T value) {
        // This clears the indexDiff-1 gap slots, then places key itself as the new head. For
        // example, from 12:00 to 12:03 it clears 12:01 and 12:02. A jump of size or more steps
        // passes over every slot.
        this.moveHeadForward(indexDiff -1);
        headIndex++;
        this.setKey(headIndex, key);
        this.setValue(headIndex, value);
    }

    /**
     * Overwrites the point at the given offset at or before the head.
     */
    private void updatePast(int indexDiff, ZonedDateTime key, T value) {
        // indexDiff lies between -(size-1) and 0 here, so the target is inside the window, and 0
        // overwrites the head.
        this.setKey(headIndex + indexDiff, key);
        this.setValue(headIndex + indexDiff, value);
    }

     private void moveHeadForward(int positions) {
        for ( int i = 0 ; i < positions ; i++ ) {
            // The slot after the head holds the oldest point, so advancing reuses it and drops
            // that point.
            this.setKey(headIndex + 1, this.getKey(headIndex).plus(temporalDistance));
            this.setEmptyValue(headIndex + 1);
            headIndex++;
        }
    }

    private void moveHeadBackward(int positions) {
        for ( int i = 0 ; i < positions ; i++ ) {
            // The head slot is re-stamped one ring length earlier and emptied, becoming the new
            // oldest slot. For example, with size 10 and one-minute steps, 12:00 becomes 11:50 and
            // the head moves to 11:59.
            this.setKey(headIndex, this.getKey(headIndex).minus(keepDataLength));
            this.setEmptyValue(headIndex);
            headIndex--;
        }
    }

    private void initBuffer(ZonedDateTime fromKey) {
        ZonedDateTime nextKey = fromKey;
        // This fills positions 0 down to -(size-1) one step earlier each time. With size 10,
        // position -1 (slot 9) gets fromKey minus one step.
        for ( int i = 0 ; i > - size ; i-- ){
            this.setKey(i, nextKey);
            this.setEmptyValue(i);
            nextKey = nextKey.minus(temporalDistance);
        }
    }

    private ZonedDateTime getKey(int position) {
        return keys[ getIndex(position) ];
    }

    private Optional<T> getValue(int position) {
        return values[ getIndex(position) ];
    }

    private void setKey ( int position, ZonedDateTime key) {
        keys[ getIndex(position) ] = key;
    }

    private void setValue ( int position, T value) {
        // Optional.of throws NullPointerException on null, so empty slots come only from
        // setEmptyValue.
        values[ getIndex(position) ] = Optional.of(value);
    }

    private void setEmptyValue (int position) {
        values[ getIndex(position) ] = Optional.empty();
    }

    // maps a logical position onto the array, wrapping negative positions
    private int getIndex( int position ) {
        // floorMod keeps negative positions in range; for example, with size 10, -1 maps to 9.
        return Math.floorMod(position, size);
    }
}
