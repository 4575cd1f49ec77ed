/*
 * Parses SQL Server deadlock XML with a SAX reader that has external entity resolution turned off,
 * and returns the model built by SQLServerDeadlockXmlParserHandler; if the XML cannot be read or
 * parsed, it logs the error and returns null.
 */
package com.zaltadex.idc.database.service.deadlock.xml.parser;

import com.zaltadex.idc.database.service.deadlock.xml.Deadlock;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SQLServerDeadlockXmlParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerDeadlockXmlParser.class);

    public Deadlock parseXml(InputSource source, int zoneOffsetMinutes) {
        try {
            // A new handler is made for each call, because it holds parse state on its stacks and
            // must start empty.
            final SQLServerDeadlockXmlParserHandler deadlockXmlHandler = new SQLServerDeadlockXmlParserHandler(zoneOffsetMinutes);
            final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            // do not resolve external entities
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setContentHandler(deadlockXmlHandler);
            xmlReader.parse(source);

            // This is the last deadlock element that was closed, or null if the input had none.
            return deadlockXmlHandler.getDeadlock();
        } catch (SAXException | IOException ex) {
            LOGGER.error("Cannot parse deadlock xml file.",  ex);
            return null;
        }
    }
}
