package com.torvetia.meter.tdcp.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.tdcp.TdcpCommand;
import com.torvetia.meter.tdcp.TdcsCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nielsen.metersdk.links.MultilanguageLink;

/**
 * The command text's rules: what fails, what is empty, and how commands and their data read.
 */
@RunWith(RobolectricTestRunner.class)
public class TdcpSmsJsonTest {

    private final TdcpSmsJson parser = TdcpSmsJson.getInstance();

    private List<TdcsCommand> parse(String text) {
        return parser.parseSMS(RuntimeEnvironment.getApplication(), text);
    }

    @Test
    public void unreadableTextIsNoCommandsAndAnEmptyQueueIsEmpty() {
        assertSame(parser.NO_COMMANDS, parse("not json"));
        assertSame(parser.NO_COMMANDS, parse("{\"tdcp\":{}}"));
        List<TdcsCommand> empty = parse("{\"tdcp\":{\"cmd\":[]}}");
        assertTrue(empty.isEmpty());
        assertNotSame(parser.NO_COMMANDS, empty);
    }

    @Test
    public void commandsCarryTheirIdsPendingCountAndData() {
        List<TdcsCommand> commands = parse("{\"tdcp\":{\"pending\":2,\"cmd\":["
                + "{\"name\":\"goSilent\",\"id\":7,\"data\":{\"mode\":\"true\"}},"
                + "{\"name\":\"setParam\",\"id\":\"8\",\"data\":{\"b\":\"2\",\"a\":1,"
                + "\"rewards_links\":[{\"language\":\"en\",\"default\":true,\"link\":\"https://r.example/\"}]}},"
                + "{\"name\":\"noSuchCommand\",\"id\":\"x\"}]}}");
        assertEquals(3, commands.size());
        assertEquals(TdcpCommand.TDCP_CMD_GOSILENT, commands.get(0).getCommand());
        assertEquals("true", commands.get(0).getGoSilentMode());
        assertEquals(7, commands.get(0).getCommandId());
        assertEquals(2, commands.get(1).getPendingCmds());
        TdcsCommand.CommandData[] data = commands.get(1).getCommandData();
        assertEquals("b", data[0].m_TagAttrVal);
        assertEquals("1", data[1].m_TagVal);
        assertEquals("https://r.example/", ((List<MultilanguageLink>) data[2].m_extraData).get(0).getLink());
        // An unknown command and an id that is no number are not run.
        assertEquals(TdcpCommand.UNKNOWN, commands.get(2).getCommand());
        assertEquals(0, commands.get(2).getCommandId());
    }

    @Test
    public void wireNamesAndStoredStatusesReadBack() {
        for (TdcpCommand command : TdcpCommand.values()) {
            assertSame(command, TdcpCommand.getInstance(command.toString()));
            assertSame(command, TdcpCommand.convert(command.getValue()));
        }
        for (MeterUIInteractions.Status status : MeterUIInteractions.Status.values()) {
            assertSame(status, MeterUIInteractions.Status.convert(status.ordinal()));
        }
    }
}
