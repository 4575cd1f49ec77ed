/*
 * Splits SQL text into pieces whose length comes from a repository parameter, chosen by whether
 * the server uses double-byte characters. setParameterService must be called before any other
 * method, and every call reads the parameter anew.
 */
package com.zaltadex.idc.util.sql;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.ArrayList;
import java.util.List;

public class VarcharChunkingServiceImpl implements VarcharChunkingService {

    private IgniteParameterService parameterService;

    @Override
    public int getChunkLength() {
        if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        } else {
            return parameterService.getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
    }

    @Override
    public int getChunkCount(String exampleSqlText) {
        if (exampleSqlText == null) {
            return 0;
        } else {
            int length = exampleSqlText.length();
            int chunkLength = getChunkLength();
            // Ceiling division: 2500 characters with a chunk length of 1000 gives 2, plus 1 for
            // the remainder, so 3 chunks.
            int chunkCount = length / chunkLength;
            if (length % chunkLength != 0) {
                chunkCount++;
            }
            return chunkCount;
        }
    }

    @Override
    public List<String> getChunks(String exampleSqlText) {
        if (exampleSqlText == null) {
            return new ArrayList<String>(0);
        } else {
            int length = exampleSqlText.length();
            int chunkLength = getChunkLength();
            // Used only to size the list.
            int chunkCount = getChunkCount(exampleSqlText);
            List<String> chunks = new ArrayList<String>(chunkCount);
            // Each chunk starts at a multiple of the chunk length, and the last one is cut at the
            // end of the text; an empty string yields an empty list.
            for (int pos = 0; pos < length; pos += chunkLength) {
                String chunk = exampleSqlText.substring(pos, Math.min(pos + chunkLength, length));
                chunks.add(chunk);
            }
            return chunks;
        }
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

}
