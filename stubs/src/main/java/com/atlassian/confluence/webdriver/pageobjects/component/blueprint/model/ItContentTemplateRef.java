// Stand-in for the wiki server's test references to blueprint templates, by module complete key.
package com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model;

public enum ItContentTemplateRef {
    HOWDY_TEMPLATE("com.atlassian.confluence.plugins.hello-blueprint:view-result-template");

    private final String moduleCompleteKey;

    ItContentTemplateRef(String moduleCompleteKey) {
        this.moduleCompleteKey = moduleCompleteKey;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }
}
