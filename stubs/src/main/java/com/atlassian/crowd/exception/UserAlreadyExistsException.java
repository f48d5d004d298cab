// Stand-in for the wiki server's failure on adding a user twice.
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends Exception {
}
