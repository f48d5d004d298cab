// Stand-in for the wiki server's relation descriptor made from a name.
package com.atlassian.confluence.api.model.relations;

public class NamedRelationDescriptor<S, T> implements RelationDescriptor<S, T> {
    private final String relationName;

    /** The classes only fix S and T. */
    public NamedRelationDescriptor(String relationName, Class<S> sourceClass, Class<T> targetClass) {
        this.relationName = relationName;
    }

    @Override
    public String getRelationName() {
        return relationName;
    }
}
