/*
 * Reads a previously recorded demo JSON file back into an object of the requested type, or returns
 * empty.
 */
package com.zaltadex.iwc.demo;

import java.util.Optional;

public class DemoDataPlayer extends DemoDataSupport {

    public <T> Optional<T> read(String folder, String subFolder, DemoDataRequest request, Class<T> type) {
        return loadData(folder, subFolder, request, type);
    }
}
