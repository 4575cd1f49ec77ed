/*
 * Stand-in for the maker's information-service interface of the same name (no registry serves it):
 * supplies the XStream used to serialize results for SOAP clients.
 */
package com.telletix.informationservice.service.soap;

import com.thoughtworks.xstream.XStream;

public interface SwisXStreamFactory {

    XStream createXStream();
}
