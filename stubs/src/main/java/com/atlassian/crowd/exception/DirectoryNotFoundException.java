// Stand-in for the wiki server's failure on a directory that does not exist.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
}
