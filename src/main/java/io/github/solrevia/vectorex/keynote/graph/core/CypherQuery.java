/*
 * Runs a small Cypher-like query language against a GraphDB. A MATCH clause selects either nodes
 * by label and properties or direct relationships of one type between two node ids, and an
 * optional RETURN clause turns each match into a map of the requested fields. execute splits the
 * query, picks the matcher from the pattern's shape and hands the raw matches to processReturn;
 * without RETURN the Node objects or two-node path lists are returned as they are.
 */
package io.github.solrevia.vectorex.keynote.graph.core;

import io.github.solrevia.vectorex.keynote.graph.entity.Node;
import io.github.solrevia.vectorex.keynote.graph.entity.Relationship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class CypherQuery {
    private final GraphDB graphDB;

    public CypherQuery(GraphDB graphDB) {
        this.graphDB = graphDB;
    }

    public List<Object> execute(String query) {
        // Only the first space splits, so "MATCH (Person) RETURN name" gives the keyword "MATCH"
        // and the rest; any keyword other than MATCH leaves the results empty.
        String[] parts = query.split(" ", 2);
        List<Object> results = new ArrayList<>();

        if (parts.length < 2) {
            throw new IllegalArgumentException("Invalid query format");
        }

        if ("MATCH".equalsIgnoreCase(parts[0])) {
            // The pattern ends where RETURN starts. A path pattern also holds parentheses, so it
            // is recognised first.
            String pattern = parts[1].split("RETURN", 2)[0];
            if (pattern.contains("-[")) {
                results.addAll(matchPaths(pattern));
            } else if (pattern.contains("(") && pattern.contains(")")) {
                results.addAll(matchNodes(pattern));
            }
        }

        // RETURN is found case-sensitively, unlike MATCH. When nothing matched, processReturn
        // yields no rows, so COUNT(*) over an empty match gives an empty list rather than 0.
        if (query.contains("RETURN")) {
            // Everything after the first "RETURN" is the field list.
            String returnPart = query.substring(query.indexOf("RETURN") + 6).trim();
            results = processReturn(results, returnPart);
        }

        return results;
    }

    /**
     * Strips the outer parentheses, takes the first word as the label and the rest as a {key:
     * value} block. Each property narrows the label's nodes by comparing the value with the
     * property's string form, so {age: 25} matches the Integer 25.
     */
    private List<Node> matchNodes(String pattern) {
        // Example: "(Person {name: "Ann", age: 25}) " trims to label "Person" and block "{name:
        // "Ann", age: 25}", and each pair then filters in turn, name against Ann once quotes are
        // stripped. Pairs split on every comma, so a value cannot itself hold one.
        pattern = pattern.trim();
        pattern = pattern.substring(1, pattern.length() - 1);
        String[] parts = pattern.split(" ", 2);
        String label = "";
        String properties = "{}";
        
        if (parts.length > 1) {
            label = parts[0];
            properties = parts[1];
        } else {
            label = parts[0];
        }
        
        // An unknown label gives an empty list, and every later filter keeps it empty.
        List<Node> nodes = graphDB.findNodesByLabel(label);
        
        if (properties.contains("{") && properties.contains("}")) {
            properties = properties.substring(1, properties.length() - 1);
            String[] props = properties.split(",");
            for (String prop : props) {
                prop = prop.trim();
                if (prop.isEmpty()) {
                    continue;
                }
                if (!prop.contains(":")) {
                    throw new IllegalArgumentException("Invalid property format: " + prop);
                }
                String[] keyValue = prop.split(":", 2);
                if (keyValue.length != 2) {
                    throw new IllegalArgumentException("Invalid property format: " + prop);
                }
                String key = keyValue[0].trim();
                String value = keyValue[1].trim().replaceAll("\"", "");
                
                nodes = nodes.stream()
                    .filter(node -> value.equals(Objects.toString(node.getProperty(key), null)))
                    .collect(Collectors.toList());
            }
        }
        
        return nodes;
    }

    private List<List<Node>> matchPaths(String pattern) {
        // Expects "(a)-[:KNOWS]-(b)" with a and b node ids: splitting on each hyphen gives "(a)",
        // "[:KNOWS]" and "(b)", and the slices drop the brackets and the leading "[:" to leave a,
        // KNOWS and b. A hyphen inside an id or type shifts these pieces.
        pattern = pattern.trim();
        String[] parts = pattern.split("-");
        String startNode = parts[0].substring(1, parts[0].length() - 1);
        String endNode = parts[2].substring(1, parts[2].length() - 1);
        String relType = parts[1].substring(2, parts[1].length() - 1);
        
        List<List<Node>> paths = new ArrayList<>();
        List<Relationship> relationships = graphDB.findRelationshipsByType(relType);
        
        // Each relationship of that type from the start id to the end id adds one [start, end]
        // pair, so two such relationships give the same pair twice.
        for (Relationship rel : relationships) {
            if (rel.getStartNodeId().equals(startNode) && rel.getEndNodeId().equals(endNode)) {
                List<Node> path = Arrays.asList(
                    graphDB.getNode(startNode),
                    graphDB.getNode(endNode)
                );
                paths.add(path);
            }
        }
        
        return paths;
    }

    private List<Object> processReturn(List<Object> results, String returnPart) {
        List<Object> processedResults = new ArrayList<>();
        // Each match becomes one map keyed by trimmed field names. COUNT(*) is the number of
        // matches, repeated in every row; for a path, any other field maps to that property on its
        // start and end node, e.g. name gives [Ann, Bob]. Results of other types are left out.
        String[] returnFields = returnPart.split(",");

        for (Object result : results) {
            if (result instanceof Node) {
                Node node = (Node) result;
                Map<String, Object> returnValues = new HashMap<>();
                for (String field : returnFields) {
                    field = field.trim();
                    if (field.equals("COUNT(*)")) {
                        returnValues.put("COUNT(*)", results.size());
                    } else {
                        returnValues.put(field, node.getProperty(field));
                    }
                }
                processedResults.add(returnValues);
            } else if (result instanceof List) {
                @SuppressWarnings("unchecked")
                List<Node> path = (List<Node>) result;
                Map<String, Object> returnValues = new HashMap<>();
                for (String field : returnFields) {
                    field = field.trim();
                    if (field.equals("COUNT(*)")) {
                        returnValues.put("COUNT(*)", results.size());
                    } else {
                        final String finalField = field;
                        returnValues.put(field, path.stream()
                            .map(node -> node.getProperty(finalField))
                            .collect(Collectors.toList()));
                    }
                }
                processedResults.add(returnValues);
            }
        }
        return processedResults;
    }
}
