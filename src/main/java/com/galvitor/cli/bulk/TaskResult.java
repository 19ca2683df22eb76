package com.galvitor.cli.bulk;

/**
 * What a bulk Task gives back when it has run.
 */
public class TaskResult {
}
