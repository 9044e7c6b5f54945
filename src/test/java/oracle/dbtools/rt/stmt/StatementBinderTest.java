package oracle.dbtools.rt.stmt;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StatementBinderTest {

	@Test
	public void bindsFollowTheTextOutsideLiteralsAndComments() throws Exception {
		Statement s = StatementBuilder.query().append("select :a, ':b', :new.c, \\:d, :e_1, :a from t where x = :id")
				.parameter("id", Long.class, ParameterAccess.IN).build();
		assertEquals("select /*in:a*/?, ':b', :new.c, \\:d, /*in:e_1*/?, /*in:a*/? from t where x = /*in:id*/?", StatementBuilder.encode(s));
		final StringBuilder bound = new StringBuilder();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("a", "A");
		values.put("id", 7L);
		new StatementBinder(s) {
			@Override
			protected void bind(int index, StatementParameter p, Object value) {
				bound.append(index).append(p.name()).append('=').append(value).append(' ');
			}
		}.bind(values);
		assertEquals("1a=A 2e_1=null 3a=A 4id=7 ", bound.toString());
		assertEquals(UnknownParameterType.class, s.parameter("e_1").type());
	}
}
