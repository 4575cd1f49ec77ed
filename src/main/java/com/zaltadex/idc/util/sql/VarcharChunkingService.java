package com.zaltadex.idc.util.sql;

import java.util.List;

/**
 * Various methods for determining chunk counts and chunking up strings based on the current database.
 */
public interface VarcharChunkingService {

    /**
     * The chunk length depends on whether the server uses double-byte characters.
     */
    public abstract int getChunkLength();

    public abstract int getChunkCount(String exampleSqlText);
    
    public abstract List<String> getChunks(String exampleSqlText);

}
