// Stand-in for the Paper server, not the real one: it loads one plug-in the way a server loads plugins/,
// holds the worlds world and world_nether and one operator, Builder, and turns typed lines into what
// the player and the console do. Run: mvn -q -f stubs/pom.xml exec:java -Dexec.args=target/allanix.jar
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Main {
    public final Server server;
    public final JavaPlugin plugin;
    public Player player;
    private final CommandSender console;

    /** Creates the plug-in named by the loader's plugin.yml, with its data folder in pluginsFolder, and enables it. */
    public Main(ClassLoader loader, File pluginsFolder, Consumer<String> output) throws IOException, ReflectiveOperationException {
        server = new Server(output, "world", "world_nether");
        Bukkit.setServer(server);
        console = text -> server.print("[Console] " + text);
        // The UUID is new on each run, where Paper keeps a player's UUID between sessions.
        player = new Player(UUID.randomUUID(), "Builder", true, new Location(server.getWorld("world"), 0, 64, 0), GameMode.SURVIVAL);
        server.getOnlinePlayers().add(player);
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        server.getPluginManager().addPlugin(plugin);
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only the aliases are read from each command's settings; Paper also takes the
        // description, usage and permission from plugin.yml.
        commands.forEach((command, settings) -> server.register(new PluginCommand(command, plugin),
                (List<String>) (settings == null ? List.of() : settings.getOrDefault("aliases", List.of()))));
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            Logger.getLogger(name).log(Level.SEVERE, "Error occurred while enabling " + name + "; it stays disabled", e);
        }
    }

    /** One typed line; see the README for what each does. */
    public void line(String text) {
        String[] words = text.trim().split(" +");
        World world = player.getWorld();
        Location at = player.getLocation();
        switch (words[0]) {
            case "" -> { }
            case "tp" -> player.teleport(new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
            case "world" -> {
                World target = server.getWorld(words[1]);
                if (target == null) {
                    throw new IllegalArgumentException("No world " + words[1]);
                }
                player.teleport(new Location(target, at.getX(), at.getY(), at.getZ()));
                if (target != world) {
                    server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player));
                }
            }
            case "gamemode" -> player.setGameMode(GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
            case "block" -> server.print(world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])).getBlockData().getAsString());
            case "mod" -> server.getMessenger().dispatchIncomingMessage(player, "allanix:command", ("1\t" + text.trim().substring(3).trim()).getBytes(StandardCharsets.UTF_8));
            case "tab" -> {
                PluginCommand command = server.getPluginCommand("du");
                String[] args = text.stripLeading().substring(3).stripLeading().split(" ", -1);
                server.print("[" + player.getName() + " tab] " + command.getTabCompleter().onTabComplete(player, command, "du", args));
            }
            case "quit" -> {
                player.setOnline(false);
                server.getOnlinePlayers().remove(player);
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                // The player rejoins at once as a new object with the same UUID, but unlike on
                // Paper no PlayerJoinEvent fires.
                player = new Player(player.getUniqueId(), player.getName(), true, at, player.getGameMode());
                server.getOnlinePlayers().add(player);
            }
            default -> {
                boolean typed = words[0].startsWith("/");
                String label = typed ? words[0].substring(1) : words[0];
                CommandSender sender = typed ? player : console;
                PluginCommand command = server.getPluginCommand(label);
                if (command == null) {
                    sender.sendMessage("Unknown command: " + label);
                } else {
                    command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
                }
            }
        }
    }

    /** One server tick. */
    public void tick() {
        server.getScheduler().tick();
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]).getAbsoluteFile();
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Main.class.getClassLoader());
        Main main = new Main(loader, jar.getParentFile(), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String text = in.readLine(); text != null; text = in.readLine()) {
            try {
                main.line(text);
            } catch (RuntimeException e) {
                System.out.println("[Server] " + e);
            }
            // One second of ticks, 50 ms apart.
            for (int tick = 0; tick < 20; tick++) {
                main.tick();
                Thread.sleep(50);
            }
        }
        // Shutdown disables the plug-in, then cancels its timers; Paper would also drop its event
        // listeners and plug-in channels, which stay registered here.
        main.plugin.setEnabled(false);
        main.server.getScheduler().cancelTasks(main.plugin);
    }
}
