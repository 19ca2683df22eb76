package com.galvitor.cli.common;

/**
 * The cluster's services, by the names they are registered under.
 */
public enum ServicesEnum {
    jobtracker
}
