// Stand-in for the wiki server's failure on a site feature it does not know.
package com.atlassian.confluence.setup.settings;

public class UnknownFeatureException extends Exception {
}
