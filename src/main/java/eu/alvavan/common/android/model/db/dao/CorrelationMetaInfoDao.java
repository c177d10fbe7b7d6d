package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.CorrelationMetaInfo;

import java.util.List;

/**
 * Returns the meta info for one correlation, or all meta info of a project. Correlations without
 * meta info are found through CorrelationDao.
 */
public interface CorrelationMetaInfoDao extends Dao<CorrelationMetaInfo,Integer> {
    /**
     * Get the correlation meta info for a given correlation
     *
     * @param correlationId Id of the correlation to get correlation meta info for
     * @return The correlation meta info for that correlation
     */
    public CorrelationMetaInfo findCorrelationMetaInfoForCorrelationId(int correlationId);

    /**
     *Gets all correlation meta infos for the specified project
         *
     * @param projectId ID of the project to get the correlation Meta Infos for
     * @return List of correlation meta infos.
     */
    public List<CorrelationMetaInfo> findCorrelationMetaInfosForProject(int projectId);
}
