package com.garnolor.rdm.manager.profile;

import com.garnolor.mdm.shared.sql.CaseCapableString;

/**
 * Resolves usage limits for a user from the profiles configured for that user's groups.
 */
public interface IRdmProfileManager {

    /**
     * Chci znat profil daného usera
     * dostanu od uživatele na základě profilů v configu
     *
     */
    interface IRdmProfile {
        /**
        *
        * @param actualCount Actual count to be imported
        * @return Null if can import all, otherwise max count that can be imported.
        */
       Integer canImportCountOfRows(int actualCount);

       /**
        * Same contract as canImportCountOfRows, applied to the number of operations: null means
        * the count is allowed.
        */
       Integer canRunOperations(int actualOperationsCount);
   }

    IRdmProfile getProfile(CaseCapableString username);
}
