/*
 * Holds a page size and a page index. isSetted requires both to be above zero, so the zeros from
 * the no-argument constructor mean no paging, and so does PageBy.of(20, 0).
 */
package net.zenviren.common.jdbc.value;

public class PageBy {
    private int perPage;
    private int pageIndex;

    public PageBy(){

    }

    public PageBy(int perPage, int pageIndex){
        this.perPage = perPage;
        this.pageIndex = pageIndex;
    }

    public static PageBy of(int perPage, int pageIndex){
        return new PageBy(perPage, pageIndex);
    }

    public boolean isSetted(){
        return this.perPage > 0 && this.pageIndex > 0;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
