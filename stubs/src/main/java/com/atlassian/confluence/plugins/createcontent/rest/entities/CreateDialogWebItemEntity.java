// Stand-in for the wiki server's create-dialog web item, as its REST resources send it.
package com.atlassian.confluence.plugins.createcontent.rest.entities;

public class CreateDialogWebItemEntity {
    public String itemModuleCompleteKey;
    public String name;
}
