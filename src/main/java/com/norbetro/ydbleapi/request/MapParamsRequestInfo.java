/*
 * Request whose params are a free map from names to values rather than a fixed nested type.
 */
package com.norbetro.ydbleapi.request;

import java.io.Serializable;
import java.util.Map;

public class MapParamsRequestInfo extends BaseRequest implements Serializable {

    private Map<String, Object> params;

    /**
     * Keeps the map reference as given; null leaves params unset.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
