// Stand-in for the wiki server's failure of a user or group operation.
package com.atlassian.user;

public class EntityException extends Exception {
}
