/*
 * Checks ListFormUtils.getPageList paging: pages count from 1, the last page holds the remainder,
 * and page 0, a page past the end or a null list each give an empty list.
 */
package link.qingzhou.andserver.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListFormUtilsTest {

    /**
     * Builds 0..n-1, so each element equals its index.
     */
    private static List<Integer> items(int n) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void pagesCountFromOneAndTheLastPageIsPartial() {
        List<Integer> list = items(25);
        assertEquals(items(10), ListFormUtils.getPageList(list, 1, 10, 10));
        // Page 3 of size 10 over 25 items covers indices 20 to 29, clipped to 20–24.
        assertEquals(Arrays.asList(20, 21, 22, 23, 24), ListFormUtils.getPageList(list, 3, 10, 10));
    }

    @Test
    public void pageZeroOrPastTheEndIsEmpty() {
        List<Integer> list = items(20);
        assertEquals(0, ListFormUtils.getPageList(list, 0, 10, 10).size());
        // Twenty items fill exactly two pages, so page 3 would start at index 20, which equals the
        // size, and is empty.
        assertEquals(0, ListFormUtils.getPageList(list, 3, 10, 10).size());
        assertEquals(0, ListFormUtils.getPageList(null, 1, 10, 10).size());
    }
}
