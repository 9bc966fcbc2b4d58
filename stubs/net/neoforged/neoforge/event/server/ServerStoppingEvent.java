package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ServerStoppingEvent (the host's): posted when the server begins to stop. */
public class ServerStoppingEvent extends Event {}
