package com.garmeria.esupcommon;

import java.util.UUID;

/**
 * Null-preserving conversion both ways; a malformed string throws IllegalArgumentException.
 */
public class UUIDTypeConverter  {
	public static UUID toUUID(String uuid) {
		return uuid == null ? null : UUID.fromString(uuid);
	}
	public static String toString(UUID uuid) {
		return uuid == null ? null : uuid.toString();
	}
}
