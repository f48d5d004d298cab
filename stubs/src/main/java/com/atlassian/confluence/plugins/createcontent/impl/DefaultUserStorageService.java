// Stand-in for the wiki server's per-user store of seen blueprints; its class name keys the stored settings.
package com.atlassian.confluence.plugins.createcontent.impl;

public class DefaultUserStorageService {
}
