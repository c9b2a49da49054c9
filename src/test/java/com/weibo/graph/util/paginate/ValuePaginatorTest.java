/*
 * Checks that ValuePaginator pages the values of a list, a map and an array in the same way. Page
 * numbers start at 1, and a page just past the end of the values is empty. It also checks that
 * ValueCursorator hands out consecutive ranges of an array until none are left, and empty lists
 * after that.
 */
package com.weibo.graph.util.paginate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paging over a collection, a map or an array, and cursor ranges.
 */
public class ValuePaginatorTest {

	@Test
	public void pagesCollectionsMapsAndArraysAlike() {
		List<Long> list = Arrays.asList(1L, 2L, 3L, 4L, 5L);
		Map<String, Long> map = new LinkedHashMap<String, Long>();
		for (Long value : list) {
			map.put("k" + value, value);
		}
		// Five values with page size 2 give 3 pages, i.e. 5 / 2 rounded up; for the map the values
		// are paged in the LinkedHashMap's insertion order.
		for (ValuePaginator<Long> paginator : Arrays.asList(new ValuePaginator<Long>(list, 2),
				new ValuePaginator<Long>(map, 2), new ValuePaginator<Long>(list.toArray(new Long[0]), 2))) {
			assertEquals(3, paginator.pageCount());
			assertEquals(Arrays.asList(1L, 2L), paginator.currentPage());
			paginator.next();
			assertEquals(Arrays.asList(3L, 4L), paginator.currentPage());
			// Page 3 holds only the fifth value; a next page is still reported after this read.
			assertEquals(Arrays.asList(5L), paginator.page(3));
			assertTrue(paginator.hasNextPage());
		}
	}

	@Test
	public void emptyRangesAreEmptyForArraysToo() {
		// an empty array, and a page just past the end of an array filling whole pages
		assertEquals(Collections.emptyList(), new ValuePaginator<Long>(new Long[0]).currentPage());
		ValuePaginator<Long> full = new ValuePaginator<Long>(new Long[] {1L, 2L}, 2);
		// Two values with page size 2: page 2 would start at index 2, which equals the array
		// length, so it is empty.
		full.setPageNumber(2);
		assertEquals(Collections.emptyList(), full.currentPage());

		ValueCursorator<Long> cursorator = new ValueCursorator<Long>(new Long[] {7L, 8L, 9L});
		// Three values taken two at a time: [7, 8], then the remaining [9], then nothing, with
		// hasMore false.
		assertEquals(Arrays.asList(7L, 8L), cursorator.range(2));
		assertEquals(Arrays.asList(9L), cursorator.range(2));
		assertFalse(cursorator.hasMore());
		assertEquals(Collections.emptyList(), cursorator.range(2));
		assertEquals(Collections.emptyList(), new ValueCursorator<Long>(new Long[0]).range(2));
	}
}
