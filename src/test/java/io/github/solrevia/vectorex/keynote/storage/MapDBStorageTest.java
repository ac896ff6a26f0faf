/*
 * Checks MapDBStorage end to end on a file in a temporary directory. Saved records are found by
 * BM25 search on category, optionally narrowed by an equality or range filter on price. Saving an
 * id again changes what that id matches.
 */
package io.github.solrevia.vectorex.keynote.storage;

import io.github.solrevia.vectorex.keynote.core.DbData;
import io.github.solrevia.vectorex.keynote.core.VectorSearchResult;
import io.github.solrevia.vectorex.keynote.query.ConditionBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MapDBStorageTest {

    private static DbData data(String id, String category, int price) {
        DbData data = new DbData();
        data.setId(id);
        data.setMetadata(Map.of("category", category, "price", price));
        return data;
    }

    /**
     * Fixes the field to category and the cap to 5, and keeps only the ids, in result order.
     */
    private static List<String> search(MapDBStorage storage, String query, ConditionBuilder filter) {
        return storage.search("category", query, 5, filter).stream()
                .map(VectorSearchResult::getId)
                .collect(Collectors.toList());
    }

    @Test
    void searchesSavedRecordsWithFilters(@TempDir Path dir) {
        MapDBStorage storage = new MapDBStorage(dir.resolve("store.db").toString());
        storage.save(data("1", "animal", 10));
        storage.save(data("2", "animal world", 30));
        storage.save(data("3", "动物", 15));

        assertEquals(List.of("1", "2"), search(storage, "animal", null));
        // The Chinese category is expected to match only record 3.
        assertEquals(List.of("3"), search(storage, "动物", null));
        // Only record 2 has price 30, so the filter leaves 2 even though 1 ranks first without it.
        assertEquals(List.of("2"), search(storage, "animal", new ConditionBuilder().eq("price", 30)));
        assertEquals(List.of("1"), search(storage, "animal", new ConditionBuilder().range("price", 5, true, 20, true)));

        // Saved again as plant, record 1 no longer matches animal, which leaves only 2.
        storage.save(data("1", "plant", 10));
        assertEquals(List.of("2"), search(storage, "animal", null));
    }
}
