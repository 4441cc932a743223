/*
 * Slices a list into 1-based pages of size limit and returns a subList view of the input; page 0
 * or a page past the last gives an empty view, and a null or empty list gives a new ArrayList.
 */
package link.qingzhou.andserver.model;

import java.util.ArrayList;
import java.util.List;

public class ListFormUtils {

    public static List getPageList(List list, int page, int limit, int defaultlimit) {
        int toIndex;
        int count = list == null ? 0 : list.size();
        // Ceiling division: 23 items with limit 10 give 3 pages, and page 3 returns items 20 to
        // 22.
        int pageCount = count%limit>0 ? count/limit+1 : count/limit;
        int nTo = page*limit;
        if (!(list == null || list.size() == 0)) {
            if (page <= pageCount && page!=0) {
                toIndex = page==pageCount ? list.size() : nTo;
                return list.subList((page - 1) * limit, toIndex);
            } else
                return list.subList(0, 0);
        }
        return  new ArrayList();
    }
}
