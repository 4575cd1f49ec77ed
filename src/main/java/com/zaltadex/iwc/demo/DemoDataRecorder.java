/*
 * Writes an object as a pretty-printed demo JSON file, creating any missing parent folders.
 */
package com.zaltadex.iwc.demo;

public class DemoDataRecorder extends DemoDataSupport {

    public void store(String folder, String subFolder, DemoDataRequest request, Object data) {
        saveData(folder, subFolder, request, data);
    }
}
