package com.zaltadex.idc.database.dao;

import com.zaltadex.iwc.explainplans.Db2ExplainPlanScript;

import java.io.IOException;

/**
 * The overload with initExplainTables controls whether the explain tables are set up first.
 */
public interface SQLScriptDao {
    void runScript(Db2ExplainPlanScript script) throws IOException;

    void runScript(Db2ExplainPlanScript script, boolean initExplainTables) throws IOException;

}
