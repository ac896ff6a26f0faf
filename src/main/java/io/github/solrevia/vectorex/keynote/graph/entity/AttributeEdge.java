/*
 * A relationship of fixed type WEIGHTED_EDGE whose positive weight lives in the "weight" property;
 * changing the weight through updateWeight also re-registers the edge with the given GraphDB.
 */
package io.github.solrevia.vectorex.keynote.graph.entity;

import io.github.solrevia.vectorex.keynote.graph.core.GraphDB;

/**
 * 带权边（支持权重的动态更新）
 */
public class AttributeEdge extends Relationship {
    public AttributeEdge(String id, String startNodeId, String endNodeId, double weight) {
        super(id, startNodeId, endNodeId, "WEIGHTED_EDGE");
        if (weight <= 0) {
            throw new IllegalArgumentException("Weight must be positive");
        }
        setProperty("weight", weight);
    }

    /**
     * The weight is checked and set before the remove-and-add, so the re-added edge carries it;
     * both endpoints' adjacency caches are refreshed only after that.
     */
    public void updateWeight(double newWeight, GraphDB db) {
        if (newWeight <= 0) {
            throw new IllegalArgumentException("Weight must be positive");
        }
        setProperty("weight", newWeight);
        // GraphDB holds copies of the edge, so it is stored again with the new weight.
        db.removeRelationship(getId());
        db.addRelationship(this);
        db.updateAdjacencyCache(getStartNodeId());
        db.updateAdjacencyCache(getEndNodeId());
    }
}
