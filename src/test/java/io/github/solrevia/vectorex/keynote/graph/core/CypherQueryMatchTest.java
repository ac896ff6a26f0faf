/*
 * Checks CypherQuery against two Person nodes in a temporary GraphDB file. The cases are a label
 * match filtered by a property, a FRIEND pattern between named nodes, a COUNT(*) return and an
 * empty query that must be rejected. Each assertion compares the whole list of row maps.
 */
package io.github.solrevia.vectorex.keynote.graph.core;

import io.github.solrevia.vectorex.keynote.graph.entity.Node;
import io.github.solrevia.vectorex.keynote.graph.entity.Relationship;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CypherQueryMatchTest {

    @Test
    void matchesNodesRelationshipsAndCounts(@TempDir Path dir) {
        GraphDB db = new GraphDB(dir.resolve("cypher.db").toString());
        for (String name : List.of("Alice", "Bob")) {
            Node node = new Node(name);
            node.addLabel("Person");
            node.setProperty("name", name);
            // Age is the name's length, so Alice gets 5 and Bob 3, and the filter on 3 selects
            // only Bob.
            node.setProperty("age", name.length());
            db.addNode(node);
        }
        db.addRelationship(new Relationship("r1", "Alice", "Bob", "FRIEND"));
        CypherQuery query = new CypherQuery(db);

        assertEquals(List.of(Map.of("name", "Bob", "age", 3)),
                query.execute("MATCH (Person {age: 3}) RETURN name, age"));
        assertEquals(List.of(Map.of("name", List.of("Alice", "Bob"))),
                query.execute("MATCH (Alice)-[:FRIEND]-(Bob) RETURN name"));
        // The expected result has one COUNT(*) row for each Person node, and each row holds 2.
        assertEquals(List.of(Map.of("COUNT(*)", 2), Map.of("COUNT(*)", 2)),
                query.execute("MATCH (Person) RETURN COUNT(*)"));
        // A bare MATCH is expected to fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> query.execute("MATCH"));
    }
}
