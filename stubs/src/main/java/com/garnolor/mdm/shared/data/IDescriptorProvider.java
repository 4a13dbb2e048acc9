// Replacement for the mdm-shared library type com.garnolor.mdm.shared.data.IDescriptorProvider.
package com.garnolor.mdm.shared.data;

/**
 * Looks up descriptors of entities, their fields and relationships; null when unknown.
 */
public interface IDescriptorProvider {

    IDataEntityDescriptor<String> findEntityDescriptor(String entity);

    IDataFieldDescriptor<String> findFieldDescriptor(String entity, String field);

    IDataRelationDescriptor<String> findRelationDescriptor(String entity, String relation);
}
