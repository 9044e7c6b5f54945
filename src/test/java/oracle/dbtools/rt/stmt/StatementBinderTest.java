/*
 * Checks how statements are built and bound. StatementBuilder finds :name binds in the text,
 * encodes each as a marked ? placeholder, and StatementBinder passes one value per placeholder in
 * text order. A second test runs a paged query over JDBC and checks that the connection is closed
 * once the rows run out or the query fails.
 */
package oracle.dbtools.rt.stmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.query.jdbc.BaseJDBCCallProvider;
import oracle.dbtools.rt.query.jdbc.PagedQueryProvider;
import oracle.dbtools.rt.web.WebException;
import oracle.jdbc.OracleDriver;

import org.junit.Test;

public class StatementBinderTest {

	@Test
	public void bindsFollowTheTextOutsideLiteralsAndComments() throws Exception {
		Statement s = StatementBuilder.query().append("select :a, ':b', :new.c, \\:d, :e_1, :a from t where x = :id")
				.parameter("id", Long.class, ParameterAccess.IN).build();
		// ':b' sits in a literal, :new.c is a qualified name and \:d is escaped, so each stays
		// text, while :a appears twice and gets two placeholders.
		assertEquals("select /*in:a*/?, ':b', :new.c, \\:d, /*in:e_1*/?, /*in:a*/? from t where x = /*in:id*/?", StatementBuilder.encode(s));
		final StringBuilder bound = new StringBuilder();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("a", "A");
		values.put("id", 7L);
		// The anonymous subclass records each bind call instead of touching JDBC.
		new StatementBinder(s) {
			@Override
			protected void bind(int index, StatementParameter p, Object value) {
				bound.append(index).append(p.name()).append('=').append(value).append(' ');
			}
		}.bind(values);
		// Indexes run from 1 in text order, and e_1, which has no value in the map, is bound as
		// null.
		assertEquals("1a=A 2e_1=null 3a=A 4id=7 ", bound.toString());
		// A bind found only in the text, with no declared parameter, gets UnknownParameterType.
		assertEquals(UnknownParameterType.class, s.parameter("e_1").type());
	}

	@Test
	public void pagedQueriesCloseTheirConnectionOnceDone() throws Exception {
		final List<Connection> opened = new ArrayList<Connection>();
		PagedQueryProvider provider = new PagedQueryProvider() {
			{
				// Each call opens a new connection and records it, so the test can later check
				// that it was closed.
				setJdbc(new BaseJDBCCallProvider() {
					@Override
					protected Connection connection() throws SQLException {
						Properties user = new Properties();
						user.put("user", "scott");
						user.put("password", "tiger");
						opened.add(new OracleDriver().connect("jdbc:oracle:thin:@localhost:1521:XE", user));
						return opened.get(opened.size() - 1);
					}
				});
			}
		};
		Map<String, Object> none = new HashMap<String, Object>();
		Iterator<ResultRow> rows = provider.query(StatementBuilder.query().append("select id from apex.wwv_flows order by id").build(), none, 1, 1);
		assertEquals(Long.valueOf(101), rows.next().get(1, Long.class));
		// still open while the last row's values (LOB streams) are read
		assertFalse(opened.get(0).isClosed());
		// The connection is closed at the point where hasNext() returns false.
		assertFalse(rows.hasNext());
		assertTrue(opened.get(0).isClosed());
		try {
			// Invalid SQL makes query throw WebException, and the connection opened for it is
			// closed by the time the exception arrives.
			provider.query(StatementBuilder.query().append("select from").build(), none, -1, -1);
			fail();
		} catch (WebException e) {
			assertTrue(opened.get(1).isClosed());
		}
	}
}
