// Stand-in for the wiki server's content save options: whether the save records the acting user as last modifier.
// The stand-in keeps no watches and publishes no events, so suppressing notifications or events changes nothing.
package com.atlassian.confluence.core;

public final class DefaultSaveContext implements SaveContext {
    public static final SaveContext DEFAULT = builder().updateLastModifier(true).build();
    public static final SaveContext DRAFT = builder().suppressNotifications(true).updateLastModifier(true).build();

    private final boolean updateLastModifier;

    private DefaultSaveContext(boolean updateLastModifier) {
        this.updateLastModifier = updateLastModifier;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }

    public static final class Builder {
        private boolean updateLastModifier;

        public Builder suppressNotifications(boolean suppressNotifications) {
            return this;
        }

        public Builder updateLastModifier(boolean updateLastModifier) {
            this.updateLastModifier = updateLastModifier;
            return this;
        }

        public Builder suppressEvents(boolean suppressEvents) {
            return this;
        }

        public DefaultSaveContext build() {
            return new DefaultSaveContext(updateLastModifier);
        }
    }
}
