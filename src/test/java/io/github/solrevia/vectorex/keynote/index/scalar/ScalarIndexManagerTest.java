/*
 * Checks that ScalarIndexManager.search applies ConditionBuilder filters to three indexed records.
 * The cases are equality, inclusive and exclusive ranges, both combined, an absent value and a
 * removed record. Multi-id results are compared as sets.
 */
package io.github.solrevia.vectorex.keynote.index.scalar;

import io.github.solrevia.vectorex.keynote.core.DbData;
import io.github.solrevia.vectorex.keynote.query.ConditionBuilder;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScalarIndexManagerTest {

    private static DbData data(String id, String category, int price) {
        DbData data = new DbData();
        data.setId(id);
        data.setMetadata(Map.of("category", category, "price", price));
        return data;
    }

    @Test
    void filtersByEqualityAndRangeAndForgetsRemoved() {
        ScalarIndexManager index = new ScalarIndexManager();
        index.index(data("1", "animal", 10));
        index.index(data("2", "animal", 30));
        index.index(data("3", "plant", 15));

        assertEquals(Set.of("1", "2"), Set.copyOf(index.search(new ConditionBuilder().eq("category", "animal"))));
        // Both bounds are inclusive: 10 and 15 lie within 5 to 20, and 30 does not.
        assertEquals(Set.of("1", "3"), Set.copyOf(index.search(new ConditionBuilder().range("price", 5, true, 20, true))));
        // The from bound 15 is exclusive, so record 3 at price 15 drops out and only the 30
        // remains.
        assertEquals(List.of("2"), index.search(new ConditionBuilder().range("price", 15, false, 30, true)));
        // Both conditions must hold: of the two animals, only the price 10 lies in range.
        assertEquals(List.of("1"), index.search(new ConditionBuilder().eq("category", "animal").range("price", 5, true, 20, true)));
        assertTrue(index.search(new ConditionBuilder().eq("category", "mineral")).isEmpty());

        // After removal, record 1 should no longer answer the animal filter.
        index.remove("1");
        assertEquals(List.of("2"), index.search(new ConditionBuilder().eq("category", "animal")));
    }
}
