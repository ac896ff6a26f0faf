/*
 * Keeps an in-memory copy of each node's outgoing and incoming edges as EdgeInfo entries holding
 * the neighbour id and weight, so path searches avoid reading stored nodes. The constructor fills
 * both maps from every node the given GraphDB holds, and GraphDB calls updateCacheForNode after
 * each change to rebuild the entries of the nodes it touched. Out-edges come from the stored
 * node's own list, in-edges from GraphDB.getInEdges.
 */
package io.github.solrevia.vectorex.keynote.graph.core;

import io.github.solrevia.vectorex.keynote.graph.entity.EdgeInfo;
import io.github.solrevia.vectorex.keynote.graph.entity.Node;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class AdjacencyCache {
    private final GraphDB graphDB;
    private final Map<String, List<EdgeInfo>> outEdges = new ConcurrentHashMap<>();
    private final Map<String, List<EdgeInfo>> inEdges = new ConcurrentHashMap<>();

    public AdjacencyCache(GraphDB graphDB) {
        this.graphDB = graphDB;
        initializeCache();
    }

    private void initializeCache() {
        graphDB.getAllNodeIds().parallelStream().forEach(nodeId -> {
            updateOutEdges(nodeId);
            updateInEdges(nodeId);
        });
    }

    /**
     * Removing first lets a node that no longer exists lose its out-entry, since updateOutEdges
     * puts nothing for a missing node; the in-entry is always rebuilt, as an empty list when
     * nothing points at the node.
     */
    public void updateCacheForNode(String nodeId) {
        outEdges.remove(nodeId);
        inEdges.remove(nodeId);
        updateOutEdges(nodeId);
        updateInEdges(nodeId);
    }

    private void updateOutEdges(String nodeId) {
        Node node = graphDB.getNode(nodeId);
        if (node != null) {
            // A missing "weight" property counts as 1.0; a stored weight must be a Double for the
            // cast to succeed.
            List<EdgeInfo> outgoing = node.getOutgoingEdges().stream()
                    .map(rel -> new EdgeInfo(rel.getEndNodeId(),
                            (Double) rel.getProperties().getOrDefault("weight", 1.0)))
                    .collect(Collectors.toCollection(CopyOnWriteArrayList::new));
            outEdges.put(nodeId, outgoing);
        }
    }

    private void updateInEdges(String nodeId) {
        List<EdgeInfo> incoming = graphDB.getInEdges(nodeId).stream()
                .map(rel -> new EdgeInfo(rel.getStartNodeId(),
                        (Double) rel.getProperties().getOrDefault("weight", 1.0)))
                .collect(Collectors.toCollection(CopyOnWriteArrayList::new));
        inEdges.put(nodeId, incoming);
    }

    public List<EdgeInfo> getOutEdges(String nodeId) {
        return outEdges.getOrDefault(nodeId, Collections.emptyList());
    }

    public List<EdgeInfo> getInEdges(String nodeId) {
        return inEdges.getOrDefault(nodeId, Collections.emptyList());
    }
}
