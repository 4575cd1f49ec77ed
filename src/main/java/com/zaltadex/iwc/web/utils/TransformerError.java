/*
 * Collects problems reported during an XSLT transformation instead of throwing them, so the caller
 * can inspect them after the transformation ends. Only the latest exception is kept.
 */
package com.zaltadex.iwc.web.utils;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class TransformerError implements ErrorListener {

    private TransformerException exception = null;
    private boolean hasErrors = false;

    @Override
    public void error(TransformerException exception) throws TransformerException {
        this.exception = exception;
        hasErrors = true;
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        this.exception = exception;
        hasErrors = true;
    }

    /**
     * Warnings are recorded exactly like errors, so a warning alone also makes hasErrors return
     * true.
     */
    @Override
    public void warning(TransformerException exception) throws TransformerException {
        this.exception = exception;
        hasErrors = true;
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public TransformerException getException() {
        return exception;
    }
    
}
