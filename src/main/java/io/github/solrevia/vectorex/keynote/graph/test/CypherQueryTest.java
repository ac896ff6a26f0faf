package io.github.solrevia.vectorex.keynote.graph.test;

import io.github.solrevia.vectorex.keynote.graph.core.CypherQuery;
import io.github.solrevia.vectorex.keynote.graph.core.GraphDB;
import io.github.solrevia.vectorex.keynote.graph.entity.Node;
import io.github.solrevia.vectorex.keynote.graph.entity.Relationship;

import java.util.UUID;

/**
 * Builds a three-person chain Alice -> Bob -> Charlie and prints the results of a node match, a
 * relationship match and a count.
 */
public class CypherQueryTest {
    public static void main(String[] args) {
        GraphDB db = new GraphDB("test.db");
        CypherQuery query = new CypherQuery(db);

        // 创建测试数据
        Node alice = new Node("Alice");
        alice.addLabel("Person");
        alice.setProperty("name", "爱丽丝");
        alice.setProperty("age", 25);

        Node bob = new Node("Bob");
        bob.addLabel("Person");
        bob.setProperty("name", "鲍勃");
        bob.setProperty("age", 30);

        Node charlie = new Node("Charlie");
        charlie.addLabel("Person");
        charlie.setProperty("name", "查理");
        charlie.setProperty("age", 35);

        db.addNode(alice);
        db.addNode(bob);
        db.addNode(charlie);

        // Relationships refer to nodes by their ids, so the nodes must already be added under the
        // ids "Alice", "Bob" and "Charlie".
        Relationship aliceBob = new Relationship(UUID.randomUUID().toString(), "Alice", "Bob", "FRIEND");
        Relationship bobCharlie = new Relationship(UUID.randomUUID().toString(), "Bob", "Charlie", "FRIEND");

        db.addRelationship(aliceBob);
        db.addRelationship(bobCharlie);

        // 节点查询
        System.out.println("查询节点：MATCH (Person {name: \"爱丽丝\"}) RETURN name, age");
        query.execute("MATCH (Person {name: \"爱丽丝\"}) RETURN name, age").forEach(System.out::println);

        // 路径查询
        System.out.println("\n查询路径：MATCH (Alice)-[:FRIEND]-(Bob) RETURN name");
        // Only one FRIEND relationship runs from Alice to Bob, so one row with both names is
        // expected here.
        query.execute("MATCH (Alice)-[:FRIEND]-(Bob) RETURN name").forEach(System.out::println);

        // 聚合测试
        System.out.println("\n聚合查询：MATCH (Person) RETURN COUNT(*)");
        // Three nodes carry the Person label, so the expected count is 3.
        query.execute("MATCH (Person) RETURN COUNT(*)").forEach(System.out::println);
    }
}
