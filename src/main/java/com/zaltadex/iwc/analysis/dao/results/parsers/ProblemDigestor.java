package com.zaltadex.iwc.analysis.dao.results.parsers;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.XMLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Parses the raw problem xml stored in the database and outputs a populated Problem bean.
 * The problemXML has nodes grouped by categories ("category" attribute in the top level node).
 * Any new problems coded into the system have to be a preceded by a corresponding ProblemXMLParser.
 */
public class ProblemDigestor {

    /**
     * One parser per category; a later parser for the same category replaces an earlier one.
     */
    private Map<ProblemCategory, ProblemXMLParser> problemParserMap;

    public ProblemDigestor() {
        problemParserMap = new HashMap<ProblemCategory, ProblemXMLParser>();
    }

    /**
     * Each parser is keyed by its own getProblemCategory().
     */
    public void setProblemParsers(List<ProblemXMLParser> parsers) {
        for (int i = 0; i < parsers.size(); i++) {
            ProblemXMLParser parser = parsers.get(i);
            problemParserMap.put(parser.getProblemCategory(), parser);
        }
    }

    public Problem parseProblem(MonitoredDatabase database, String problemId, String problemXml)  {
        try {
            // Newlines are stripped before parsing, so they do not reach the parsers as text
            // content.
            String xml = problemXml.replaceAll("\n", "");
            Document doc = null;
            // The first attempt parses the text unchanged; only a SAX parse failure triggers a
            // second pass with invalid XML characters removed.
            try {
                doc = XMLUtils.createDocument(xml, "UTF-8");

            } catch (SAXParseException e) {
                // Retry with the characters that are invalid in XML removed
                doc = XMLUtils.createDocument(StringUtils.removeInvalidXMLCharacters(xml), "UTF-8");
            }
            // The category is read from the first child of the document's last child; every
            // sibling node is handed to that category's parser.
            NodeList problemNodes = doc.getLastChild().getChildNodes();
            ProblemCategory category = ProblemCategory.fromString(((Element) problemNodes.item(0)).getAttribute(
                    "category"));
            ProblemXMLParser parser = problemParserMap.get(category);
            if (parser == null) {
                throw new IllegalStateException("No ProblemXMLParser specified for ProblemCategory [" + category + "]");
            }
            return parser.parseProblemNodes(database, problemId, problemNodes);
        } catch (Exception e) {
            throw new ProblemParsingException(database.getName(), problemId, problemXml, e);
        }

    }
}
