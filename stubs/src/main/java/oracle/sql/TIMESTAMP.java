// Stand-in for the driver's TIMESTAMP: a TIMESTAMP column value as getObject returns it.
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMP {
	private final Timestamp value;

	public TIMESTAMP(Timestamp value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
