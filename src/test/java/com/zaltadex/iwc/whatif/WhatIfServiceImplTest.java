/*
 * Checks WhatIfServiceImpl.getColumnsInFilter, which picks out the known columns a filter
 * expression names. Results follow their order in the filter, match case-insensitively even in
 * backtick-qualified names, count whole identifiers only, and give an empty list for a null
 * filter.
 */
package com.zaltadex.iwc.whatif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class WhatIfServiceImplTest {

    private static final List<String> COLUMNS = Arrays.asList("id", "customer_id", "status", "created");

    @Test
    void filterColumnsAreListedInTheOrderTheFilterNamesThem() {
        // STATUS comes back in the list's own spelling, status.
        List<String> found = WhatIfServiceImpl.getColumnsInFilter(
                "((`shop`.`orders`.`STATUS` = 'open') and (`shop`.`orders`.`customer_id` = 42))", COLUMNS);
        assertEquals(Arrays.asList("status", "customer_id"), found);
    }

    @Test
    void onlyWholeIdentifiersCount() {
        // "id" is part of "customer_id" and "created_by" is another column
        assertEquals(Arrays.asList("customer_id"),
                WhatIfServiceImpl.getColumnsInFilter("customer_id > 5 and created_by = 'x'", COLUMNS));
        assertTrue(WhatIfServiceImpl.getColumnsInFilter(null, COLUMNS).isEmpty());
    }
}
