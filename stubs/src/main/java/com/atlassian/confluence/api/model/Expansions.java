// Stand-in for the wiki server's expansion list.
package com.atlassian.confluence.api.model;

import java.util.Arrays;

public class Expansions {
    private final Expansion[] expansions;

    private Expansions(Expansion[] expansions) {
        this.expansions = expansions;
    }

    public static Expansions of(String... names) {
        return new Expansions(Arrays.stream(names).map(Expansion::new).toArray(Expansion[]::new));
    }

    public Expansion[] toArray() {
        return expansions.clone();
    }
}
