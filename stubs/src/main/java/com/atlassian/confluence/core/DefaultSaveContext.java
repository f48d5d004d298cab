// Stand-in for the wiki server's content save options: whether the save notifies watchers and whether it records
// the acting user as last modifier. The stand-in publishes no events, so suppressing them changes nothing.
package com.atlassian.confluence.core;

public final class DefaultSaveContext implements SaveContext {
    public static final SaveContext DEFAULT = builder().updateLastModifier(true).build();
    public static final SaveContext DRAFT = builder().suppressNotifications(true).updateLastModifier(true).build();

    private final boolean suppressNotifications;
    private final boolean updateLastModifier;

    private DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier) {
        this.suppressNotifications = suppressNotifications;
        this.updateLastModifier = updateLastModifier;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    @Override
    public boolean isUpdateLastModifier() {
        return updateLastModifier;
    }

    public static final class Builder {
        private boolean suppressNotifications;
        private boolean updateLastModifier;

        public Builder suppressNotifications(boolean suppressNotifications) {
            this.suppressNotifications = suppressNotifications;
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
            return new DefaultSaveContext(suppressNotifications, updateLastModifier);
        }
    }
}
