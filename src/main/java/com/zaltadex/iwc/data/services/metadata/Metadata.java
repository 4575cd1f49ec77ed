package com.zaltadex.iwc.data.services.metadata;

import java.io.Serializable;

/**
 * Interface used to provide a marker for metadata that can be included with data results
 */
public interface Metadata extends Serializable {

}
