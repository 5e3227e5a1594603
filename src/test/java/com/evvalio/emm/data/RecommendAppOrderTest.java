package com.evvalio.emm.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mam.cache.RecommandAppCache;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.RecommendAppModel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Recommended apps are ordered by their order index; moving one up or down swaps it with its
 * neighbour in the database and the cache.
 */
public class RecommendAppOrderTest extends EmmTestCase {
	private final RecommendAppDao dao = new RecommendAppDao();

	@Test
	public void orderedByIndexAndMovesSwapNeighbours() {
		String prefix = unique("rec.");
		// New indexes start above the current maximum, so these apps follow any existing ones as
		// a, b, c.
		int max = dao.getMaxOrderIndex();
		for (String name : asList("a", "b", "c")) {
			dao.addNecessaryApp(prefix + name, 1, 1, ++max);
		}
		assertEquals(asList("a", "b", "c"), cached(prefix));
		// up swaps c with its neighbour b.
		dao.upIndex(RecommandAppCache.getModelByAppId(prefix + "c").getId());
		assertEquals(asList("a", "c", "b"), cached(prefix));
		dao.downIndex(RecommandAppCache.getModelByAppId(prefix + "a").getId());
		assertEquals(asList("c", "a", "b"), cached(prefix));
		// queryAll gives the reverse of the cached order: c, a, b in the cache is b, a, c here.
		assertEquals(asList("b", "a", "c"), names(dao.queryAll(), prefix));
	}

	private static List<String> cached(String prefix) {
		return names(RecommandAppCache.queryAdvance(1, 1), prefix);
	}

	/** The apps of this test, as their name after the prefix, in list order. */
	private static List<String> names(List<RecommendAppModel> apps, String prefix) {
		// Other tests' apps share the table. The prefix keeps only this test's apps and strips it
		// for comparison.
		return apps.stream().map(RecommendAppModel::getAppId).filter(id -> id.startsWith(prefix))
				.map(id -> id.substring(prefix.length())).collect(Collectors.toList());
	}
}
