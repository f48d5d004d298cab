// Stand-in for the wiki server's editor of an existing page, with its flags, preview and discard dialog.
package com.atlassian.confluence.webdriver.pageobjects.page.content;

import com.atlassian.confluence.webdriver.pageobjects.component.dialog.DiscardUnpublishedChangesDialog;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import java.util.List;

public class EditContentPage extends EditorPage {
    public void preview() {
        throw new UnsupportedOperationException();
    }

    public DiscardUnpublishedChangesDialog openDiscardDialog() {
        throw new UnsupportedOperationException();
    }

    public TimedCondition hasInfoFlagMessages() {
        throw new UnsupportedOperationException();
    }

    public List<String> getInfoFlagMessages() {
        throw new UnsupportedOperationException();
    }

    public void dismissFlagMessages() {
        throw new UnsupportedOperationException();
    }
}
