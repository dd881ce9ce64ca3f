// Stand-in for the Paper server API: the plug-in channels each plug-in registered.
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<Plugin, Map<String, PluginMessageListener>> incoming = new HashMap<>();
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Unlike Paper, channel names are not checked, and a second listener for the same plug-in
        // and channel replaces the first instead of both receiving messages.
        incoming.computeIfAbsent(plugin, key -> new HashMap<>()).put(channel, listener);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, key -> new HashSet<>()).add(channel);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.remove(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    /** Hands a message that a player's client sent to every listener of its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Map<String, PluginMessageListener> listeners : incoming.values()) {
            PluginMessageListener listener = listeners.get(channel);
            if (listener != null) {
                listener.onPluginMessageReceived(channel, source, message);
            }
        }
    }
}
