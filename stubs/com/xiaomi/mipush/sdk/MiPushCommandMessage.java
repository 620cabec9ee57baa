// Stand-in for Xiaomi's push SDK: the push server's answer to a command.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {

    private final String command;
    private final String category;
    private final String reason;
    private final long resultCode;
    private final ArrayList<String> commandArguments;

    public MiPushCommandMessage(String command, String category, String reason, long resultCode, List<String> commandArguments) {
        this.command = command;
        this.category = category;
        this.reason = reason;
        this.resultCode = resultCode;
        this.commandArguments = new ArrayList<>(commandArguments);
    }

    public String getCommand() {
        return command;
    }

    public String getCategory() {
        return category;
    }

    public String getReason() {
        return reason;
    }

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}
