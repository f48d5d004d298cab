// Stand-in for the wiki server's content version.
package com.atlassian.confluence.api.model.content;

import org.codehaus.jackson.annotate.JsonProperty;

public class Version {
    @JsonProperty
    private int number;

    private Version() {
    }

    public Version(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /** A builder of the version after this one. */
    public Builder nextBuilder() {
        return new Builder(number + 1);
    }

    public static class Builder {
        private final int number;

        private Builder(int number) {
            this.number = number;
        }

        public Version build() {
            return new Version(number);
        }
    }
}
