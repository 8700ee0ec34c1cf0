/*
 * Mutable paging state in which the sum and page size start at 0 and the page number starts at 1.
 * The setters accept any int, including zero or negative values, without checks.
 */
package com.huawei.snap.chat.model;

public class Page {
    private int pageSum = 0;
    private int pageNo = 1;
    private int pageSize = 0;

    public int getPageSum() {
        return this.pageSum;
    }

    public int getPageNo() {
        return this.pageNo;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setPageSum(int pageSum) {
        this.pageSum = pageSum;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
