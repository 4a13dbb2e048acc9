/*
 * Wraps a configured unique key as the GraphQL type UniqueKey, exposing the key's name and the
 * names of its key columns as two non-null fields.
 */
package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.manager.data.RdmColumn;
import com.garnolor.rdm.manager.data.RdmUniqueKey;

import java.util.List;
import java.util.stream.Collectors;

@GraphQLTypeName("UniqueKey")
public class RdmGraphQLUniqueKeyDTO {

  RdmUniqueKey uniqueKey;

  public RdmGraphQLUniqueKeyDTO(RdmUniqueKey uniqueKey) {
    this.uniqueKey = uniqueKey;
  }

  @GraphQLField("name")
  @GraphQLNonNull
  @GraphQLDescription("")
  public String getName() {
    return this.uniqueKey.getName();
  }

  @GraphQLField("columns")
  @GraphQLNonNull
  @GraphQLDescription("")
  public List<String> getColumns() {
    // Maps each key column to its name in the order the key's column collection yields them,
    // building a new list on every call.
    return uniqueKey.getKeyColumns().stream()
      .map(RdmColumn::getName)
      .collect(Collectors.toList());
  }
}
