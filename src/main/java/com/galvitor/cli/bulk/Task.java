/*
 * A unit of work that yields a TaskResult when called and keeps a settable list of the tasks it
 * depends on.
 */
package com.galvitor.cli.bulk;

import java.util.List;
import java.util.concurrent.Callable;

public interface Task extends Callable<TaskResult> {
    @Override
    TaskResult call();

    void setDependencies(Task... tasks);

    List<Task> getDependencies();
}
