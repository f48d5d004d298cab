// Stand-in for the wiki server's test references to content blueprints, by module complete key.
package com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model;

public enum ItContentBlueprint {
    HELLO_BLUEPRINT("com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint");

    private final String moduleCompleteKey;

    ItContentBlueprint(String moduleCompleteKey) {
        this.moduleCompleteKey = moduleCompleteKey;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }
}
