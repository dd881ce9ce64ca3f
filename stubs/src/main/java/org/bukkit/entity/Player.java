// Stand-in for the Paper server API: an online player; what it receives is printed by the server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender, Audience {
    private final UUID uid;
    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private GameMode gameMode;
    private boolean online = true;

    public Player(UUID uid, String name, boolean op, Location location, GameMode gameMode) {
        this.uid = uid;
        this.name = name;
        this.op = op;
        this.location = location;
        this.gameMode = gameMode;
    }

    public UUID getUniqueId() {
        return uid;
    }

    public String getName() {
        return name;
    }

    /** An operator has every permission that is not set otherwise for it. */
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, op);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        // A component that is not a TextComponent throws ClassCastException here, and only its own
        // content is shown, without children or style, while Paper renders the whole component.
        sendMessage(((TextComponent) message).content());
    }

    @Override
    public void sendActionBar(Component message) {
        Bukkit.getServer().print("[" + name + " action bar] " + ((TextComponent) message).content());
    }

    /** Only a channel that the plug-in registered as outgoing may carry its messages. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered as outgoing");
        }
        Bukkit.getServer().print("[" + name + " " + channel + "] " + new String(message, StandardCharsets.UTF_8));
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        // Only the location changes: unlike Paper, no teleport or world-change event fires, so
        // Main fires PlayerChangedWorldEvent itself.
        this.location = location;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
