package io.github.solrevia.vectorex.keynote.graph.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph node with labels, properties and its outgoing relationships. GraphDB stores it with Java
 * serialization, so every field must be serializable.
 */
public class Node implements Serializable {
    /**
     * Nodes are stored with Java serialization, so changing this makes stored nodes unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final Set<String> labels = new HashSet<>();
    private final Map<String, Object> properties = new HashMap<>();
    /**
     * Relationship is Serializable too, so the whole list is written with the node.
     */
    private final List<Relationship> outgoingEdges = new ArrayList<>();

    public Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    /**
     * The live set: changes made through it alter this node.
     */
    public Set<String> getLabels() {
        return labels;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * The live map, unlike getOutgoingEdges.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public List<Relationship> getOutgoingEdges() {
        // A read-only view, still backed by the list, so it shows later changes.
        return Collections.unmodifiableList(outgoingEdges);
    }

    /**
     * The list itself, for GraphDB to add and remove edges before it writes the node back.
     */
    public List<Relationship> getOutgoingEdgesInternal() {
        return outgoingEdges;
    }
}
