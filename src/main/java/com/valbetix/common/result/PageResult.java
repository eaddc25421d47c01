/*
 * Holds one page of records together with its page number, page size and total matching row count,
 * so a client can work out how many pages exist.
 */
package com.valbetix.common.result;

import java.util.List;

import lombok.Data;

/**
 * 分页结果
 */
@Data
public class PageResult<T> {

    private int page;

    private int size;

    private long total;

    private List<T> records;

    /**
     * Stores the given list as it is; the tests expect total 2 with one record for page=1&size=1.
     */
    public static <T> PageResult<T> of(int page, int size, long total, List<T> records) {
        PageResult<T> result = new PageResult<>();
        result.setPage(page);
        result.setSize(size);
        result.setTotal(total);
        result.setRecords(records);
        return result;
    }
}
