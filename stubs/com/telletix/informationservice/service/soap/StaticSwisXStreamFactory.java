/*
 * Stand-in for the maker's information-service class of the same name (no registry serves it): an
 * XStream factory that knows a fixed set of extra result classes (their XStream annotations are
 * applied and the classes are allowed for deserialization).
 */
package com.telletix.informationservice.service.soap;

import com.thoughtworks.xstream.XStream;

public class StaticSwisXStreamFactory implements SwisXStreamFactory {

    private final Class<?>[] additionalClasses;

    public StaticSwisXStreamFactory(Class<?>[] additionalClasses) {
        this.additionalClasses = additionalClasses.clone();
    }

    @Override
    public XStream createXStream() {
        XStream xstream = new XStream();
        xstream.allowTypes(additionalClasses);
        xstream.processAnnotations(additionalClasses);
        return xstream;
    }
}
