/*
 * Holds one directed, typed relationship as plain data. Its ends are node ids, not Node
 * references. Node keeps these in its outgoing list and is written with Java serialization, so any
 * property value put here must also be serializable.
 */
package io.github.solrevia.vectorex.keynote.graph.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A directed, typed relationship between two node ids, with its own properties.
 */
public class Relationship implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String startNodeId;
    private final String endNodeId;
    private final String type;
    /**
     * Handed out as is by getProperties, so callers change it in place; the other fields are fixed
     * at construction.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public Relationship(String id, String startNodeId, String endNodeId, String type) {
        this.id = id;
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getStartNodeId() {
        return startNodeId;
    }

    public String getEndNodeId() {
        return endNodeId;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
