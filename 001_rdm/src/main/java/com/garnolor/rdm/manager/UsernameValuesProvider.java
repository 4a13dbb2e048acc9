/*
 * Builds username values and their SQL column type from one case-sensitivity flag fixed at
 * construction, so every username it creates carries the same setting.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class UsernameValuesProvider {

    private final boolean isUsernameCaseInsensitive;

    public CaseCapableString createUsername(String username) {
        return new CaseCapableString(username, isUsernameCaseInsensitive);
    }

    public RdmColumnType createUsernameSqlType() {
        // true maps to CASE_INSENSITIVE_STRING and false to CASE_SENSITIVE_STRING, matching the
        // flag given to each CaseCapableString.
        return isUsernameCaseInsensitive
                ? RdmColumnType.CASE_INSENSITIVE_STRING
                : RdmColumnType.CASE_SENSITIVE_STRING;
    }

    public CaseCapableString convertUsername(String usernameTO) {
        return createUsername(usernameTO);
    }

    public Set<CaseCapableString> convertUsernames(Set<String> userNamesTO, RdmEnvironment env) {
        // A null input set yields an empty set. Otherwise each name is converted and collected
        // into a set, so names that become equal CaseCapableString values are merged.
        return Optional.ofNullable(userNamesTO).orElse(Collections.emptySet()).stream()
                .map(this::convertUsername)
                .collect(Collectors.toSet());
    }

    /**
     * Names the constructor argument so bean tooling can map an isUsernameCaseInsensitive property
     * to it.
     */
    @ConstructorProperties({"isUsernameCaseInsensitive"})
    public UsernameValuesProvider(boolean isUsernameCaseInsensitive) {
        this.isUsernameCaseInsensitive = isUsernameCaseInsensitive;
    }
}
