// Stand-in for the wiki server's range of whole numbers, from inclusive to exclusive.
package com.atlassian.confluence.util.collections;

public record Range(int from, int to) {
    public static Range range(int from, int to) {
        return new Range(from, to);
    }
}
