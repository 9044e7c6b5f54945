// Stand-in for the driver's TIMESTAMPTZ: a TIMESTAMP WITH TIME ZONE column value as getObject returns it.
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMPTZ {
	private final Timestamp value;

	public TIMESTAMPTZ(Timestamp value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
