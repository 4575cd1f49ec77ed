package com.zaltadex.iwc.iostats.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class TopFileCollectionTest {

    @Test
    void filesRankedNowhereAreNotCollected() {
        // Files come slowest first; the instance list is full before the first file on the drive.
        TopFileCollection topFiles = new TopFileCollection(2, 1L);
        topFiles.addFile(11L, false);
        topFiles.addFile(12L, false);
        topFiles.addFile(13L, false);
        topFiles.addFile(14L, true);

        // Id 1 comes from the constructor. 13 falls outside the instance list and is not on the
        // drive, so it is dropped, while 14 is kept for the drive.
        assertEquals(Set.of(1L, 11L, 12L, 14L), Set.copyOf(topFiles.getFileIds()));
    }
}
