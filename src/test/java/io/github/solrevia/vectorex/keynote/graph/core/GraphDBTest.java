/*
 * Exercises GraphDB on a fresh file in the JUnit temporary directory. The first test checks that
 * label, type, incoming-edge and neighbor lookups follow the removal of a relationship, then of a
 * node. The second checks that weighted shortest paths follow AttributeEdge.updateWeight and later
 * removals.
 */
package io.github.solrevia.vectorex.keynote.graph.core;

import io.github.solrevia.vectorex.keynote.graph.entity.AttributeEdge;
import io.github.solrevia.vectorex.keynote.graph.entity.Node;
import io.github.solrevia.vectorex.keynote.graph.entity.Relationship;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphDBTest {
    @TempDir
    Path dir;

    /**
     * Every node gets the Person label, which the label lookups rely on.
     */
    private GraphDB graphWithNodes(String... ids) {
        GraphDB db = new GraphDB(dir.resolve("graph.db").toString());
        for (String id : ids) {
            Node node = new Node(id);
            node.addLabel("Person");
            db.addNode(node);
        }
        return db;
    }

    private static Set<String> nodeIds(List<Node> nodes) {
        return nodes.stream().map(Node::getId).collect(Collectors.toSet());
    }

    @Test
    void lookUpsFollowAddsAndRemovals() {
        GraphDB db = graphWithNodes("A", "B", "C");
        db.addRelationship(new Relationship("ab", "A", "B", "KNOWS"));
        db.addRelationship(new Relationship("cb", "C", "B", "KNOWS"));
        assertEquals(Set.of("A", "B", "C"), nodeIds(db.findNodesByLabel("Person")));
        assertEquals(2, db.findRelationshipsByType("KNOWS").size());
        // B is the end of both KNOWS edges, so it has two incoming edges.
        assertEquals(2, db.getInEdges("B").size());
        assertEquals(Set.of("B"), nodeIds(db.findNeighbors("A")));

        db.removeRelationship("cb");
        assertEquals("ab", db.findRelationshipsByType("KNOWS").get(0).getId());
        assertEquals(1, db.findRelationshipsByType("KNOWS").size());
        assertEquals(1, db.getInEdges("B").size());
        // cb was C's only edge, so removing it leaves C with no neighbors.
        assertTrue(db.findNeighbors("C").isEmpty());

        // Removing B is expected to take ab with it, which leaves no KNOWS relationship and no
        // neighbor for A.
        db.removeNode("B");
        assertEquals(Set.of("A", "C"), nodeIds(db.findNodesByLabel("Person")));
        assertTrue(db.findRelationshipsByType("KNOWS").isEmpty());
        assertTrue(db.findNeighbors("A").isEmpty());
    }

    @Test
    void shortestPathFollowsWeightUpdatesAndRemovals() {
        GraphDB db = graphWithNodes("A", "B", "C", "D");
        AttributeEdge ab = new AttributeEdge("ab", "A", "B", 1);
        db.addRelationship(ab);
        db.addRelationship(new AttributeEdge("bc", "B", "C", 1));
        db.addRelationship(new AttributeEdge("ac", "A", "C", 5));
        // Through B the cost is 1 + 1 = 2, which is below the direct edge's 5.
        assertEquals(List.of("A", "B", "C"), db.shortestPathWithWeights("A", "C"));

        ab.updateWeight(10, db);
        // With ab at 10, the route through B costs 11, so the direct 5 wins. D has no edges, so no
        // path reaches it.
        assertEquals(List.of("A", "C"), db.shortestPathWithWeights("A", "C"));
        assertTrue(db.shortestPathWithWeights("A", "D").isEmpty());

        db.removeRelationship("ac");
        // With ac gone, the route through B, now 10 + 1 = 11, is the only one left.
        assertEquals(List.of("A", "B", "C"), db.shortestPathWithWeights("A", "C"));

        // B's edge to C goes with C, so a search from B no longer meets it.
        db.removeNode("C");
        assertTrue(db.shortestPathWithWeights("B", "D").isEmpty());
    }
}
