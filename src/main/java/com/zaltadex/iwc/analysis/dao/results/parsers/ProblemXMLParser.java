/*
 * Contract for category-specific parsers: each reports the ProblemCategory it handles and builds a
 * Problem from the problem document's top-level child nodes.
 */
package com.zaltadex.iwc.analysis.dao.results.parsers;

import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.database.MonitoredDatabase;

import org.w3c.dom.NodeList;

/**
 * An object for parsing and populating the problem beans
 */
public interface ProblemXMLParser {

    public ProblemCategory getProblemCategory();

    public Problem parseProblemNodes(MonitoredDatabase database, String problemId, NodeList childNodes);
    
}
