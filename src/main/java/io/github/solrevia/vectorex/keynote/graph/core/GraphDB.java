/*
 * Stores a property graph in a MapDB file and answers lookups and weighted shortest-path queries
 * over it. Nodes and relationships live in maps keyed by id, beside index maps from label to node
 * ids, relationship type to relationship ids, property key and value to node ids, and end node id
 * to its incoming relationships. Each write updates the stored objects, then the indexes, then the
 * AdjacencyCache entries of the nodes it touched, which shortestPathWithWeights reads instead of
 * stored nodes. Values are Java-serialized, so an object read from a map is a copy and a change to
 * it lasts only once it is put back.
 */
package io.github.solrevia.vectorex.keynote.graph.core;

import io.github.solrevia.vectorex.keynote.graph.entity.EdgeInfo;
import io.github.solrevia.vectorex.keynote.graph.entity.Node;
import io.github.solrevia.vectorex.keynote.graph.entity.Relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

/**
 * 图数据库实现，支持节点和关系管理，以及多种查询方式。
 */
@SuppressWarnings("unchecked")
public class GraphDB {
    private final DB db;
    private final HTreeMap<String, Node> nodes;
    private final HTreeMap<String, Relationship> relationships;
    private final HTreeMap<String, Set<String>> labelIndex;
    private final HTreeMap<String, Set<String>> relTypeIndex;
    private final HTreeMap<String, Map<Object, Set<String>>> nodePropertyIndex;
    private final HTreeMap<String, List<Relationship>> inEdges;
    private final AdjacencyCache adjacencyCache;

    public GraphDB(String dbPath) {
        // closeOnJvmShutdown closes the file when the JVM exits, and createOrOpen reopens maps
        // already in the file, so data written before a restart is read again.
        this.db = DBMaker.fileDB(dbPath)
                .closeOnJvmShutdown()
                .make();
        this.nodes = (HTreeMap<String, Node>) db.hashMap("nodes", Serializer.STRING, Serializer.JAVA).createOrOpen();
        this.relationships = (HTreeMap<String, Relationship>) db.hashMap("relationships", Serializer.STRING, Serializer.JAVA).createOrOpen();
        this.labelIndex = (HTreeMap<String, Set<String>>) db.hashMap("labelIndex", Serializer.STRING, Serializer.JAVA).createOrOpen();
        this.relTypeIndex = (HTreeMap<String, Set<String>>) db.hashMap("relTypeIndex", Serializer.STRING, Serializer.JAVA).createOrOpen();
        this.nodePropertyIndex = (HTreeMap<String, Map<Object, Set<String>>>) db.hashMap("nodePropertyIndex", Serializer.STRING, Serializer.JAVA).createOrOpen();
        this.inEdges = (HTreeMap<String, List<Relationship>>) db.hashMap("inEdges", Serializer.STRING, Serializer.JAVA).createOrOpen();
        // Built last because its constructor reads every node and in-edge list through this
        // instance, which needs the maps above assigned.
        this.adjacencyCache = new AdjacencyCache(this);
    }

    public void addNode(Node node) {
        // A node with an id already stored is replaced; the indexes then add this id under each of
        // its labels and key-value pairs.
        nodes.put(node.getId(), node);
        updateLabelIndex(node);
        updatePropertyIndex(node);
        adjacencyCache.updateCacheForNode(node.getId());
    }

    public void addRelationship(Relationship rel) {
        // Both endpoints must already be stored, otherwise IllegalArgumentException is thrown
        // before anything is written.
        if (!nodes.containsKey(rel.getStartNodeId()) || !nodes.containsKey(rel.getEndNodeId())) {
            throw new IllegalArgumentException("Start or end node does not exist");
        }
        relationships.put(rel.getId(), rel);
        // Get start node and update its outgoing edges
        Node startNode = nodes.get(rel.getStartNodeId());
        startNode.getOutgoingEdgesInternal().add(rel);
        nodes.put(rel.getStartNodeId(), startNode);  // Update the node in the map

        // Index values are copies too, so each changed list or set is put back.
        List<Relationship> inRels = inEdges.computeIfAbsent(rel.getEndNodeId(), k -> new CopyOnWriteArrayList<>());
        inRels.add(rel);
        inEdges.put(rel.getEndNodeId(), inRels);
        Set<String> relIds = relTypeIndex.computeIfAbsent(rel.getType(), k -> ConcurrentHashMap.newKeySet());
        relIds.add(rel.getId());
        relTypeIndex.put(rel.getType(), relIds);
        // Both ends are refreshed because the start node's out-edges and the end node's in-edges
        // changed.
        adjacencyCache.updateCacheForNode(rel.getStartNodeId());
        adjacencyCache.updateCacheForNode(rel.getEndNodeId());
    }

