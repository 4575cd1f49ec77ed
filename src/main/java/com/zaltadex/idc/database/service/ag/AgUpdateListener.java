/*
 * Callback that receives each batch of AG queue data after its transaction commits.
 */
package com.zaltadex.idc.database.service.ag;

import java.util.List;

public interface AgUpdateListener {

    void agUpdated(List<AgQueueData> agQueueDataList);
}
