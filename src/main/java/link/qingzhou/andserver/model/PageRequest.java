/*
 * Request body for paged list calls, filled by the JSON converter.
 */
package link.qingzhou.andserver.model;

/**
 * 分页请求：页码从 1 开始，keyword 为检索词
 */
public class PageRequest {
    /**
     * A field missing from the request JSON keeps its Java default, 0 for the numbers and null for
     * keyword, so handlers must treat 0 as unset.
     */
    private int pageNum;
    private int pageSize;
    private String keyword;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
