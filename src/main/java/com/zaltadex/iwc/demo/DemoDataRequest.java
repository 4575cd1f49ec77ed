/*
 * Supplies the ordered parts from which the name of a demo data file is built.
 */
package com.zaltadex.iwc.demo;

public interface DemoDataRequest {

    String[] toFileNameItems();

}
