/*
 * Static helpers for subclasses that run XPath queries and print DOM nodes. XPath expression
 * errors are not thrown: they are logged at trace level and become null or an empty list. Callers
 * therefore cannot tell a failed expression from one that matched nothing. nodeToString serialises
 * a node with indentation, then strips the indentation shared by the closing tag.
 */
package com.zaltadex.ignite.common.utils.xml;

import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractXPathParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractXPathParser.class);

    /**
     * Returns whatever evaluation yields for returnType, such as a NodeList for
     * XPathConstants.NODESET, or null when the expression fails.
     */
    protected static Object search(XPath xpath, String expression, Node searchRootNode, QName returnType) {
        try {
            return xpath.evaluate(expression, searchRootNode, returnType);
        } catch (XPathExpressionException e) {
            if (LOGGER.isTraceEnabled()) {
                String nodeName = searchRootNode == null ? "null" : searchRootNode.getNodeName();
                LOGGER.trace("Error occurred searching for expression: {} in node {}", expression, nodeName, e);
            }
        }
        return null;
    }

    protected static List<Node> searchForListOfNodes(XPath xpath, String expression, Node searchRootNode, QName returnType) {
        try {
            // returnType must yield a NodeList, such as XPathConstants.NODESET; otherwise this
            // cast throws a ClassCastException, which is not caught.
            NodeList nodeList = (NodeList)xpath.evaluate(expression, searchRootNode, returnType);
            if (nodeList != null) {
                return IntStream.range(0, nodeList.getLength())
                    .mapToObj(nodeList::item)
                    .collect(Collectors.toList());
            }
        } catch (XPathExpressionException e) {
            if (LOGGER.isTraceEnabled()) {
                String nodeName = searchRootNode == null ? "null" : searchRootNode.getNodeName();
                LOGGER.trace("Error occurred searching for expression: {} in node {}", expression, nodeName, e);
            }
        }
        // Reached on a null result or an expression error; List.of() is an immutable empty list.
        return List.of();
    }


    /**
     * Returns a String representation of the supplied Node (and all its descendants)
     *
     * @param node the Node to convert to a String
     * @return a String representation of the supplied Node, or "?" if it could not be converted
     */
    protected static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
            String s = sw.getBuffer().toString();

            // remove the indentation found before the last closing tag from every tag
            int lastTagPos = s.lastIndexOf("</");
            // Counts the spaces directly before the last closing tag and removes that run before
            // every tag. For example, if the output ends with two spaces then </root>, each
            // two-spaces-then-< becomes <, so a line indented by four spaces keeps two.
            if (lastTagPos > -1) {
                String spacing = "";
                char[] characters = s.toCharArray();
                // Walks left from the character before lastTagPos, stopping at the first
                // non-space, such as the preceding newline.
                for (int charPos = lastTagPos; charPos > 0; ) {
                    charPos--;
                    if (characters[charPos] == ' ') {
                        spacing = spacing + " ";
                    } else {
                        break;
                    }
                }
                if (!spacing.isEmpty()) {
                    s = s.replace(spacing + "<", "<");
                }
            }
            return s;

        } catch (Exception e) {
            // Any serialisation failure is printed to standard error and yields "?".
            e.printStackTrace();
        }
        return "?";
    }
}
