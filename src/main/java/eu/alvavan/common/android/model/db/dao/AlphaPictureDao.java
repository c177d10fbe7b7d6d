package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AlphaPicture;

/**
 * Looks up one picture per deployment, or null if there is none.
 */
public interface AlphaPictureDao extends Dao<AlphaPicture,Integer> {
    /**
     * Finds an alphapicture for an alphadeployment id
     *
     * @param alphaDeploymentId Id of the AlphaDeployment to get the alphapicture for
     * @return AlphaPicture or null in none was found.
     */
    public AlphaPicture findAlphaPictureForDeployment(int alphaDeploymentId);
}
