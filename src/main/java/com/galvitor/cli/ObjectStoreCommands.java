/*
 * Declares six top-level object store command groups, each a usage-only command whose subcommand
 * array comes from its own command class. s3bucket and s3domain spell out their usage inline,
 * while the others reuse their command class's usage string. s3node alone nests one more level.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The object store groups: s3bucket, s3domain, s3key, s3user, s3node (with its feature group) and
 * och-instance, each over the commands of its file.
 */
public class ObjectStoreCommands {

    /**
     * The bracketed subcommand words in both usage strings are typed by hand and must be kept in
     * step with S3BucketCommands' array.
     */
    public static final CLICommand s3BucketCommands = new CLICommand(
            "s3bucket",
            "s3bucket [create|list|remove|stats]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            S3BucketCommands.s3BucketCommands)
            .setShortUsage("s3bucket [create|list|remove|stats]");

    public static final CLICommand s3DomainCommands = new CLICommand(
            "s3domain",
            "s3domain [create|modify|info|delete|list]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            S3DomainCommands.s3DomainCommands)
            .setShortUsage("s3domain [create|modify|info|delete|list]");

    public static final CLICommand s3KeyCommands = new CLICommand(
            "s3key",
            S3KeysCommands.s3KeysCommandsUsage,
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            S3KeysCommands.s3KeysCommands)
            .setShortUsage(S3KeysCommands.s3KeysCommandsUsage);

    public static final CLICommand s3UserCommands = new CLICommand(
            "s3user",
            S3UserCommands.s3UserCommandsUsage,
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            S3UserCommands.s3UserCommands)
            .setShortUsage(S3UserCommands.s3UserCommandsUsage);

    /**
     * s3node holds a single feature group, itself usage-only, which holds S3NodeCommands' feature
     * commands. The outer full usage reuses the feature usage text. The outer short usage is the
     * s3node command name followed by the feature command name in brackets.
     */
    public static final CLICommand s3NodeCommands = new CLICommand(
            S3NodeCommands.S3NODE_COMMAND,
            S3NodeCommands.s3nodeFeatureCommandsUsage,
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand(
                    S3NodeCommands.FEATURE_COMMAND,
                    S3NodeCommands.s3nodeFeatureCommandsUsage,
                    CLIUsageOnlyCommand.class,
                    CLICommand.ExecutionTypeEnum.NATIVE,
                    S3NodeCommands.s3nodeFeatureCommands)
                    .setShortUsage(S3NodeCommands.s3nodeFeatureCommandsUsage))
            .setShortUsage(S3NodeCommands.S3NODE_COMMAND + " [" + S3NodeCommands.FEATURE_COMMAND + "]");

    /**
     * The command word contains a hyphen and, unlike the s3 groups above, takes both usages from
     * OchInstanceCommands.
     */
    public static final CLICommand ochInstanceCommands = new CLICommand(
            "och-instance",
            OchInstanceCommands.ochInstanceCommandsUsage,
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            OchInstanceCommands.ochInstanceCommands)
            .setShortUsage(OchInstanceCommands.ochInstanceCommandsUsage);
}
