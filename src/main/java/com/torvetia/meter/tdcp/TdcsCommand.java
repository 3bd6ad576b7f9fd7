package com.torvetia.meter.tdcp;

/**
 * One command as the server's command text gives it: the command, its id (only ids above 0 are
 * run), how many more commands the queue holds (-1 when not said), its data and the go-silent mode.
 */
public class TdcsCommand {

    /**
     * One named value of a command's data. A link list also carries its parsed links.
     */
    public static class CommandData {
        public String m_TagAttrVal;
        public String m_TagVal;
        public Object m_extraData;
    }

    private TdcpCommand command = TdcpCommand.UNKNOWN;
    private int commandId;
    private int pendingCmds = -1;
    private final CommandData[] commandData;
    private String goSilentMode;

    /**
     * @param dataSize the number of data entries, each empty until set
     */
    public TdcsCommand(int dataSize) {
        commandData = new CommandData[dataSize];
        for (int i = 0; i < dataSize; i++) {
            commandData[i] = new CommandData();
        }
    }

    /**
     * An unknown name gives UNKNOWN, which no one runs.
     */
    public void setCommand(String name) {
        TdcpCommand tdcpCommand = TdcpCommand.getInstance(name);
        command = tdcpCommand != null ? tdcpCommand : TdcpCommand.UNKNOWN;
    }

    /**
     * An id that is not a number gives 0, which no one runs.
     */
    public void setCommandId(String id) {
        try {
            commandId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            commandId = 0;
        }
    }

    public void setPendingCmds(int pendingCmds) {
        this.pendingCmds = pendingCmds;
    }

    public void setGoSilentMode(String goSilentMode) {
        this.goSilentMode = goSilentMode;
    }

    public TdcpCommand getCommand() {
        return command;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getPendingCmds() {
        return pendingCmds;
    }

    public CommandData[] getCommandData() {
        return commandData;
    }

    public String getGoSilentMode() {
        return goSilentMode;
    }
}
