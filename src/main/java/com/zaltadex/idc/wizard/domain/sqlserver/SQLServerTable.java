/*
 * Identifies a table by schema and name, with equality and hashing based on both parts.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

public class SQLServerTable 
{
	private String schema;
	
	private String name;
	
	public SQLServerTable(String schema, String name)
	{
		this.schema = schema;
		
		this.name = name;
	}
	
	public String getSchema() 
	{
		return schema;
	}

	public String getName() 
	{
		return name;
	}
	
	public boolean isConPrm()
	{
		// Exact, case-sensitive match on the name alone, whatever the schema.
		return name.equals("CONPRM");
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(obj instanceof SQLServerTable)
		{
			SQLServerTable tbl = (SQLServerTable)obj;
			
			return schema.equals(tbl.schema)
					&& name.equals(tbl.name);
		}
		
		return false;
	}

	@Override
	public int hashCode() 
	{
		// Hashes the schema.name form, e.g. dbo.CONPRM, which keeps it consistent with equals
		// comparing both fields.
		String key = schema + "." + name;
		
		return key.hashCode();
	}
}
