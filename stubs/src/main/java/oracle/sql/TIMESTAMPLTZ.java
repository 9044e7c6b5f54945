// Stand-in for the driver's TIMESTAMPLTZ: a TIMESTAMP WITH LOCAL TIME ZONE column value as getObject returns it.
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMPLTZ {
	private final Timestamp value;

	public TIMESTAMPLTZ(Timestamp value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
