package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.utils.data.Id;

import java.util.List;
import java.util.Set;

/**
 * Implementations must call resetRelationData before filling data, because new relations are only
 * counted once their keys exist.
 */
public interface RelationAttributeProvider {
    /**
     * Return the list of supported relation attributes
     */
    public List<NumericTransitRelationAttribute> getRelationAttributes();
    
    /**
     * Resets relation data
     */
    public void resetRelationData(Set<Id> relationIds);
}
