package io.github.solrevia.vectorex.keynote.index;

import java.util.List;

/**
 * Maps document ids to indexed data of type T; remove takes the data that was indexed for the id.
 */
public interface Index<T> {

    /**
     * 构建索引
     *
     * @param id   文档的唯一标识
     * @param data 索引数据
     */
    void index(String id, T data);

    /**
     * 移除索引
     *
     * @param id   文档的唯一标识
     * @param data 已存在的数据
     */
    void remove(String id, T data);

    /**
     * 搜索索引
     *
     * @param query 查询的数据
     * @return 匹配的文档ID列表
     */
    List<String> search(T query);
}
