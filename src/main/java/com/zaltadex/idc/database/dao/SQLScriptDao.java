package com.zaltadex.idc.database.dao;

import com.zaltadex.iwc.explainplans.Db2ExplainPlanScript;

import java.io.IOException;

/**
 * The overload with continueOnError controls whether the script goes on after a failing statement.
 */
public interface SQLScriptDao {
    void runScript(Db2ExplainPlanScript script) throws IOException;

    void runScript(Db2ExplainPlanScript script, boolean continueOnError) throws IOException;

}
