// Stand-in for the wiki server's description of a directory user to add.
package com.atlassian.crowd.model.user;

public record UserTemplate(String name, long directoryId) {
}
