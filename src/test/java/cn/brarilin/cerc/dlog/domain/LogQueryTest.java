/*
 * Checks that LogQuery reports a precise or fuzzy clause only when its map is set and has entries;
 * an unset map and an empty one both count as absent.
 */
package cn.brarilin.cerc.dlog.domain;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class LogQueryTest {

	@Test
	public void clausesCountOnlyWithEntries() {
		LogQuery query = new LogQuery();
		assertFalse(query.containPreciseClause());
		assertFalse(query.containFuzzyClause());
		query.setPreciseClause(new HashMap<String, String>());
		query.setFuzzyClause(Collections.singletonMap("method", "Items"));
		assertFalse(query.containPreciseClause());
		assertTrue(query.containFuzzyClause());
	}
}
