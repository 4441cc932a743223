/*
 * Paged response returned to the caller.
 */
package link.qingzhou.andserver.model;

import java.util.List;

/**
 * 分页结果
 */
public class PageResult {
    private int pageNum;
    private int pageSize;
    /**
     * totalSize and totalPages are set independently. Nothing here derives one from the other, so
     * the code filling this object must keep them consistent, for example 45 items at pageSize 20
     * giving 3 pages.
     */
    private int totalSize;
    private int totalPages;
    /**
     * Holds the page's items of any element type. They are serialized as they are.
     */
    private List<?> content;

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

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<?> getContent() {
        return content;
    }

    public void setContent(List<?> content) {
        this.content = content;
    }
}
