/*
 * Pairs each DB2 explain plan table script, four create scripts named by version plus one drop
 * script, with a fixed checksum string. Both values are only read through getters; nothing here
 * loads a script or compares a checksum.
 */
package com.zaltadex.iwc.explainplans;

public enum Db2ExplainPlanScript
{
   DB2_CREATE_EXPLAIN_PLAN_TABLES_V8("/resources/database/DB2/create_explain_plan_tables.v8.sql", "f5573145ec1f285857a6fc52ed0c31f7ef82a6f484811fc72b73fcaef4048109"),
   DB2_CREATE_EXPLAIN_PLAN_TABLES_V9("/resources/database/DB2/create_explain_plan_tables.v9.sql", "a8796193d080c29a4665ecad2af3cc0c40a51a7f416b106c901f70744fea889c"),
   DB2_CREATE_EXPLAIN_PLAN_TABLES_V10("/resources/database/DB2/create_explain_plan_tables.v10.sql", "0b1453cc1e3f8f6d13080dd88ec6755f1af6b78e4d3d74b21d605e022cb3a1c4"),
   DB2_CREATE_EXPLAIN_PLAN_TABLES_V10_5("/resources/database/DB2/create_explain_plan_tables.v10.5.sql", "12dc209e010d832f430b4a904a6c084a434d46158b9e95a195684487397c51c5"),
   DB2_DROP_EXPLAIN_PLAN_TABLES("/resources/database/DB2/drop_explain_plan_tables.sql", "ff77b6b0cf530d4db3f8227b05bfedb8fdcfb1868c5495b9a4baee941ade4134");

   /**
    * Resource path beginning with /resources, exactly as given for each constant.
    */
   private final String path;
   /**
    * Kept as given; no comparison with the script content happens in this enum.
    */
   private final String checksum;

   private Db2ExplainPlanScript(final String path, final String checksum)
   {
      this.path = path;
      this.checksum = checksum;
   }

   public String getPath()
   {
      return path;
   }

   public String getChecksum()
   {
      return checksum;
   }
}
