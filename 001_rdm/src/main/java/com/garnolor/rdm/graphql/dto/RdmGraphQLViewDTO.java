/*
 * Exposes a view as the GraphQL type View, adding to the inherited entity fields a rootTable field
 * that holds the name of the view's root table.
 */
package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.proxy.RdmEntityBaseProxy;
import com.garnolor.rdm.proxy.RdmViewProxy;

@GraphQLTypeName("View")
public class RdmGraphQLViewDTO extends RdmGraphQLEntityDTO {

  public RdmGraphQLViewDTO(RdmEntityBaseProxy<?> entityProxy) {
    super(entityProxy);
  }

  @GraphQLField("rootTable")
  @GraphQLNonNull
  @GraphQLDescription("")
  public String getParent() {
    // The cast requires that the proxy given to the constructor is an RdmViewProxy; any other
    // proxy makes this getter throw ClassCastException.
    RdmViewProxy view = (RdmViewProxy) entityProxy;
    return view.getRootTableProxy().getEntityName();
  }
}
