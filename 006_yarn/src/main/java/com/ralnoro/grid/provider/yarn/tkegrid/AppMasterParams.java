package com.ralnoro.grid.provider.yarn.tkegrid;

// This keeps the command line options that can be passed on App Master
public class AppMasterParams {
    // user specified App Master command and arguments
    public static final String CMD_ARGS_APP_CMD = "app_command";
    /**
     * Each value is the option name itself, so renaming one changes the spelling the command line
     * must use, not only the Java constant.
     */
    public static final String CMD_ARGS_APP_CMD_ARGS = "app_cmd_args";
    public static final String CMD_ARGS_APP_CMD_ENV = "app_cmd_env";
    public static final String CMD_ARGS_APP_MEMORY = "app_memory";
    public static final String CMD_ARGS_APP_VCORES = "app_vcores";
    public static final String CMD_ARGS_APP_HOST = "app_host";
    public static final String CMD_ARGS_APP_RUNTIME = "app_runlimit";
    public static final String CMD_ARGS_APP_RETRIES = "app_retries";
    public static final String CMD_ARGS_APP_CMDFILE = "app_cmdfile";
    public static final String CMD_ARGS_DEBUG = "debug";
    public static final String CMD_ARGS_HELP = "help";
}
