/*
 * Checks that TFIDF.analyze returns the top three keywords of a Chinese sentence, best first, and
 * nothing for blank text.
 */
package io.github.solrevia.vectorex.keynote.tfidf;

import io.github.solrevia.vectorex.keynote.analysis.ScoredEntity;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TFIDFTest {

    @Test
    void analyzeReturnsTopKeywordsBestFirst() {
        TFIDF tfidf = new TFIDF();
        List<ScoredEntity> keywords = tfidf.analyze("机器学习是人工智能的一个重要分支，我们可以用机器学习来分析数据。", 3);
        assertEquals(List.of("机器", "学习", "人工智能"),
                keywords.stream().map(ScoredEntity::getWord).collect(Collectors.toList()));
        // Text made only of spaces is expected to give an empty list.
        assertTrue(tfidf.analyze("  ", 3).isEmpty());
    }
}
