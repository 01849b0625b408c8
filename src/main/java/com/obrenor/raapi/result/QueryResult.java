package com.obrenor.raapi.result;

import java.util.Collection;

/**
 * Holder class for query operations.
 */
public class QueryResult extends SqlResult {

    /**
     * record count
     */
    private int resultsCount;

    /**
     * total records
     */
    private int total;

    private int pageSize;

    /**
     * single result
     */
    private Object result;

    /**
     * mulitiple results
     */
    private Collection results;

    /**
     * Calculate the page count according to page size and total records.
     * 
     * @return total page count.
     */
    public int getPageCount() {
        if (pageSize <= 0)
            return 0;

        if (total <= pageSize)
            return 1;

        double dblPageCount = (double) total / pageSize;
        int intPageCount = total / pageSize;

        return dblPageCount > intPageCount ? (intPageCount + 1) : intPageCount;
    }

    /**
     * @return number of records in the results.
     */
    public int getResultsCount() {
        if (results != null)
            return results.size();

        return resultsCount;
    }

    /**
     * @return records query resust in a list
     */
    public Collection getResults() {
        return results;
    }

    public void setResults(Collection results) {
        this.results = results;
    }

    /**
     * @return number of total records in database.
     */
    public int getTotal() {
        return total;
    }

    /**
     * @param total
     *            number of total records.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * @return query result
     */
    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
