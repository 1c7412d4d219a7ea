/*
 * Plain holder pairing a database row id with a name and a code.
 */
package ua.calvemex.sync;

public class ItemEntry {
	long id;
	String name = "";
	String code = "";

	ItemEntry(long id, String name, String code) {
		this.id = id;
		this.name = name;
		this.code = code;
	}
}
