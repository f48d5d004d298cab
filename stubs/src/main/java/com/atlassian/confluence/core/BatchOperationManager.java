// Stand-in for the wiki server's batch operation manager: applies a task to each number of a range, batch by batch,
// writing out and clearing the session after each batch.
package com.atlassian.confluence.core;

import com.atlassian.confluence.util.collections.Range;

import java.util.function.Function;

import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class BatchOperationManager extends TransactionalBean {
    public void applyInBatches(Range range, int batchSize, Function<Integer, ?> task) {
        for (int start = range.from(); start < range.to(); start += batchSize) {
            for (int i = start; i < Math.min(start + batchSize, range.to()); i++) {
                task.apply(i);
            }
            session().flush();
            session().clear();
        }
    }
}
