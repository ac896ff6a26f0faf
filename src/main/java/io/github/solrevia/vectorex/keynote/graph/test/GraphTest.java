/*
 * Builds a seven-node directed weighted graph, asks GraphDB.shortestPathWithWeights for paths
 * between chosen pairs, and prints whether each path and its cost match what is expected. The cost
 * is recomputed here by summing edge weights along the returned path, not read from the database.
 * The cases share one graph and run in order: the third lowers the D->E weight and the fifth adds
 * a self-loop, so every later case sees those changes. Node G gets no edges, which makes it
 * unreachable in both directions.
 */
package io.github.solrevia.vectorex.keynote.graph.test;

import io.github.solrevia.vectorex.keynote.graph.core.GraphDB;
import io.github.solrevia.vectorex.keynote.graph.entity.AttributeEdge;
import io.github.solrevia.vectorex.keynote.graph.entity.Node;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GraphTest {
    public static void main(String[] args) {
        GraphDB db = new GraphDB("test1.db");

        // 初始化测试用例
        List<String> nodes = Arrays.asList("A", "B", "C", "D", "E", "F", "G");
        nodes.forEach(id -> {
            Node node = new Node(id);
            node.addLabel("TestNode");
            db.addNode(node);
        });

        // 创建测试用例边
        List<AttributeEdge> edges = Arrays.asList(
                createEdge(db, "e1", "A", "B", 3),    // A->B
                createEdge(db, "e2", "A", "D", 1),    // A->D
                createEdge(db, "e3", "B", "C", 2),    // B->C
                createEdge(db, "e4", "D", "C", 4),    // D->C
                createEdge(db, "e5", "C", "E", 5),    // C->E
                createEdge(db, "e6", "D", "E", 2),    // D->E
                createEdge(db, "e7", "E", "F", 1),    // E->F
                createEdge(db, "e8", "B", "F", 7)     // B->F
        );

        // 测试用例1：A到F的最短路径（最优路径为A->D->E->F，总权重4）
        testPath(db, "A", "F", Arrays.asList("A", "D", "E", "F"), 4);

        // 测试用例2：A到C的最短路径（存在两条等价路径，总权重5）
        testMultiplePaths(db, "A", "C",
                Arrays.asList(
                        Arrays.asList("A", "B", "C"),
                        Arrays.asList("A", "D", "C")),
                5);

        // 测试用例3：动态修改边权重后的路径验证
        edges.get(5).updateWeight(1, db); // 将D->E的权重改为1
        // After the update A->D->E->F costs 1+1+1 = 3, while the other route to F, A->B->F, stays
        // at 3+7 = 10.
        testPath(db, "A", "F", Arrays.asList("A", "D", "E", "F"), 3);

        // 测试用例4：不可达路径验证
        testPath(db, "A", "G", Collections.emptyList(), Double.POSITIVE_INFINITY);

        // 测试用例5：环路路径验证（起点即终点）
        createEdge(db, "e9", "A", "A", 2); // 自环边
        // A one-node path has no edges to sum, so its cost is 0 whatever the self-loop weighs.
        testPath(db, "A", "A", Collections.singletonList("A"), 0);

        // 测试用例6：反向不可达验证
        testPath(db, "G", "A", Collections.emptyList(), Double.POSITIVE_INFINITY);
    }

    // 边创建工具方法
    private static AttributeEdge createEdge(GraphDB db, String id, String from, String to, double weight) {
        // Throws if weight is not positive, because AttributeEdge rejects such weights.
        AttributeEdge edge = new AttributeEdge(id, from, to, weight);
        // The edge object is returned so a case can later call updateWeight on it; edges.get(5) is
        // e6, D->E.
        db.addRelationship(edge);
        return edge;
    }

    // 路径验证（单路径）
    private static void testPath(GraphDB db, String start, String end,
                                 List<String> expectedPath, double expectedCost) {
        List<String> path = db.shortestPathWithWeights(start, end);
        double actualCost = calculatePathCost(db, path);

        System.out.println("\n=== 测试路径 " + start + " → " + end + " ===");
        System.out.println("预期路径: " + expectedPath + " (成本: " + expectedCost + ")");
        System.out.println("实际路径: " + path + " (成本: " + actualCost + ")");

        boolean pathValid = path.equals(expectedPath);
        // Equal costs count first, since two infinite costs differ by NaN.
        boolean costValid = actualCost == expectedCost || Math.abs(actualCost - expectedCost) < 0.0001;

        if (pathValid && costValid) {
            System.out.println("√√√ 测试通过");
        } else {
            System.out.println("××× 测试失败！");
        }
    }

    // 多路径验证（存在等价路径）
    private static void testMultiplePaths(GraphDB db, String start, String end,
                                          List<List<String>> possiblePaths, double expectedCost) {
        List<String> path = db.shortestPathWithWeights(start, end);
        double actualCost = calculatePathCost(db, path);

        System.out.println("\n=== 测试多路径 " + start + " → " + end + " ===");
        System.out.println("可能路径: " + possiblePaths);
        System.out.println("实际路径: " + path + " (成本: " + actualCost + ")");

        // Matches only when the returned list equals one candidate node for node, in the same
        // order.
        boolean pathValid = possiblePaths.contains(path);
        boolean costValid = Math.abs(actualCost - expectedCost) < 0.001;

        if (pathValid && costValid) {
            System.out.println("√√√ 测试通过");
        } else {
            System.out.println("××× 测试失败！");
        }
    }

    // 路径成本计算
    private static double calculatePathCost(GraphDB db, List<String> path) {
        // An empty path means no route, so it gets infinite cost, which is what the unreachable
        // cases expect.
        if (path.isEmpty()) return Double.POSITIVE_INFINITY;
        double total = 0;
        // Sums weights over consecutive pairs: for [A, D, E, F] that is A->D + D->E + E->F = 1 + 2
        // + 1 = 4.
        for (int i = 0; i < path.size() - 1; i++) {
            String from = path.get(i);
            String to = path.get(i + 1);

            // Takes the first outgoing edge of from that ends at to, not the lightest one; a
            // missing weight property counts as 1.0, and a missing edge makes the total infinite.
            total += db.getNode(from).getOutgoingEdges().stream()
                    .filter(e -> e.getEndNodeId().equals(to))
                    .findFirst()
                    .map(e -> ((Number)e.getProperties().getOrDefault("weight", 1.0)).doubleValue())
                    .orElse(Double.POSITIVE_INFINITY);
        }
        return total;
    }
}
