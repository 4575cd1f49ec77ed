/*
 * Flattens one IndexAdviceData into three plain ints: count, duration and type.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdviceData;

public class IndexAdviceDataDTO {

    private int type;
    private int count;
    private int duration;

    public IndexAdviceDataDTO(IndexAdviceData indexAdviceData) {
        this.count = indexAdviceData.getCount();
        this.duration = indexAdviceData.getDuration();
        // Stores the numeric type value rather than the type object, and IndexAdviceDTO sorts its
        // list on this int.
        this.type = indexAdviceData.getTypeValue();
    }

    public int getCount() {
        return count;
    }

    public int getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }
}
