package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.FilterBand2;

import java.util.Date;
import java.util.List;

/**
 * The pair lookup takes two deployment ids plus a date. The delete keeps only the listed ids and
 * removes every other row in the table, returning the number of rows affected.
 */
public interface FilterBand2Dao extends Dao<FilterBand2,Integer> {
    /**
     * Finds all filter bands for 2 deployments and a specified correlation date time
     *
     * @param loggerDeployment1Id First deployment to search the filter band calculations for
     * @param loggerDeployment2Id Second deployment to search the filter band calculations for
     * @param date Date of interest
     * @return All filter bands for 2 deployments and a specified correlation date time
     */
    public List<FilterBand2> findFilterBandsForLoggerDeploymentsAndDate(int loggerDeployment1Id, int loggerDeployment2Id, Date date);

    /**
     * Deletes all filter bands that do not have an Id in the list of ids
     *
     * @param idsList List of Ids of FilterBands that should not be deleted, all others are deleted.
     * @return Nr of Rows that have been affected by the delete operation
     */
    public int deleteAllFilterBandsExcludingList(List<Integer> idsList);

}
