package com.telletix.dpa.findsql.index;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.findsql.domain.FindSqlSearchResultItem;
import com.telletix.dpa.findsql.index.config.IndexConfig;
import com.telletix.dpa.rest.HttpStatus;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TokenSources;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FindSqlHighlight {

  private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlHighlight.class);

  private static final String HIGHLIGHT_START_MARK = "\\u0000";
  private static final String HIGHLIGHT_START = "<span>";
  private static final String HIGHLIGHT_END_MARK = "\\u0001";
  private static final String HIGHLIGHT_END = "</span>";

  private static final int MAX_START_OFFSET = -1;

  private static final Formatter FORMATTER = new SimpleHTMLFormatter(HIGHLIGHT_START_MARK, HIGHLIGHT_END_MARK);
  private static final Fragmenter FRAGMENTER = new NullFragmenter(); // Scan the whole text

  @Autowired
  private IndexConfig config;

  public void highlight(String query, Collection<FindSqlSearchResultItem.Builder> items) {
    if (StringUtils.isBlank(query)) {
      return;
    }

    Highlighter highlighter = getHighlighter(query);

    for (FindSqlSearchResultItem.Builder item : items) {
      Map<Supplier<Object>, Consumer<String>> highlighted = Map.of(item::getSqlText, item::withSqlText,
                                                                   item::getSqlName, item::withSqlName,
                                                                   item::getOracleId, item::withOracleId,
                                                                   item::getProcedure, item::withProcedure,
                                                                   item::getSqlHash, item::withHighlightedHash);

      highlighted.forEach((getter, setter) -> setter.accept(
          highlight(highlighter, Optional.ofNullable(getter.get()).map(Object::toString).orElse(null))));
    }

  }

  private Highlighter getHighlighter(String query) {
    Query sqlTextQuery;

    try {
      QueryParser parser = new QueryParser(IndexConfig.TextsField.FIELD_SQL_TEXT.fieldName(), config.getPerFieldAnalyzer());
      sqlTextQuery = parser.parse(query);
    } catch (ParseException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_SEARCH_REQUEST_PARSING_ERROR, MessageSeverity.ERROR,
                             HttpStatus.BAD_REQUEST, e);
    }

    QueryScorer scorer = new QueryScorer(sqlTextQuery);
    Highlighter highlighter = new Highlighter(FORMATTER, scorer);
    highlighter.setTextFragmenter(FRAGMENTER);

    return highlighter;
  }

  private String highlight(Highlighter highlighter, String sqlText) {
    if (sqlText == null) {
      return "";
    }

    try {
      TokenStream tokenStream =
          TokenSources.getTokenStream("", null, sqlText, config.getPerFieldAnalyzer(), MAX_START_OFFSET);
      String fragment = highlighter.getBestFragment(tokenStream, sqlText);
      return fragment != null ? fragment.replace(HIGHLIGHT_START_MARK, HIGHLIGHT_START)
                                        .replace(HIGHLIGHT_END_MARK, HIGHLIGHT_END) : sqlText;
    } catch (IOException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                             HttpStatus.SERVICE_UNAVAILABLE, e);
    } catch (InvalidTokenOffsetsException e) {
      throw new DpaException(ExceptionCode.FIND_SQL_INVALID_INDEXED_CONTENT, MessageSeverity.ERROR,
                             HttpStatus.INTERNAL_SERVER_ERROR, e);
    } catch (Exception e) {
      LOGGER.info("Failed to highlight SQL text: {}", sqlText, e);
      return sqlText;
    }
  }

}
