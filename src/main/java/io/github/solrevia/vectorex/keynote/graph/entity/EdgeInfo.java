package io.github.solrevia.vectorex.keynote.graph.entity;

/**
 * A cached edge: the node at its other end and its weight.
 */
public class EdgeInfo {
    /**
     * The start node is not held here, only the other end and the weight.
     */
    private final String targetId;
    private final double weight;

    public EdgeInfo(String targetId, double weight) {
        this.targetId = targetId;
        this.weight = weight;
    }

    public String getTargetId() {
        return targetId;
    }

    public double getWeight() {
        return weight;
    }
}
