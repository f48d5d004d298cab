// Stand-in for the wiki server's relation descriptor: a named relation from S to T.
package com.atlassian.confluence.api.model.relations;

public interface RelationDescriptor<S, T> {
    String getRelationName();
}
