/*
 * Feeds a hand-written XML showplan to
 * SQLServerIndexAnalysisPlanFactory.getMissingIndexDataFromXML and checks the access steps it
 * pulls out. The plan has a nested-loops join (node 0) over three children: an index seek on
 * orders, a table scan on lines and a table-valued function. The call passes the operation
 * patterns to keep and, separately, one operation to leave out. The test expects only the seek and
 * the scan back, in document order, each with its object names, row estimate, parallel flag and
 * predicates.
 */
package com.zaltadex.idc.database.indexanalysis.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.indexanalysis.domain.SqlServerXmlPlan;
import com.zaltadex.idc.database.indexanalysis.domain.SqlServerXmlPlanStepData;

import java.util.List;

import org.junit.jupiter.api.Test;

class SQLServerIndexAnalysisPlanFactoryTest {

    private static final String PLAN = "<?xml version=\"1.0\" encoding=\"utf-16\"?>"
            + "<ShowPlanXML xmlns=\"http://schemas.microsoft.com/sqlserver/2004/07/showplan\" Version=\"1.5\">"
            + "<BatchSequence><Batch><Statements><StmtSimple StatementText=\"select\"><QueryPlan>"
            + "<RelOp NodeId=\"0\" PhysicalOp=\"Nested Loops\" LogicalOp=\"Inner Join\" EstimateRows=\"10\">"
            + "<NestedLoops>"
            + "<RelOp NodeId=\"1\" PhysicalOp=\"Index Seek\" LogicalOp=\"Index Seek\" EstimateRows=\"10\" EstimatedRowsRead=\"250\" Parallel=\"0\">"
            + "<OutputList/>"
            + "<IndexScan Ordered=\"1\"><Object Database=\"[shop]\" Schema=\"[dbo]\" Table=\"[orders]\" Index=\"[IX_customer]\"/>"
            + "<SeekPredicates><SeekPredicateNew><SeekKeys><Prefix ScanType=\"EQ\">"
            + "<RangeColumns><ColumnReference Database=\"[shop]\" Schema=\"[dbo]\" Table=\"[orders]\" Column=\"customer_id\"/></RangeColumns>"
            + "<RangeExpressions><ScalarOperator ScalarString=\"[@cust]\"/></RangeExpressions>"
            + "</Prefix></SeekKeys></SeekPredicateNew></SeekPredicates>"
            + "<Predicate><ScalarOperator ScalarString=\"[shop].[dbo].[orders].[status]=N'open'\"/></Predicate>"
            + "</IndexScan></RelOp>"
            + "<RelOp NodeId=\"2\" PhysicalOp=\"Table Scan\" LogicalOp=\"Table Scan\" EstimateRows=\"5000\" Parallel=\"1\">"
            + "<OutputList><ColumnReference Column=\"qty\"/><ColumnReference Column=\"price\"/></OutputList>"
            + "<TableScan Ordered=\"0\"><Object Database=\"[shop]\" Schema=\"[dbo]\" Table=\"[lines]\"/></TableScan>"
            + "</RelOp>"
            + "<RelOp NodeId=\"3\" PhysicalOp=\"Table-valued function\" LogicalOp=\"Table-valued function\" EstimateRows=\"1\">"
            + "<TableValuedFunction><Object Database=\"[shop]\" Schema=\"[dbo]\" Table=\"[fn_rates]\"/></TableValuedFunction>"
            + "</RelOp>"
            + "</NestedLoops></RelOp>"
            + "</QueryPlan></StmtSimple></Statements></Batch></BatchSequence></ShowPlanXML>";

    /**
     * The first list holds patterns where a trailing % stands for any rest of the name, so
     * "Table%" covers "Table Scan". The second list names operations that are dropped even when a
     * pattern matches them.
     */
    @Test
    void tableAndIndexAccessStepsAreReadWithTheirPredicates() {
        // the default operations of IndexAnalysisUtils for SQL Server
        SqlServerXmlPlan plan = SQLServerIndexAnalysisPlanFactory.getMissingIndexDataFromXML(PLAN,
                List.of("Table%", "Clustered Index%", "Index%", "RID Lookup"), List.of("Table-valued function"));

        List<SqlServerXmlPlanStepData> steps = plan.getPlanSteps();
        // Two steps: "Nested Loops" matches no pattern, and "Table-valued function" would match
        // "Table%" but is named in the exclusion list.
        assertEquals(2, steps.size());

        SqlServerXmlPlanStepData seek = steps.get(0);
        // The step number is the RelOp NodeId, here 1 for the seek.
        assertEquals(1, seek.getStepNumber());
        assertEquals("Index Seek", seek.getStepOperation());
        assertEquals("orders", seek.getStepObject().getTableName());
        // Schema and index come back as Optionals without their square brackets, so "[dbo]" reads
        // as "dbo".
        assertEquals("dbo", seek.getStepObject().getSchemaName().orElseThrow());
        assertEquals("IX_customer", seek.getStepObject().getIndexName().orElseThrow());
        // The expected 250 rather than 10 shows that EstimatedRowsRead, when present, replaces
        // EstimateRows and sets the rows-read flag.
        assertEquals(250.0, seek.getEstimatedRows());
        assertTrue(seek.getEstimatedRowsRead());
        // The seek predicate is built as the bracketed range column name, " = ", then the range
        // expression's ScalarString, giving "[customer_id] = [@cust]".
        assertEquals(List.of("[customer_id] = [@cust]"), seek.getSeekPredicates());
        // The residual predicate keeps its ScalarString verbatim, brackets included.
        assertEquals(List.of("[shop].[dbo].[orders].[status]=N'open'"), seek.getPredicates());

        SqlServerXmlPlanStepData scan = steps.get(1);
        assertEquals("Table Scan", scan.getStepOperation());
        assertEquals("lines", scan.getStepObject().getTableName());
        // The TableScan Object has no Index attribute, so the index name is empty.
        assertFalse(scan.getStepObject().getIndexName().isPresent());
        assertEquals(5000.0, scan.getEstimatedRows());
        // Without EstimatedRowsRead the step keeps EstimateRows (5000) and the flag stays false.
        assertFalse(scan.getEstimatedRowsRead());
        assertTrue(scan.getParallelExists());
        // Informational references are the OutputList column names, in their order in the XML.
        assertEquals(List.of("qty", "price"), scan.getInformationalReferences());
    }
}
