/*
 * Converts between UUID and its string form for Room columns, and passes null through unchanged in
 * both directions.
 */
package com.garmeria.esupcommon;

import android.arch.persistence.room.TypeConverter;

import java.util.UUID;

public class UUIDTypeConverter  {
	@TypeConverter
	public static UUID toUUID(String uuid) {
		return uuid == null ? null : UUID.fromString(uuid);
	}
	@TypeConverter
	public static String toString(UUID uuid) {
		return uuid == null ? null : uuid.toString();
	}
}
