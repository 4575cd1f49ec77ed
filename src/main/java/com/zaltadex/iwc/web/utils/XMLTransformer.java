/*
 * Applies an XSLT stylesheet to XML input taken from a classpath resource or a stream, returning
 * the result as a string or writing it to a file. Each public method creates a fresh
 * TransformerError and passes it to a private worker, which registers it on both the shared
 * factory and the new Transformer. If the worker throws, the exception the listener recorded, when
 * there is one, is rethrown in place of the one caught.
 */
package com.zaltadex.iwc.web.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLTransformer {
    /**
     * One factory is shared by all calls; each call sets its own listener on it before compiling
     * the stylesheet.
     */
    private static final TransformerFactory tFactory = TransformerFactory.newInstance();

    /*
     * Output the result tree 
     */
    public static String transform(String stylesheet, String inputResource) throws Exception {
        // The input name is resolved through the class loader, so it is a classpath path with no
        // leading slash.
        InputStream inputStream = XMLTransformer.class.getClassLoader().getResourceAsStream(inputResource);
        StreamSource input = new StreamSource(inputStream);
        TransformerError errorListener = new TransformerError();
        try {
            return transform(stylesheet, input, errorListener);
        } catch (Exception ex) {
            // The listener's exception usually describes the stylesheet or input problem more
            // exactly than the exception the transformer throws once it gives up.
            if (errorListener.hasErrors()) {
                throw errorListener.getException();
            } else {
                throw ex;
            }
        }
    }

    public static String transform(String stylesheet, InputStream stream) throws Exception {
        StreamSource input = new StreamSource(stream);
        TransformerError errorListener = new TransformerError();
        try {
            return transform(stylesheet, input, errorListener);
        } catch (Exception ex) {
            if (errorListener.hasErrors()) {
                throw errorListener.getException();
            } else {
                throw ex;
            }
        }
    }

    /*
     * Output the result tree, but first associate it with the resultFile 
     */
    public static void transform(String stylesheet, String inputResource, String outputFile) throws Exception {
        // Same as the string variant, but the result goes to outputFile; the stylesheet here is
        // not read from the classpath.
        InputStream inputStream = XMLTransformer.class.getClassLoader().getResourceAsStream(inputResource);
        StreamSource input = new StreamSource(inputStream);
        TransformerError errorListener = new TransformerError();
        try {
            transform(stylesheet, input, outputFile, errorListener);
        } catch (Exception ex) {
            if (errorListener.hasErrors()) {
                throw errorListener.getException();
            } else {
                throw ex;
            }
        }
    }

    public static void transform(String stylesheet, InputStream stream, String outputFile) throws Exception {
        StreamSource input = new StreamSource(stream);
        TransformerError errorListener = new TransformerError();
        try {
            transform(stylesheet, input, outputFile, errorListener);
        } catch (Exception ex) {
            if (errorListener.hasErrors()) {
                throw errorListener.getException();
            } else {
                throw ex;
            }
        }
    }

    /*
     * Output the result tree, but first associate it with the resultFile
     */
    private static void transform(String stylesheet, StreamSource input, String outputFile, TransformerError errorListener) throws TransformerException, TransformerConfigurationException, FileNotFoundException, IOException, Exception {
        // Use the Transformer Factory to load the stylesheet source document
        // and manage the transformation
        StreamSource stylesheetSource = new StreamSource(stylesheet);

        try {
            tFactory.setErrorListener(errorListener);
            // Unlike the string-returning worker, the stylesheet string is a system ID, meaning a
            // file path or URI, not a classpath resource.
            Transformer transformer = tFactory.newTransformer(stylesheetSource);
            transformer.setErrorListener(errorListener);
            // The output file name is also used as a system ID by StreamResult.
            transformer.transform(input, new StreamResult(outputFile));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /*
     * Output the result tree into a string, loading the stylesheet from the classpath
     */
    private static String transform(String stylesheet, StreamSource input, TransformerError errorListener) throws TransformerException, TransformerConfigurationException, FileNotFoundException, IOException, Exception {
        // Use the Transformer Factory to load the stylesheet source document
        // and manage the transformation
        InputStream stylesheetStream = XMLTransformer.class.getClassLoader().getResourceAsStream(stylesheet);
        StreamSource stylesheetSource = new StreamSource(stylesheetStream);

        try {
            // The listener is needed on the factory for errors while compiling the stylesheet, and
            // on the transformer for errors while running it.
            tFactory.setErrorListener(errorListener);
            Transformer transformer = tFactory.newTransformer(stylesheetSource);
            StreamResult result = new StreamResult(new StringWriter());
            transformer.setErrorListener(errorListener);
            transformer.transform(input, result);
            // The StringWriter holds the whole output in memory, which is returned once the
            // transformation finishes.
            return result.getWriter().toString();
        } catch (Exception ex) {
            throw ex;
        }
    }
}