    public List<Relationship> getInEdges(String nodeId) {
        return inEdges.getOrDefault(nodeId, Collections.emptyList());
    }

    public List<Node> findNodesByProperty(String key, Object value) {
        // Scans every stored node. value must not be null, as it is the receiver of equals, and
        // its own equals decides, so the Integer 25 does not match the Long 25.
        return nodes.values().stream()
                .filter(node -> value.equals(node.getProperty(key)))
                .collect(Collectors.toList());
    }

    public List<Node> findNodesByLabel(String label) {
        return labelIndex.getOrDefault(label, Collections.emptySet())
                .stream()
                .map(nodes::get)
                .collect(Collectors.toList());
    }

    public List<Relationship> findRelationshipsByType(String type) {
        return relTypeIndex.getOrDefault(type, Collections.emptySet())
                .stream()
                .map(relationships::get)
                .collect(Collectors.toList());
    }

    public List<Node> findNeighbors(String nodeId) {
        Node node = nodes.get(nodeId);
        if (node == null) return Collections.emptyList();

        return node.getOutgoingEdges().stream()
                .map(rel -> nodes.get(rel.getEndNodeId()))
                .collect(Collectors.toList());
    }

    public List<String> shortestPathWithWeights(String startId, String endId) {
        // A start equal to the end returns just that id, even when it is not stored; otherwise
        // both ids must exist or the result is empty.
        if (startId.equals(endId)) {
            return Collections.singletonList(startId);
        }
        
        if (!containsNode(startId) || !containsNode(endId)) {
            return Collections.emptyList();
        }

        // Dijkstra's algorithm: the queue orders by distance so far, every node starts at
        // Double.MAX_VALUE, and a neighbour is queued again each time a shorter distance reaches
        // it. Example: with A->B weight 2, A->C weight 1 and C->B weight 0.5, B is set to 2 via A,
        // then lowered to 1.5 via C with predecessor C, giving A, C, B.
        PriorityQueue<NodeDistance> queue = new PriorityQueue<>(Comparator.comparingDouble(n -> n.distance));
        Map<String, Double> distances = new ConcurrentHashMap<>();
        Map<String, String> predecessors = new ConcurrentHashMap<>();

        // 初始化距离
        getAllNodeIds().forEach(id -> distances.put(id, Double.MAX_VALUE));
        distances.put(startId, 0.0);
        queue.add(new NodeDistance(startId, 0.0));

        while (!queue.isEmpty()) {
            NodeDistance current = queue.poll();
            // Stops as soon as the end id leaves the queue; entries still queued are not explored.
            if (current.nodeId.equals(endId)) {
                break;
            }

            for (EdgeInfo edge : adjacencyCache.getOutEdges(current.nodeId)) {
                double newDist = current.distance + edge.getWeight();
                if (newDist < distances.get(edge.getTargetId())) {
                    distances.put(edge.getTargetId(), newDist);
                    predecessors.put(edge.getTargetId(), current.nodeId);
                    queue.add(new NodeDistance(edge.getTargetId(), newDist));
                }
            }
        }

        return buildPath(predecessors, endId);
    }

    /**
     * 构建从起点到终点的路径。
     * 如果不存在路径，返回空列表。
     */
    private List<String> buildPath(Map<String, String> predecessors, String endId) {
        // The end has a predecessor only if some edge reached it, so an unreached end gives an
        // empty list. Otherwise predecessors are followed back to the start, which has none, and
        // each id is prepended so the list runs start to end.
        if (!predecessors.containsKey(endId) && !endId.equals(predecessors.get(endId))) {
            return Collections.emptyList();
        }
        LinkedList<String> path = new LinkedList<>();
        String current = endId;
        while (current != null) {
            path.addFirst(current);
            current = predecessors.get(current);
        }
        return path;
    }

    /**
     * 更新指定节点及其入边起点节点的邻接缓存。
     */
    public void updateAdjacencyCache(String nodeId) {
        adjacencyCache.updateCacheForNode(nodeId);
        getInEdges(nodeId).forEach(rel -> adjacencyCache.updateCacheForNode(rel.getStartNodeId()));
    }

