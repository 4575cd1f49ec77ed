/*
 * Builds FindSqlTokenizer instances for Lucene's analysis chain; the argument map goes to the base
 * factory unchanged.
 */
package com.telletix.dpa.findsql.analyzer;

import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

/**
 * Factory for FindSqlTokenizer
 */
public class FindSqlTokenizerFactory extends TokenizerFactory {
    
    /** Creates a new FindSqlTokenizerFactory */
    public FindSqlTokenizerFactory(Map<String,String> args) {
        super(args);
    }

    @Override
    public Tokenizer create(AttributeFactory factory) {
        // A new tokenizer per call, as each one holds its own buffer and literal state.
        return new FindSqlTokenizer(factory);
    }
}
