// Stand-in for the wiki server's REST error body: a code and a message.
package com.atlassian.confluence.plugins.createcontent.exceptions;

public class ResourceErrorBean {
    public int errorCode;
    public String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
