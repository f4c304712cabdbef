package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.entity.OlapEntity;

public abstract class OlapNonScalarEntity extends OlapEntity {

    /**
     * True for an entity that the request's filters hide.
     */
    public boolean isFilteredOut() {
        // By default nothing is hidden; entities that filters hide override this.
        return false;
    }
}
