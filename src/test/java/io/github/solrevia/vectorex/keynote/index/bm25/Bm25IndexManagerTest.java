/*
 * Checks Bm25IndexManager ranking on the category field. It covers result order, the top-k cap, an
 * allowed-id set, and that update and remove change later results. Each record carries only a
 * category field.
 */
package io.github.solrevia.vectorex.keynote.index.bm25;

import io.github.solrevia.vectorex.keynote.core.DbData;
import io.github.solrevia.vectorex.keynote.core.VectorSearchResult;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Bm25IndexManagerTest {

    private static DbData data(String id, String category) {
        DbData data = new DbData();
        data.setId(id);
        data.setMetadata(Map.of("category", category));
        return data;
    }

    private static List<String> ids(List<VectorSearchResult> results) {
        return results.stream().map(VectorSearchResult::getId).collect(Collectors.toList());
    }

    @Test
    void ranksUpdatesRemovesAndFilters() {
        Bm25IndexManager index = new Bm25IndexManager();
        index.index(data("1", "animal"));
        index.index(data("2", "animal world"));
        index.index(data("3", "plant"));
        // The shorter text scores higher, although "animal" is in most documents.
        assertEquals(List.of("1", "2"), ids(index.search("category", "animal", 5)));
        // A k of 1 keeps just the best hit, record 1.
        assertEquals(List.of("1"), ids(index.search("category", "animal", 1)));
        // With only ids 2 and 3 allowed, 1 cannot appear, and 3, which holds only plant, is
        // expected to be left out.
        assertEquals(List.of("2"), ids(index.search("category", "animal", 5, Set.of("2", "3"))));

        // Once 1 is updated to plant, it should no longer match animal.
        index.update(data("1", "plant"));
        assertEquals(List.of("2"), ids(index.search("category", "animal", 5)));
        index.remove("2");
        // After 1 becomes plant and 2 is removed, no record holds animal.
        assertTrue(index.search("category", "animal", 5).isEmpty());
    }
}
