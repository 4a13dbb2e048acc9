package com.garnolor.rdm.dblayer.register;

/**
 * How logical table names are stored in the register tables. Temporary tables have names that
 * start with the character 0, which text columns (PostgreSQL) cannot hold, so it is escaped.
 */
public final class RegisterConstants {
	private static final RegisterConstants INSTANCE = new RegisterConstants();

	private RegisterConstants() {
	}

	public static RegisterConstants get() {
		return INSTANCE;
	}

	/**
	 * Backslash becomes two backslashes and the character 0 becomes backslash-0.
	 */
	public String escapeTableName(String name) {
		if (name == null) {
			return null;
		}
		return name.replace("\\", "\\\\").replace("\u0000", "\\0");
	}

	public String deescapeTableName(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '\\' && i + 1 < name.length()) {
				char n = name.charAt(++i);
				b.append(n == '0' ? '\u0000' : n);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
