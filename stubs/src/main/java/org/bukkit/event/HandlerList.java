// Stand-in for the Paper server API: each event type's handler list; here the plug-in manager keeps the listeners.
package org.bukkit.event;

public class HandlerList {
}
