/*
 * Runs a manual check of MapDBStorage search on record metadata. main opens a store on the file
 * vector.db and saves two records with English and two with Chinese category values. It then
 * prints the top two hits for three category queries and times ten repeated searches. Every step
 * uses the same storage instance, so the searches run after all four saves.
 */
package io.github.solrevia.vectorex.keynote.utils;

import io.github.solrevia.vectorex.keynote.core.DbData;
import io.github.solrevia.vectorex.keynote.core.VectorData;
import io.github.solrevia.vectorex.keynote.core.VectorSearchResult;
import io.github.solrevia.vectorex.keynote.storage.MapDBStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VectorTest {

    public static void main(String[] args) {
        MapDBStorage storage = new MapDBStorage("vector.db");
        addEnglishData(storage);
        addChineseData(storage);
        // Records 1 and 2 both have a category containing animal, so this query has two candidates
        // for its two result slots.
        searchAndPrintResults(storage, "category", "animal", 2);
        searchAndPrintResults(storage, "category", "动物", 2);
        // None of the four categories saved here contains plant.
        searchAndPrintResults(storage, "category", "plant", 2);
        performanceTest(storage, "category", "animal", 10);
    }

    /**
     * 
     * @param storage 向量存储实例
     */
    private static void addEnglishData(MapDBStorage storage) {
        Map<String, Object> metadata1 = new HashMap<>();
        metadata1.put("id", "1");
        metadata1.put("category", "animal");
        metadata1.put("size", "small");

        Map<String, Object> metadata2 = new HashMap<>();
        metadata2.put("id", "2");
        metadata2.put("category", "animal vv");
        metadata2.put("size", "large");

        VectorData data1 = new VectorData("1", new float[]{1.0f, 2.0f, 3.0f});
        data1.setName("vector");
        VectorData data2 = new VectorData("2", new float[]{4.0f, 5.0f, 6.0f});
        data2.setName("vector");

        DbData dbData1 = new DbData();
        dbData1.setId("1");
        // The metadata keys set above, such as category, are the field names main passes to
        // search.
        dbData1.setMetadata(metadata1);

        DbData dbData2 = new DbData();
        dbData2.setId("2");
        dbData2.setMetadata(metadata2);

        // Save the data
        storage.save(dbData1);
        storage.save(dbData2);
    }

    /**
     * 
     * @param storage 向量存储实例
     */
    private static void addChineseData(MapDBStorage storage) {
        Map<String, Object> metadata3 = new HashMap<>();
        metadata3.put("id", "3");
        metadata3.put("category", "动物");
        metadata3.put("size", "小");

        Map<String, Object> metadata4 = new HashMap<>();
        metadata4.put("id", "4");
        metadata4.put("category", "动物 世界");
        metadata4.put("size", "大");

        VectorData data3 = new VectorData("3", new float[]{7.0f, 8.0f, 9.0f});
        data3.setName("vector");
        VectorData data4 = new VectorData("4", new float[]{10.0f, 11.0f, 12.0f});
        data4.setName("vector");

        DbData dbData3 = new DbData();
        dbData3.setId("3");
        dbData3.setMetadata(metadata3);

        DbData dbData4 = new DbData();
        dbData4.setId("4");
        dbData4.setMetadata(metadata4);

        // Save the data
        storage.save(dbData3);
        storage.save(dbData4);
    }

    /**
     * 
     * @param storage 向量存储实例
     * @param field 要搜索的字段
     * @param query 搜索查询
     * @param topK 要返回的结果数量
     */
    private static void searchAndPrintResults(MapDBStorage storage, String field, String query, int topK) {
        // Requests at most topK results for the query on the named field; the last argument is
        // passed as null.
        List<VectorSearchResult> results = storage.search(field, query, topK, null);

        if (results.isEmpty()) {
            System.out.println("未找到匹配结果。");
        } else {
            for (VectorSearchResult result : results) {
                // Hits are printed with their id and score in the order search returned them.
                System.out.println("找到匹配结果: ID = " + result.getId() + ", 得分 = " + result.getScore());
            }
        }
        // The blank line separates the output of successive queries.
        System.out.println();
    }

    /**
     * 
     * @param storage 向量存储实例
     * @param field 要搜索的字段
     * @param query 搜索查询
     * @param iterations 迭代次数
     */
    private static void performanceTest(MapDBStorage storage, String field, String query, int iterations) {
        List<Long> timings = new ArrayList<>();

        for (int i = 0; i < iterations; i++) {
            long startTime = System.nanoTime();
            // The result is discarded, so only the call's elapsed time is measured, with topK
            // fixed at 2.
            storage.search(field, query, 2, null);
            long endTime = System.nanoTime();
            // The nanoTime difference is the elapsed nanoseconds for this one search call.
            timings.add(endTime - startTime);
        }

        System.out.println("每次搜索耗时（纳秒）：");
        System.out.println(timings.stream().map(String::valueOf).collect(Collectors.joining(",")));

        // Mean of the timings: with timings 100 and 300 it is 200.0, and with zero iterations the
        // empty stream yields 0.0.
        double averageTime = timings.stream().mapToLong(Long::longValue).average().orElse(0.0);
        System.out.println("平均耗时（纳秒）：" + averageTime);
    }
}