    public boolean containsNode(String id) {
        return nodes.containsKey(id);
    }

    public Node getNode(String id) {
        return nodes.get(id);
    }

    public Set<String> getAllNodeIds() {
        return nodes.keySet();
    }

    private static class NodeDistance implements Comparable<NodeDistance>, Serializable {
        final String nodeId;
        final double distance;

        NodeDistance(String nodeId, double distance) {
            this.nodeId = nodeId;
            this.distance = distance;
        }

        @Override
        public int compareTo(NodeDistance o) {
            return Double.compare(this.distance, o.distance);
        }
    }

    private void updateLabelIndex(Node node) {
        node.getLabels().forEach(label -> {
            // computeIfAbsent supplies a new set for a label seen for the first time; the put
            // stores the changed copy.
            Set<String> ids = labelIndex.computeIfAbsent(label, k -> ConcurrentHashMap.newKeySet());
            ids.add(node.getId());
            labelIndex.put(label, ids);
        });
    }

    private void updatePropertyIndex(Node node) {
        node.getProperties().forEach((key, value) -> {
            // Same read, change and put-back as the label index, one level deeper: key to value to
            // node ids.
            Map<Object, Set<String>> valueMap = nodePropertyIndex.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
            valueMap.computeIfAbsent(value, v -> ConcurrentHashMap.newKeySet())
                .add(node.getId());
            nodePropertyIndex.put(key, valueMap);
        });
    }

    public Node removeNode(String nodeId) {
        Node node = nodes.remove(nodeId);
        if (node != null) {
            // 删除所有相关边
            new ArrayList<>(node.getOutgoingEdges()).forEach(rel -> removeRelationship(rel.getId()));
            // Incoming relationships are removed the same way, so their start nodes drop them too.
            List<Relationship> inRels = inEdges.remove(nodeId);
            // With the in-list already removed, removeRelationship finds nothing to edit at this
            // end, and its cache refresh leaves the removed node with no out-entry and an empty
            // in-entry.
            if (inRels != null) {
                inRels.forEach(rel -> removeRelationship(rel.getId()));
            }
            // 删除索引
            removeFromLabelIndex(node);
            removeFromPropertyIndex(node);
        }
        return node;
    }

    private void removeFromLabelIndex(Node node) {
        node.getLabels().forEach(label -> {
            Set<String> ids = labelIndex.get(label);
            if (ids != null) {
                ids.remove(node.getId());
                labelIndex.put(label, ids);
            }
        });
    }

    private void removeFromPropertyIndex(Node node) {
        node.getProperties().forEach((key, value) -> {
            Map<Object, Set<String>> valueMap = nodePropertyIndex.get(key);
            if (valueMap != null) {
                Set<String> ids = valueMap.get(value);
                if (ids != null) {
                    ids.remove(node.getId());
                    nodePropertyIndex.put(key, valueMap);
                }
            }
        });
    }

    /**
     * Removes the edge from the start node's out-list, the end node's in-list and the type index,
     * and refreshes the adjacency cache at both ends; a missing id changes nothing and returns
     * null.
     */
    public Relationship removeRelationship(String relId) {
        Relationship rel = relationships.remove(relId);
        if (rel != null) {
            // 更新节点的出边
            Node startNode = nodes.get(rel.getStartNodeId());
            if (startNode != null) {
                // Matching by id rather than equals removes the edge even though the stored copy
                // is a different object.
                startNode.getOutgoingEdgesInternal().removeIf(e -> e.getId().equals(relId));
                nodes.put(rel.getStartNodeId(), startNode);
            }
            
            // 更新入边索引
            List<Relationship> inRelList = inEdges.get(rel.getEndNodeId());
            if (inRelList != null) {
                inRelList.removeIf(r -> r.getId().equals(relId));
                inEdges.put(rel.getEndNodeId(), inRelList);
            }
            
            // 更新关系类型索引
            Set<String> rels = relTypeIndex.get(rel.getType());
            if (rels != null) {
                rels.remove(relId);
                relTypeIndex.put(rel.getType(), rels);
            }
            adjacencyCache.updateCacheForNode(rel.getStartNodeId());
            adjacencyCache.updateCacheForNode(rel.getEndNodeId());
        }
        return rel;
    }
}
