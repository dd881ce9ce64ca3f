/*
 * Drives the plug-in end to end. Each test boots a fresh server with its own plugins folder,
 * switches the player to creative, types commands and compares every printed line. Blocks only
 * change when the test advances ticks, so most checks run a preview, a confirm and then one or
 * more ticks. The helpers share the out buffer and clear it before acting, so each returned string
 * holds only that step's lines.
 */
package allanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** Each test starts the plug-in in the stand-in server and types lines as its player. */
class AllanixPluginTest {
    /**
     * JUnit makes and removes this per test; every start call makes a new plugins folder inside
     * it, so a restart mid-test never sees the earlier server's files.
     */
    @TempDir
    File folder;
    /**
     * Receives every printed line in order.
     */
    private final List<String> out = new ArrayList<>();
    private File plugins;
    /**
     * Replaced by each start call, so the helpers always talk to the newest server.
     */
    private Main server;

    @BeforeEach
    void start() throws Exception {
        // Empty settings write no config beforehand, so the plug-in must create its default one
        // itself, as the first test checks.
        start("");
    }

    /** Starts a new server whose config.yml is the default one followed by settings. */
    private void start(String settings) throws Exception {
        plugins = Files.createTempDirectory(folder.toPath(), "plugins").toFile();
        // The settings are appended after the whole default file. The tests rely on the later key
        // taking effect: blocks-per-tick: 5 gives "Changed 5" after one tick.
        if (!settings.isEmpty()) {
            try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
                // Files.writeString creates no parent folders, so Allanix/ is made first.
                Files.createDirectories(plugins.toPath().resolve("Allanix"));
                Files.writeString(plugins.toPath().resolve("Allanix/config.yml"),
                        new String(defaults.readAllBytes(), StandardCharsets.UTF_8) + settings + "\n");
            }
        }
        // out::add is the sink for printed lines, so messages land in out.
        server = new Main(getClass().getClassLoader(), plugins, out::add);
        // Edits are refused outside creative mode, as the last test shows, so every test starts in
        // it.
        server.line("gamemode creative");
    }

    /** Types a line after the plug-in's 100 ms command spacing; returns what it printed. */
    private String type(String line) throws InterruptedException {
        // The extra 10 ms is slack, so timer granularity cannot land a line just under the limit.
        Thread.sleep(110);
        // Cleared before the line rather than after, so the result is only this line's output.
        out.clear();
        server.line(line);
        return String.join("\n", out);
    }

    /**
     * Runs the ticks back to back with no sleep. One tick covers up to blocks-per-tick positions
     * (500 by default), so a single tick finishes any small edit.
     */
    private String ticks(int count) {
        out.clear();
        for (int tick = 0; tick < count; tick++) {
            server.tick();
        }
        return String.join("\n", out);
    }

    /**
     * Each type call sleeps, so a selection costs at least 220 ms.
     */
    private void select(String pos1, String pos2) throws InterruptedException {
        type("/du pos1 " + pos1);
        type("/du pos2 " + pos2);
    }

    /** Previews, confirms and runs an edit for one tick; returns what that tick printed. */
    private String confirmed(String command) throws InterruptedException {
        type(command);
        type("/du confirm");
        // Only one tick runs, so an edit larger than blocks-per-tick is still running when this
        // returns; the cancel and world-change tests rely on that.
        return ticks(1);
    }

    private String block(int x, int y, int z) {
        // The string is the full sorted form, such as minecraft:oak_stairs[facing=west], so tests
        // compare it exactly.
        return server.player.getWorld().getBlockAt(x, y, z).getBlockData().getAsString();
    }

    private Player join(String name) {
        // Joins a creative player at 0 64 0 in the builder's world. Being online also keeps the
        // chunks near the origin loaded in this world.
        Player player = new Player(UUID.randomUUID(), name, true,
                new Location(server.player.getWorld(), 0, 64, 0), GameMode.CREATIVE);
        server.server.getOnlinePlayers().add(player);
        return player;
    }

    private void as(Player player, String command) throws InterruptedException {
        // Calls the du executor directly as that player, with no leading /du, and does not clear
        // out. Replies appear under the player's name, as in "[Third]".
        Thread.sleep(110);
        server.server.getPluginCommand("du").execute(player, "du", command.split(" "));
    }

    @Test
    void enableWritesDefaultConfigAndFailsOnSettingOutOfRange() throws Exception {
        assertTrue(server.plugin.isEnabled());
        assertTrue(Files.readString(plugins.toPath().resolve("Allanix/config.yml")).contains("blocks-per-tick: 500"));
        // An out-of-range setting must leave the plug-in disabled, with no executor bound and no
        // task scheduled.
        start("blocks-per-tick: 0");
        assertFalse(server.plugin.isEnabled());
        assertNull(server.server.getPluginCommand("du").getExecutor());
        assertTrue(server.server.getScheduler().getPendingTasks().isEmpty());
    }

    @Test
    void helpReachesPlayerByAliasAndNameAndConsole() throws Exception {
        assertTrue(type("/du help").startsWith("[Builder] Allanix: /du pos1|pos2 [x y z]; fill <state>"));
        assertTrue(type("/allanix help").startsWith("[Builder] Allanix: /du pos1|pos2"));
        // From the console, without a slash, the reply is one fixed line instead of the help text.
        assertEquals("[Console] Allanix is an in-game builder tool.", type("du help"));
        assertEquals("[Builder] Allanix: Unknown tool. Use /du help.", type("/du dig"));
    }

    @Test
    void positionsGiveVolumeAndRefuseFarOrNonIntegerPoints() throws Exception {
        assertEquals("[Builder] Allanix: pos1 = Point[x=1, y=64, z=1]", type("/du pos1 1 64 1"));
        // pos2 without arguments floors the player position, so 3.5 66 3.5 becomes 3 66 3; from 1
        // 64 1 that is 3 × 3 × 3 = 27.
        type("tp 3.5 66 3.5");
        assertEquals("[Builder] Allanix: pos2 = Point[x=3, y=66, z=3]; volume 27", type("/du pos2"));
        // 200 64 0 lies far more than 128 blocks from the player at 3.5 66 3.5.
        assertEquals("[Builder] Allanix: Position exceeds selection distance 128.", type("/du pos2 200 64 0"));
        assertEquals("[Builder] Allanix: Coordinates must be integers.", type("/du pos2 1.5 64 0"));
    }

    @Test
    void fillChangesEverySelectedBlockAfterConfirm() throws Exception {
        // 0..2 × 64..65 × 0..2 is 3 × 2 × 3 = 18 positions, all air from y 64 up, so none is
        // skipped.
        select("0 64 0", "2 65 2");
        assertTrue(type("/du fill oak_planks").contains("Preview: fill 18 positions"));
        // A preview alone changes no block.
        assertEquals("minecraft:air", block(1, 65, 1));
        type("/du confirm");
        assertTrue(ticks(1).contains("Finished. Changed 18, skipped 0, visited 18."));
        for (int x = 0; x <= 2; x++) for (int y = 64; y <= 65; y++) for (int z = 0; z <= 2; z++) assertEquals("minecraft:oak_planks", block(x, y, z));
        assertEquals("[Builder] Allanix: Usage: /du fill <state>", type("/du fill"));
    }

    @Test
    void replaceChangesOnlyTheExactState() throws Exception {
        // y 63 is stone and y 64 is air, so only one of the two positions matches stone.
        select("0 63 0", "0 64 0");
        assertTrue(confirmed("/du replace stone glass").contains("Changed 1, skipped 1"));
        assertEquals(List.of("minecraft:glass", "minecraft:air"), List.of(block(0, 63, 0), block(0, 64, 0)));
    }

    @Test
    void sphereFillsInsideRadiusOnly() throws Exception {
        // Centre 0 70 0 with radius 2: 1,71,1 lies √3 ≈ 1.73 away and is filled, while 2,72,2 lies
        // √12 ≈ 3.46 away and stays air.
        confirmed("/du sphere 2 glass 0 70 0");
        assertEquals(List.of("minecraft:glass", "minecraft:glass", "minecraft:air"),
                List.of(block(0, 70, 0), block(1, 71, 1), block(2, 72, 2)));
        // 17 is one above the largest accepted radius.
        assertEquals("[Builder] Allanix: Brush radius must be 1..16 (also subject to max-blocks).", type("/du sphere 17 glass"));
    }

    @Test
    void flattenFillsUpToLevelAndClearsAbove() throws Exception {
        // The column 62..66 is first made all glass, so every cell has something to change.
        select("0 62 0", "0 66 0");
        confirmed("/du fill glass");
        // Level 64 fills 62..64 with dirt and clears 65..66 to air.
        confirmed("/du flatten 64 dirt");
        assertEquals(List.of("minecraft:dirt", "minecraft:dirt", "minecraft:air", "minecraft:air"),
                List.of(block(0, 62, 0), block(0, 64, 0), block(0, 65, 0), block(0, 66, 0)));
        // 70 lies outside 62..66.
        assertEquals("[Builder] Allanix: Flatten Y must be inside the selection.", type("/du flatten 70 dirt"));
    }

    @Test
    void copyThenPasteRepeatsBlocksAtNewOrigin() throws Exception {
        // Two columns, x 0..1, with stone at y 63 and air at y 64, give 4 blocks.
        select("0 63 0", "1 64 0");
        type("/du copy");
        assertTrue(ticks(1).contains("Copied 4 blocks."));
        // The copied y 63 row pastes at y 64, so stone lands at 64 and the copied air at 65.
        confirmed("/du paste 10 64 10");
        assertEquals(List.of("minecraft:stone", "minecraft:stone", "minecraft:air"),
                List.of(block(10, 64, 10), block(11, 64, 10), block(11, 65, 10)));
    }

    @Test
    void rotateAndMirrorMoveCellsAndTurnFacing() throws Exception {
        // Only 1 64 0 becomes a stair, facing north by default.
        select("1 64 0", "1 64 0");
        confirmed("/du fill oak_stairs");
        // The stair sits at offset 1,0,0 of a 2 by 1 by 1 copy. Turning it 90° moves it to 0,0,1
        // and turns it to face east. Mirroring on x keeps x at 0 in the now one-wide copy but
        // turns east into west, so it pastes at 5 64 6 facing west.
        select("0 64 0", "1 64 0");
        type("/du copy");
        ticks(1);
        type("/du rotate 90");
        type("/du mirror x");
        confirmed("/du paste 5 64 5");
        assertEquals("minecraft:oak_stairs[facing=west]", block(5, 64, 6));
        assertEquals("minecraft:air", block(6, 64, 5));
    }

    @Test
    void cancelDropsPreviewAndStopsJobLeavingItUndoable() throws Exception {
        // Five positions per tick make a 4 × 4 fill last four ticks, so the cancel after one tick
        // stops it part-way.
        start("blocks-per-tick: 5");
        select("0 64 0", "3 64 3");
        type("/du fill glass");
        // Cancel before confirm drops the preview, so confirm then has nothing to run.
        assertEquals("[Builder] Allanix: Pending edit cleared.", type("/du cancel"));
        assertEquals("[Builder] Allanix: No unexpired edit to confirm.", type("/du confirm"));
        confirmed("/du fill glass");
        // One tick changed the first five positions in x-then-z order: x 0..3 at z 0, then 0 at z
        // 1. So 0,64,1 is glass and 1,64,1 is not.
        assertTrue(type("/du cancel").contains("Cancelled; completed changes remain undoable. Changed 5,"));
        assertEquals(List.of("minecraft:glass", "minecraft:air"), List.of(block(0, 64, 1), block(1, 64, 1)));
        // Undo reverts exactly the five completed changes.
        type("/du undo");
        ticks(1);
        assertEquals("minecraft:air", block(0, 64, 1));
    }

    @Test
    void undoRedoRestoreAndNewEditClearsRedoAndHistoryIsTrimmed() throws Exception {
        // With a limit of 2, only the last two of the dirt, stone and glass fills stay. Two undos
        // bring back dirt, and a third finds nothing.
        start("max-history-entries-per-player: 2");
        assertEquals("[Builder] Allanix: Nothing to undo.", type("/du undo"));
        select("0 64 0", "0 64 0");
        confirmed("/du fill glass");
        type("/du undo");
        ticks(1);
        assertEquals("minecraft:air", block(0, 64, 0));
        type("/du redo");
        ticks(1);
        assertEquals("minecraft:glass", block(0, 64, 0));
        // Undo again so the glass entry sits on the redo stack, which the new dirt fill must then
        // clear.
        type("/du undo");
        ticks(1);
        confirmed("/du fill dirt");
        assertEquals("[Builder] Allanix: Nothing to redo.", type("/du redo"));
        confirmed("/du fill stone");
        confirmed("/du fill glass");
        for (int undo = 0; undo < 2; undo++) {
            type("/du undo");
            ticks(1);
        }
        assertEquals("minecraft:dirt", block(0, 64, 0));
        assertEquals("[Builder] Allanix: Nothing to undo.", type("/du undo"));
    }

    @Test
    void statusShowsProgressAndActionBarEveryTwentyTicksAndClearDropsSelection() throws Exception {
        // One position per tick makes the 10 × 10 fill last 100 ticks.
        start("blocks-per-tick: 1");
        assertEquals("[Builder] Allanix: Idle. Clipboard: 0 blocks. Undo: 0, redo: 0. Pending: none", type("/du status"));
        select("0 64 0", "9 64 9");
        type("/du fill glass");
        type("/du confirm");
        // 45 ticks give action-bar lines only at 20 and 40 positions done.
        String ticked = ticks(45);
        assertEquals(List.of("[Builder action bar] Allanix fill 100 positions: 20/100",
                "[Builder action bar] Allanix fill 100 positions: 40/100"), List.of(ticked.split("\n")));
        assertEquals("[Builder] Allanix: fill 100 positions: 45/100", type("/du status"));
        // Clearing the selection is refused while its job runs.
        assertEquals("[Builder] Allanix: An operation is running. Use /du cancel first.", type("/du clear"));
        type("/du cancel");
        assertEquals("[Builder] Allanix: Selection cleared.", type("/du clear"));
        // After clear, an edit has no selection to use.
        assertEquals("[Builder] Allanix: Set pos1 and pos2 in this world first.", type("/du fill glass"));
    }

    @Test
    void tabCompletesFirstArgumentOnly() throws Exception {
        // Only subcommands starting with re, in the plug-in's own order; a second argument
        // completes to nothing.
        assertEquals("[Builder tab] [replace, redo]", type("tab re"));
        assertEquals("[Builder tab] []", type("tab fill s"));
    }

    @Test
    void clientModCommandsSelectAndGetStateMessages() throws Exception {
        // The mod line sets pos1 and yields the chat echo, a connected notice and a tab-separated
        // message on the allanix:state channel.
        assertEquals("[Builder] Allanix: pos1 = Point[x=1, y=64, z=1]\n[Builder] Allanix: Allanix connected.\n"
                + "[Builder allanix:state] 1\tminecraft:world\t1,64,1\t-\tAllanix connected.", type("mod pos1 1 64 1"));
        Thread.sleep(110);
        out.clear();
        // Bytes sent straight to allanix:command, rather than through the mod line, must print
        // nothing.
        server.server.getMessenger().dispatchIncomingMessage(server.player, "allanix:command", "pos2 2 64 2".getBytes(StandardCharsets.UTF_8));
        assertTrue(out.isEmpty());
    }

    /** A listener registered by the test vetoes edits. */
    public static final class Veto implements Listener {
        @EventHandler
        public void check(AllanixEditCheckEvent event) {
            event.setCancelled(true);
        }
    }

    /**
     * Registered under the name WorldGuard with only its enabled flag; disabled, it denies every
     * edit.
     */
    private record WorldGuard(boolean isEnabled) implements Plugin {
        public String getName() {
            return "WorldGuard";
        }
    }

    @Test
    void protectionDeniesOnVetoDisabledOrBrokenWorldGuard() throws Exception {
        select("0 64 0", "1 64 0");
        server.server.getPluginManager().registerEvents(new Veto(), server.plugin);
        assertTrue(confirmed("/du fill glass").contains("Changed 0, skipped 2"));
        // The restart drops the Veto listener before the WorldGuard cases.
        start("");
        select("0 64 0", "1 64 0");
        server.server.getPluginManager().addPlugin(new WorldGuard(false));
        assertTrue(confirmed("/du fill glass").contains("Changed 0, skipped 2"));
        // An enabled WorldGuard that offers nothing further also denies, and logs one warning.
        server.server.getPluginManager().addPlugin(new WorldGuard(true));
        List<LogRecord> warnings = new ArrayList<>();
        // Keeps only WARNING records. java.util.logging loggers are global, so the finally removes
        // the handler before later tests run.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) warnings.add(record);
            }
            public void flush() {}
            public void close() {}
        };
        Logger.getLogger("Allanix").addHandler(handler);
        try {
            assertTrue(confirmed("/du fill glass").contains("Changed 0, skipped 2"));
        } finally {
            Logger.getLogger("Allanix").removeHandler(handler);
        }
        assertEquals(1, warnings.size());
        assertEquals("minecraft:air", block(0, 64, 0));
    }

    @Test
    void quitDropsSessionAndWorldChangeStopsJobKeepingUndo() throws Exception {
        start("blocks-per-tick: 5");
        select("0 64 0", "0 64 0");
        confirmed("/du fill glass");
        // quit drops the session, so the glass edit's undo entry is gone.
        type("quit");
        assertEquals("[Builder] Allanix: Nothing to undo.", type("/du undo"));
        select("0 64 0", "3 64 3");
        // 0,64,0 is still glass from before quit, so the first tick's five positions change only 4
        // and skip 1.
        confirmed("/du fill glass");
        String changed = type("world world_nether");
        assertTrue(changed.contains("Stopped after changing worlds. Changed 4,"));
        assertTrue(changed.contains("Selection cleared after changing worlds."));
        type("world world");
        // Undo restores just those 4: 0,64,0 stays glass and 1,64,0 returns to air.
        type("/du undo");
        ticks(1);
        assertEquals(List.of("minecraft:glass", "minecraft:air"), List.of(block(0, 64, 0), block(1, 64, 0)));
    }

    @Test
    void editsAreRefusedOutsideTheRules() throws Exception {
        type("gamemode survival");
        assertEquals("[Builder] Allanix: Creative mode is required.", type("/du pos1"));
        type("gamemode creative");
        type("world world_nether");
        assertEquals("[Builder] Allanix: This world is not enabled in Allanix/config.yml allowed-worlds.", type("/du pos1"));
        type("world world");
        server.player.setPermission("allanix.edit", false);
        assertEquals("[Builder] Allanix: Missing allanix.edit permission.", type("/du pos1"));
        server.player.setPermission("allanix.edit", true);
        // 101 × 101 = 10,201 positions, over 10000.
        select("0 64 0", "100 64 100");
        assertEquals("[Builder] Allanix: Selection exceeds max-blocks (10000).", type("/du fill stone"));
        select("0 64 0", "0 64 0");
        assertEquals("[Builder] Allanix: Block entities or denied materials are not supported: TNT", type("/du fill tnt"));
        assertEquals("[Builder] Allanix: Block entities or denied materials are not supported: CHEST", type("/du fill chest"));
        Player other = join("Other"), third = join("Third");
        // Other's 100-position fill over 0..9 is confirmed but no tick runs, so it is still
        // pending when the builder's fill at 0 64 0 is confirmed.
        for (String command : List.of("pos1 0 64 0", "pos2 9 64 9", "fill glass", "confirm")) as(other, command);
        type("/du fill stone");
        assertEquals("[Builder] Allanix: Another Allanix operation overlaps this region.", type("/du confirm"));
        select("20 64 20", "29 64 29");
        type("/du fill glass");
        type("/du confirm");
        as(third, "pos1 40 64 40");
        as(third, "pos2 40 64 40");
        // as does not clear out, so it is cleared here to keep only Third's reply.
        out.clear();
        as(third, "copy");
        // Two jobs now wait with no tick run, and Third's copy is refused.
        assertEquals(List.of("[Third] Allanix: Global edit queue is full. Try again shortly."), out);
    }
}
