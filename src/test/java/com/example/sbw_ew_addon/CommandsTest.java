/*
 * Runs the /ew and /sbw-ew commands inside a started GameHost and checks who may run them, whether
 * the client ends up showing EwConfigScreen, and whose chat receives the "Opened" feedback. Each
 * test starts its own host and joins players with chosen permission levels. The console test
 * counts logged open_config_panel packets before and after, so a refused command that still sent a
 * panel would show up as a changed count.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.example.sbw_ew_addon.client.EwConfigScreen;
import host.GameHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    /**
     * The sender's feedback; finding it in a player's messages is how the tests tell that the
     * panel was opened for them.
     */
    private static final String OPENED = "Opened the EW settings panel.";

    @Test
    void ewOpensThePanelForAnOperatorAndIsRefusedAtLevelZero() {
        GameHost host = GameHost.start();
        ServerPlayer op = host.join("Op");
        host.tick(5);
        assertEquals(1, host.type(op, "/ew"));
        host.tick();
        assertInstanceOf(EwConfigScreen.class, host.screen());
        assertTrue(host.messages(op).contains(OPENED));
        assertTrue(host.screenText().contains("Electronic Warfare"), host.screenText().toString());

        // A fresh host whose only player joins at level 0 with false, so /ew returns 0, no screen
        // opens and no feedback arrives.
        host = GameHost.start();
        ServerPlayer guest = host.join("Guest", 0, false);
        assertEquals(0, host.type(guest, "/ew"));
        host.tick();
        assertNull(host.screen());
        assertFalse(host.messages(guest).contains(OPENED));
    }

    @Test
    void subcommandsNeedLevelTwoAndOnlySbwEwPanelTellsTheOtherOperators() {
        GameHost host = GameHost.start();
        // Op joins at level 2, Admin with the default join and Helper at level 1; Admin receiving
        // the broadcast below shows the default join counts as an operator.
        ServerPlayer op = host.join("Op", 2, true);
        ServerPlayer admin = host.join("Admin");
        ServerPlayer helper = host.join("Helper", 1, false);

        assertEquals(1, host.type(op, "/ew panel"));
        assertInstanceOf(EwConfigScreen.class, host.screen());
        host.screen().onClose();
        assertNull(host.screen());
        assertEquals(1, host.type(op, "/ew"));
        assertTrue(host.messages(admin).isEmpty(), "/ew keeps its feedback to the sender");

        host.screen().onClose();
        assertEquals(1, host.type(op, "/sbw-ew panel"));
        assertInstanceOf(EwConfigScreen.class, host.screen());
        // Only /sbw-ew panel tells other operators, in the bracketed "[Op: ...]" form; /ew just
        // before it left Admin's messages empty.
        assertEquals(java.util.List.of("[Op: " + OPENED + "]"), host.messages(admin));

        assertEquals(1, host.type(op, "/sbw-ew help"));
        assertTrue(host.chatLines(op).get(host.chatLines(op).size() - 1).contains("/sbw-ew help"));
        // Return value 0 means the bare root is refused; only its subcommands run.
        assertEquals(0, host.type(op, "/sbw-ew"), "no bare /sbw-ew");
        assertEquals(0, host.type(helper, "/ew panel"));
        assertEquals(0, host.type(helper, "/sbw-ew help"));
        assertTrue(host.messages(helper).stream().noneMatch(m -> m.equals(OPENED) || m.contains("/sbw-ew help")));
    }

    @Test
    void theConsoleIsRefusedAndSendsNoPanel() {
        GameHost host = GameHost.start();
        host.join("Op");
        long sent = NetworkRegistry.log().stream().filter(l -> l.contains("open_config_panel")).count();
        for (String cmd : new String[] {"ew", "ew panel", "sbw-ew panel"}) {
            CommandSourceStack console = host.console(cmd);
            // Each refused command gives exactly one feedback entry, marked as a failure.
            assertEquals(1, console.getFeedback().size(), cmd);
            assertFalse(console.getFeedback().get(0).success(), cmd);
        }
        // help is the one subcommand the console may run.
        assertTrue(host.console("sbw-ew help").getFeedback().get(0).success());
        assertEquals(sent, NetworkRegistry.log().stream().filter(l -> l.contains("open_config_panel")).count());
        assertNull(host.screen());
    }
}
